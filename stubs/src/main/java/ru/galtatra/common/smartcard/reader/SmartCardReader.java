/*
 * Stand-in for the smart card reader of the maker's common library (ru.galtatra.common), which is
 * not served, and for the one card in it: no reader or card can be had here. The card holds an RSA
 * key pair, made when the auth applet is installed, and a PIN. It is in the reader unless the
 * system property smartcard.inserted is false.
 */
package ru.galtatra.common.smartcard.reader;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

public class SmartCardReader {
    private static KeyPair keyPair;
    private static Integer pin;

    public boolean isCardInserted() {
        return !"false".equals(System.getProperty("smartcard.inserted"));
    }

    /**
     * Installs the auth applet: the card makes a new key pair and gives out its public key.
     */
    public synchronized RSAPublicKey installAuthApplet() throws GeneralSecurityException {
        checkCard();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        return (RSAPublicKey) keyPair.getPublic();
    }

    /**
     * Signs the challenge with the card's private key.
     */
    public synchronized byte[] sign(byte[] challenge) throws GeneralSecurityException {
        checkCard();
        if (keyPair == null)
            throw new IllegalStateException("Auth applet is not installed");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(challenge);
        return signature.sign();
    }

    public synchronized void setPin(int newPin) {
        checkCard();
        pin = newPin;
    }

    public synchronized boolean verifyPin(int givenPin) {
        checkCard();
        return pin != null && pin == givenPin;
    }

    private void checkCard() {
        if (!isCardInserted())
            throw new IllegalStateException("No card in the reader");
    }
}
