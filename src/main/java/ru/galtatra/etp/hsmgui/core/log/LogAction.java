/*
 * Names of the actions written into the audit log.
 */
package ru.galtatra.etp.hsmgui.core.log;

/**
 * Actions recorded in the audit log
 */
public enum LogAction {
    LOGIN,
    LOGOUT,
    X509_CERTIFICATE_DOWNLOAD,
    X509_ROOT_CERTIFICATE_CREATE,
    X509_DEP_CERTIFICATE_CREATE,
    X509_CSR_CREATE,
    X509_CERTIFICATE_IMPORT,
    X509_CRL_CREATE,
    X509_CRL_IMPORT,
    X509_CERTIFICATE_REVOKE
}
