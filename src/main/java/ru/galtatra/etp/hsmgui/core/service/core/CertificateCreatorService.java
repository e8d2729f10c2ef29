/*
 * Decodes X.509 certificates and CRLs, given as DER or base64, into CertParams and CrlParams. It
 * also offers package-private helpers for building certificates. generateKeyPair makes the subject
 * key, buildName and buildExtensions turn CertParams into a subject name and extensions, and
 * signCertificate signs the result with an issuer key loaded by toPrivateKey. One SecureRandom and
 * one JcaX509ExtensionUtils are shared by every call, for key generation, serial numbers and key
 * identifiers. keyId uses the same identifier computation as buildExtensions, so a request's keyId
 * equals the subject key identifier of certificates built for that key.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.springframework.stereotype.Service;

import ru.galtatra.etp.hsmgui.core.CertParams;
import ru.galtatra.etp.hsmgui.core.CrlParams;
import ru.galtatra.etp.hsmgui.core.util.DataUtil;

/**
 * Parses certificates and CRLs, and builds the keys, names, extensions and signatures that the
 * certificate and CRL services share. Data is taken as DER or base64 (PEM included).
 */
@Service
public class CertificateCreatorService {
    /**
     * signer always uses SHA-256 with RSA, so every signing key passed in must be an RSA key.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String CA_KEY_ALGORITHM = "RSA";
    /**
     * Bit flags of BouncyCastle KeyUsage: 128 for digitalSignature, 4 for keyCertSign and 2 for
     * cRLSign, giving 134. buildExtensions uses this value whenever CertParams.keyUsage is 0.
     */
    public static final int CA_KEY_USAGE = KeyUsage.digitalSignature | KeyUsage.keyCertSign | KeyUsage.cRLSign;

    private final SecureRandom random = new SecureRandom();
    private final JcaX509ExtensionUtils extensionUtils;

    /**
     * JcaX509ExtensionUtils needs a SHA-1 digest for key identifiers, hence the
     * NoSuchAlgorithmException.
     */
    public CertificateCreatorService() throws NoSuchAlgorithmException {
        extensionUtils = new JcaX509ExtensionUtils();
    }

    public CertParams parseCertificate(byte[] data) throws IOException {
        // The certificate's own notBefore and notAfter become dateFrom and dateTo in epoch
        // milliseconds.
        X509CertificateHolder cert = toCertificate(data);
        return toParams(cert.getSubject(), cert.getExtensions(), cert.getSubjectPublicKeyInfo(),
                cert.getNotBefore().getTime(), cert.getNotAfter().getTime());
    }

    public CrlParams parseCrl(byte[] data) throws IOException {
        X509CRLHolder crl = toCrl(data);
        List<String> serialNumbers = new ArrayList<>();
        // The holder returns a raw collection, so each entry is cast. Serial numbers become
        // lowercase hex without leading zeros; serial 255 gives "ff".
        for (Object entry : crl.getRevokedCertificates()) {
            serialNumbers.add(((X509CRLEntryHolder) entry).getSerialNumber().toString(16));
        }
        // A missing nextUpdate becomes 0; a missing CRL number stays null.
        return new CrlParams(crl.getIssuer().toString(), crl.getThisUpdate().getTime(),
                crl.getNextUpdate() == null ? 0 : crl.getNextUpdate().getTime(), crlNumber(crl), serialNumbers);
    }

    X509CertificateHolder toCertificate(byte[] data) throws IOException {
        return new X509CertificateHolder(decode(data));
    }

    X509CRLHolder toCrl(byte[] data) throws IOException {
        return new X509CRLHolder(decode(data));
    }

    Long crlNumber(X509CRLHolder crl) {
        // Returns null when the CRL has no number extension, otherwise the number as a long.
        Extension number = crl.getExtension(Extension.cRLNumber);
        return number == null ? null : CRLNumber.getInstance(number.getParsedValue()).getCRLNumber().longValue();
    }

    CertParams toParams(X500Name subject, Extensions extensions, SubjectPublicKeyInfo key, long dateFrom, long dateTo) throws IOException {
        // Both lookups give null when the extension is absent. The constructor call below then
        // falls back to ca false, pathLength null and keyUsage 0.
        BasicConstraints constraints = BasicConstraints.fromExtensions(extensions);
        KeyUsage usage = KeyUsage.fromExtensions(extensions);
        // The key is converted to a JCA key so its algorithm name and RSA modulus can be read.
        PublicKey publicKey = new JcaPEMKeyConverter().getPublicKey(key);
        // keyUsage is the bit string read back as the KeyUsage int flags; a CA certificate with
        // only the default bits gives 134. keySize is the modulus bit length, for example 2048, or
        // 0 for a non-RSA key.
        CertParams params = new CertParams(rdn(subject, BCStyle.CN), rdn(subject, BCStyle.C), rdn(subject, BCStyle.L),
                rdn(subject, BCStyle.O), rdn(subject, BCStyle.OU), rdn(subject, BCStyle.E), dateFrom, dateTo,
                constraints != null && constraints.isCA(),
                constraints == null || constraints.getPathLenConstraint() == null ? null : constraints.getPathLenConstraint().intValue(),
                usage == null ? 0 : ((ASN1BitString) usage.toASN1Primitive()).intValue(), publicKey.getAlgorithm(),
                publicKey instanceof RSAPublicKey ? ((RSAPublicKey) publicKey).getModulus().bitLength() : 0);
        // Each name of each distribution point is added as its string form; for a URI name that is
        // the URI itself.
        CRLDistPoint points = CRLDistPoint.fromExtensions(extensions);
        if (points != null) {
            for (DistributionPoint point : points.getDistributionPoints()) {
                for (GeneralName name : GeneralNames.getInstance(point.getDistributionPoint().getName()).getNames()) {
                    params.addCrlDistributionPoint(name.getName().toString());
                }
            }
        }
        return params;
    }

    String rdn(X500Name name, ASN1ObjectIdentifier type) {
        RDN[] rdns = name.getRDNs(type);
        // Takes the first value of that attribute type and returns "" when it is absent. Names
        // parsed here are therefore never null, and buildName skips them again when empty.
        return rdns.length == 0 ? "" : ((ASN1String) rdns[0].getFirst().getValue()).getString();
    }

    /**
     * A new key pair of the algorithm and size given; an empty algorithm means the CA default
     */
    KeyPair generateKeyPair(CertParams params) throws NoSuchAlgorithmException {
        // keyAlgorithm must not be null; "" selects RSA. With "" and keySize 2048 this yields a
        // 2048-bit RSA pair.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                params.getKeyAlgorithm().isEmpty() ? CA_KEY_ALGORITHM : params.getKeyAlgorithm());
        generator.initialize(params.getKeySize(), random);
        return generator.generateKeyPair();
    }

    X500Name buildName(CertParams params) {
        // Attributes go in the order C, L, O, OU, CN, E. Null or empty values are left out, so a
        // CertParams with only cn set gives a name with just CN.
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        addRdn(builder, BCStyle.C, params.getCountry());
        addRdn(builder, BCStyle.L, params.getCity());
        addRdn(builder, BCStyle.O, params.getCompany());
        addRdn(builder, BCStyle.OU, params.getDepartment());
        addRdn(builder, BCStyle.CN, params.getCn());
        addRdn(builder, BCStyle.E, params.getEmail());
        return builder.build();
    }

    private void addRdn(X500NameBuilder builder, ASN1ObjectIdentifier type, String value) {
        if (value != null && !value.isEmpty())
            builder.addRDN(type, value);
    }

    /**
     * Basic constraints, key usage (0 means the CA default), subject key identifier and CRL
     * distribution points
     */
    Extensions buildExtensions(CertParams params, SubjectPublicKeyInfo key) throws IOException {
        ExtensionsGenerator generator = new ExtensionsGenerator();
        // A path length builds a CA constraint with that length whatever isCa says; without one,
        // isCa alone decides. ca true with pathLength 0 gives a CA that may issue only end
        // certificates.
        generator.addExtension(Extension.basicConstraints, true, params.getPathLength() == null
                ? new BasicConstraints(params.isCa()) : new BasicConstraints(params.getPathLength()));
        // Critical. A keyUsage of 0 is replaced by CA_KEY_USAGE, 134.
        generator.addExtension(Extension.keyUsage, true,
                new KeyUsage(params.getKeyUsage() == 0 ? CA_KEY_USAGE : params.getKeyUsage()));
        generator.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(key));
        // Empty URIs are dropped. The distribution point extension is added only when at least one
        // URI remains.
        DistributionPoint[] points = params.getCrlDistributionPoints().stream().filter(uri -> !uri.isEmpty())
                .map(uri -> new DistributionPoint(new DistributionPointName(
                        new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, uri))), null, null))
                .toArray(DistributionPoint[]::new);
        if (points.length > 0)
            generator.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(points));
        return generator.generate();
    }

    /**
     * Signs a certificate for the subject's key with the issuer's key: a random serial number, the
     * extensions given and an authority key identifier of the issuer's key, unless given.
     */
    X509CertificateHolder signCertificate(X500Name issuer, X500Name subject, SubjectPublicKeyInfo key, long dateFrom,
                                          long dateTo, Extensions extensions, SubjectPublicKeyInfo issuerKey,
                                          PrivateKey signingKey) throws IOException, OperatorCreationException {
        // The serial is 63 random bits plus one, so it lies between 1 and 2^63 and is never zero
        // or negative.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, new BigInteger(63, random).add(BigInteger.ONE),
                new Date(dateFrom), new Date(dateTo), subject, key);
        if (extensions != null) {
            // Each given extension is copied with its own criticality.
            for (ASN1ObjectIdentifier type : extensions.getExtensionOIDs()) {
                builder.addExtension(extensions.getExtension(type));
            }
        }
        // The issuer key's identifier is added only when the given extensions lack one, so the
        // certificate never carries two.
        if (extensions == null || extensions.getExtension(Extension.authorityKeyIdentifier) == null)
            builder.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyIdentifier(issuerKey));
        return builder.build(signer(signingKey));
    }

    AuthorityKeyIdentifier authorityKeyIdentifier(SubjectPublicKeyInfo issuerKey) {
        return extensionUtils.createAuthorityKeyIdentifier(issuerKey);
    }

    ContentSigner signer(PrivateKey key) throws OperatorCreationException {
        // A new signer is built on each call for the key given.
        return new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(key);
    }

    PrivateKey toPrivateKey(byte[] encoded) throws GeneralSecurityException {
        // The key is always decoded as RSA from PKCS#8 bytes, matching the RSA signature
        // algorithm.
        return KeyFactory.getInstance(CA_KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    /**
     * Subject key identifier (hex) of the key
     */
    String keyId(SubjectPublicKeyInfo key) {
        // Computed the same way as the subject key identifier in buildExtensions, so the same key
        // gives the same hex.
        return Hex.toHexString(extensionUtils.createSubjectKeyIdentifier(key).getKeyIdentifier());
    }

    private static byte[] decode(byte[] data) {
        // Base64 input, PEM included, is decoded to DER; anything else is passed through unchanged
        // as DER.
        return DataUtil.isBase64Format(data) ? DataUtil.convertFromBase64(data) : data;
    }
}
