/*
 * Spring Data JPA repository for CRLs. findFirstByIssuerCertIdOrderByCrlNumberDesc returns the
 * issuer's CRL with the highest number, or null when it has none.
 */
package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.galtatra.etp.hsmgui.core.entities.core.Crl;

public interface CrlRepository extends JpaRepository<Crl, Long> {

    List<Crl> findByLevel(Integer level);

    List<Crl> findByLevelAndIssuerCertId(Integer level, Long issuerCertId);

    Crl findFirstByIssuerCertIdOrderByCrlNumberDesc(Long issuerCertId);
}
