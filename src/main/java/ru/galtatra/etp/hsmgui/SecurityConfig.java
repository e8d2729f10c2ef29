/*
 * Configures Spring Security for the web app: form login checked only by
 * SmartCardAuthenticationProvider, a fixed set of public paths with every other request requiring
 * login, CSRF tokens kept in a cookie, and at most one live session per user tracked in a
 * SessionRegistry bean. Login failures and logouts go to handlers that both receive the same
 * LogService.
 */
package ru.galtatra.etp.hsmgui;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;

import ru.galtatra.etp.hsmgui.core.service.core.LogService;
import ru.galtatra.etp.hsmgui.security.SmartCardAuthenticationProvider;
import ru.galtatra.etp.hsmgui.security.SmartCardLoginFailureHandler;
import ru.galtatra.etp.hsmgui.security.SmartCardLogoutSuccessHandler;

/**
 * Spring Security configuration
 */
@EnableWebSecurity
public class SecurityConfig extends WebSecurityConfigurerAdapter {

    /**
     * Handed to the login-failure and logout-success handlers built in configure.
     */
    @Autowired
    private LogService logService;

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // The CSRF cookie is not HttpOnly, so browser scripts can read the token and send it back
        // with requests; any path not listed in antMatchers needs an authenticated session.
        http
                .csrf().csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
                .and()
                .formLogin()
                .failureHandler(new SmartCardLoginFailureHandler(logService))
                .and()
                .authorizeRequests()
                .antMatchers("/resources/**",
                        "/isSessionExpired**",
                        "/password/**",
                        "/login",
                        "/",
                        "/logout").permitAll()
                .anyRequest()
                .authenticated()
                .and()
                .logout()
                .invalidateHttpSession(true)
                .logoutSuccessHandler(new SmartCardLogoutSuccessHandler(logService))
                .and()
                .exceptionHandling()
                .and()
                .sessionManagement()
                .maximumSessions(1)
                .sessionRegistry(sessionRegistry());
    }

    @Override
    public void configure(AuthenticationManagerBuilder builder) throws Exception {
        builder.authenticationProvider(getAuthenticationProvider());
    }

    /**
     * Registry consulted by sessionManagement to enforce maximumSessions(1): under Spring's
     * default policy a second login for the same user expires the earlier session.
     */
    @Bean
    public SessionRegistry sessionRegistry(){
        return new SessionRegistryImpl();
    }

    @Bean
    public AuthenticationProvider getAuthenticationProvider() {
        return new SmartCardAuthenticationProvider();
    }
}
