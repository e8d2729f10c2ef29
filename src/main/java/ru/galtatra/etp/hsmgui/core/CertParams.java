/*
 * Holds certificate fields in a form both directions can use. Parsing fills it from an existing
 * certificate or request. Building reads it to generate a key pair, a subject name and the
 * extensions. The full constructor sets every field at once. The two-date constructor leaves names
 * and keyAlgorithm null, ca false, and keyUsage and keySize 0. CRL distribution point URIs are
 * appended after construction.
 */
package ru.galtatra.etp.hsmgui.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Subject, validity and extensions of a certificate or of a certificate request. Dates are epoch
 * milliseconds, 0 where there are none (a request). keyUsage holds the KeyUsage bits; 0 and an
 * empty keyAlgorithm mean the CA defaults.
 */
public class CertParams {
    private String cn;
    private String country;
    private String city;
    private String company;
    private String department;
    private String email;
    private long dateFrom;
    private long dateTo;
    private boolean ca;
    /**
     * Null means no path length constraint. buildExtensions then takes the CA flag from ca alone;
     * any value makes the certificate a CA.
     */
    private Integer pathLength;
    private int keyUsage;
    private String keyAlgorithm;
    /**
     * Key size in bits, for example 2048 for a 2048-bit RSA modulus. It is 0 when a parsed key is
     * not RSA.
     */
    private int keySize;
    /**
     * Starts empty and grows only by appending. The getter returns this same list, so a caller's
     * additions show up here too. Duplicates are kept as they come.
     */
    private final List<String> crlDistributionPoints = new ArrayList<>();

    public CertParams(String cn, String country, String city, String company, String department, String email,
                      long dateFrom, long dateTo, boolean ca, Integer pathLength, int keyUsage,
                      String keyAlgorithm, int keySize) {
        this.cn = cn;
        this.country = country;
        this.city = city;
        this.company = company;
        this.department = department;
        this.email = email;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.ca = ca;
        this.pathLength = pathLength;
        this.keyUsage = keyUsage;
        this.keyAlgorithm = keyAlgorithm;
        this.keySize = keySize;
    }

    /**
     * Only the dates are set here. buildName skips the null name fields, so a name built from this
     * object has no attributes.
     */
    public CertParams(long dateFrom, long dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public void addCrlDistributionPoint(String uri) {
        crlDistributionPoints.add(uri);
    }

    public String getCn() {
        return cn;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getCompany() {
        return company;
    }

    public String getDepartment() {
        return department;
    }

    public String getEmail() {
        return email;
    }

    public long getDateFrom() {
        return dateFrom;
    }

    public long getDateTo() {
        return dateTo;
    }

    public boolean isCa() {
        return ca;
    }

    public Integer getPathLength() {
        return pathLength;
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public int getKeySize() {
        return keySize;
    }

    public List<String> getCrlDistributionPoints() {
        return crlDistributionPoints;
    }
}
