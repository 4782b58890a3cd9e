/*
 * Exposes the Apple Keychain as a Java KeyStore held in static state, which loadKeyStore must fill
 * before any other method can return data. Callers can list the aliases that hold private keys,
 * read an alias's certificate details, or build a certificate chain. A chain that does not end at
 * a self-signed certificate is extended by walking issuers through a subject-name index of every
 * keychain certificate. Every failure is logged and swallowed, so callers get empty or partial
 * results instead of exceptions.
 */
package com.fenvonor.keystore;

import com.fenvonor.license.CertificateInfo;
import com.fenvonor.license.DebugLog;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Provides {@link KeyStore} service for digital signatures based on the Apple Keychain.
 */
public final class MacKeychainStore {

    /**
     * Stays null until loadKeyStore runs; before then the other methods fail inside their try
     * blocks and return empty arrays or an unfilled CertificateInfo.
     */
    public static KeyStore keyStore = null;

    private static HashMap certsBySubject = new HashMap();


    public static void loadKeyStore() {
        try {
            keyStore = KeyStore.getInstance("KeychainStore", "Apple");
            // If getInstance succeeds but load fails, keyStore is left set but unloaded, and later
            // calls on it throw inside their try blocks.
            keyStore.load(null,null);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    private static void indexCertificates() {
        try {
            String alias = null;
            Enumeration aliases = keyStore.aliases();
            String subjectDN = null;
            X509Certificate cert = null;
            while (aliases.hasMoreElements()) {
                alias = (String) aliases.nextElement();
                cert = (X509Certificate) keyStore.getCertificate(alias);
                // An alias with no certificate gives a null cert here, and the exception ends the
                // whole loop, so the remaining aliases are not indexed.
                subjectDN = cert.getSubjectDN().toString();
                // A later certificate with the same subject replaces the earlier one, and entries
                // from earlier calls are never removed.
                certsBySubject.put(subjectDN, cert);
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    public static String[] listPrivateKeyAliases() {
        // The same fixed password is offered for every entry.
        char[] password = "dummy".toCharArray();
        ArrayList aliases = new ArrayList();
        try {
            String alias = null;
            PrivateKey privateKey = null;
            Enumeration en = keyStore.aliases();
            while (en.hasMoreElements()) {
                alias = (String) en.nextElement();
                // an entry whose key can't be read is left out, the others are still listed
                try {
                    privateKey = (PrivateKey) keyStore.getKey(alias, password);
                    // getKey returns null for entries that hold no key, such as certificate-only
                    // entries, so those aliases are skipped.
                    if (privateKey != null) aliases.add(alias);
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
         return (String[]) aliases.toArray(new String[aliases.size()]);
    }


    public static CertificateInfo getCertificateInfo(final String alias) {
        X509Certificate cert = null;
        CertificateInfo certInfo = new CertificateInfo();
        try {
            cert = (X509Certificate) keyStore.getCertificate(alias);
            // The alias is set before the certificate is read, so for an unknown alias the result
            // carries the alias with its other fields left unset.
            certInfo.alias = alias;
            certInfo.issuer = cert.getIssuerDN().toString();
            certInfo.subject = cert.getSubjectDN().toString();
            certInfo.notBefore = cert.getNotBefore().toString();
            certInfo.notAfter = cert.getNotAfter().toString();
            // The serial number is rendered as uppercase hex, so 255 becomes "FF".
            certInfo.serialNumber = cert.getSerialNumber().toString(16).toUpperCase();
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
        return certInfo;
    }


    @SuppressWarnings("unchecked")
    public static Certificate[] buildCertificateChain(final String alias) {
        ArrayList certList = new ArrayList();
        try {
            Certificate[] certChain = keyStore.getCertificateChain(alias);
            if (certChain != null && certChain.length > 0) {
                X509Certificate cert = (X509Certificate) certChain[certChain.length - 1];
                String issuerDN = cert.getIssuerDN().toString();
                String subjectDN = cert.getSubjectDN().toString();
                // A stored chain that already ends in a self-signed certificate is returned
                // unchanged.
                if (issuerDN.equals(subjectDN)) return certChain;
            }
            if (certChain == null || certChain.length == 0) {
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                // With no stored chain, the alias's own certificate becomes a one-element chain.
                certChain = new Certificate[] { cert };
                String issuerDN = cert.getIssuerDN().toString();
                String subjectDN = cert.getSubjectDN().toString();
                if (issuerDN.equals(subjectDN)) return certChain;
            }
            String issuerDN = null;
            String subjectDN = null;

            X509Certificate cert = null;
            for (int i = 0; i < certChain.length; i++) {
                cert = (X509Certificate) certChain[i];
                issuerDN = cert.getIssuerDN().toString();
                subjectDN = cert.getSubjectDN().toString();
                // After this loop, issuerDN and subjectDN belong to the last certificate, and the
                // issuer walk starts from there.
                certList.add(certChain[i]);
            }
            indexCertificates();
            // follow issuers through the indexed certificates until a self-signed one is reached
            while (!issuerDN.equals(subjectDN)) {
                // The contains check stops cycles. Example: for a leaf issued by CN=Inter, where
                // Inter is issued by the self-signed CN=Root, the result is leaf, Inter, Root.
                if (certsBySubject.containsKey(issuerDN) && !certList.contains(certsBySubject.get(issuerDN))) {
                    cert = (X509Certificate) certsBySubject.get(issuerDN);
                    issuerDN = cert.getIssuerDN().toString();
                    subjectDN = cert.getSubjectDN().toString();
                    certList.add(cert);
                } else {
                    break;
                }
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
        // After an exception, the result holds whatever was collected so far, possibly nothing.
        return (Certificate[]) certList.toArray(new Certificate[certList.size()]);
    }

}
