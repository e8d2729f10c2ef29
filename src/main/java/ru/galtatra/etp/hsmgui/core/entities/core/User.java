/*
 * JPA entity for the users table. It holds login data, password state, a linked card public key
 * and roles. The plain password and pswdNeedChange are transient and never stored. Only pswdHash
 * is persisted, and it is never written to JSON. Roles are loaded with the user through the
 * user_roles join table.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * User of the program. The password is taken in plain from JSON and never given out; only its hash
 * is stored.
 */
@Entity
@Table(name = "users")
public class User {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String login;
    private String email;
    /**
     * New users start with active set to 1.
     */
    private int active = 1;
    /**
     * Starts at 0 for a new object. Nothing in this class changes it except setAttempt.
     */
    private int attempt;
    private Date pswdDate;
    /**
     * Stored, but left out of JSON in both directions.
     */
    @JsonIgnore
    private String pswdHash;
    /**
     * Can be read from incoming JSON but is never written out. Being transient, it is never stored
     * either.
     */
    @Transient
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;
    /**
     * Not a column, so its value is lost when the user is reloaded and reads false again.
     */
    @Transient
    private boolean pswdNeedChange;
    /**
     * linkedCardModule and linkedCardExponent hold the card's RSA public key as raw bytes. They
     * arrive from users/save in the form AuthAppletInstallInfo carries.
     */
    private byte[] linkedCardModule;
    private byte[] linkedCardExponent;
    /**
     * EAGER fetch loads roles together with the user, so hasRole works without a later lazy load.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "user_roles", joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    private List<Role> roles = new ArrayList<>();

    /**
     * Exact, case-sensitive name match; it returns false when the user has no roles.
     */
    public boolean hasRole(String role) {
        return roles.stream().anyMatch(r -> r.getName().equals(role));
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getAttempt() {
        return attempt;
    }

    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }

    public Date getPswdDate() {
        return pswdDate;
    }

    public void setPswdDate(Date pswdDate) {
        this.pswdDate = pswdDate;
    }

    public String getPswdHash() {
        return pswdHash;
    }

    public void setPswdHash(String pswdHash) {
        this.pswdHash = pswdHash;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isPswdNeedChange() {
        return pswdNeedChange;
    }

    public void setPswdNeedChange(boolean pswdNeedChange) {
        this.pswdNeedChange = pswdNeedChange;
    }

    public byte[] getLinkedCardModule() {
        return linkedCardModule;
    }

    public void setLinkedCardModule(byte[] linkedCardModule) {
        this.linkedCardModule = linkedCardModule;
    }

    public byte[] getLinkedCardExponent() {
        return linkedCardExponent;
    }

    public void setLinkedCardExponent(byte[] linkedCardExponent) {
        this.linkedCardExponent = linkedCardExponent;
    }

    public List<Role> getRoles() {
        return roles;
    }

    /**
     * Replaces the whole list; JPA rewrites user_roles on save.
     */
    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }
}
