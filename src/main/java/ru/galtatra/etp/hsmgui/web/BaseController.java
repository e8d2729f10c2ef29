/*
 * Base for the web controllers: it holds a shared static slf4j logger and an autowired
 * SettingService, reads the signed-in user's name from Spring Security's thread-bound context, and
 * puts an audit message plus a timestamp onto the request as attributes. Handlers in subclasses
 * call setAuditAttributes while they handle a request.
 */
package ru.galtatra.etp.hsmgui.web;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;

import ru.galtatra.etp.hsmgui.core.service.core.SettingService;

@Controller
public class BaseController {

    /**
     * Subclasses that declare their own private settingService, as CertController and
     * CrlController do, hide this field.
     */
    @Autowired
    SettingService settingService;
    
    @Scheduled(cron = "0 0 0 1 * *")
    public void doSomething() {
    }

    /**
     * Задает левый отступ для сообщений.
     */
    protected static int logIndent = 28; 
    
    /**
     * Logger for web controllers
     */
    protected static Logger _logger = null;
    
    static {
        _logger = LoggerFactory.getLogger(BaseController.class);
    }

    public static Logger get_logger() {
        return _logger;
    }
    /**
     * Метод получает имя текущего
     * залогиненного пользователя из контекста 
     * 
     * @return String Возвращает имя пользователя
     */
    public String getCurrentUser(){
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication.getName();
    }
    
    public void setAuditAttributes(HttpServletRequest request, String auditMessage){
        request.setAttribute("auditMessage", auditMessage);
        // actionDate is taken when this is called, so calling it after the work records the
        // completion time.
        request.setAttribute("actionDate", new Date());
    }
    
    public void setAuditAttributes(HttpServletRequest request, Exception e){
        // The message comes from the exception and can be null when the exception was built
        // without one.
        request.setAttribute("auditMessage", e.getMessage());
        request.setAttribute("actionDate", new Date());
    }
}
