/*
 * Serves certificate revocation lists from CrlService: list handlers by level, by level and
 * issuer, or at this CA's own level from SettingService, plus the latest CRL and the pending
 * revoked certificates for an issuer. These JSON handlers write their result with a new Jackson
 * ObjectMapper onto the response stream. Two download handlers fetch a CRL by ID, fail if it is
 * absent, log the remote user and send DER or Base64 bytes as a named .crl attachment, and
 * getRevocationReasons pairs each RevocationReason constant with its title.
 */
package ru.galtatra.etp.hsmgui.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

import ru.galtatra.common.Pair;
import ru.galtatra.common.crypto.pkix.RevocationReason;
import ru.galtatra.etp.hsmgui.core.entities.core.Crl;
import ru.galtatra.etp.hsmgui.core.entities.core.CrlEntry;
import ru.galtatra.etp.hsmgui.core.service.core.CrlService;
import ru.galtatra.etp.hsmgui.core.service.core.SettingService;
import ru.galtatra.etp.hsmgui.core.util.DataUtil;

@Controller
public class CrlController extends BaseController {

    private final static Logger LOG = LoggerFactory.getLogger(CrlController.class);

    private CrlService crlService;
    /**
     * Hides BaseController's field of the same name; getOwnCrlList reads this constructor-injected
     * copy.
     */
    private SettingService settingService;

    @Autowired
    public CrlController(CrlService crlService, SettingService settingService) {
        this.crlService = crlService;
        this.settingService = settingService;
    }

    /**
     * Получить список всех списков отозванных сертификатов (CRL) заданного уровня
     * @param certLevel уровень сертификата
     * @param response
     * @return - список CRL
     * @throws Exception
     */
    @RequestMapping("/getCrls/{certLevel}")
    @ResponseBody
    public List<Crl> getCrlList(@PathVariable Integer certLevel, HttpServletResponse response) throws Exception {
        // A new default ObjectMapper per call serializes the list as JSON directly onto the
        // response output stream before it is returned.
        ObjectMapper mapper = new ObjectMapper();
        List<Crl> lstCrl = crlService.getCrlList(certLevel);
        mapper.writeValue(response.getOutputStream(), lstCrl);
        return lstCrl;
    }

    /**
     * Получить список списков отозванных сертификатов заданного уровня, выпущенных конкретным издателем
     * @param certLevel уровень сертификата
     * @param issuerCertId id сертификата издателя
     * @param response
     * @return - список CRL
     * @throws Exception
     */
    @RequestMapping("/getCrls/{certLevel}/{issuerCertId}")
    @ResponseBody
    public List<Crl> getCrlList(@PathVariable Integer certLevel, @PathVariable Long  issuerCertId,
        HttpServletResponse response) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // /getCrls/1/5 asks for level-1 CRLs whose issuer certificate has ID 5.
        List<Crl> lstCrl = crlService.getCrlList(certLevel, issuerCertId);
        mapper.writeValue(response.getOutputStream(), lstCrl);
        return lstCrl;
    }

    /**
     * Получить последний CRL, выпущенный ЦС
     * @param issuerCertId ID сертификата ЦС, выпустившего CRL
     * @param response
     * @return
     * @throws IOException
     * @throws ParseException
     */
    @RequestMapping("/getLastCrl/{issuerCertId}")
    @ResponseBody
    public Crl getLastCrl(@PathVariable Long issuerCertId, HttpServletResponse response) throws IOException, ParseException {
        // Any failure is printed to standard error and rethrown unchanged; Java's precise rethrow
        // lets this catch of Exception compile against the declared IOException and
        // ParseException.
        try {
            // The debug log echoes the request path with the issuer ID.
            LOG.debug("/getLastCrl/" + issuerCertId);
            ObjectMapper mapper = new ObjectMapper();
            // Which CRL counts as last is decided by CrlService.getLastCrl for the given issuer
            // ID.
            Crl lastCrl = crlService.getLastCrl(issuerCertId);
            mapper.writeValue(response.getOutputStream(), lastCrl);
            return lastCrl;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Получить список отозванных сертификатов, еще не включенных в очередной CRL
     * @param issuerCertId ID ЦС, которое сформировало (выпустило) сертификат
     * @param response
     * @return
     * @throws Exception 
     */
    @RequestMapping("/getPendingRevocationCerts/{issuerCertId}")
    @ResponseBody
    public List<CrlEntry> getPendingRevocationCertList(@PathVariable Long issuerCertId,
        HttpServletResponse response) throws Exception {
        try {
            LOG.debug("/getPendingRevocationCerts/" + issuerCertId);
            ObjectMapper mapper = new ObjectMapper();
            List<CrlEntry> pendingRevocationCertList = crlService.getPendingRevocationCertList(issuerCertId);
            // Logs just the entry count at debug level, e.g. 3, not the entries themselves.
            LOG.debug("{}", pendingRevocationCertList.size());
            mapper.writeValue(response.getOutputStream(), pendingRevocationCertList);
            return pendingRevocationCertList;
        } catch (Exception e) {
            // The stack trace goes to the slf4j log with an empty message before the same
            // exception is rethrown.
            LOG.error("",e);
            throw e;
        }
    }

    /**
     * Получить все cписки отозванных сертификатов данного ЦС
     * @param response
     * @return - список CRL
     * @throws Exception
     */
    @RequestMapping("/getOwnCrls")
    @ResponseBody
    public List<Crl> getOwnCrlList(HttpServletResponse response) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Own level from settings, so the output equals /getCrls/{level} for this CA's level.
        Integer caLevel = settingService.getCaLevel();
        List<Crl> lstCrl = crlService.getCrlList(caLevel);
        mapper.writeValue(response.getOutputStream(), lstCrl);
        return lstCrl;
    }

    /**
     * Просмотр CRL
     * @param crlId ID списка отозванных сертификатов
     * @param response
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/viewCrl/{base64}/{crlId}", produces = { "application/x-pkcs7-crl" })
    @ResponseBody()
    public byte[] getCrl(@PathVariable Long crlId, @PathVariable Boolean base64, HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        // Path variables bind by name, so /viewCrl/false/9 gives base64=false and crlId=9.
        Crl crl = crlService.getCrl(crlId);

        // A missing CRL raises a plain Exception whose message carries the requested ID, so no
        // later call works on a null CRL.
        if (crl == null) {
            throw new Exception(String.format("CRL с ID = %d не найден!", crlId));
        }

        LOG.info(String.format(
            "Пользователь '%s' запросил просмотр CRL (ID=%d) от издателя %s (ID=%d)",
            request.getRemoteUser(), crl.getId(), crl.getIssuerName(), crl.getIssuerCertId()));
        // установка заголовков    
        response.setContentType("application/x-pkcs7-crl");
        // The quoted filename joins issuer and CRL IDs, e.g. issuer 5 and CRL 9 give "5-9.crl".
        response.addHeader("Content-Disposition",
            String.format("attachment; filename=\"%d-%d.crl\"", crl.getIssuerCertId(), crlId));

        // base64=true converts through DataUtil.convertCertToBase64, the helper the certificate
        // handlers also use; @ResponseBody writes the bytes as the body.
        return base64 ? DataUtil.convertCertToBase64(crl.getCrlData()) : crl.getCrlData();

    }

    /**
     * Экспорт файла CRL
     * @param crlId ID списка отозванных сертификатов
     * @param response
     * @throws Exception
     */
    @RequestMapping("/exportCrl/{base64}/{crlId}")
    public void exportCrlFile(@PathVariable Long crlId, @PathVariable Boolean base64, HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        Crl crl = crlService.getCrl(crlId);

        // Same null check as getCrl, so an unknown ID fails before any header is set.
        if (crl == null) {
            throw new Exception(String.format("CRL с ID = %d не найден!", crlId));
        }

        LOG.info(String.format(
            "Пользователь '%s' экспортировал CRL (ID=%d) от издателя %s (ID=%d)",
            request.getRemoteUser(), crl.getId(), crl.getIssuerName(), crl.getIssuerCertId()));

        response.setContentType("application/x-pkcs7-crl");
        response.addHeader("Content-Disposition",
            String.format("attachment; filename=\"%d-%d.crl\"", crl.getIssuerCertId(), crlId));
        // The bytes are chosen by the base64 flag, copied straight to the servlet stream and
        // flushed; nothing is returned for Spring to render.
        IOUtils.copy(new ByteArrayInputStream((base64 ? DataUtil.convertCertToBase64(crl.getCrlData()) : crl
            .getCrlData())), response.getOutputStream());
        response.flushBuffer();

    }

    /**
     * Получить список причин отзыва сертификата 
     * @param response
     */
    @RequestMapping("/getRevocationReasons")
    @ResponseBody
    public List<Pair<RevocationReason, String>> getRevocationReasons(HttpServletResponse response) throws Exception {

        // values() lists the constants in declaration order, so the JSON keeps that order.
        List<RevocationReason> reasons = Arrays.asList(RevocationReason.values());
        List<Pair<RevocationReason, String>> reasonsList = new ArrayList<>(reasons.size());
        for (int i = 0; i < reasons.size(); i++) {
            // Each pair holds the constant and its getTitle text; the list size equals the number
            // of constants.
            reasonsList.add(new Pair<RevocationReason, String>(reasons.get(i), reasons.get(i).getTitle()));
        }
        ObjectMapper mapper = new ObjectMapper();
        // Written as JSON to the response stream like the other list handlers.
        mapper.writeValue(response.getOutputStream(), reasonsList);
        return reasonsList;
    }

}
