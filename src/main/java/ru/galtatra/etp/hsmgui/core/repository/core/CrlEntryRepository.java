/*
 * Spring Data JPA repository for CRL entries. It checks whether a certificate is revoked and lists
 * an issuer's entries, either all or only those not yet in a CRL.
 */
package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.galtatra.etp.hsmgui.core.entities.core.CrlEntry;

public interface CrlEntryRepository extends JpaRepository<CrlEntry, Long> {

    boolean existsByCertId(Long certId);

    List<CrlEntry> findByIssuerCertId(Long issuerCertId);

    List<CrlEntry> findByIssuerCertIdAndCrlIdIsNull(Long issuerCertId);
}
