/*
 * Starts the Spring Boot application and configures Spring MVC. Every request handled by MVC
 * passes through a LogInterceptor built with the injected LogService. The configuration also
 * exposes a BeanRetriever bean.
 */
package ru.galtatra.etp.hsmgui;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import ru.galtatra.etp.hsmgui.core.service.core.LogService;
import ru.galtatra.etp.hsmgui.log.LogInterceptor;
import ru.galtatra.etp.hsmgui.spring.BeanRetriever;

/**
 * Start of the program
 */
@SpringBootApplication
public class Application implements WebMvcConfigurer {

    @Autowired
    private LogService logService;

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // A single interceptor instance serves all requests and shares the one injected
        // LogService.
        registry.addInterceptor(new LogInterceptor(logService));
    }

    @Bean
    public BeanRetriever beanRetriever() {
        return new BeanRetriever();
    }
}
