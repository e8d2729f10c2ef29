/*
 * Serves certificates over HTTP from CertificateService: the list handlers return Certificate
 * lists by level, by level and issuer, or at this CA's own level from SettingService, rendered
 * through @ResponseBody. Three download handlers look a certificate up by ID, log the remote user,
 * choose DER or Base64 from the base64 path segment and record an audit message with
 * setAuditAttributes. viewCert returns the bytes as the body, exportCert streams them as an
 * attachment, and exportCertChain zips the certificate together with every issuer found by
 * following parent IDs up to one that has none.
 */
package ru.galtatra.etp.hsmgui.web;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.service.core.CertificateService;
import ru.galtatra.etp.hsmgui.core.service.core.SettingService;
import ru.galtatra.etp.hsmgui.core.util.DataUtil;
import ru.galtatra.etp.hsmgui.log.AuditMethod;

@Controller
public class CertController extends BaseController {

    private final static Logger LOG = LoggerFactory.getLogger(CertController.class);

    private CertificateService certificateService;
    /**
     * Hides BaseController's autowired field of the same name; the handlers here read this
     * constructor-injected one.
     */
    private SettingService settingService;

    @Autowired
    public CertController(CertificateService certificateService, SettingService settingService) {
        this.certificateService = certificateService;
        this.settingService = settingService;
    }

     /**
     * Получить список всех сертификатов заданного уровня
     * @param certLevel уровень сертификатов
     * @param response
     * @return - список сертификатов
     * @throws Exception
     */
    @RequestMapping("/getCerts/{certLevel}")
    @ResponseBody
    public List<Certificate> getCertList(@PathVariable Integer certLevel, HttpServletResponse response) throws Exception {
        return certificateService.getCertificateList(certLevel);
    }

    /**
     * Получить список сертификатов заданного уровня, выпущенных конкретным родительским сертификатом
     * @param certLevel уровень сертификатов
     * @param parentCertId id родительского сертификата
     * @param response
     * @return - список сертификатов
     * @throws Exception
     */
    @RequestMapping("/getCerts/{certLevel}/{parentCertId}")
    @ResponseBody
    public List<Certificate> getCertList(@PathVariable Integer certLevel, @PathVariable Long  parentCertId,
                                         HttpServletResponse response) throws Exception {
        // /getCerts/2/15 asks for level-2 certificates issued by the certificate with ID 15.
        return certificateService.getByParentCertificateList(certLevel, parentCertId);
    }

    /**
     * Получить все сертификаты, принадлежащие данному ЦС
     * @param response
     * @return - список сертификатов
     * @throws Exception
     */
    @RequestMapping("/getOwnCerts")
    @ResponseBody
    public List<Certificate> getOwnCertList(HttpServletResponse response) throws Exception {
        // The level of this CA comes from settings, so the result matches /getCerts/{level} for
        // that level.
        Integer caLevel = settingService.getCaLevel();
        return certificateService.getCertificateList(caLevel);
    }

    /**
     * Просмотр сертификата
     * @param certId ID сертификата
     * @param response
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/viewCert/{base64}/{certId}",
        produces = { "application/x-x509-ca-cert", "application/x-x509-user-cert" })
    @ResponseBody()
    @AuditMethod(action = LogAction.X509_CERTIFICATE_DOWNLOAD)
    public byte[] getCert(@PathVariable Long certId, @PathVariable Boolean base64, HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        // Path variables bind by name, not position, so /viewCert/true/42 gives base64=true and
        // certId=42.
        Certificate cert = certificateService.getCertificate(certId);

        // Logs the requesting remote user with the serial number and ID at info level.
        LOG.info(String.format("Пользователь '%s' запросил просмотр сертификата c S/N = %s, (ID=%d)",
            request.getRemoteUser(), cert.getSerialNumber(), cert.getId()));

        // установка заголовков
        String contentType = "application/x-x509-ca-cert";
        // Level 1 is labelled a CA certificate; any higher level, for example 2, a user
        // certificate, matching the two produces types.
        if (cert.getLevel() > 1)
            contentType = "application/x-x509-user-cert";

        response.setContentType(contentType);
        // base64=true passes the stored bytes through DataUtil.convertCertToBase64; false sends
        // them as stored.
        byte[] certData = base64 ? DataUtil.convertCertToBase64(cert.getCertData()) : cert.getCertData();

        setAuditAttributes(request, "Выгружен сертификат с id " + certId);

        // @ResponseBody writes these bytes as the body under the content type set above.
        return certData;
    }

    /**
     * Экспорт файла сертификата
     * @param certId ID сертификата
     * @param response
     * @throws Exception
     */
    @RequestMapping("/exportCert/{base64}/{certId}")
    @AuditMethod(action = LogAction.X509_CERTIFICATE_DOWNLOAD)
    public void exportCertFile(@PathVariable Long certId, @PathVariable Boolean base64, HttpServletRequest request,
                               HttpServletResponse response) throws Exception {
        Certificate cert = certificateService.getCertificate(certId);

        LOG.info(String.format("Пользователь '%s' экспортировал сертификат c S/N = %s, (ID=%d)",
            request.getRemoteUser(), cert.getSerialNumber(), cert.getId()));

        // установка заголовков
        String contentType = "application/x-x509-ca-cert";
        if (cert.getLevel() > 1)
            contentType = "application/x-x509-user-cert";

        response.setContentType(contentType);
        byte[] certData = base64 ? DataUtil.convertCertToBase64(cert.getCertData()) : cert.getCertData();

        setAuditAttributes(request, "Выгружен сертификат с id " + certId);

        // The attachment name is the ID alone, e.g. certId 42 gives 42.crt, whether or not Base64
        // was chosen.
        response.addHeader("Content-Disposition",
            String.format("attachment; filename = %d.crt", certId));
        // Bytes go straight to the servlet stream and are flushed, so the method returns nothing
        // for Spring to render.
        IOUtils.copy(new ByteArrayInputStream(certData), response.getOutputStream());
        response.flushBuffer();

    }

    /**
     * Экспорт цепочки сертификатов 
     * т.е. данного сертификата, а так же всех ЦС, его выдавших, вплоть до корневого
     * @param certId ID сертификата
     * @param response
     * @throws Exception
     */
    @RequestMapping("/exportCertChain/{base64}/{certId}")
    @AuditMethod(action = LogAction.X509_CERTIFICATE_DOWNLOAD)
    public void exportCertsChain(@PathVariable Long certId, @PathVariable Boolean base64, HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        Certificate cert = certificateService.getCertificate(certId);
        // parentCert starts at the requested certificate and moves one issuer up per loop pass.
        Certificate parentCert = cert;
        // logging
        String message = String.format(
            "Пользователь '%s' экспортировал цепочку сертификатов, начиная с S/N = %s, (ID=%d)",
            request.getRemoteUser(), cert.getSerialNumber(), cert.getId());
        LOG.info(message);

        // установить заголовки
        response.setContentType("application/octet-stream");
        // The archive is named by the starting ID, e.g. 42-chain.zip.
        response.addHeader("Content-Disposition", String.format("attachment; filename = %d-chain.zip", certId));
        // Adler32 accumulates over every byte that reaches the response, beneath the buffering and
        // zip layers built next.
        CheckedOutputStream checksum = new CheckedOutputStream(response.getOutputStream(), new Adler32());
        // архивируемый поток, куда будут записываться сертификаты
        ZipOutputStream stream = new ZipOutputStream(new BufferedOutputStream(checksum));
        // пишем последовательно все сертификаты в цепочке
        do {
            // One entry per chain link, named by certificate ID, e.g. 42.crt, 7.crt, 1.crt;
            // ZipOutputStream rejects a repeated name with a ZipException.
            ZipEntry entry = new ZipEntry(String.valueOf(parentCert.getId()) + ".crt");

            stream.putNextEntry(entry);
            // запись сертификата
            byte[] certData = base64 ? DataUtil.convertCertToBase64(parentCert.getCertData())
                : parentCert.getCertData();
            stream.write(certData, 0, certData.length);

            // у сертификата без родителя цепочка заканчивается
            if (parentCert.getParentCertId() == null) {
                break;
            } else {
                // Fetch the issuer, e.g. 42 then 7 then 1, and write it on the next pass.
                parentCert = certificateService.getCertificate(parentCert.getParentCertId());
            }

        } while (true);

        // The audit message names the starting certificate only, not each link.
        setAuditAttributes(request, "Выгружена цепочка для сертификата с id " + certId);

        // Closing finishes the zip's central directory and closes the wrapped streams down to the
        // response; it must precede flushBuffer or the archive arrives incomplete.
        stream.close();
        response.flushBuffer();
    }

}
