/*
 * JPA entity for the settings table, a key-value store keyed by name. Saving a Setting whose name
 * already exists replaces that row's value.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A named setting; settings are saved by name
 */
@Entity
@Table(name = "settings")
public class Setting {
    /**
     * Primary key is the name itself, so names are unique and are not generated.
     */
    @Id
    private String name;
    /**
     * Mapped to the column val, not value.
     */
    @Column(name = "val")
    private String value;

    public Setting() {
    }

    public Setting(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
