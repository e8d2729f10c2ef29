/*
 * JPA entity for the audit_records table, one row per logged action. The database assigns the id
 * on insert, and the object is not changed after construction.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Audit log record; the message is encrypted with the log cipher key current when it was written
 */
@Entity
@Table(name = "audit_records")
public class AuditRecord {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String action;
    private String userName;
    /**
     * A Boolean rather than a boolean, so a row may hold no outcome at all.
     */
    private Boolean success;
    private String message;
    private Date actionDate;
    private String officers;

    /**
     * No-argument constructor that JPA needs to load rows.
     */
    public AuditRecord() {
    }

    /**
     * Leaves id null until the record is saved.
     */
    public AuditRecord(String action, String userName, Boolean success, String message, Date actionDate, String officers) {
        this.action = action;
        this.userName = userName;
        this.success = success;
        this.message = message;
        this.actionDate = actionDate;
        this.officers = officers;
    }

    public Long getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public String getUserName() {
        return userName;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Date getActionDate() {
        return actionDate;
    }

    public String getOfficers() {
        return officers;
    }
}
