/*
 * Authenticates form logins in two factors: the password is checked through UserService, then, if
 * the user has stored card modulus and exponent, the smart card is verified by CaCardAPI against
 * the HSM whose address, port and LMK id come from SettingService. Users without card data
 * continue only if they hold the admin role. Each BadCredentialsException raises the user's
 * attempt counter or deactivates the account, while a success resets the counter, writes a LOGIN
 * audit entry and returns a SmartCardAuthenticationToken with the user's roles and password-change
 * flag.
 */
package ru.galtatra.etp.hsmgui.security;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

import ru.galtatra.etp.hsmgui.core.entities.core.User;
import ru.galtatra.etp.hsmgui.core.exception.PasswordVerificationException;
import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.service.core.CaCardAPI;
import ru.galtatra.etp.hsmgui.core.service.core.LogService;
import ru.galtatra.etp.hsmgui.core.service.core.SettingService;
import ru.galtatra.etp.hsmgui.core.service.core.UserService;
import ru.galtatra.etp.hsmgui.dto.AuthenticateDto;

/**
 * Authentication provider
 */
@Component
public class SmartCardAuthenticationProvider implements AuthenticationProvider {
	private static final Logger LOG = LoggerFactory.getLogger(SmartCardAuthenticationProvider.class);
	/**
	 * Failure limit: attempts count up from 0 to 5, and the next bad login after reaching 5
	 * deactivates the user instead.
	 */
	private static Integer ATTEMPT_COUNT = 5;

	@Autowired
	private CaCardAPI caCardAPI;
	@Autowired
	private UserService userService;
	@Autowired
	private LogService logService;
	@Autowired
	private SettingService settingService;

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		AuthenticateDto responseDto = new AuthenticateDto();

		String username = authentication.getName();
		Object credentials = authentication.getCredentials();
        LOG.debug("credentials class: " + credentials.getClass());
        if (!(credentials instanceof String)) {
            // Returning null tells Spring's ProviderManager this provider cannot handle the
            // credentials, so other providers, if any, get a chance.
            return null;
        }
        String password = null;

		try {
		    password = credentials.toString();
            try {
                responseDto.setFactor1Success(checkCredentials(username, password));
            } catch (Exception e) {
                String msg = "Ошибка в процессе проверки пользователя";
			    LOG.error(msg, e);

                responseDto.setMessage(msg);
                responseDto.setSuccess(null);
                responseDto.setFactor1Success(false);
                // Internal errors are not BadCredentialsException, so they skip the attempt
                // counter below and do not count as a wrong password.
                throw new InternalAuthenticationServiceException(msg + " " + username);
            }

			if (!responseDto.getFactor1Success()) {
				String msg = "Логин или пароль введен неверно";
                responseDto.setMessage(msg);
                responseDto.setSuccess(null);
                // Wrong password: this exception is caught at the end of the outer try, where the
                // attempt counter is raised.
                throw new BadCredentialsException(msg);
			}

			try {
                // Проверим наличие привязанной смарт-карты пользователя
                User user = userService.getUser(username);

                byte[] modulus = user.getLinkedCardModule();

                byte[] exponent = user.getLinkedCardExponent();

                // Both parts of the card's public key must be present; one without the other is
                // treated as no linked card.
                responseDto.setHasLinkedCard(modulus != null && exponent != null);
                if (responseDto.getHasLinkedCard()) {
					String hsmAddress = settingService.getSettingValue("HSM_ADDRESS");
					String hsmPort = settingService.getSettingValue("HSM_PORT");
					String lmkId = settingService.getSettingValue("LMK_ID");

					// The card check runs only after the password passed; a false result fails the
					// login like a wrong password and is counted as an attempt.
					responseDto.setFactor2Success(caCardAPI.VerifySmartCardSign(hsmAddress, hsmPort, lmkId, exponent, modulus));
					if (!responseDto.getFactor2Success()) {
                        String msg = "Смарт-карта не предъявлена, либо предьявлена не та карта! Вставьте карту пользователя в ридер и повторите попытку.";
                        responseDto.setMessage(msg);
                        throw new BadCredentialsException(msg);
					}
					responseDto.setSuccess(Long.toString(user.getId()));
				} else {
					responseDto.setSuccess(Long.toString(user.getId()));
                    // Without card data only admins continue; others get
                    // SmartCardNotLinkedException, which propagates unchanged if it is an
                    // AuthenticationException and otherwise becomes an internal error below.
                    if (!user.hasRole("admin")) {
                        throw new SmartCardNotLinkedException("Пользователю не привязана смарт-карта.");
                    }
				}
            } catch (AuthenticationException ex) {
                // Rethrown as is so the wrong-card BadCredentialsException reaches the outer catch
                // and counts as a failed attempt instead of being turned into an internal error.
                throw ex;
            } catch (Exception ex) {
                String msg = "Ошибка в процессе проверки карты";
                LOG.error(msg, ex);
                responseDto.setMessage(msg);
                responseDto.setSuccess(null);
                responseDto.setFactor2Success(false);
                throw new InternalAuthenticationServiceException(msg);
            }

			String message = null;
			// A null success records a refused login and returns null; the branches above set
			// success to the user id or throw before reaching here.
			if (responseDto.getSuccess() == null) {
				message = String.format("Пользователю \\'%s\\' отказано во входе в систему!", username);
				LOG.warn(message);

                logService.logAction(LogAction.LOGIN, username, false, message, new Date(), null);

                return null;
			} else {
				message = String.format("Пользователь \\'%s\\' успешно вошел в систему", username);
				LOG.info(message);
                logService.logAction(LogAction.LOGIN, username, true, message, new Date(), null);

                try {
                    User user = userService.getUser(username);
                    // A successful login clears the failure counter so earlier mistakes do not
                    // carry toward the limit.
                    user.setAttempt(0);
                    userService.saveUser(user);
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | PasswordVerificationException e) {
                    LOG.error(e.getMessage(), e);
                    throw new InternalAuthenticationServiceException("Ошибка при сохранениии в БД", e);
                }
            }
		} catch(BadCredentialsException e) {
		    User user = userService.getUser(username);
		    if (user != null) {
		        Integer attempt = user.getAttempt();
		        // With attempt at 4 the counter becomes 5; at 5 or more the user is set inactive
		        // and the counter is left unchanged.
		        if (attempt >= ATTEMPT_COUNT) {
		            user.setActive(0);
                } else {
		            user.setAttempt(attempt+1);
                }

                try {
                    userService.saveUser(user);
                } catch (UnsupportedEncodingException | PasswordVerificationException | NoSuchAlgorithmException ev) {
                    // A failed save is only logged, so the original BadCredentialsException is
                    // still thrown below.
                    LOG.error("Ошибка сохранения пользователя:" + ev.getMessage(), ev);
                }
            }

		    throw e;
        }
		List<GrantedAuthority> grantedAuthorities = new ArrayList<>();
		User user = userService.getUser(username);

        // определяем необходимость смены пароля пользователю
        if ((System.currentTimeMillis() - user.getPswdDate().getTime()) > TimeUnit.DAYS.toMillis(UserService.PASSWORD_LIFETIME_DAYS)) {
            user.setPswdNeedChange(true);
        }

		user.getRoles().forEach(role -> grantedAuthorities.add(new SimpleGrantedAuthority(role.getName())));
		// The constructor with authorities marks the token authenticated; it keeps the raw
		// password as credentials and the filled DTO.
		return new SmartCardAuthenticationToken(username, password, grantedAuthorities, responseDto, user.isPswdNeedChange());
	}

	@Override
	public boolean supports(Class<?> aClass) {
		// Exact class match: subclasses, including SmartCardAuthenticationToken, are not handled
		// by this provider.
		return aClass.equals(UsernamePasswordAuthenticationToken.class);
	}

    private Boolean checkCredentials(String login, String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return userService.checkUser(login, password);
    }

}
