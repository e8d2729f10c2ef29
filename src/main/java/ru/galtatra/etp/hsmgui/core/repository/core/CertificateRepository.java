/*
 * Spring Data JPA repository for certificates, with queries derived from method names. It finds
 * rows by tree level, by parent id, or with no parent, which means roots.
 */
package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;

public interface CertificateRepository extends JpaRepository<Certificate, Long> {

    List<Certificate> findByLevel(Integer level);

    List<Certificate> findByLevelAndParentCertId(Integer level, Long parentCertId);

    List<Certificate> findByParentCertId(Long parentCertId);

    List<Certificate> findByParentCertIdIsNull();
}
