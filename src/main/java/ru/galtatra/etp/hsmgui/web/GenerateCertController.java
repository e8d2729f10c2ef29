/*
 * Handles the HTTP endpoints under "generate-cert" that build root and subordinate certificates
 * and certificate requests, check uploaded requests and certificates, and import certificates.
 * Each generating handler turns request parameters into CertParams, with dates parsed as
 * day.month.year. It then calls CertificateService, passes the result's audit message to the
 * inherited setAuditAttributes, and writes the result data as JSON straight to the response stream
 * with Jackson. Upload handlers read the file bytes through DataUtil and decode Base64 either when
 * it is detected or when the path asks for it. Parse and validate handlers turn any failure into a
 * JSON null, while import handlers report failure in a JsonResponse or a false result.
 */
package ru.galtatra.etp.hsmgui.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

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

import ru.galtatra.etp.hsmgui.core.CertParams;
import ru.galtatra.etp.hsmgui.core.JsonResponse;
import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.service.core.CertificateCreatorService;
import ru.galtatra.etp.hsmgui.core.service.core.CertificateService;
import ru.galtatra.etp.hsmgui.core.util.DataUtil;
import ru.galtatra.etp.hsmgui.log.AuditMethod;

@Controller
@RequestMapping("generate-cert")
public class GenerateCertController extends SecurityController {

	private static final Logger LOG = LoggerFactory.getLogger(GenerateCertController.class);
	/**
	 * Pattern for every start and expiration date. SimpleDateFormat is lenient by default, so an
	 * out-of-range field such as day 32 rolls into the next month instead of failing. Unparseable
	 * text throws ParseException, which propagates from generateRoot and generateDep but becomes
	 * false in generateCSR.
	 */
	public static final String DATE_FORMAT = "dd.MM.yyyy";
	private static final int MAX_FILE_SIZE = 5120000;

	private CertificateService certificateService;
	private CertificateCreatorService certificateCreatorService;

	@Autowired
	public GenerateCertController(CertificateService certificateService,
							  CertificateCreatorService certificateCreatorService) {
		this.certificateService = certificateService;
		this.certificateCreatorService = certificateCreatorService;
	}

	@RequestMapping(value = "generateRoot")
	@ResponseBody
	@AuditMethod(action=LogAction.X509_ROOT_CERTIFICATE_CREATE)
	public void generateRootCert(
			@RequestParam String cn,
			@RequestParam String country,
			@RequestParam String city,
			@RequestParam String company,
			@RequestParam String department,
			@RequestParam String email,
			@RequestParam String expiration_date,
			@RequestParam String start_date,
			@RequestParam String crlDistributionPointName,
			@RequestParam List<String> officers,
			HttpServletRequest request,
			HttpServletResponse response)
					throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// Each date becomes epoch milliseconds at midnight of that day in the JVM default time
		// zone. A new formatter is made on every call because SimpleDateFormat instances are not
		// thread-safe.
		long dateFrom = new SimpleDateFormat(DATE_FORMAT).parse(start_date).getTime();
		long dateTo = new SimpleDateFormat(DATE_FORMAT).parse(expiration_date).getTime();
		CertParams certParams = new CertParams(cn, country, city, company, department, email,
				dateFrom, dateTo, true, null, 0, "", 2048);
		// The name is added exactly as sent, unlike generateRequest, which percent-encodes spaces
		// first.
		certParams.addCrlDistributionPoint(crlDistributionPointName);
		Certificate certificate = certificateService.createRootCertificate(certParams);
		// The audit message is set before the body is written, so it is recorded even if writing
		// the response fails afterwards.
		setAuditAttributes(request, certificate.getAuditMessage());
		// The handler writes the body itself, so the void @ResponseBody return adds nothing; the
		// client receives whatever Jackson serialises from getCertData.
		mapper.writeValue(response.getOutputStream(), certificate.getCertData());
	}
	
	@RequestMapping(value = "generateDep")
	@ResponseBody
	@AuditMethod(action=LogAction.X509_DEP_CERTIFICATE_CREATE)
	public void generateDepCert(
			@RequestParam String expiration_date,
			@RequestParam String start_date,
			@RequestParam Long parentCertId,
			@RequestParam List<String> officers,
			MultipartHttpServletRequest request,
			HttpServletResponse response)
					throws Exception {

		// The uploaded CSR may be raw or Base64 text; it is decoded only when DataUtil detects
		// Base64, so the service always receives the decoded bytes.
		byte[] csrRequestData = DataUtil.getFileData(request);
        if (DataUtil.isBase64Format(csrRequestData)) {
            csrRequestData = DataUtil.convertFromBase64(csrRequestData);
        }

		long dateFrom = new SimpleDateFormat(DATE_FORMAT).parse(start_date).getTime();
		long dateTo = new SimpleDateFormat(DATE_FORMAT).parse(expiration_date).getTime();
		// Only the validity period is set here; the rest comes from the uploaded request bytes and
		// the parent certificate id passed alongside.
		CertParams certParams = new CertParams(dateFrom, dateTo);
		LOG.info("Начата генерация подчиненного сертификата...");
		Certificate certificate = certificateService.createSubCertificate(certParams, parentCertId, csrRequestData);
		setAuditAttributes(request, certificate.getAuditMessage());
		ObjectMapper mapper = new ObjectMapper();
		mapper.writeValue(response.getOutputStream(), certificate.getCertData());
	}

	@RequestMapping(value = "generateRequest")
	@ResponseBody
	@AuditMethod(action=LogAction.X509_CSR_CREATE)
	public void generateCertRequest(
			@RequestParam String cn,
			@RequestParam String country,
			@RequestParam String city,
			@RequestParam String company,
			@RequestParam String department,
			@RequestParam String email,
			@RequestParam String crlDistributionPointName,
			@RequestParam List<String> officers,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// The validity fields are 0L because this endpoint takes no start or expiry parameters.
		CertParams certParams = new CertParams(cn, country, city, company, department, email,
				0L, 0L, true, null, CertificateCreatorService.CA_KEY_USAGE, "RSA", 2048);
		// Spaces are encoded before the name is stored, e.g. "a b" becomes "a%20b"; replaceAll
		// treats the single space as a literal pattern.
		certParams.addCrlDistributionPoint(crlDistributionPointName.replaceAll(" ", "%20"));
		LOG.info("Начата генерация запроса на издание сертификата...");
		CertRequest certRequest = certificateService.createCertRequest(certParams);
		setAuditAttributes(request, certRequest.getAuditMessage());
		mapper.writeValue(response.getOutputStream(), certRequest.getRequestData());
	}

	/**
	 * Writes the parsed CertParams to the stream itself and also returns it. On any exception it
	 * writes a JSON null instead, so a bad upload yields a null body rather than an error status.
	 */
	@ResponseBody
	@RequestMapping(value = "validateRequest")
	public CertParams validateRequest(MultipartHttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			byte[] csrRequestData = DataUtil.getFileData(request);

			if (DataUtil.isBase64Format(csrRequestData)) {
                csrRequestData = DataUtil.convertFromBase64(csrRequestData);
            }

			CertParams certParams = certificateService.validateCertRequest(csrRequestData);
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(response.getOutputStream(), certParams);
			return certParams;
		} catch (Exception e) {
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(response.getOutputStream(), null);
			return null;
		}
	}

	/**
	 * Same pattern as validateRequest, but the bytes go to the parser unchanged, with no Base64
	 * detection.
	 */
	@ResponseBody
	@RequestMapping(value = "parseCertificate")
	public CertParams parseCertificate(MultipartHttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			byte[] certData = DataUtil.getFileData(request);
			CertParams certParams = certificateCreatorService.parseCertificate(certData);
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(response.getOutputStream(), certParams);
			return certParams;
		} catch (Exception e) {
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(response.getOutputStream(), null);
			return null;
		}
	}
	
	/**
	 * The {base64} path segment alone decides decoding: "importCertificate/true" always decodes
	 * the upload and "false" never does, unlike the content detection used elsewhere.
	 */
	@ResponseBody
	@RequestMapping(value = "importCertificate/{base64}")
	@AuditMethod(action=LogAction.X509_CERTIFICATE_IMPORT)
	public boolean importCertificate(
			@PathVariable Boolean base64,
			@RequestParam Integer cert_level,
			MultipartHttpServletRequest request,
			HttpServletResponse response) throws Exception {

		JsonResponse jsonResponse;
		boolean result;
		String warningMessage = "";

		try {
			LOG.info("Начат импорт сертификата...");
			byte[] certData = base64 ? DataUtil.convertFromBase64(DataUtil.getFileData(request)) : DataUtil.getFileData(request);
			// The returned text is treated as a warning, and an empty string means none.
			warningMessage = certificateService.importCertificate(certData, cert_level);

			String responseMessage = "Сертификат успешно импортирован";
			// The warning is appended directly after the success text, e.g. warning W gives the
			// success text followed by "Внимание! W".
			if (!warningMessage.isEmpty()) {
				responseMessage += "Внимание! ";
				responseMessage += warningMessage;
			}

			jsonResponse = new JsonResponse("success", responseMessage);
			result = true;
			setAuditAttributes(request, responseMessage);
		} catch (Exception e) {
			LOG.error("Ошибка импорта сертификата!", e);
			// The failure response carries null in place of "success" together with the
			// exception's localized message, and the exception itself is audited.
			jsonResponse = new JsonResponse(null, e.getLocalizedMessage());
			result = false;
			setAuditAttributes(request, e);
		}

		// Reached on both paths, so the client always gets a JsonResponse body, while the boolean
		// only reports the outcome.
		ObjectMapper mapper = new ObjectMapper();
		mapper.writeValue(response.getOutputStream(), jsonResponse);
		return result;
	}

	/**
	 * Behaves exactly like parseCertificate under a different path: the raw upload is parsed, and
	 * any failure writes a JSON null.
	 */
	@ResponseBody
	@RequestMapping(value = "importCertValidate")
	public CertParams importCertFileValidate(MultipartHttpServletRequest request, HttpServletResponse response) throws IOException, ParseException {
		try {
			byte[] certRequestData = DataUtil.getFileData(request);
			CertParams certParams = certificateCreatorService.parseCertificate(certRequestData);
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(response.getOutputStream(), certParams);
			return certParams;
		} catch (Exception e) {
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(response.getOutputStream(), null);
			return null;
		}
	}

	@ResponseBody
	@RequestMapping(value = "importCertFileSave")
	public Boolean importCertFileSave(MultipartHttpServletRequest request, HttpServletResponse response) throws IOException, ParseException {
		// Any exception is logged and yields false, with nothing audited.
		try {
			// The uploaded bytes are passed unchanged, with no Base64 handling.
			byte[] certRequestData = DataUtil.getFileData(request);
			certificateService.importCertFileSave(certRequestData);
			return true;
		} catch (Exception e) {
			LOG.error("Ошибка сохранения файла сертификата:", e);
			return false;
		}
	}

	/**
	 * Builds the same parameters as generateRequest, but with parsed dates and no CRL distribution
	 * point. The created request is discarded and only true or false is returned, with any
	 * exception, including a date parse error, giving false.
	 */
	@ResponseBody
	@RequestMapping(value = "generateCSR")
	public Boolean generateCSR(@RequestParam String cn,
			@RequestParam String country,
			@RequestParam String city,
			@RequestParam String company,
			@RequestParam String department,
			@RequestParam String email,
			@RequestParam String expiration_date,
			@RequestParam String start_date,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			certificateService.createCertRequest(new CertParams(cn, country, city, company, department, email,
					new SimpleDateFormat(DATE_FORMAT).parse(start_date).getTime(),
					new SimpleDateFormat(DATE_FORMAT).parse(expiration_date).getTime(), true, null, CertificateCreatorService.CA_KEY_USAGE, "RSA", 2048));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
}
