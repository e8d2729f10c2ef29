/*
 * Spring Data JPA repository for roles, with the inherited CRUD operations only.
 */
package ru.galtatra.etp.hsmgui.core.repository.core;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.galtatra.etp.hsmgui.core.entities.core.Role;

public interface RoleRepository extends JpaRepository<Role, Long> {
}
