/*
 * Exposes stored certificate signing requests through CertRequestRepository: the full list as
 * JSON, one request's data for viewing, and one request as a downloadable file. The view and
 * export handlers follow the same steps. Each looks the request up by id and throws if it is
 * absent. Each then logs the remote user with the key id and id. Finally each yields either the
 * stored bytes or the output of DataUtil.convertCsrToBase64, chosen by the base64 path segment.
 */
package ru.galtatra.etp.hsmgui.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;
import ru.galtatra.etp.hsmgui.core.repository.core.CertRequestRepository;
import ru.galtatra.etp.hsmgui.core.util.DataUtil;

@Controller
public class RequestController extends BaseController {

    private static final Logger LOG = LoggerFactory.getLogger(RequestController.class);
    private CertRequestRepository certRequestRepository;

    @Autowired
    public RequestController(CertRequestRepository certRequestRepository) {
        this.certRequestRepository = certRequestRepository;
    }

    @RequestMapping("/getRequests")
    @ResponseBody
    public List<CertRequest> getCertRequestList(HttpServletResponse response) throws IOException, ParseException {

        ObjectMapper mapper = new ObjectMapper();
        List<CertRequest> lstCertRequest = certRequestRepository.findAll();
        mapper.writeValue(response.getOutputStream(), lstCertRequest);

        return lstCertRequest;
    }

    /**
     * The path gives base64 first, then reqId. For example, /viewRequest/true/42 returns request
     * 42 passed through DataUtil.convertCsrToBase64, while /viewRequest/false/42 returns its
     * stored bytes unchanged.
     */
    @RequestMapping(value = "/viewRequest/{base64}/{reqId}", produces = "application/pkcs10")
    @ResponseBody
    public byte[] getCertRequest(@PathVariable Long reqId, @PathVariable Boolean base64, HttpServletRequest request, HttpServletResponse response) throws Exception{

        Optional<CertRequest> req = certRequestRepository.findById(reqId);

        // An unknown id ends the request with a plain Exception whose message carries that id.
        if (!req.isPresent())
            throw new Exception("Запрос на сертификат " + reqId + " не найден.");

        LOG.info(String.format("Пользователь '%s' запросил просмотр запроса на издание сертификата c Subject Key ID = %s, (ID=%d)",
                request.getRemoteUser(),
                req.get().getKeyId(),
                req.get().getId()));

        // Sets the same type named in the mapping's produces value.
        response.setContentType("application/pkcs10");

        return base64 ? DataUtil.convertCsrToBase64(req.get().getRequestData()) : req.get().getRequestData();
    }

    /**
     * Writes the file directly into the servlet response instead of returning a body.
     */
    @RequestMapping("/exportRequest/{base64}/{reqId}")
    public void exportCertRequestFile(@PathVariable Long reqId, @PathVariable Boolean base64, HttpServletRequest request, HttpServletResponse response) throws Exception {

        Optional<CertRequest> req = certRequestRepository.findById(reqId);

        if (!req.isPresent())
            throw new Exception("Запрос на сертификат " + reqId + " не найден.");

        LOG.info(String.format("Пользователь '%s' экспортировал запрос на издание сертификата c Subject Key ID = %s, (ID=%d)",
                                request.getRemoteUser(),
                                req.get().getKeyId(),
                                req.get().getId()));

        // The file name is the request's CN with spaces turned into dots, plus "_id.req". CN "Test
        // User" with id 7 gives "Test.User_7.req".
        String fileName = req.get().getCn().replace(' ', '.');

        response.setContentType("application/download");
        response.addHeader("Content-Disposition", String.format("attachment; filename = %s_%d.req", fileName, reqId));

        byte[] reqData = base64 ? DataUtil.convertCsrToBase64(req.get().getRequestData()) : req.get().getRequestData();

        IOUtils.copy(new ByteArrayInputStream(reqData), response.getOutputStream());

        // Flushing commits the headers and the copied bytes before the method returns.
        response.flushBuffer();
    }
}
