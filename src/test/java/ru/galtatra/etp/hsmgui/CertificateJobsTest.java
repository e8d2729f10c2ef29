/*
 * Drives the certificate handlers end to end over HTTP against a running server, then checks the
 * answers with the Java certificate API and Bouncy Castle and reads stored rows and audit records
 * through the repositories. Each test signs in first and builds what it needs through the same
 * handlers a browser would call: roots, signing requests, subordinate certificates and
 * certificates made outside the program. It then checks signatures, names, keys and list contents.
 * Audit checks rely on the base class mark, so a test calls markAudit after its setup steps and
 * nextAudit then finds the record of the step under test.
 */
package ru.galtatra.etp.hsmgui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.zip.ZipInputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import ru.galtatra.etp.hsmgui.core.log.LogAction;

/**
 * Root CA, requests, subordinate CA certificates, import, view, export and the tree
 */
class CertificateJobsTest extends WebTest {

    /**
     * Asks the program for a signing request built from the shared request form plus the given
     * common name; the handler answers a JSON byte array, which bytes turns back into DER.
     */
    byte[] createRequest(String cn) throws Exception {
        return bytes(post("/generate-cert/generateRequest", REQUEST_FORM + "&cn=" + cn));
    }

    /**
     * A handler answering null gives a Jackson NullNode, which the tests check with isNull.
     */
    JsonNode uploadJson(String path, byte[] file, String form) throws Exception {
        return JSON.readTree(upload(path, file, form).body());
    }

    @Test
    void generateRoot() throws Exception {
        signIn();
        X509Certificate root = createRoot("Root One");
        // verify throws rather than returning false, so a root that is not self-signed fails here.
        root.verify(root.getPublicKey());
        assertEquals(root.getSubjectX500Principal(), root.getIssuerX500Principal());
        // getBasicConstraints gives Integer.MAX_VALUE for a CA certificate with no path length
        // limit.
        assertEquals(Integer.MAX_VALUE, root.getBasicConstraints());
        // Indexes 5 and 6 of the key usage array are keyCertSign and cRLSign, which a root needs
        // to issue certificates and CRLs.
        assertTrue(root.getKeyUsage()[5] && root.getKeyUsage()[6]);
        assertEquals("admin", nextAudit(LogAction.X509_ROOT_CERTIFICATE_CREATE, true).getUserName());
        // Lists show serials as BigInteger.toString(16) text, so the search string is built the
        // same way.
        String serial = root.getSerialNumber().toString(16);
        assertTrue(get("/getCerts/1").contains(serial));
        assertFalse(get("/getCerts/1").contains("privateKey"));
        assertTrue(get("/getOwnCerts").contains(serial));
        // The count taken before the failing call proves that a rejected request stores nothing.
        long stored = certificates.count();
        // The start date is rewritten in a year-first form, which the handler answers with status
        // 500.
        String badDate = ROOT_FORM.replace("01.01.2026", "2024-01-01") + "&cn=Bad&officers=a";
        assertEquals(500, post("/generate-cert/generateRoot", badDate).statusCode());
        assertEquals(stored, certificates.count());
    }

    @Test
    void generateViewAndExportRequest() throws Exception {
        signIn();
        // The new request is expected at index before, after every earlier one.
        int before = json("/getRequests").size();
        byte[] der = createRequest("Dep CA");
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(der);
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        assertEquals(new X500Name("C=RU,L=Kazan,O=Galtatra,OU=IT,CN=Dep CA,E=dep@example.com"), csr.getSubject());
        nextAudit(LogAction.X509_CSR_CREATE, true);
        JsonNode requests = json("/getRequests");
        assertEquals(before + 1, requests.size());
        long id = requests.get(before).get("id").asLong();
        // The true flag gives the request as Base64 text, which is decoded here back to the
        // original DER.
        assertArrayEquals(der, Base64.getDecoder().decode(send("/viewRequest/true/" + id, null, null).body()));
        // The false flag gives raw DER as a download.
        HttpResponse<byte[]> export = send("/exportRequest/false/" + id, null, null);
        assertArrayEquals(der, export.body());
        // The file name is the common name with its space turned into a dot, then an underscore,
        // the id and .req; for example, "Dep CA" with id 7 ends in Dep.CA_7.req.
        assertTrue(export.headers().firstValue("Content-Disposition").orElse("").endsWith("Dep.CA_" + id + ".req"));
        // generateCSR answers the text true and stores one more request, so the count ends two
        // above the start.
        String csrForm = REQUEST_FORM + "&cn=CSR&start_date=01.01.2026&expiration_date=01.01.2027";
        assertEquals("true", new String(post("/generate-cert/generateCSR", csrForm).body(), UTF_8));
        assertEquals(before + 2, json("/getRequests").size());
    }

    @Test
    void validateRequest() throws Exception {
        signIn();
        // The quotes and comma must survive being written into the request's distinguished name
        // and read back.
        byte[] der = createRequest("Checked \"Q\", CA");
        JsonNode params = uploadJson("/generate-cert/validateRequest", der, "");
        assertEquals("Checked \"Q\", CA", params.get("cn").asText());
        // The CRL distribution point from the request form comes back as the first element of an
        // array.
        assertEquals("http://localhost/dep.crl", params.get("crlDistributionPoints").get(0).asText());
        // Base64 text of the same request must be accepted as well as raw DER.
        assertEquals("Checked \"Q\", CA", uploadJson("/generate-cert/validateRequest", Base64.getEncoder().encode(der), "").get("cn").asText());
        assertTrue(uploadJson("/generate-cert/validateRequest", "not a request".getBytes(UTF_8), "").isNull());
        // The last byte of a DER request lies in its signature, so flipping one bit keeps it
        // parseable but breaks the signature, and the handler again answers null.
        der[der.length - 1] ^= 1;
        assertTrue(uploadJson("/generate-cert/validateRequest", der, "").isNull());
    }

    @Test
    void generateDep() throws Exception {
        signIn();
        X509Certificate root = createRoot("Dep Parent");
        long rootId = idOf(root);
        byte[] csr = createRequest("Dep Child");
        // Moves the mark past the root and request records, so the next lookup gets the record of
        // generateDep.
        markAudit();
        // The request goes up as Base64, and DEP_FORM ends with parentCertId= so the root id
        // completes it.
        X509Certificate dep = x509(bytes(upload("/generate-cert/generateDep", Base64.getEncoder().encode(csr), DEP_FORM + rootId)));
        dep.verify(root.getPublicKey());
        assertEquals(root.getSubjectX500Principal(), dep.getIssuerX500Principal());
        // The issued certificate must carry exactly the request's public key, compared as encoded
        // SubjectPublicKeyInfo.
        assertArrayEquals(new PKCS10CertificationRequest(csr).getSubjectPublicKeyInfo().getEncoded(), dep.getPublicKey().getEncoded());
        assertEquals("a,b", nextAudit(LogAction.X509_DEP_CERTIFICATE_CREATE, true).getOfficers());
        // Level 2 lists are filtered by the parent id that follows the level.
        assertTrue(get("/getCerts/2/" + rootId).contains(dep.getSerialNumber().toString(16)));
        // Every list handler must answer with a plain application/json content type.
        for (String path : new String[] {"/getCerts/1", "/getCerts/2/" + rootId, "/getOwnCerts"})
            assertEquals("application/json", send(path, null, null).headers().firstValue("Content-Type").orElse(""));
    }

    @Test
    void parseAndImportCertificate() throws Exception {
        signIn();
        X509Certificate root = createRoot("Import Source");
        // The MIME encoder breaks the Base64 into CRLF-separated lines, so the parser must accept
        // line-broken PEM.
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(root.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        assertEquals("Import Source", uploadJson("/generate-cert/parseCertificate", pem.getBytes(UTF_8), "").get("cn").asText());
        assertEquals(134, uploadJson("/generate-cert/importCertValidate", root.getEncoded(), "").get("keyUsage").asInt());
        // A self-signed certificate made with a fresh key outside the program, so the program
        // holds no private key for it.
        X509Certificate foreign = foreignCertificate("CN=Imported Root", rsaKeyPair());
        markAudit();
        // The true flag marks the upload as Base64, and cert_level becomes the stored level
        // checked below.
        JsonNode imported = uploadJson("/generate-cert/importCertificate/true", Base64.getEncoder().encode(foreign.getEncoded()), "cert_level=1");
        assertEquals("success", imported.get("success").asText());
        nextAudit(LogAction.X509_CERTIFICATE_IMPORT, true);
        assertEquals(1, certificates.findById(idOf(foreign)).orElseThrow().getLevel());
        assertEquals("true", new String(upload("/generate-cert/importCertFileSave", root.getEncoded(), "").body(), UTF_8));
        byte[] junk = "junk".getBytes(UTF_8);
        // Unreadable input gives a null success value on import, the text false from
        // importCertFileSave and null from parseCertificate.
        assertTrue(uploadJson("/generate-cert/importCertificate/false", junk, "cert_level=1").get("success").isNull());
        assertEquals("false", new String(upload("/generate-cert/importCertFileSave", junk, "").body(), UTF_8));
        assertTrue(uploadJson("/generate-cert/parseCertificate", junk, "").isNull());
    }

    @Test
    void importedCertificateJoinsItsIssuerAndTheRequestKey() throws Exception {
        signIn();
        // The test keeps the issuer key pair so it can later sign a certificate for the program's
        // request, playing the outside CA.
        KeyPair issuerKeys = rsaKeyPair();
        X509Certificate issuer = foreignCertificate("CN=Outside CA", issuerKeys);
        // Import works, but the message reports that the private key is missing.
        JsonNode issuerImport = uploadJson("/generate-cert/importCertificate/false", issuer.getEncoded(), "cert_level=1");
        assertTrue(issuerImport.get("message").asText().contains("Закрытый ключ сертификата отсутствует"));
        long issuerId = idOf(issuer);
        // Issuing under a parent whose private key the program lacks fails with status 500.
        assertEquals(500, upload("/generate-cert/generateDep", createRequest("Refused"), DEP_FORM + issuerId).statusCode());
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(createRequest("Returned CA"));
        // The issuer name is the imported CA's subject, which is what lets the checks below expect
        // the two to be linked; the certificate lasts one day (86400000 ms).
        X509Certificate returned = x509(new X509v3CertificateBuilder(new X500Name("CN=Outside CA"), BigInteger.valueOf(System.nanoTime()),
                new Date(), new Date(System.currentTimeMillis() + 86400000L), csr.getSubject(), csr.getSubjectPublicKeyInfo())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())).getEncoded());
        JsonNode imported = uploadJson("/generate-cert/importCertificate/false", returned.getEncoded(), "cert_level=2");
        assertEquals("Сертификат успешно импортирован", imported.get("message").asText());
        assertEquals(issuerId, certificates.findById(idOf(returned)).orElseThrow().getParentCertId());
        // Issuing under the returned certificate needs the private key kept from making the
        // request, and the grandchild must verify under the returned certificate's public key.
        X509Certificate issued = createDep(idOf(returned), "Grandchild");
        issued.verify(returned.getPublicKey());
    }

    @Test
    void viewAndExportCertificateAndChain() throws Exception {
        signIn();
        X509Certificate root = createRoot("Export Root");
        long rootId = idOf(root);
        X509Certificate dep = createDep(rootId, "Export Dep");
        long depId = idOf(dep);
        markAudit();
        // Viewing a certificate leaves a download record in the audit log.
        assertEquals(dep, x509(Base64.getDecoder().decode(send("/viewCert/true/" + depId, null, null).body())));
        assertEquals("admin", nextAudit(LogAction.X509_CERTIFICATE_DOWNLOAD, true).getUserName());
        HttpResponse<byte[]> export = send("/exportCert/false/" + depId, null, null);
        assertEquals(dep, x509(export.body()));
        // The exported file is named by the stored id with .crt.
        assertTrue(export.headers().firstValue("Content-Disposition").orElse("").endsWith(depId + ".crt"));
        // The chain ZIP holds the certificate first, then its root, one entry each named by stored
        // id, and nothing more.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(send("/exportCertChain/false/" + depId, null, null).body()));
        assertEquals(depId + ".crt", zip.getNextEntry().getName());
        assertEquals(dep, x509(zip.readAllBytes()));
        assertEquals(rootId + ".crt", zip.getNextEntry().getName());
        assertEquals(root, x509(zip.readAllBytes()));
        assertNull(zip.getNextEntry());
    }

    @Test
    void tree() throws Exception {
        signIn();
        long prodId = idOf(createRoot("prodTree"));
        long distrId = idOf(createRoot("distrTree"));
        String depSerial = createDep(prodId, "Tree Dep").getSerialNumber().toString(16);
        // The expected JSON prefix of the root's node: the label is the common name, the id is a
        // string, and the subordinate certificate is the first child.
        String node = "{\"label\":\"prodTree\",\"id\":\"" + prodId + "\",\"children\":[{\"label\":\"Tree Dep\"";
        assertTrue(json("/main-tree-ca/get").get(0).get("children").toString().contains(node));
        // The first group of the root tree must hold prodTree but not distrTree, and the second
        // group must hold distrTree.
        JsonNode rootTree = json("/main-tree-ca/getRootTree").get(0).get("children");
        assertTrue(rootTree.get(0).get("children").toString().contains("{\"label\":\"prodTree\",\"id\":\"" + prodId + "\""));
        assertTrue(rootTree.get(1).get("children").toString().contains("{\"label\":\"distrTree\",\"id\":\"" + distrId + "\""));
        assertFalse(rootTree.get(0).get("children").toString().contains("distrTree"));
        // Both getSubCerts and getCerts with a root id list the subordinate certificate.
        assertTrue(get("/main-tree-ca/getSubCerts/" + prodId).contains(depSerial));
        assertTrue(get("/main-tree-ca/getCerts/" + prodId).contains(depSerial));
        // getCerts also takes root1 in place of a numeric id and lists the distrTree root for it.
        assertTrue(get("/main-tree-ca/getCerts/root1").contains("\"cn\":\"distrTree\""));
    }
}
