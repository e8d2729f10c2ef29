package ru.galtatra.etp.hsmgui.core;

import java.util.List;

/**
 * Contents of a CRL: its issuer, dates (epoch milliseconds, nextUpdate 0 when absent), number and
 * the serial numbers (hex) of the certificates it revokes.
 */
public class CrlParams {
    private final String issuer;
    private final long thisUpdate;
    private final long nextUpdate;
    private final Long crlNumber;
    private final List<String> revokedSerialNumbers;

    public CrlParams(String issuer, long thisUpdate, long nextUpdate, Long crlNumber, List<String> revokedSerialNumbers) {
        this.issuer = issuer;
        this.thisUpdate = thisUpdate;
        this.nextUpdate = nextUpdate;
        this.crlNumber = crlNumber;
        this.revokedSerialNumbers = revokedSerialNumbers;
    }

    public String getIssuer() {
        return issuer;
    }

    public long getThisUpdate() {
        return thisUpdate;
    }

    public long getNextUpdate() {
        return nextUpdate;
    }

    public Long getCrlNumber() {
        return crlNumber;
    }

    public List<String> getRevokedSerialNumbers() {
        return revokedSerialNumbers;
    }
}
