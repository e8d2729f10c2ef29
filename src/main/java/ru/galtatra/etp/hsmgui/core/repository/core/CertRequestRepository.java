/*
 * Spring Data JPA repository for certificate requests. findFirstByKeyId returns one request with
 * the given key identifier, or empty.
 */
package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;

public interface CertRequestRepository extends JpaRepository<CertRequest, Long> {

    Optional<CertRequest> findFirstByKeyId(String keyId);
}
