/*
 * JPA entity for the certificates table. Fields are set through setters, and the database assigns
 * the id on insert. The certificates form a tree through parentCertId and level. The repository
 * finds roots as the rows with a null parentCertId, and children by their parent's id.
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

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * X.509 certificate (DER) with its place in the tree: level 1 is a root, parentCertId the issuer.
 * The private key (PKCS#8) is held only for the CAs whose key is here.
 */
@Entity
@Table(name = "certificates")
public class Certificate {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Kept as text alongside certData, so lookups need not parse the DER.
     */
    private String serialNumber;
    private String cn;
    /**
     * Mapped to the column cert_level, not level. Renaming the column means changing this
     * annotation.
     */
    @Column(name = "cert_level")
    private Integer level;
    /**
     * Null for a root certificate; CertificateRepository.findByParentCertIdIsNull relies on that.
     */
    private Long parentCertId;
    private byte[] certData;
    /**
     * dateFrom and dateTo repeat the validity period from certData, so dates can be read without
     * decoding the certificate.
     */
    private Date dateFrom;
    private Date dateTo;
    /**
     * Persisted, but never written to JSON. It is null for certificates whose key is not held
     * here.
     */
    @JsonIgnore
    private byte[] privateKey;
    /**
     * Not stored; it lives only on the object in memory and in its JSON.
     */
    @Transient
    private String auditMessage;

    public Long getId() {
        return id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Long getParentCertId() {
        return parentCertId;
    }

    public void setParentCertId(Long parentCertId) {
        this.parentCertId = parentCertId;
    }

    public byte[] getCertData() {
        return certData;
    }

    public void setCertData(byte[] certData) {
        this.certData = certData;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public String getAuditMessage() {
        return auditMessage;
    }

    public void setAuditMessage(String auditMessage) {
        this.auditMessage = auditMessage;
    }
}
