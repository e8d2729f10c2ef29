package ru.galtatra.etp.hsmgui.core.exception;

/**
 * A password that does not meet the rules, or does not match the stored one
 */
public class PasswordVerificationException extends Exception {

    public PasswordVerificationException(String message) {
        super(message);
    }
}
