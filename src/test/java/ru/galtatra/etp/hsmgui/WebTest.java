/*
 * Starts the whole application on a random port with an in-memory H2 database and calls it over
 * HTTP as a browser would, keeping session and CSRF cookies in one cookie manager per test
 * instance. Subclasses use send, post and upload, which add the CSRF header to every POST, and
 * read answers as text, JSON or byte arrays. Certificates are made through the program's own
 * handlers and matched to stored rows by serial number. markAudit remembers the highest audit
 * record id, and nextAudit waits for the first later record of an action and moves the mark past
 * it.
 */
package ru.galtatra.etp.hsmgui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.data.domain.Sort;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.galtatra.etp.hsmgui.core.entities.core.AuditRecord;
import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.repository.core.AuditRecordRepository;
import ru.galtatra.etp.hsmgui.core.repository.core.CertificateRepository;

/**
 * Runs the program on a random port with an in-memory database and talks to it as a browser would
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:h2:mem:hsmgui;DB_CLOSE_DELAY=-1;QUERY_CACHE_SIZE=0")
abstract class WebTest {
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Root form without cn and officers, which callers append.
     */
    static final String ROOT_FORM = "country=RU&city=Kazan&company=Galtatra&department=IT&email=ca@example.com"
            + "&start_date=01.01.2026&expiration_date=01.01.2036&crlDistributionPointName=http://localhost/root.crl";

    static final String REQUEST_FORM = "country=RU&city=Kazan&company=Galtatra&department=IT&email=dep@example.com"
            + "&crlDistributionPointName=http://localhost/dep.crl&officers=a";
    /**
     * Ends with parentCertId= so callers append the parent's id.
     */
    static final String DEP_FORM = "start_date=01.02.2026&expiration_date=01.02.2030&officers=a,b&parentCertId=";

    @LocalServerPort
    int port;
    @Autowired
    AuditRecordRepository auditRecords;
    @Autowired
    CertificateRepository certificates;
    /**
     * Each test instance gets a fresh cookie store, so every test starts without a session.
     */
    CookieManager cookies = new CookieManager();
    HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
    /**
     * Id of the last audit record already seen; nextAudit looks only above it.
     */
    long auditMark;

    @BeforeEach
    void markAudit() {
        List<AuditRecord> records = auditRecords.findAll(Sort.by(Sort.Direction.DESC, "id"));
        auditMark = records.isEmpty() ? 0 : records.get(0).getId();
    }

    HttpResponse<byte[]> send(String path, String contentType, byte[] body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        // Only a request with a body becomes a POST with the content type and the X-XSRF-TOKEN
        // header; a null body gives a GET and ignores contentType.
        if (body != null)
            request.header("Content-Type", contentType).header("X-XSRF-TOKEN", csrfToken()).POST(HttpRequest.BodyPublishers.ofByteArray(body));
        // The builder sets no redirect policy, so redirects are not followed and callers can read
        // Location.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** The CSRF token of the program's cookie, which any page gives first */
    String csrfToken() throws Exception {
        // Loading the login page makes the server set the token cookie, and the value is then read
        // from the same store; if no such cookie appears, orElseThrow fails.
        if (cookies.getCookieStore().getCookies().stream().noneMatch(c -> c.getName().equals("XSRF-TOKEN")))
            get("/login");
        return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("XSRF-TOKEN")).findFirst().orElseThrow().getValue();
    }

    String sendText(String path, String contentType, String body) throws Exception {
        return new String(send(path, contentType, body.getBytes(UTF_8)).body(), UTF_8);
    }

    String get(String path) throws Exception {
        // Bodies are decoded as UTF-8 whatever charset the response names.
        return new String(send(path, null, null).body(), UTF_8);
    }

    /** POSTs a form given as "a=1&b=2", values not encoded yet */
    HttpResponse<byte[]> post(String path, String form) throws Exception {
        StringJoiner body = new StringJoiner("&");
        // Every pair must contain '=' and values must not hold '&', since splitting happens before
        // encoding; the limit of 2 keeps later '=' in the value, so "a=b=c" sends a=b%3Dc.
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            body.add(parts[0] + "=" + URLEncoder.encode(parts[1], UTF_8));
        }
        return send(path, "application/x-www-form-urlencoded", body.toString().getBytes(UTF_8));
    }

    JsonNode postJson(String path, String form) throws Exception {
        return JSON.readTree(post(path, form).body());
    }

    JsonNode json(String path) throws Exception {
        return JSON.readTree(send(path, null, null).body());
    }

    /** POSTs the file with the form fields as multipart/form-data */
    HttpResponse<byte[]> upload(String path, byte[] file, String form) throws Exception {
        // A boundary taken from System.nanoTime varies between uploads.
        String boundary = "boundary" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Fields are written unencoded as parts ahead of the file; an empty form is skipped
        // because splitting "" yields one pair with no '='.
        for (String pair : form.isEmpty() ? new String[0] : form.split("&")) {
            String[] parts = pair.split("=", 2);
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[0] + "\"\r\n\r\n"
                    + parts[1] + "\r\n").getBytes(UTF_8));
        }
        // The file always goes in a part named file, with file name f and a generic binary type.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
        body.write(file);
        // The closing boundary must start on its own line, hence the CRLF before it.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(UTF_8));
        return send(path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    String saveUser(String json) throws Exception {
        return sendText("/users/save", "application/json", json);
    }

    /** The role as users/getRoles gives it */
    String role(String name) throws Exception {
        // Finds the role by name in the program's own list and gives its JSON unchanged.
        for (JsonNode role : json("/users/getRoles"))
            if (role.get("name").asText().equals(name))
                return role.toString();
        // fail throws, so this line never returns a value.
        return fail("no role " + name);
    }

    String location(HttpResponse<?> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    HttpResponse<byte[]> login(String user, String password) throws Exception {
        return post("/login", "username=" + user + "&password=" + password);
    }

    void signIn() throws Exception {
        // A failed login redirects to a location holding error; the mark then moves past the login
        // record.
        assertFalse(location(login("admin", "admin12345")).contains("error"));
        markAudit();
    }

    /** The next audit record of the action after the last one seen; the interceptor may write it after the response */
    AuditRecord nextAudit(LogAction action, boolean success) throws Exception {
        // Polls up to 50 times with 100 ms pauses, about 5 seconds in all.
        for (int i = 0; i < 50; i++) {
            // Scanning in ascending id order takes the earliest matching record above the mark,
            // and moving the mark to it lets the next call find a later one.
            AuditRecord record = auditRecords.findAll(Sort.by("id")).stream()
                    .filter(r -> r.getId() > auditMark && r.getAction().equals(action.name())).findFirst().orElse(null);
            if (record != null) {
                auditMark = record.getId();
                // A record of the action with the wrong flag fails at once rather than being
                // skipped.
                assertEquals(success, record.getSuccess());
                return record;
            }
            Thread.sleep(100);
        }
        return fail("No audit record " + action);
    }

    static X509Certificate x509(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** The bytes of a handler's JSON answer that is a byte array */
    static byte[] bytes(HttpResponse<byte[]> response) throws Exception {
        // Jackson reads a JSON string into byte[] by Base64-decoding it.
        return JSON.readValue(response.body(), byte[].class);
    }

    /** Makes a root CA through generateRoot and gives its certificate */
    X509Certificate createRoot(String cn) throws Exception {
        return x509(bytes(post("/generate-cert/generateRoot", ROOT_FORM + "&officers=a&cn=" + cn)));
    }

    /** Issues a subordinate CA certificate under the parent through generateRequest and generateDep */
    X509Certificate createDep(long parentId, String cn) throws Exception {
        byte[] csr = bytes(post("/generate-cert/generateRequest", REQUEST_FORM + "&cn=" + cn));
        return x509(bytes(upload("/generate-cert/generateDep", csr, DEP_FORM + parentId)));
    }

    /** Id of the stored certificate with that certificate's serial number */
    long idOf(X509Certificate cert) {
        // Stored serials are matched against BigInteger.toString(16) text, and orElseThrow fails
        // when no row matches.
        return certificates.findAll().stream().filter(c -> c.getSerialNumber().equals(cert.getSerialNumber().toString(16)))
                .findFirst().orElseThrow().getId();
    }

    static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A self-signed CA certificate made outside the program */
    static X509Certificate foreignCertificate(String name, KeyPair keys) throws Exception {
        X500Name subject = new X500Name(name);
        // Issuer and subject are the same name, the serial comes from System.nanoTime, and the
        // certificate lasts one day (86400000 ms) from now.
        return x509(new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(System.nanoTime()), new Date(), new Date(System.currentTimeMillis() + 86400000L),
                subject, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded());
    }
}
