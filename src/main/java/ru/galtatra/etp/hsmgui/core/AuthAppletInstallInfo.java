package ru.galtatra.etp.hsmgui.core;

/**
 * Public key of the card's auth applet, in the form users/save takes as linkedCardModule and
 * linkedCardExponent.
 */
public class AuthAppletInstallInfo {
    private final byte[] modulus;
    private final byte[] exponent;

    public AuthAppletInstallInfo(byte[] modulus, byte[] exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    }

    public byte[] getModulus() {
        return modulus;
    }

    public byte[] getExponent() {
        return exponent;
    }
}
