/*
 * Serves the login page and the endpoints behind it: officer credential checks, role lookup,
 * password change and the current principal. handleCheckOfficer delegates to
 * checkOfficerCredentials. That method runs a fixed chain of checks through UserService, then asks
 * CaCardAPI to verify the user's linked smart card against the HSM. The HSM address, port and LMK
 * id come from the inherited settingService. Several handlers write a JsonResponse straight to the
 * servlet output stream with a fresh ObjectMapper and also return a value as the @ResponseBody
 * result.
 */
package ru.galtatra.etp.hsmgui.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import ru.galtatra.etp.hsmgui.core.JsonResponse;
import ru.galtatra.etp.hsmgui.core.entities.core.Role;
import ru.galtatra.etp.hsmgui.core.entities.core.User;
import ru.galtatra.etp.hsmgui.core.service.core.CaCardAPI;
import ru.galtatra.etp.hsmgui.core.service.core.UserService;
import ru.galtatra.etp.hsmgui.security.CredentialErrorType;

import static ru.galtatra.etp.hsmgui.security.CredentialErrorType.*;

@Controller
public class LoginController extends BaseController
{
    private static final Logger LOG = LoggerFactory.getLogger(LoginController.class);

    private CaCardAPI caCardAPI;
    private UserService userService;

    @Autowired
    public LoginController(CaCardAPI caCardAPI, UserService userService) {
        this.caCardAPI = caCardAPI;
        this.userService = userService;
    }

    /**
     * Returns the view name "login" without putting any attributes into the model.
     */
    @RequestMapping("/login")
    public String getLoginPage(Model model)
    {
        return "login";
    }

    @RequestMapping("/checkOfficer")
    @ResponseBody
    public Boolean handleCheckOfficer(@RequestParam String login, @RequestParam String password, HttpServletResponse response) throws Exception {
        // The result and any failure are kept apart so the outcome can be logged before an
        // exception is rethrown.
        Exception ex = null;
        CredentialErrorType result = null;

        try
        {
            result = checkOfficerCredentials(login, password);
        }
        catch(Exception e)
        {
            ex = e;
        }

        // OK is logged at info level and any other outcome at warn. When the check threw, result
        // stays null and the exception's message is logged instead.
        if (CredentialErrorType.OK.equals(result))
            LOG.info(result.getMsg());
        else
            LOG.warn(result != null ? result.getMsg() : ex.getMessage());

        // The exception is rethrown only after logging, so in that case nothing is written to the
        // response.
        if (ex != null)
            throw ex;

        ObjectMapper mapper = new ObjectMapper();
        // The status is "success" only for OK. Otherwise it is null and the enum's message says
        // why, e.g. the text of WRONG_CREDENTIAL.
        JsonResponse jsonResponse = new JsonResponse(CredentialErrorType.OK.equals(result) ? "success" : null, result.getMsg());
        mapper.writeValue(response.getOutputStream(), jsonResponse);

        return CredentialErrorType.OK.equals(result);
    }

    /**
     * Checks run in order and the first one that fails decides the result: credentials for role
     * "officer", password expiry, an active flag of 1, both card key parts present, then the card
     * signature check on the HSM. Only the last step can yield OK.
     */
    private CredentialErrorType checkOfficerCredentials(String login, String password) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        if (!userService.checkUserCredentials(login, password, "officer"))
            return WRONG_CREDENTIAL;
        else if(userService.checkPasswordExpired(login))
            return PASSWORD_EXPIRED;

        User user = userService.getUser(login);

        // Any active value other than 1, such as 0, counts as blocked.
        if (user.getActive() != 1)
            return USER_BLOCKED;

        byte[] modulus = user.getLinkedCardModule();
        byte[] exponent = user.getLinkedCardExponent();

        // Both the modulus and the exponent must be stored; if either is null, no card is treated
        // as linked.
        if (modulus == null || exponent == null)
            return NO_LINKED_SMART_CARD;
        else
        {
            // Any exception while reading the settings or calling the HSM is logged and turned
            // into ERROR_CHECK_SMART_CARD instead of propagating.
            try {
                String hsmAddress = settingService.getSettingValue("HSM_ADDRESS");
                String hsmPort = settingService.getSettingValue("HSM_PORT");
                String lmkId = settingService.getSettingValue("LMK_ID");

                if (this.caCardAPI.VerifySmartCardSign(hsmAddress, hsmPort, lmkId, exponent, modulus))
                    return OK;
                else
                    return WRONG_SMART_CARD;
            }
            catch(Exception e)
            {
                LOG.error("Ошибка проверки смарт-карты", e);
                return ERROR_CHECK_SMART_CARD;
            }
        }
    }

    /**
     * The login arrives as the raw request body; an unknown user gives a null body.
     */
    @RequestMapping("/getUserRoles")
    @ResponseBody
    public List<Role> getUserRoles(@RequestBody String login) throws IOException
    {
        User user = userService.getUser(login);

        if (user != null)
            return user.getRoles();

        return null;
    }

    /**
     * When the service returns, this answers true and a "success" JsonResponse carrying the
     * service's message. Any exception becomes a null-status response and false instead of
     * reaching the caller.
     */
    @RequestMapping("/changePassword")
    @ResponseBody
    public Boolean changePassword(@RequestParam String username, @RequestParam String oldPassword, @RequestParam String newPassword, HttpServletResponse response) throws IOException
    {
        JsonResponse jsonResponse;

        boolean result;

        try
        {
            LOG.info("Начата смена пароля пользователя '" + username + "'...");

            String message = userService.changePassword(username, oldPassword, newPassword);

            jsonResponse = new JsonResponse("success", message);

            result = true;
        }
        catch(Exception e) {
            LOG.error("Ошибка смены пароля пользователя", e);

            Exception ex = new Exception("Ошибка смены пароля пользователя", e);

            LOG.error("", ex);

            String message = ex.getLocalizedMessage();

            Throwable innerEx = ex.getCause();

            // The cause is the caught exception e, so its message is appended in parentheses after
            // the wrapper's own text.
            if (innerEx != null && innerEx.hashCode() != ex.hashCode())
                message += " (" + ex.getCause().getLocalizedMessage() + ")";

            jsonResponse = new JsonResponse(null, message);
            result = false;
        }

        ObjectMapper mapper = new ObjectMapper();

        mapper.writeValue(response.getOutputStream(), jsonResponse);

        return result;
    }

    /**
     * Echoes the authenticated principal that Spring injects, so the client can read who is logged
     * in.
     */
    @GetMapping("/user")
    @ResponseBody
    public Principal user(Principal user) {
        return user;
    }
}
