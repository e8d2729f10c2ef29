/*
 * Handles the "generate-crl" endpoints that generate a CRL for an issuer certificate over a
 * period, parse an uploaded CRL, import a CRL and revoke a certificate. The work is delegated to
 * CrlService or CertificateCreatorService. Each handler writes its own JSON to the response stream
 * with Jackson and passes either a message or the caught exception to the inherited
 * setAuditAttributes. On failure, generateCrl writes an error JsonResponse and rethrows, parseCrl
 * writes a null, and import and revoke write a JsonResponse with a null status and return false.
 */
package ru.galtatra.etp.hsmgui.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.ParseException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartHttpServletRequest;

import ru.galtatra.common.crypto.pkix.RevocationReason;
import ru.galtatra.etp.hsmgui.core.CrlParams;
import ru.galtatra.etp.hsmgui.core.JsonResponse;
import ru.galtatra.etp.hsmgui.core.entities.core.Crl;
import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.service.core.CertificateCreatorService;
import ru.galtatra.etp.hsmgui.core.service.core.CrlService;
import ru.galtatra.etp.hsmgui.core.util.DataUtil;
import ru.galtatra.etp.hsmgui.log.AuditMethod;

@Controller
@RequestMapping("generate-crl")
public class GenerateCrlController extends SecurityController{

	private static final Logger LOG = LoggerFactory.getLogger(GenerateCrlController.class);
    
	private CertificateCreatorService creator;
	private CrlService crlService;

	@Autowired
	public GenerateCrlController(CertificateCreatorService creator, CrlService crlService) {
		this.creator = creator;
		this.crlService = crlService;
	}
	
	/**
	 * Both path values go straight to CrlService.generateCrl, which decides what the period means.
	 */
	@AuditMethod(action=LogAction.X509_CRL_CREATE)
	@RequestMapping(value = "generateCrl/{issuerCertId}/{period}")
	@ResponseBody
	public void generateCrl(
											 @PathVariable Long issuerCertId,
											 @PathVariable Long period,
											 HttpServletRequest request,
												   HttpServletResponse response) throws Exception {
		try {
			LOG.info("Инициирована процедура генерации CRL. Проверка данных...");
			Crl crl = crlService.generateCrl(issuerCertId, period);
			setAuditAttributes(request, crl.getAuditMessage());
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(response.getOutputStream(), crl.getCrlData());
		} catch (Exception ex) {
			LOG.error("Ошибка формирования CRL:", ex);
			setAuditAttributes(request, ex);
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(response.getOutputStream(),
					new JsonResponse("error", ex.getLocalizedMessage()));
			throw ex;
		}
	}
	
	@ResponseBody
	@RequestMapping(value = "parseCrl")
	public CrlParams parseCrl(MultipartHttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			byte[] crlData = DataUtil.getFileData(request);
			CrlParams crlParams = creator.parseCrl(crlData);
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(response.getOutputStream(), crlParams);
			return crlParams;
		} catch (Exception e) {
			// Unlike the certificate parse handlers, a parse failure here is logged before the
			// null body is written.
			LOG.error("Ошибка разбора CRL:", e);
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(response.getOutputStream(), null);
			return null;
		}
	}
	
	@ResponseBody
	@RequestMapping(value = "importCrl/{base64}")
	@AuditMethod(action=LogAction.X509_CRL_IMPORT)
	public boolean importCrl(
			  @PathVariable Boolean base64,
				@RequestParam Integer crl_level,
				  MultipartHttpServletRequest request,
				  HttpServletResponse response) throws Exception {

		JsonResponse jsonResponse;
		boolean result;
		try {
			LOG.info("Начат импорт CRL...");
			// As with importCertificate, the path flag rather than the content decides whether the
			// upload is Base64-decoded.
			byte[] crlData = base64 ? DataUtil.convertFromBase64(DataUtil.getFileData(request)) : DataUtil.getFileData(request);
			String message = crlService.importCrl(crlData, crl_level);
			jsonResponse = new JsonResponse("success", message);
			result = true;
			setAuditAttributes(request, message);
		} catch (Exception e) {
			LOG.error("Ошибка импорта CRL", e);
			// The wrapper gives the client a fixed import-failure message with the caught
			// exception as its cause.
			Exception ex = new Exception("Ошибка импорта CRL", e);
			LOG.error("", ex);
			String message = ex.getLocalizedMessage();
			Throwable innerEx = ex.getCause();
			// The cause is the caught exception, so its message is appended in brackets whenever
			// its hash code differs from the wrapper's, e.g. a cause text of "bad data" yields the
			// fixed text followed by " (bad data)".
			if (innerEx != null && (innerEx.hashCode() != ex.hashCode())) {
				message += " (" + ex.getCause().getLocalizedMessage() + ")";
			}
			jsonResponse = new JsonResponse(null, message);
			result = false;
			// The original exception is audited, not the wrapper.
			setAuditAttributes(request, e);
		}

		ObjectMapper mapper = new ObjectMapper();
		mapper.writeValue(response.getOutputStream(),
				jsonResponse);
		return result;
	}

	/**
	 * The message returned by CrlService serves as both the success text and the audit message.
	 */
	@ResponseBody
	@RequestMapping(value = "revoke")
	@AuditMethod(action=LogAction.X509_CERTIFICATE_REVOKE)
	public boolean revokeCertificate(
			@RequestParam Long certId,
			@RequestParam RevocationReason reason,
			@RequestParam String comment,
			HttpServletRequest request,
			HttpServletResponse response) throws IOException, ParseException {

		JsonResponse jsonResponse;
		boolean result;

		try {
			String message = crlService.revokeCertificate(certId, reason, comment);
			jsonResponse = new JsonResponse("success", message);
			result = true;
			setAuditAttributes(request, message);
		} catch (Exception e) {
			// The certificate id is part of the text, e.g. certId 42 ends the message with "ID =
			// 42".
			LOG.error("Ошибка отзыва сертификата с ID = " + certId, e);
			Exception ex = new Exception("Ошибка отзыва сертификата с ID = " + certId, e);
			LOG.error("", ex);
			String message = ex.getLocalizedMessage();
			Throwable innerEx = ex.getCause();
			if (innerEx != null && (innerEx.hashCode() != ex.hashCode())) {
				message += " (" + ex.getCause().getLocalizedMessage() + ")";
			}
			jsonResponse = new JsonResponse(null, message);
			result = false;
			setAuditAttributes(request, e);
		}

		ObjectMapper mapper = new ObjectMapper();
		mapper.writeValue(response.getOutputStream(),
				jsonResponse);
		return result;
	}

}
