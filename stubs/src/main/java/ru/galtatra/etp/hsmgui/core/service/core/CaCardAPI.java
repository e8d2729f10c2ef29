/*
 * Stand-in for the HSM that the program reaches at HSM_ADDRESS, HSM_PORT and LMK_ID: no HSM can be
 * had here, so the address, port and LMK are not used. It installs the auth applet on the card in
 * the stand-in reader and checks that the card signs a fresh challenge with the key given.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.springframework.stereotype.Service;

import ru.galtatra.common.smartcard.reader.SmartCardReader;
import ru.galtatra.etp.hsmgui.core.AuthAppletInstallInfo;

@Service
public class CaCardAPI {
    private final SmartCardReader reader = new SmartCardReader();
    private final SecureRandom random = new SecureRandom();

    public AuthAppletInstallInfo InstallAuthApplet(String address, String port, String lmkId) throws GeneralSecurityException {
        RSAPublicKey key = reader.installAuthApplet();
        return new AuthAppletInstallInfo(key.getModulus().toByteArray(), key.getPublicExponent().toByteArray());
    }

    public boolean VerifySmartCardSign(String address, String port, String lmkId, byte[] exponent, byte[] modulus) throws GeneralSecurityException {
        byte[] challenge = new byte[32];
        random.nextBytes(challenge);
        byte[] cardSignature;
        try {
            cardSignature = reader.sign(challenge);
        } catch (IllegalStateException e) {
            return false;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent))));
        signature.update(challenge);
        return signature.verify(cardSignature);
    }
}
