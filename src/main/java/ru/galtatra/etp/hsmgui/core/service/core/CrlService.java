/*
 * Records revocations and turns them into signed CRLs for a stored CA certificate, or imports CRLs
 * that a stored certificate verifies. revokeCertificate saves one CrlEntry per certificate under
 * the certificate's parent as issuer, with no CRL id. generateCrl then lists all of that issuer's
 * entries, signs the CRL with the issuer's stored private key and stamps the new CRL id on entries
 * that had none. CRL numbers continue from the highest number stored for the issuer, imported CRLs
 * included.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.galtatra.common.crypto.pkix.RevocationReason;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.entities.core.Crl;
import ru.galtatra.etp.hsmgui.core.entities.core.CrlEntry;
import ru.galtatra.etp.hsmgui.core.repository.core.CrlEntryRepository;
import ru.galtatra.etp.hsmgui.core.repository.core.CrlRepository;

/**
 * Certificate revocation and CRLs
 */
@Service
public class CrlService {
    private final CrlRepository crlRepository;
    private final CrlEntryRepository crlEntryRepository;
    private final CertificateService certificateService;
    private final CertificateCreatorService creator;

    public CrlService(CrlRepository crlRepository, CrlEntryRepository crlEntryRepository,
                      CertificateService certificateService, CertificateCreatorService creator) {
        this.crlRepository = crlRepository;
        this.crlEntryRepository = crlEntryRepository;
        this.certificateService = certificateService;
        this.creator = creator;
    }

    /**
     * Revokes the certificate; it waits for the next CRL of its issuer
     */
    public String revokeCertificate(Long certId, RevocationReason reason, String comment) throws Exception {
        Certificate cert = certificateService.getCertificate(certId);
        if (cert == null)
            throw new Exception(String.format("Сертификат с ID = %d не найден", certId));
        // A certificate can be revoked only once; the duplicate check is by certificate id, not by
        // serial.
        if (crlEntryRepository.existsByCertId(certId))
            throw new Exception(String.format("Сертификат с ID = %d уже отозван", certId));
        // The issuer id is the certificate's parent id, so the entry shows up in the parent's CRL;
        // the revocation date is the time of this call.
        crlEntryRepository.save(new CrlEntry(certId, cert.getSerialNumber(), cert.getParentCertId(), new Date(), reason, comment));
        return String.format("Сертификат с ID = %d (S/N = %s) отозван: %s", certId, cert.getSerialNumber(), reason.getTitle());
    }

    public List<CrlEntry> getPendingRevocationCertList(Long issuerCertId) {
        // Entries that are still without a CRL id, i.e. revoked since the issuer's last generated
        // CRL.
        return crlEntryRepository.findByIssuerCertIdAndCrlIdIsNull(issuerCertId);
    }

    /**
     * A CRL signed with the issuer's key that lists every certificate the issuer revoked, numbered
     * one above the last and valid for the period (days)
     */
    @Transactional
    public Crl generateCrl(Long issuerCertId, Long period) throws Exception {
        Certificate issuer = certificateService.getCertificate(issuerCertId);
        if (issuer == null || issuer.getPrivateKey() == null)
            throw new Exception(String.format("Закрытый ключ издателя (ID = %d) отсутствует", issuerCertId));
        X509CertificateHolder issuerCert = new X509CertificateHolder(issuer.getCertData());
        Crl lastCrl = getLastCrl(issuerCertId);
        // E.g. a last CRL numbered 4 gives 5, and no CRL yet gives 1; imported CRLs count too,
        // because store saves them under the issuer's id.
        long crlNumber = lastCrl == null ? 1 : lastCrl.getCrlNumber() + 1;
        Date thisUpdate = new Date();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(issuerCert.getSubject(), thisUpdate);
        // The period is in days: 7 puts nextUpdate 604,800,000 ms after thisUpdate.
        builder.setNextUpdate(new Date(thisUpdate.getTime() + TimeUnit.DAYS.toMillis(period)));
        // All entries of the issuer are listed, including those already in earlier CRLs, so each
        // CRL is complete on its own.
        List<CrlEntry> entries = crlEntryRepository.findByIssuerCertId(issuerCertId);
        for (CrlEntry entry : entries) {
            // The stored hex serial is parsed back with radix 16, the form CertificateService
            // stores it in.
            builder.addCRLEntry(new BigInteger(entry.getSerialNumber(), 16), entry.getRevocationDate(), entry.getReason().getCode());
        }
        builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(crlNumber)));
        builder.addExtension(Extension.authorityKeyIdentifier, false,
                creator.authorityKeyIdentifier(issuerCert.getSubjectPublicKeyInfo()));
        Crl crl = store(builder.build(creator.signer(creator.toPrivateKey(issuer.getPrivateKey()))), issuer, issuer.getLevel());
        for (CrlEntry entry : entries) {
            // Only entries new since the last CRL get this CRL's id; older ones keep the id of the
            // first CRL that listed them, which keeps getPendingRevocationCertList limited to new
            // revocations.
            if (entry.getCrlId() == null)
                entry.setCrlId(crl.getId());
        }
        // This save runs in the same transaction as the CRL save above.
        crlEntryRepository.saveAll(entries);
        crl.setAuditMessage(String.format("Сформирован CRL (ID=%d, номер %d) издателя с ID=%d, отозванных сертификатов: %d",
                crl.getId(), crlNumber, issuerCertId, entries.size()));
        return crl;
    }

    public Crl getCrl(Long id) {
        return crlRepository.findById(id).orElse(null);
    }

    public Crl getLastCrl(Long issuerCertId) {
        return crlRepository.findFirstByIssuerCertIdOrderByCrlNumberDesc(issuerCertId);
    }

    public List<Crl> getCrlList(Integer level) {
        return crlRepository.findByLevel(level);
    }

    public List<Crl> getCrlList(Integer level, Long issuerCertId) {
        return crlRepository.findByLevelAndIssuerCertId(level, issuerCertId);
    }

    /**
     * Stores the CRL at the level given when a stored certificate of its issuer verifies it
     */
    public String importCrl(byte[] data, Integer level) throws Exception {
        X509CRLHolder crl = creator.toCrl(data);
        // The CRL's own signature check picks the stored issuer, so a CRL is accepted only when a
        // certificate stored here verifies it.
        Certificate issuer = certificateService.findIssuer(crl.getIssuer(), crl::isSignatureValid);
        if (issuer == null)
            throw new Exception(String.format("Сертификат издателя CRL '%s' не найден", crl.getIssuer()));
        Crl stored = store(crl, issuer, level);
        return String.format("CRL успешно импортирован (ID=%d)", stored.getId());
    }

    private Crl store(X509CRLHolder crl, Certificate issuer, Integer level) throws Exception {
        // The CRL number is read from the CRL by creator.crlNumber, and the issuer name is kept in
        // its string form.
        return crlRepository.save(new Crl(issuer.getId(), crl.getIssuer().toString(), level, creator.crlNumber(crl),
                crl.getThisUpdate(), crl.getNextUpdate(), crl.getEncoded()));
    }
}
