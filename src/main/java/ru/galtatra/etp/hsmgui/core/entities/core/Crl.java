/*
 * JPA entity for the crls table. Each row stores one CRL of one issuing CA, with issuer, dates and
 * number copied out of the DER. Repository lookups go by issuer certificate id and by level. The
 * latest CRL of a CA is its row with the highest crlNumber.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * X.509 CRL (DER) of the CA whose certificate is issuerCertId, at that CA's level
 */
@Entity
@Table(name = "crls")
public class Crl {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long issuerCertId;
    private String issuerName;
    /**
     * Mapped to the column crl_level.
     */
    @Column(name = "crl_level")
    private Integer level;
    /**
     * Null when the CRL had no CRL number extension. Rows with a number are the ones that ordering
     * by crlNumber can rank.
     */
    private Long crlNumber;
    private Date thisUpdate;
    /**
     * May be null, for a CRL that gives no next update.
     */
    private Date nextUpdate;
    private byte[] crlData;
    /**
     * Not stored; only carried on the object in memory and in JSON.
     */
    @Transient
    private String auditMessage;

    public Crl() {
    }

    /**
     * id stays null until the row is inserted.
     */
    public Crl(Long issuerCertId, String issuerName, Integer level, Long crlNumber, Date thisUpdate, Date nextUpdate, byte[] crlData) {
        this.issuerCertId = issuerCertId;
        this.issuerName = issuerName;
        this.level = level;
        this.crlNumber = crlNumber;
        this.thisUpdate = thisUpdate;
        this.nextUpdate = nextUpdate;
        this.crlData = crlData;
    }

    public Long getId() {
        return id;
    }

    public Long getIssuerCertId() {
        return issuerCertId;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public Integer getLevel() {
        return level;
    }

    public Long getCrlNumber() {
        return crlNumber;
    }

    public Date getThisUpdate() {
        return thisUpdate;
    }

    public Date getNextUpdate() {
        return nextUpdate;
    }

    public byte[] getCrlData() {
        return crlData;
    }

    public String getAuditMessage() {
        return auditMessage;
    }

    public void setAuditMessage(String auditMessage) {
        this.auditMessage = auditMessage;
    }
}
