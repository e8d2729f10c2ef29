/*
 * Writes an audit record after each request whose controller method carries @AuditMethod, using
 * the action from the annotation, the current user's name and whether the request succeeded. The
 * controller supplies the message and date through the request attributes auditMessage and
 * actionDate; with no auditMessage nothing is written.
 */
package ru.galtatra.etp.hsmgui.log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.service.core.LogService;

/**
 * Interceptor for logging data
 */
public class LogInterceptor implements HandlerInterceptor {
	private static final Logger LOG = LoggerFactory.getLogger(LogInterceptor.class);
	private LogService logService;

	public LogInterceptor(LogService logService) {
		this.logService = logService;
	}

	private String getCurrentUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

		return authentication.getName();
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
		if (handler instanceof HandlerMethod) {
			HandlerMethod hm = (HandlerMethod)handler;
			Method method = hm.getMethod();

			if (method.isAnnotationPresent(AuditMethod.class)) {
				LogAction action = method.getAnnotation(AuditMethod.class).action();
				Boolean success = true;
				// Any status other than 200 counts as failure, e.g. a 302 redirect or a 500, even
				// when no exception was thrown.
				if (response.getStatus() != 200 || ex != null) {
					success = false;
				}
				List<String> officers = null;
				if (method.isAnnotationPresent(AuditMethod.class)) {
					String officersParamName = method.getAnnotation(AuditMethod.class).officers();
					// An empty officers name in the annotation turns this lookup off; a missing
					// parameter leaves officers null.
					if (!officersParamName.isEmpty() && request.getParameterMap().containsKey(officersParamName)) {
						if (request.getContentType() == null || !request.getContentType().contains("multipart/form-data")) {
							officers = Arrays.asList(request.getParameterValues(officersParamName));
						} else {
							// Multipart forms are expected to send the list as one comma-separated
							// value, so "a,b" becomes [a, b]; other requests use each repeated
							// parameter value as one entry.
							officers = Arrays.asList(request.getParameterValues(officersParamName)[0].split(","));
						}
					}
				}

				Object auditMessage = request.getAttribute("auditMessage");
				if (auditMessage != null) {
					Date actionDate = (Date) request.getAttribute("actionDate");

					try {
					    // Errors from logService are logged and swallowed, so a failed audit write
					    // does not change the already finished response.
					    logService.logAction(action, getCurrentUser(), success, auditMessage.toString(), actionDate, officers);
                    } catch (Exception e) {
					    LOG.error("Ошибка записи логов", e);
                    }
				}
			}
		}

	}
}
