/*
 * Exposes user administration and smart card operations as endpoints under users. Most user
 * handlers call UserService and have a fresh ObjectMapper write the result straight into the
 * response output stream, so the body is written by the mapper rather than by the returned string.
 * The check and PIN handlers instead return their value for Spring to convert. linkCardToUser
 * reads HSM connection settings through the inherited settingService and delegates to CaCardAPI,
 * while setPin and verifyPin go through a single SmartCardReader held by this controller.
 */
package ru.galtatra.etp.hsmgui.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import ru.galtatra.common.smartcard.SmartCardFacade;
import ru.galtatra.common.smartcard.reader.SmartCardReader;
import ru.galtatra.etp.hsmgui.core.AuthAppletInstallInfo;
import ru.galtatra.etp.hsmgui.core.JsonResponse;
import ru.galtatra.etp.hsmgui.core.entities.core.Role;
import ru.galtatra.etp.hsmgui.core.entities.core.User;
import ru.galtatra.etp.hsmgui.core.exception.PasswordVerificationException;
import ru.galtatra.etp.hsmgui.core.service.core.CaCardAPI;
import ru.galtatra.etp.hsmgui.core.service.core.UserService;

@Controller
@RequestMapping(value = "users")
public class UserController extends BaseController {

    private static final Logger LOG = LoggerFactory.getLogger(UserController.class);

    private UserService userService;
    private CaCardAPI caCardAPI;

    /**
     * Created in the constructor rather than injected, so every request handled by this controller
     * instance uses the same reader for setPin and verifyPin.
     */
    SmartCardReader cardReader;

    @Autowired
    public UserController(UserService userService, CaCardAPI caCardAPI) {
        this.userService = userService;
        this.caCardAPI = caCardAPI;
        this.cardReader = new SmartCardReader();
    }

    @RequestMapping("get")
    @ResponseBody
    public String getUsers(HttpServletResponse response) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        List<User> lstUsers = userService.getUsers();
        mapper.writeValue(response.getOutputStream(), lstUsers);
        return "";
    }

    @RequestMapping("save")
    @ResponseBody
    public String saveUser(
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, NoSuchAlgorithmException {
        ObjectMapper mapper = new ObjectMapper();
        Object errorObj = null;
        ServletInputStream stream = request.getInputStream();
        // Reads the whole request body before mapping it, so malformed JSON throws from readValue
        // and saveUser is never reached.
        String jsonString = IOUtils.toString(stream);
        User user = mapper.readValue(jsonString, User.class);
        // Only PasswordVerificationException is turned into a JSON error; any other failure
        // propagates out of the handler.
        try {
            userService.saveUser(user);
        } catch (PasswordVerificationException e) {
            errorObj = new JsonResponse("error", e.getMessage());
        }
        // The body is either the error object carrying the exception message or the literal true.
        mapper.writeValue(response.getOutputStream(), (errorObj != null)? errorObj : true);
        return "";
    }

    @RequestMapping(value = "delete/{userId}")
    @ResponseBody
    public String deleteUser(@PathVariable Long userId, HttpServletResponse response) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // true is written only when deleteUser returns without throwing.
        userService.deleteUser(userId);
        mapper.writeValue(response.getOutputStream(), true);
        return "";
    }

    @RequestMapping(value = "block/{userId}")
    @ResponseBody
    public String blockUser(@PathVariable Long userId,
                            HttpServletRequest request,
                            HttpServletResponse response) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        userService.blockUser(userId);
        mapper.writeValue(response.getOutputStream(), true);
        return "";
    }

    @RequestMapping(value = "view/{userId}")
    @ResponseBody
    public String getUser(@PathVariable Long userId, HttpServletResponse response) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        User user = userService.getUser(userId);
        mapper.writeValue(response.getOutputStream(), user);
        return "";
    }

    @RequestMapping(value = "getRoles")
    @ResponseBody
    public String getRoles(HttpServletResponse response) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        List<Role> lstRoles = userService.getRoles();
        mapper.writeValue(response.getOutputStream(), lstRoles);
        return "";
    }

    @RequestMapping("checkLogin")
    @ResponseBody
    public Boolean isLoginExists(@RequestBody String login) throws IOException {
        // The raw request body is used as the login, and the result is true when the lookup finds
        // a user.
        return userService.getUser(login) != null;
    }

    @RequestMapping("checkEmail")
    @ResponseBody
    public Boolean isEmailExists(@RequestBody String email) throws IOException {
        return userService.checkEmail(email);
    }

    @RequestMapping("linkCardToUser")
    @ResponseBody
    public String linkCardToUser(HttpServletRequest request
    ) throws Exception {

        // The three setting values are passed unchanged, as strings, to InstallAuthApplet in
        // address, port, LMK order.
        String hsmAddress = settingService.getSettingValue("HSM_ADDRESS");
        String hsmPort = settingService.getSettingValue("HSM_PORT");
        String lmkId = settingService.getSettingValue("LMK_ID");

        AuthAppletInstallInfo result = caCardAPI.InstallAuthApplet(hsmAddress, hsmPort, lmkId);

        ObjectMapper mapper = new ObjectMapper();
        // Unlike the user handlers, this serializes to a string and returns it as the body.
        return mapper.writeValueAsString(result);
    }

    @RequestMapping("smartCardStatus")
    @ResponseBody
    public boolean smartCardStatus(HttpServletRequest request) throws Exception {
        // Queries the static facade rather than the cardReader field.
        return SmartCardFacade.IsCardInserted();
    }

    @RequestMapping("setPin")
    @ResponseBody
    public boolean setPin( @RequestBody Integer pin,
                          HttpServletRequest request
    ) throws Exception {
        // Expects the body to be a JSON integer. Once setPin returns, the result is always true;
        // failures surface only as exceptions.
        cardReader.setPin(pin);
        return true;
    }

    @RequestMapping("verifyPin")
    @ResponseBody
    public boolean verifyPin( @RequestBody Integer pin,
                          HttpServletRequest request
    ) throws Exception {
        // Returns the reader's verification result for the given PIN.
        return cardReader.verifyPin(pin);
    }
}
