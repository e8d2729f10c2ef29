/*
 * Spring Data JPA repository for settings keyed by name. findByNameNot returns every setting
 * except the one named.
 */
package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.galtatra.etp.hsmgui.core.entities.core.Setting;

public interface SettingRepository extends JpaRepository<Setting, String> {

    List<Setting> findByNameNot(String name);
}
