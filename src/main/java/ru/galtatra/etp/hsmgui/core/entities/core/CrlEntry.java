/*
 * JPA entity for the crl_entries table, one row per revoked certificate. A new entry has a null
 * crlId and counts as pending. findByIssuerCertIdAndCrlIdIsNull collects the pending entries of
 * one CA. setCrlId later ties an entry to the CRL that includes it.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import ru.galtatra.common.crypto.pkix.RevocationReason;

/**
 * A revoked certificate; crlId is the CRL that took it in, null while it is pending
 */
@Entity
@Table(name = "crl_entries")
public class CrlEntry {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * existsByCertId tests this column to see whether a certificate already has an entry.
     */
    private Long certId;
    private String serialNumber;
    private Long issuerCertId;
    private Date revocationDate;
    /**
     * Stored as the constant's name rather than its position. Renaming a RevocationReason constant
     * would leave existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private RevocationReason reason;
    private String comment;
    /**
     * The only mutable field. Once set, the entry no longer counts as pending for its issuer.
     */
    private Long crlId;

    public CrlEntry() {
    }

    public CrlEntry(Long certId, String serialNumber, Long issuerCertId, Date revocationDate, RevocationReason reason, String comment) {
        this.certId = certId;
        this.serialNumber = serialNumber;
        this.issuerCertId = issuerCertId;
        this.revocationDate = revocationDate;
        this.reason = reason;
        this.comment = comment;
    }

    public Long getId() {
        return id;
    }

    public Long getCertId() {
        return certId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public Long getIssuerCertId() {
        return issuerCertId;
    }

    public Date getRevocationDate() {
        return revocationDate;
    }

    public RevocationReason getReason() {
        return reason;
    }

    public String getComment() {
        return comment;
    }

    public Long getCrlId() {
        return crlId;
    }

    public void setCrlId(Long crlId) {
        this.crlId = crlId;
    }
}
