/*
 * Integration tests of the smart-card features, driven through the web endpoints after signIn.
 * Each test links generated card keys to officer accounts and checks the results of form login,
 * /checkOfficer, the card status and the PIN calls. Linking a new card changes which card counts
 * as presented, so the order of linkCard calls inside a test decides whose card is current.
 */
package ru.galtatra.etp.hsmgui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.galtatra.etp.hsmgui.security.CredentialErrorType.*;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.fasterxml.jackson.databind.JsonNode;

import ru.galtatra.etp.hsmgui.core.entities.core.User;
import ru.galtatra.etp.hsmgui.core.repository.core.UserRepository;
import ru.galtatra.etp.hsmgui.security.CredentialErrorType;

/**
 * Smart card: linking, sign-in with it, the officer check, card status and PIN
 */
class CardJobsTest extends WebTest {
    @Autowired
    UserRepository users;

    JsonNode linkCard() throws Exception {
        // Each call returns a new card key as JSON with modulus and exponent fields.
        return JSON.readTree(get("/users/linkCardToUser"));
    }

    /** Saves an officer with password1 and the card key given linked, or none */
    void saveOfficer(String login, JsonNode card) throws Exception {
        // The card key's JSON values are spliced in unchanged, so the user receives the same
        // encoding that linkCard returned; the save answers the text true on success.
        assertEquals("true", saveUser("{\"login\":\"" + login + "\",\"password\":\"password1\",\"roles\":[" + role("officer") + "]"
                + (card == null ? "" : ",\"linkedCardModule\":" + card.get("modulus") + ",\"linkedCardExponent\":" + card.get("exponent"))
                + "}"));
    }

    void assertOfficer(String login, String password, CredentialErrorType expected) throws Exception {
        JsonNode result = postJson("/checkOfficer", "login=" + login + "&password=" + password);
        assertEquals(expected.getMsg(), result.get("message").asText());
        // The success field holds the text success only for OK; for every error it is null,
        // meaning absent or not text.
        assertEquals(expected == OK ? "success" : null, result.get("success").textValue());
    }

    @Test
    void linkCardToUser() throws Exception {
        signIn();
        // Two links give different moduli, so each link makes a new key.
        assertNotEquals(linkCard().get("modulus"), linkCard().get("modulus"));
        JsonNode card = linkCard();
        saveOfficer("linked", card);
        // The modulus stored on the user must equal the bytes decoded from the linked JSON value.
        assertArrayEquals(card.get("modulus").binaryValue(), users.findByLogin("linked").getLinkedCardModule());
    }

    @Test
    void signInWithCard() throws Exception {
        signIn();
        saveOfficer("cardholder", linkCard());
        saveOfficer("cardless", null);
        assertEquals("http://localhost:" + port + "/", location(login("cardholder", "password1")));
        signIn();
        // Linking another card replaces the presented card, so cardholder's linked key no longer
        // matches and the next login fails.
        linkCard();
        assertTrue(location(login("cardholder", "password1")).endsWith("/login?error"));
        assertTrue(get("/login?error").contains("Смарт-карта не предъявлена, либо предьявлена не та карта!"));
        // The failed card login raises cardholder's attempt counter to 1.
        assertEquals(1, users.findByLogin("cardholder").getAttempt());
        assertTrue(location(login("cardless", "password1")).endsWith("/login?error"));
        assertTrue(get("/login?error").contains("Пользователю не привязана смарт-карта."));
    }

    @Test
    void checkOfficer() throws Exception {
        signIn();
        saveOfficer("officer1", linkCard());
        assertOfficer("officer1", "password1", OK);
        assertOfficer("officer1", "wrong", WRONG_CREDENTIAL);
        // admin has no officer role, so its own password still gives WRONG_CREDENTIAL.
        assertOfficer("admin", "admin12345", WRONG_CREDENTIAL);
        saveOfficer("nocard", null);
        assertOfficer("nocard", "password1", NO_LINKED_SMART_CARD);
        saveOfficer("officer2", linkCard());
        // Linking officer2's card made officer1's card the wrong one.
        assertOfficer("officer1", "password1", WRONG_SMART_CARD);
        User expired = users.findByLogin("officer2");
        // A password date at the epoch is far past the 30-day lifetime.
        expired.setPswdDate(new Date(0));
        users.save(expired);
        assertOfficer("officer2", "password1", PASSWORD_EXPIRED);
        get("/users/block/" + users.findByLogin("officer1").getId());
        // USER_BLOCKED is reported even though officer1's card is no longer the current one, so
        // the blocked state is checked before the card.
        assertOfficer("officer1", "password1", USER_BLOCKED);
    }

    @Test
    void smartCardStatus() throws Exception {
        signIn();
        assertEquals("true", get("/users/smartCardStatus"));
        // The property switches the reported status; clearing it in finally lets later tests see a
        // card inserted again.
        System.setProperty("smartcard.inserted", "false");
        try {
            assertEquals("false", get("/users/smartCardStatus"));
        } finally {
            System.clearProperty("smartcard.inserted");
        }
    }

    @Test
    void setAndVerifyPin() throws Exception {
        signIn();
        assertEquals("true", sendText("/users/setPin", "application/json", "1234"));
        assertEquals("true", sendText("/users/verifyPin", "application/json", "1234"));
        // A different PIN gives false rather than an error.
        assertEquals("false", sendText("/users/verifyPin", "application/json", "4321"));
    }
}
