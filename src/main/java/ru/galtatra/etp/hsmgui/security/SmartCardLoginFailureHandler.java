/*
 * Extends the Spring Security URL failure handler so that each failed form login is first written
 * to the audit log as a failed LOGIN action, and the base class then sends the browser to the
 * error page.
 */
package ru.galtatra.etp.hsmgui.security;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.service.core.LogService;

/**
 * Обработчик неудачного входа: записывает в журнал аудита отказ во входе и возвращает на страницу
 * входа с ошибкой
 */
public class SmartCardLoginFailureHandler extends SimpleUrlAuthenticationFailureHandler {

    private LogService logService;

    public SmartCardLoginFailureHandler(LogService logService) {
        // Passing the URL to the base class is what makes super.onAuthenticationFailure redirect
        // there.
        super("/login?error");
        this.logService = logService;
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request,
                                        HttpServletResponse response,
                                        AuthenticationException exception)
        throws IOException, ServletException {

        // The username is the raw request parameter, so it may be null or whatever the form sent;
        // the exception's message becomes the encrypted record text.
        logService.logAction(LogAction.LOGIN, request.getParameter("username"), false, exception.getMessage(), new Date(), null);

        super.onAuthenticationFailure(request, response, exception);
    }
}
