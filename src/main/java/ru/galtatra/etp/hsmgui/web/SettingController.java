/*
 * Handles the "settings" URL prefix. It reads and saves Setting rows through SettingService and
 * returns single values: the CA level, the CRL distribution point path and the two expiry warning
 * periods. It also hands out a new log cipher key from LogService as a text download. Most
 * handlers write their own JSON to the servlet output stream with a fresh ObjectMapper and return
 * a placeholder or duplicate value. On any exception, the single-value getters first write a
 * JsonResponse with status "error" and the exception's localized message, then rethrow.
 */
package ru.galtatra.etp.hsmgui.web;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import ru.galtatra.etp.hsmgui.core.JsonResponse;
import ru.galtatra.etp.hsmgui.core.entities.core.Setting;
import ru.galtatra.etp.hsmgui.core.service.core.LogService;
import ru.galtatra.etp.hsmgui.core.service.core.SettingService;

@Controller
@RequestMapping("settings")
public class SettingController extends BaseController {

    private static final Logger LOG = LoggerFactory.getLogger(SettingController.class);
    private SettingService settingService;
    private LogService logService;

    @Autowired
    public SettingController(SettingService settingService, LogService logService) {
        this.settingService = settingService;
        this.logService = logService;
    }

    @RequestMapping("get")
    @ResponseBody
    public String getSettings(HttpServletResponse response) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // CA_LEVEL is left out of this list; getCaLevel serves it on its own.
        List<Setting> settings = settingService.getSettingsExcludeByName("CA_LEVEL");
        mapper.writeValue(response.getOutputStream(), settings);
        // The payload is already in the output stream; the empty string is only the method's
        // return value.
        return "";
    }

    @RequestMapping("save")
    @ResponseBody
    public String saveSettings(HttpServletRequest request, HttpServletResponse response) throws IOException, ClassNotFoundException {
        ObjectMapper mapper = new ObjectMapper();
        // The body must be a JSON array of Setting objects. The collection type tells Jackson the
        // element class, so the items become Setting instances rather than maps.
        JavaType type = mapper.getTypeFactory().constructCollectionType(List.class, Setting.class);
        List<Setting> settingsList = mapper.readValue(request.getInputStream(), type);
        settingService.saveSettings(settingsList);
        // The literal true is written once saveSettings returns without throwing.
        mapper.writeValue(response.getOutputStream(), true);
        return "";
    }

    @RequestMapping("replaceCert/{userName}")
    @ResponseBody
    public byte[] replaceCert(@PathVariable String userName, HttpServletRequest request, HttpServletResponse response) throws Exception{
        // The key text comes from LogService.replaceKey for the current user and is sent as the
        // attachment log_cipher_key.txt.
        byte[] data = logService.replaceKey(getCurrentUser()).getBytes();
        response.setContentType("text/plain");
        response.addHeader("Content-Disposition", String.format("attachment; filename = \"%s.txt\"",
                "log_cipher_key"));
        return data;
    }


    @RequestMapping("getCaLevel")
    @ResponseBody
    public int getCaLevel(HttpServletResponse response) throws Exception
    {
        try {
            Integer caLevel = settingService.getCaLevel();

            // A null CA level goes to the catch block below, so the client gets the error
            // JsonResponse before the exception is rethrown.
            if (caLevel == null)
                throw new Exception("Quantity of officers required for operation approvement is not specified");

            ObjectMapper mapper = new ObjectMapper();

            mapper.writeValue(response.getOutputStream(), caLevel);

            return caLevel;
        }
        catch(Exception ex)
        {
            ObjectMapper mapper = new ObjectMapper();
            mapper.writeValue(response.getOutputStream(), new JsonResponse("error", ex.getLocalizedMessage()));

            throw ex;
        }
    }

    @RequestMapping("getCrlDistributionPointPath")
    @ResponseBody
    public String getCrlDistributionPointPath(HttpServletResponse response) throws Exception
    {
        try {
            String crlDistributionPointPath = settingService.getSettingValue("CRL_DISTR_POINT_PATH");

            ObjectMapper mapper = new ObjectMapper();

            mapper.writeValue(response.getOutputStream(), crlDistributionPointPath);

            return crlDistributionPointPath;
        }
        catch(Exception ex)
        {
            ObjectMapper mapper = new ObjectMapper();
            mapper.writeValue(response.getOutputStream(), new JsonResponse("error", ex.getLocalizedMessage()));

            throw ex;
        }
    }

    @RequestMapping("getExpireWarningForCertificate")
    @ResponseBody
    public int getExpireWarningForCertificate(HttpServletResponse response) throws Exception
    {
        try {
            // The stored value is written as a JSON string first and only then parsed for the
            // return value. If Integer.valueOf throws on a non-numeric value such as "abc", the
            // error JsonResponse is written after that string.
            String value = settingService.getSettingValue("EXPIRE_WARNING_CERT");

            ObjectMapper mapper = new ObjectMapper();

            mapper.writeValue(response.getOutputStream(), value);

            return Integer.valueOf(value);
        }
        catch(Exception ex)
        {
            ObjectMapper mapper = new ObjectMapper();
            mapper.writeValue(response.getOutputStream(), new JsonResponse("error", ex.getLocalizedMessage()));

            throw ex;
        }
    }

    @RequestMapping("getExpireWarningForCrl")
    @ResponseBody
    public int getExpireWarningForCrl(HttpServletResponse response) throws Exception
    {
        try {
            // Follows the same steps as getExpireWarningForCertificate but reads
            // EXPIRE_WARNING_CRL.
            String value = settingService.getSettingValue("EXPIRE_WARNING_CRL");

            ObjectMapper mapper = new ObjectMapper();

            mapper.writeValue(response.getOutputStream(), value);

            return Integer.valueOf(value);
        }
        catch(Exception ex)
        {
            ObjectMapper mapper = new ObjectMapper();
            mapper.writeValue(response.getOutputStream(), new JsonResponse("error", ex.getLocalizedMessage()));

            throw ex;
        }
    }
}
