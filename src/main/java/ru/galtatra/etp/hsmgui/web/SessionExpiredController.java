/*
 * Tells the client whether the current request still has an HTTP session, reporting "expired" when
 * none exists, and offers the same check as a static helper.
 */
package ru.galtatra.etp.hsmgui.web;

import javax.servlet.http.HttpSession;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Controller
public class SessionExpiredController extends BaseController
{
    @RequestMapping("isSessionExpired")
    @ResponseBody
    public ResponseEntity<Boolean> sessionExpiredHandler()
    {
        // The status is always 200; only the true or false body tells whether the session has
        // expired.
        return new ResponseEntity<>(isSessionExpired(), HttpStatus.OK);
    }

    /**
     * Static so other code on a request thread can call it. It reads the request bound to
     * RequestContextHolder, whose currentRequestAttributes throws when no request is bound.
     */
    public static Boolean isSessionExpired()
    {
        ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        // Passing false stops this check from creating a new session, so a missing session yields
        // true.
        HttpSession session = attr.getRequest().getSession(false);

        return session == null;
    }
}
