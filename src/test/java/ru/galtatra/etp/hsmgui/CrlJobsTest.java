/*
 * Covers revoking certificates and making, listing, viewing, exporting, parsing and importing CRLs
 * through the HTTP handlers, with the CRLs checked by the Java X.509 API. Most tests build a root
 * with one subordinate certificate under it through createTree, then revoke that certificate,
 * issue a CRL from the root, or both. A revocation waits in its issuer's pending list until a CRL
 * is made, which empties the list, while later CRLs still carry the revoked serial under a rising
 * CRL number.
 */
package ru.galtatra.etp.hsmgui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.cert.CRLReason;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import ru.galtatra.etp.hsmgui.core.log.LogAction;

/**
 * Revocation and CRLs
 */
class CrlJobsTest extends WebTest {
    /**
     * Set by createTree; JUnit makes a new test instance for each test by default, so these values
     * never carry over between tests.
     */
    X509Certificate root;
    long rootId;
    X509Certificate dep;
    long depId;

    /** A root with one subordinate certificate under it */
    void createTree(String cn) throws Exception {
        signIn();
        root = createRoot(cn);
        rootId = idOf(root);
        dep = createDep(rootId, cn + " Dep");
        depId = idOf(dep);
        // Moves the audit mark past the setup records, so later lookups see only the step under
        // test.
        markAudit();
    }

    JsonNode revoke(long certId) throws Exception {
        // The reason is sent as the name of a reason constant.
        return postJson("/generate-crl/revoke", "certId=" + certId + "&reason=KEY_COMPROMISE&comment=lost");
    }

    static X509CRL crl(byte[] der) throws Exception {
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
    }

    X509CRL generateCrl(long issuerId) throws Exception {
        // The last path part is the validity in days: 30 gives a nextUpdate 30 × 86400000 =
        // 2592000000 ms after thisUpdate, as generateCrl checks.
        return crl(bytes(send("/generate-crl/generateCrl/" + issuerId + "/30", null, null)));
    }

    @Test
    void revocationReasons() throws Exception {
        signIn();
        JsonNode reasons = json("/getRevocationReasons");
        // Ten reasons come as pairs of constant name (first) and label (second), with key
        // compromise second.
        assertEquals(10, reasons.size());
        assertEquals("KEY_COMPROMISE", reasons.get(1).get("first").asText());
        assertEquals("Компрометация ключа", reasons.get(1).get("second").asText());
    }

    @Test
    void revokeCertificate() throws Exception {
        createTree("Revoking CA");
        assertEquals("success", revoke(depId).get("success").asText());
        assertEquals("admin", nextAudit(LogAction.X509_CERTIFICATE_REVOKE, true).getUserName());
        JsonNode pending = json("/getPendingRevocationCerts/" + rootId);
        // The revoked certificate waits in its issuer's pending list with the reason it was given.
        assertEquals(depId, pending.get(0).get("certId").asLong());
        assertEquals("KEY_COMPROMISE", pending.get(0).get("reason").asText());
        // A second revocation fails with the already-revoked message, and an id that does not
        // exist also gives no success.
        JsonNode again = revoke(depId);
        assertTrue(again.get("success").isNull());
        assertTrue(again.get("message").asText().contains("уже отозван"));
        assertTrue(revoke(-1).get("success").isNull());
    }

    @Test
    void generateCrl() throws Exception {
        createTree("CRL CA");
        revoke(depId);
        X509CRL crl = generateCrl(rootId);
        crl.verify(root.getPublicKey());
        assertEquals(CRLReason.KEY_COMPROMISE, crl.getRevokedCertificate(dep.getSerialNumber()).getRevocationReason());
        assertTrue(crl.getNextUpdate().getTime() - crl.getThisUpdate().getTime() == 30L * 86400000L);
        nextAudit(LogAction.X509_CRL_CREATE, true);
        // Making a CRL empties the issuer's pending list.
        assertEquals(0, json("/getPendingRevocationCerts/" + rootId).size());
        JsonNode last = json("/getLastCrl/" + rootId);
        // binaryValue decodes the Base64 text back to the stored DER; the first CRL of this issuer
        // is numbered 1.
        assertArrayEquals(crl.getEncoded(), last.get("crlData").binaryValue());
        assertEquals(1, last.get("crlNumber").asInt());
        // The trailing comma keeps id 1 from matching inside an id such as 12.
        String id = "\"id\":" + last.get("id").asLong() + ",";
        assertTrue(get("/getCrls/1").contains(id));
        assertTrue(get("/getCrls/1/" + rootId).contains(id));
        assertTrue(get("/getOwnCrls").contains(id));
        // The certificate is no longer pending, yet the second CRL still lists it and is numbered
        // 2.
        X509CRL next = generateCrl(rootId);
        assertNotNull(next.getRevokedCertificate(dep.getSerialNumber()));
        assertEquals(2, json("/getLastCrl/" + rootId).get("crlNumber").asInt());
    }

    @Test
    void generateCrlWithoutIssuerKeyGivesError() throws Exception {
        signIn();
        X509Certificate foreign = foreignCertificate("CN=Keyless CA", rsaKeyPair());
        upload("/generate-cert/importCertificate/false", foreign.getEncoded(), "cert_level=1");
        markAudit();
        // An imported certificate has no private key, so asking it for a CRL answers success error
        // and leaves a failed CRL record.
        assertEquals("error", json("/generate-crl/generateCrl/" + idOf(foreign) + "/30").get("success").asText());
        nextAudit(LogAction.X509_CRL_CREATE, false);
    }

    @Test
    void viewAndExportCrl() throws Exception {
        createTree("View CRL CA");
        X509CRL crl = generateCrl(rootId);
        long crlId = json("/getLastCrl/" + rootId).get("id").asLong();
        // With true, view gives Base64 of the DER; with false, export gives raw DER named issuer
        // id, dash, CRL id, then .crl, so root 4 and CRL 9 give 4-9.crl.
        assertEquals(crl, crl(Base64.getDecoder().decode(send("/viewCrl/true/" + crlId, null, null).body())));
        HttpResponse<byte[]> export = send("/exportCrl/false/" + crlId, null, null);
        assertEquals(crl, crl(export.body()));
        assertTrue(export.headers().firstValue("Content-Disposition").orElse("").contains(rootId + "-" + crlId + ".crl"));
        // An id with no CRL behind it gives status 500.
        assertEquals(500, send("/viewCrl/true/999999", null, null).statusCode());
    }

    @Test
    void parseAndImportCrl() throws Exception {
        createTree("Import CRL CA");
        revoke(depId);
        X509CRL crl = generateCrl(rootId);
        JsonNode params = JSON.readTree(upload("/generate-crl/parseCrl", crl.getEncoded(), "").body());
        // parseCrl gives revoked serials as hex and thisUpdate in epoch milliseconds, and a
        // certificate sent in place of a CRL answers null.
        assertEquals(dep.getSerialNumber().toString(16), params.get("revokedSerialNumbers").get(0).asText());
        assertEquals(crl.getThisUpdate().getTime(), params.get("thisUpdate").asLong());
        assertEquals("null", new String(upload("/generate-crl/parseCrl", dep.getEncoded(), "").body(), UTF_8));
        markAudit();
        JsonNode imported = JSON.readTree(upload("/generate-crl/importCrl/true", Base64.getEncoder().encode(crl.getEncoded()), "crl_level=1").body());
        assertEquals("success", imported.get("success").asText());
        nextAudit(LogAction.X509_CRL_IMPORT, true);
        KeyPair keys = rsaKeyPair();
        // This CRL names the root as issuer but is signed with an unrelated key, and the import
        // refuses it with an error message.
        byte[] foreign = new X509v2CRLBuilder(X500Name.getInstance(root.getSubjectX500Principal().getEncoded()), new Date())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        JsonNode refused = JSON.readTree(upload("/generate-crl/importCrl/false", foreign, "crl_level=1").body());
        assertTrue(refused.get("success").isNull());
        assertTrue(refused.get("message").asText().startsWith("Ошибка импорта CRL ("));
    }
}
