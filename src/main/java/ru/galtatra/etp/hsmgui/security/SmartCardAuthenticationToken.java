/*
 * Spring's username/password token extended with the login's AuthenticateDto and a flag saying the
 * password must be changed; both are set once in the constructors and only read afterwards. The
 * four-argument constructor leaves the token unauthenticated, while the one taking authorities
 * marks it authenticated, which is the form SmartCardAuthenticationProvider returns.
 */
package ru.galtatra.etp.hsmgui.security;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

import ru.galtatra.etp.hsmgui.dto.AuthenticateDto;

public class SmartCardAuthenticationToken extends UsernamePasswordAuthenticationToken implements Authentication {
	private AuthenticateDto authenticateDto;
	private Boolean isNeedChangePassword;

	public SmartCardAuthenticationToken(Object principal, Object credentials, AuthenticateDto authenticateDto, Boolean isNeedChangePassword) {
		super(principal, credentials);
		this.authenticateDto = authenticateDto;
		this.isNeedChangePassword = isNeedChangePassword;
	}

	public SmartCardAuthenticationToken(Object principal, Object credentials, Collection<? extends GrantedAuthority> authorities, AuthenticateDto authenticateDto, Boolean isNeedChangePassword) {
		super(principal, credentials, authorities);
		this.authenticateDto = authenticateDto;
		this.isNeedChangePassword = isNeedChangePassword;
	}

	public AuthenticateDto getAuthenticateDto() {
		return authenticateDto;
	}

	public Boolean getNeedChangePassword() {
	    return isNeedChangePassword;
    }
}
