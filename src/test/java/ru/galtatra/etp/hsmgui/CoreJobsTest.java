/*
 * Checks the start page, sign-in and sign-out, user management, settings and the audit log over
 * HTTP against a running server, reading users back through the repository where the answers alone
 * do not show the result. The tests share the in-memory database, so a test that changes a setting
 * others read puts it back in a finally block. The client does not follow redirects, so login
 * outcomes are read from the Location header of the answer to the login form.
 */
package ru.galtatra.etp.hsmgui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ru.galtatra.etp.hsmgui.core.entities.core.AuditRecord;
import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.repository.core.UserRepository;

/**
 * Start, sign-in, users, settings and the audit log
 */
class CoreJobsTest extends WebTest {
    @Autowired
    UserRepository users;

    /**
     * /settings/save takes a list, so a single setting is wrapped as a one-element array of name
     * and value.
     */
    String saveSetting(String name, String value) throws Exception {
        return sendText("/settings/save", "application/json", JSON.writeValueAsString(List.of(Map.of("name", name, "value", value))));
    }

    /**
     * Sends a bare string as text/plain for handlers that read the whole body as one value, such
     * as a login or an email.
     */
    String text(String path, String body) throws Exception {
        return sendText(path, "text/plain", body);
    }

    @Test
    void homePageFollowsCaLevelAndTreeNeedsSignIn() throws Exception {
        // Before sign-in, the start page is open and shows the default CA level 1, while the tree
        // page redirects to the login page.
        assertTrue(get("/").contains("уровня 1"));
        assertTrue(location(send("/main-tree-ca", null, null)).endsWith("/login"));
        signIn();
        // The finally block puts level 1 back because other tests, such as settings, expect it.
        saveSetting("CA_LEVEL", "2");
        try {
            assertTrue(get("/").contains("уровня 2"));
        } finally {
            saveSetting("CA_LEVEL", "1");
        }
        assertTrue(get("/main-tree-ca").contains("main-tree-ca/get"));
    }

    @Test
    void signInAndWrongPasswordLeaveLoginRecords() throws Exception {
        // A wrong password redirects to /login?error, whose page shows the wrong-login message,
        // and leaves a failed LOGIN record under the tried name.
        assertTrue(location(login("admin", "wrong")).endsWith("/login?error"));
        assertTrue(get("/login?error").contains("Логин или пароль введен неверно"));
        assertEquals("admin", nextAudit(LogAction.LOGIN, false).getUserName());
        assertEquals("http://localhost:" + port + "/", location(login("admin", "admin12345")));
        assertEquals("admin", nextAudit(LogAction.LOGIN, true).getUserName());
    }

    @Test
    void sixWrongPasswordsBlockTheUser() throws Exception {
        signIn();
        // Roles must be sent as the whole objects that getRoles gives.
        saveUser("{\"login\":\"blocked\",\"password\":\"password1\",\"roles\":[" + role("admin") + "]}");
        // Six wrong passwords are enough: after them, even the right password fails and the stored
        // user has active set to 0.
        for (int i = 0; i < 6; i++)
            login("blocked", "wrong");
        assertTrue(location(login("blocked", "password1")).endsWith("/login?error"));
        assertEquals(0, users.findByLogin("blocked").getActive());
    }

    @Test
    void signOutLeavesLogoutRecord() throws Exception {
        signIn();
        // Logout is a POST; the non-null empty body makes send add the CSRF header.
        assertTrue(location(send("/logout", "text/plain", new byte[0])).endsWith("/"));
        assertEquals("admin", nextAudit(LogAction.LOGOUT, true).getUserName());
        // After logout the session counts as expired, and a second logout with no session still
        // redirects to the start page.
        assertEquals("true", get("/isSessionExpired"));
        assertTrue(location(send("/logout", "text/plain", new byte[0])).endsWith("/"));
    }

    @Test
    void sessionUserAndRoles() throws Exception {
        assertEquals("true", get("/isSessionExpired"));
        signIn();
        assertEquals("false", get("/isSessionExpired"));
        assertEquals("admin", json("/user").get("name").asText());
        // getUserRoles takes the login as a text body and answers a JSON array of roles.
        assertEquals("admin", JSON.readTree(text("/getUserRoles", "admin")).get(0).get("name").asText());
    }

    @Test
    void changePassword() throws Exception {
        signIn();
        saveUser("{\"login\":\"changer\",\"password\":\"password1\",\"roles\":[]}");
        JsonNode changed = postJson("/changePassword", "username=changer&oldPassword=password1&newPassword=password2");
        assertEquals("success", changed.get("success").asText());
        // The old password is now outdated, so this attempt fails with the wrong-password message.
        JsonNode wrongOld = postJson("/changePassword", "username=changer&oldPassword=password1&newPassword=password3");
        assertTrue(wrongOld.get("success").isNull());
        assertTrue(wrongOld.get("message").asText().contains("Текущий пароль введен неверно"));
        // A three-character new password is refused even with the right old password.
        JsonNode tooShort = postJson("/changePassword", "username=changer&oldPassword=password2&newPassword=abc");
        assertTrue(tooShort.get("success").isNull());
    }

    @Test
    void manageUsers() throws Exception {
        signIn();
        assertTrue(get("/users/get").contains("\"login\":\"admin\""));
        assertEquals(2, json("/users/getRoles").size());
        assertEquals("true", saveUser("{\"login\":\"clerk\",\"email\":\"clerk@example.com\",\"password\":\"password1\",\"roles\":["
                + role("admin") + "]}"));
        // The id comes from the repository, since save answers only true.
        long id = users.findByLogin("clerk").getId();
        ObjectNode user = (ObjectNode) json("/users/view/" + id);
        // The user view must expose neither the password nor its hash.
        assertFalse(user.has("password") || user.has("pswdHash"));
        assertEquals("true", saveUser(user.put("email", "clerk2@example.com").toString()));
        // A three-character password on an existing user is refused with success set to error.
        assertEquals("error", JSON.readTree(saveUser(user.put("password", "abc").toString())).get("success").asText());
        // checkEmail and checkLogin answer true for a value already taken and false for an unknown
        // login.
        assertEquals("true", text("/users/checkEmail", "clerk2@example.com"));
        assertEquals("true", text("/users/checkLogin", "clerk"));
        assertEquals("false", text("/users/checkLogin", "nobody"));
        assertEquals("http://localhost:" + port + "/", location(login("clerk", "password1")));
        assertEquals("true", get("/users/block/" + id));
        // Blocking sets active to 0, and after deletion the view answers the text null.
        assertEquals(0, json("/users/view/" + id).get("active").asInt());
        assertEquals("true", get("/users/delete/" + id));
        assertEquals("null", get("/users/view/" + id));
    }

    @Test
    void settings() throws Exception {
        signIn();
        JsonNode settings = json("/settings/get");
        // CA_LEVEL is kept out of the settings list, so saving the list back unchanged leaves the
        // level alone.
        assertFalse(settings.toString().contains("CA_LEVEL"));
        assertEquals("true", sendText("/settings/save", "application/json", settings.toString()));
        // The same save, sent with the session cookie but without the X-XSRF-TOKEN header, is
        // refused with 403.
        HttpRequest forged = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/settings/save"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(settings.toString())).build();
        assertEquals(403, client.send(forged, HttpResponse.BodyHandlers.discarding()).statusCode());
        assertEquals("true", saveSetting("EXPIRE_WARNING_CRL", "5"));
        // Setting values come back as JSON strings and the CA level as a bare number; the
        // certificate warning and CRL path asserted here are the stored values.
        assertEquals("\"5\"", get("/settings/getExpireWarningForCrl"));
        assertEquals("\"30\"", get("/settings/getExpireWarningForCertificate"));
        assertEquals("1", get("/settings/getCaLevel"));
        assertEquals("\"http://localhost:8080/crl/\"", get("/settings/getCrlDistributionPointPath"));
        assertEquals("2", get("/generate-cert/officersRequired"));
        assertEquals("2", get("/generate-crl/officersRequired"));
    }

    @Test
    void replacedLogKeyEncryptsLaterRecords() throws Exception {
        signIn();
        // The new log cipher key comes down as Base64 text in log_cipher_key.txt.
        HttpResponse<byte[]> download = send("/settings/replaceCert/admin", null, null);
        assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains("log_cipher_key.txt"));
        byte[] key = Base64.getDecoder().decode(download.body());
        // Signing in again writes a LOGIN record under the new key.
        login("admin", "admin12345");
        // The message is Base64 of a 12-byte GCM nonce followed by ciphertext and a 128-bit tag,
        // and the downloaded key must decrypt it to text naming the user.
        byte[] record = Base64.getDecoder().decode(nextAudit(LogAction.LOGIN, true).getMessage());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, record, 0, 12));
        assertTrue(new String(cipher.doFinal(record, 12, record.length - 12), UTF_8).contains("admin"));
    }

    @Test
    void auditMethodRecordsActionUserSuccessAndOfficers() throws Exception {
        signIn();
        // Two officers fields in one form end up on the audit record joined by a comma, in the
        // order sent.
        post("/generate-cert/generateRoot", ROOT_FORM + "&cn=Audited&officers=ivanov&officers=petrov");
        AuditRecord record = nextAudit(LogAction.X509_ROOT_CERTIFICATE_CREATE, true);
        assertEquals("admin", record.getUserName());
        assertEquals("ivanov,petrov", record.getOfficers());
    }
}
