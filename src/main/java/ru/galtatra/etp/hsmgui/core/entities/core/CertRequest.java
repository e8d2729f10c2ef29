/*
 * JPA entity for the cert_requests table. It holds the request bytes and their private key.
 * CertRequestRepository looks a request up by keyId.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * PKCS#10 certificate request (DER) made here, with its private key (PKCS#8). keyId is the subject
 * key identifier (hex) of its public key.
 */
@Entity
@Table(name = "cert_requests")
public class CertRequest {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String cn;
    private String keyId;
    private byte[] requestData;
    /**
     * Persisted, but left out of every JSON answer, so the key bytes never reach the client.
     */
    @JsonIgnore
    private byte[] privateKey;
    /**
     * Not a column, so it is never stored and is lost when the entity is reloaded. It still goes
     * out in JSON.
     */
    @Transient
    private String auditMessage;

    public CertRequest() {
    }

    /**
     * id stays null until JPA inserts the row.
     */
    public CertRequest(String cn, String keyId, byte[] requestData, byte[] privateKey) {
        this.cn = cn;
        this.keyId = keyId;
        this.requestData = requestData;
        this.privateKey = privateKey;
    }

    public Long getId() {
        return id;
    }

    public String getCn() {
        return cn;
    }

    public String getKeyId() {
        return keyId;
    }

    public byte[] getRequestData() {
        return requestData;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public String getAuditMessage() {
        return auditMessage;
    }

    public void setAuditMessage(String auditMessage) {
        this.auditMessage = auditMessage;
    }
}
