/*
 * Builds and stores an X.509 CA hierarchy with Bouncy Castle: self-signed roots, PKCS#10 requests,
 * certificates issued from a request under a stored parent, and imported certificates. Every path
 * ends in store, which records level, parent id, hex serial, CN, validity and DER bytes. Roots sit
 * at level 1, and each certificate issued here sits one level below its parent. Requests are saved
 * with their private key under a key identifier, and requestKey later matches a certificate to its
 * request by that identifier so the key is kept beside the certificate. Issuers are found by
 * subject name plus signature verification, a search that CrlService also uses for CRLs.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.security.KeyPair;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.springframework.stereotype.Service;

import ru.galtatra.etp.hsmgui.core.CertParams;
import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.repository.core.CertRequestRepository;
import ru.galtatra.etp.hsmgui.core.repository.core.CertificateRepository;

/**
 * Root and subordinate CA certificates, certificate requests and certificate import. A CA's private
 * key is stored beside its certificate when the key is here: made with a root, or made with the
 * request that the certificate answers.
 */
@Service
public class CertificateService {
    private final CertificateRepository certificateRepository;
    private final CertRequestRepository certRequestRepository;
    private final CertificateCreatorService creator;

    public CertificateService(CertificateRepository certificateRepository, CertRequestRepository certRequestRepository,
                              CertificateCreatorService creator) {
        this.certificateRepository = certificateRepository;
        this.certRequestRepository = certRequestRepository;
        this.creator = creator;
    }

    public Certificate createRootCertificate(CertParams params) throws Exception {
        KeyPair keys = creator.generateKeyPair(params);
        X500Name name = creator.buildName(params);
        SubjectPublicKeyInfo key = SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded());
        // The name built from params is both issuer and subject, the same key is passed as subject
        // and issuer key, and the new private key signs, so the result passes the
        // name-and-signature test in isSelfSigned when it is seen again.
        X509CertificateHolder cert = creator.signCertificate(name, name, key, params.getDateFrom(), params.getDateTo(),
                creator.buildExtensions(params, key), key, keys.getPrivate());
        // Level 1 and no parent mark a root; the encoded private key is stored so
        // creator.toPrivateKey can restore it later to sign subordinate certificates and CRLs.
        Certificate certificate = store(cert, 1, null, keys.getPrivate().getEncoded());
        // The audit text is set after saving because it quotes the id the repository assigned.
        certificate.setAuditMessage(String.format("Создан корневой сертификат '%s' (ID=%d, S/N=%s)",
                certificate.getCn(), certificate.getId(), certificate.getSerialNumber()));
        return certificate;
    }

    public CertRequest createCertRequest(CertParams params) throws Exception {
        KeyPair keys = creator.generateKeyPair(params);
        SubjectPublicKeyInfo key = SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded());
        // The request is signed with its own new private key, so toValidRequest can verify it with
        // the public key it carries; the extensions travel in the PKCS#9 extensionRequest
        // attribute, which getRequestedExtensions reads back when the certificate is issued.
        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(creator.buildName(params), keys.getPublic())
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, creator.buildExtensions(params, key))
                .build(creator.signer(keys.getPrivate()));
        // The key identifier of the public key is stored with the private key; requestKey looks a
        // request up by that identifier, which is how a certificate issued for this request, here
        // or elsewhere and then imported, gets its private key back.
        CertRequest request = certRequestRepository.save(
                new CertRequest(params.getCn(), creator.keyId(key), csr.getEncoded(), keys.getPrivate().getEncoded()));
        request.setAuditMessage(String.format("Создан запрос на издание сертификата '%s' (ID=%d, Subject Key ID=%s)",
                request.getCn(), request.getId(), request.getKeyId()));
        return request;
    }

    public CertParams validateCertRequest(byte[] csr) throws Exception {
        PKCS10CertificationRequest request = toValidRequest(csr);
        return creator.toParams(request.getSubject(), request.getRequestedExtensions(), request.getSubjectPublicKeyInfo(), 0, 0);
    }

    /**
     * Issues a certificate for the request's subject and key, with its requested extensions,
     * signed with the parent's key.
     */
    public Certificate createSubCertificate(CertParams params, Long parentCertId, byte[] csr) throws Exception {
        PKCS10CertificationRequest request = toValidRequest(csr);
        Certificate parent = getCertificate(parentCertId);
        // An unknown parent id and a parent stored without a private key end the same way, with an
        // error naming the id, before anything is signed.
        if (parent == null || parent.getPrivateKey() == null)
            throw new Exception(String.format("Закрытый ключ сертификата издателя (ID=%d) отсутствует", parentCertId));
        X509CertificateHolder parentCert = new X509CertificateHolder(parent.getCertData());
        // Issuer name and issuer key come from the parent's own certificate, and subject, key and
        // extensions come from the request; params supply only the validity dates, so its other
        // fields do not reach the certificate.
        X509CertificateHolder cert = creator.signCertificate(parentCert.getSubject(), request.getSubject(),
                request.getSubjectPublicKeyInfo(), params.getDateFrom(), params.getDateTo(), request.getRequestedExtensions(),
                parentCert.getSubjectPublicKeyInfo(), creator.toPrivateKey(parent.getPrivateKey()));
        // A private key is attached only when a stored request holds one for the same public key,
        // i.e. when createCertRequest made the request; for a request from outside, the key stays
        // null.
        Certificate certificate = store(cert, parent.getLevel() + 1, parent.getId(), requestKey(cert));
        certificate.setAuditMessage(String.format("Издан подчиненный сертификат '%s' (ID=%d, S/N=%s) сертификатом с ID=%d",
                certificate.getCn(), certificate.getId(), certificate.getSerialNumber(), parentCertId));
        return certificate;
    }

    /**
     * Stores the certificate at the level given; returns "" or a warning
     */
    public String importCertificate(byte[] data, Integer level) throws Exception {
        X509CertificateHolder cert = creator.toCertificate(data);
        Certificate parent = findIssuer(cert);
        // The level comes from the caller, while the parent id is still looked up among the stored
        // certificates.
        Certificate certificate = store(cert, level, parent == null ? null : parent.getId(), requestKey(cert));
        String warning = "";
        // Both warnings can be returned together, joined into one string: an intermediate
        // certificate whose issuer is not stored and whose request was not made here gives both
        // sentences. A self-signed root never gets the missing-issuer warning.
        if (parent == null && !isSelfSigned(cert))
            warning += "Сертификат издателя не найден. ";
        if (certificate.getPrivateKey() == null)
            warning += "Закрытый ключ сертификата отсутствует.";
        return warning;
    }

    /**
     * Stores the certificate a level below its issuer, or at level 1 when no issuer is stored
     */
    public void importCertFileSave(byte[] data) throws Exception {
        X509CertificateHolder cert = creator.toCertificate(data);
        Certificate parent = findIssuer(cert);
        // Unlike importCertificate, the level follows the issuer: a certificate whose issuer is at
        // level 2 is stored at 3, and a root or a certificate without a stored issuer goes to
        // level 1. No warnings are returned.
        store(cert, parent == null ? 1 : parent.getLevel() + 1, parent == null ? null : parent.getId(), requestKey(cert));
    }

    public Certificate getCertificate(Long id) {
        return certificateRepository.findById(id).orElse(null);
    }

    public List<Certificate> getCertificateList(Integer level) {
        return certificateRepository.findByLevel(level);
    }

    public List<Certificate> getByParentCertificateList(Integer level, Long parentCertId) {
        return certificateRepository.findByLevelAndParentCertId(level, parentCertId);
    }

    public List<Certificate> getByParentCertificateList(Long parentCertId) {
        return certificateRepository.findByParentCertId(parentCertId);
    }

    public List<Certificate> getWithoutParentCertCertificateList() {
        return certificateRepository.findByParentCertIdIsNull();
    }

    /**
     * The stored certificate whose subject is the issuer given and whose key verifies the signature
     */
    Certificate findIssuer(X500Name issuer, SignatureCheck check) throws Exception {
        // Every stored certificate is loaded and parsed, so the cost grows with the table; the
        // first candidate in repository order that passes both tests is returned.
        for (Certificate candidate : certificateRepository.findAll()) {
            X509CertificateHolder cert = new X509CertificateHolder(candidate.getCertData());
            // The name test short-circuits, so a verifier is built only for certificates with the
            // right subject; the signature test tells apart stored certificates that share a
            // subject but have different keys.
            if (cert.getSubject().equals(issuer) && check.isSignedBy(new JcaContentVerifierProviderBuilder().build(cert)))
                return candidate;
        }
        return null;
    }

    /**
     * Lets certificates and CRLs share the issuer search: callers pass their own isSignatureValid
     * as a method reference, e.g. cert::isSignatureValid below and crl::isSignatureValid in
     * CrlService.
     */
    interface SignatureCheck {
        boolean isSignedBy(ContentVerifierProvider issuerKey) throws Exception;
    }

    private Certificate findIssuer(X509CertificateHolder cert) throws Exception {
        return isSelfSigned(cert) ? null : findIssuer(cert.getIssuer(), cert::isSignatureValid);
    }

    private boolean isSelfSigned(X509CertificateHolder cert) throws Exception {
        // Matching names alone are not enough: a certificate whose issuer equals its subject but
        // which another key signed counts as not self-signed and goes through the issuer search.
        return cert.getIssuer().equals(cert.getSubject())
                && cert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(cert));
    }

    private PKCS10CertificationRequest toValidRequest(byte[] data) throws Exception {
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(data);
        // The verifier is built from the public key inside the request, so this shows the sender
        // held the matching private key, not who the sender is.
        if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo())))
            throw new Exception("Подпись запроса на издание сертификата неверна");
        return request;
    }

    /**
     * Private key of the stored request made for the certificate's public key, null when none
     */
    private byte[] requestKey(X509CertificateHolder cert) {
        return certRequestRepository.findFirstByKeyId(creator.keyId(cert.getSubjectPublicKeyInfo()))
                .map(CertRequest::getPrivateKey).orElse(null);
    }

    private Certificate store(X509CertificateHolder cert, Integer level, Long parentCertId, byte[] privateKey) throws Exception {
        Certificate certificate = new Certificate();
        // The serial is kept as lowercase hex without a prefix, e.g. 255 becomes ff; CrlService
        // parses it back with radix 16 when it lists revoked certificates.
        certificate.setSerialNumber(cert.getSerialNumber().toString(16));
        certificate.setCn(creator.rdn(cert.getSubject(), BCStyle.CN));
        certificate.setLevel(level);
        certificate.setParentCertId(parentCertId);
        certificate.setCertData(cert.getEncoded());
        certificate.setDateFrom(cert.getNotBefore());
        certificate.setDateTo(cert.getNotAfter());
        certificate.setPrivateKey(privateKey);
        return certificateRepository.save(certificate);
    }
}
