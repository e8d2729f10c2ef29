package ru.galtatra.etp.hsmgui.security;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;

import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.service.core.LogService;

/**
 * Обработчик, ответственный за события об успешном логауте
 * <p>Задача обработчика - записать в журнал аудита информацию о выходе для успешно вышедшего пользователя
 *
 */
public class SmartCardLogoutSuccessHandler extends SimpleUrlLogoutSuccessHandler implements LogoutSuccessHandler {

    /**
     * Audit journal service that receives one LOGOUT entry for every successful logout of a
     * signed-in user handled here.
     */
    private LogService logService;

    public SmartCardLogoutSuccessHandler(LogService logService) {
        this.logService = logService;
    }

    /**
     * Записывает в лог информацию об успешном выходе пользователя
     */
    @Override
    public void onLogoutSuccess(HttpServletRequest request,
                                HttpServletResponse response,
                                Authentication authentication)
        throws IOException, ServletException {

        // записать в журнал аудита
        if (authentication != null)
            logService.logAction(LogAction.LOGOUT, authentication.getName(), true,
                "\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u0432\u044b\u0448\u0435\u043b \u0438\u0437 \u0441\u0438\u0441\u0442\u0435\u043c\u044b", new Date(), null);

        // Runs last because the parent class sends the redirect to the logout target URL, so the
        // audit entry is written before the response is committed.
        super.onLogoutSuccess(request, response, authentication);
    }
}
