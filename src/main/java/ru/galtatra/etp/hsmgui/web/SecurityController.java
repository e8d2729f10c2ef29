/*
 * Abstract base that adds an endpoint reporting how many officers must approve an operation, a
 * count read from SettingService. Being abstract, it serves that mapping only through the
 * controllers that extend it.
 */
package ru.galtatra.etp.hsmgui.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import ru.galtatra.etp.hsmgui.core.service.core.SettingService;

public abstract class SecurityController extends BaseController
{
    @Autowired
    private SettingService settingService;

    @RequestMapping("/officersRequired")
    @ResponseBody
    public int getRequiredOfficers(HttpServletResponse response) throws Exception
    {
        ObjectMapper mapper = new ObjectMapper();

        // A null count ends the request with an exception. Otherwise the number is written as JSON
        // to the output stream and also returned.
        Integer officersRequired = settingService.getOfficersRequired();

        if (officersRequired == null)
            throw new Exception("Quantity of officers required for operation approvement is not specified");

        mapper.writeValue(response.getOutputStream(), officersRequired);

        return officersRequired;
    }
}
