package ru.galtatra.etp.hsmgui.security;

import org.springframework.security.authentication.AccountStatusException;

/**
 * Исключение, возникающее при попытке логина пользователя
 * <p>Возникает, когда пользователь пытается зайти на систему, но смарт-карта не привязана
 * к учетной записи в системе
 *
 */
public class SmartCardNotLinkedException extends AccountStatusException {

    /**
     * Being an AccountStatusException, it is handled by Spring Security as an authentication
     * failure rather than a generic server error.
     */
    public SmartCardNotLinkedException(String msg) {
        super(msg);
    }

    public SmartCardNotLinkedException(String msg, Throwable t) {
        super(msg, t);
    }

}
