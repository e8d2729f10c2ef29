/*
 * Spring Data JPA repository for audit records, with the inherited CRUD operations only.
 */
package ru.galtatra.etp.hsmgui.core.repository.core;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.galtatra.etp.hsmgui.core.entities.core.AuditRecord;

public interface AuditRecordRepository extends JpaRepository<AuditRecord, Long> {
}
