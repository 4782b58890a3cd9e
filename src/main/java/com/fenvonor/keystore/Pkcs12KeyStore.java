/*
 * Loads a PKCS#12 file named in AppConfig, using the password stored there, into the shared static
 * keyStore and answers queries on it: aliases holding a private key, display fields of one
 * certificate, and a certificate chain. loadPkcs12 must run first, and it logs and then rethrows
 * any failure. buildCertificateChain completes a chain with issuers looked up by subject DN in
 * certificatesBySubject, which indexAliases fills from the same file's entries. The query methods
 * log their exceptions and return empty or partial results.
 */
package com.fenvonor.keystore;

import com.fenvonor.license.CertificateInfo;
import com.fenvonor.license.AppConfig;
import com.fenvonor.license.DebugLog;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * This class is responsible for accessing PKCS#12 key store files
 * 
 */
public final class Pkcs12KeyStore {

	/**
	 * Assigned before the file is read, so after a failed load it refers to a store that was never
	 * loaded, and the query methods then log the store's exceptions.
	 */
	public static KeyStore keyStore = null;

	/**
	 * Maps a subject DN string to a certificate. It is static and never cleared, so a later entry
	 * with the same subject replaces an earlier one.
	 */
	private static HashMap certificatesBySubject = new HashMap();

	/**
	 * Method loadPkcs12.
	 */
	public static void loadPkcs12() {

		try {

			AppConfig.load();

			keyStore = KeyStore.getInstance("PKCS12");
			FileInputStream keyFile = new FileInputStream(
					AppConfig.pkcs12Path);
			char[] pin = AppConfig.pkcs12Password.toCharArray();
			// The finally closes the file whether or not the password is accepted.
			try {
				keyStore.load(keyFile, pin);
			} finally {
				keyFile.close();
			}
		} catch (Exception e) {
			DebugLog.logException(e);

			// The original exception is rethrown unchanged, even though no checked exception is
			// declared.
			throw sneakyThrow(e);
		}

	}

	/**
	 * Method indexAliases.
	 */
	private static void indexAliases() {
		// A failure on any alias ends the loop there; subjects indexed before it remain.
		try {
			for (Enumeration n = keyStore.aliases(); n.hasMoreElements();) {
				String alias = (String) n.nextElement();
				DebugLog.log("++++++ Alias: " + alias);
				X509Certificate cert = (X509Certificate) keyStore
						.getCertificate(alias);
				String principalName = cert.getSubjectDN().toString();
				certificatesBySubject.put(principalName, cert);
			}
		} catch (Exception ex) {
			DebugLog.logException(ex);
		}
	}

	/**
	 * Method listKeyAliases.
	 * 
	 * @return String[]
	 */
	public static String[] listKeyAliases() {
		// The store password is reused as each key's password and is read from AppConfig at call
		// time.
		char[] pin = AppConfig.pkcs12Password.toCharArray();
		ArrayList al = new ArrayList();
		PrivateKey privatekey;
		try {
			for (Enumeration n = keyStore.aliases(); n.hasMoreElements();) {
				String alias = (String) n.nextElement();
				DebugLog.log("++++++ Alias: " + alias);
				// an entry whose key can't be read is left out, the others are still listed
				try {
					if ((privatekey = (PrivateKey) keyStore.getKey(alias, pin)) != null)
						al.add(alias);
				} catch (Exception ex) {
					DebugLog.logException(ex);
				}
			}
		} catch (Exception ex) {
			DebugLog.logException(ex);
		}
		String[] keyAliasArray = new String[al.size()];
		keyAliasArray = (String[]) al.toArray(keyAliasArray);

		return keyAliasArray;
	}

	/**
	 * Method getCertificateInfo.
	 * 
	 * @param alias
	 * @return CertificateInfo
	 */
	public static CertificateInfo getCertificateInfo(String alias) {
		// Fields set before a failure keep their values. The serial is given in uppercase hex,
		// e.g. 255 becomes FF.
		CertificateInfo certInfo = new CertificateInfo();
		try {
			X509Certificate cert = (X509Certificate) keyStore
					.getCertificate(alias);
			certInfo.alias = alias;
			certInfo.issuer = cert.getIssuerDN().toString();
			certInfo.subject = cert.getSubjectDN().toString();
			certInfo.notBefore = cert.getNotBefore().toString();
			certInfo.notAfter = cert.getNotAfter().toString();
			certInfo.serialNumber = cert.getSerialNumber().toString(16).toUpperCase();
		} catch (Exception ex) {
			DebugLog.logException(ex);
		}
		return certInfo;
	}

	/**
	 * Method buildCertificateChain.
	 * 
	 * @param alias
	 * @return Certificate[]
	 */
	public static Certificate[] buildCertificateChain(String alias) {
		// The result runs from the alias's certificate toward the root; on any exception the list
		// so far, possibly empty, is returned.
		ArrayList al = new ArrayList();
		try {

			Certificate[] certChain = keyStore.getCertificateChain(alias);

			// A chain whose last certificate is self-issued is returned as stored.
			if (certChain != null && certChain.length > 0) {
				X509Certificate topIntermedCert = (X509Certificate) certChain[certChain.length - 1];
				if (topIntermedCert.getIssuerDN().toString()
						.equals(topIntermedCert.getSubjectDN().toString()))
					return certChain;

			}

			// With no stored chain, the alias's own certificate becomes a one-element chain,
			// returned at once if self-issued.
			if (certChain == null || certChain.length == 0) {
				X509Certificate cert = (X509Certificate) keyStore
						.getCertificate(alias);
				certChain = new Certificate[] { cert };
				if (cert.getIssuerDN().toString()
						.equals(cert.getSubjectDN().toString())) {
					return certChain;
				}

			}

			X509Certificate chainCert = null;
			String chainCertificateIssuerPrincipalName = null;
			String chainCertificatePrincipalName = null;

			for (int i = 0; i < certChain.length; i++) {
				chainCert = (X509Certificate) certChain[i];
				chainCertificateIssuerPrincipalName = chainCert.getIssuerDN()
						.toString();
				chainCertificatePrincipalName = chainCert.getSubjectDN()
						.toString();
				al.add(certChain[i]);
			}

			// The index must be filled before the walk, because issuers are found by subject DN
			// string.
			indexAliases();

			// Example: leaf issued by CN=Sub, with CN=Sub issued by a self-issued CN=Root, gives
			// [leaf, Sub, Root]. The walk also stops when an issuer isn't indexed or is already
			// listed.
			while (!chainCertificateIssuerPrincipalName
					.equals(chainCertificatePrincipalName)) {
				if (certificatesBySubject
						.containsKey(chainCertificateIssuerPrincipalName)
						&& !al.contains(certificatesBySubject.get(chainCertificateIssuerPrincipalName))) {
					chainCert = (X509Certificate) certificatesBySubject
							.get(chainCertificateIssuerPrincipalName);
					chainCertificateIssuerPrincipalName = chainCert
							.getIssuerDN().toString();
					chainCertificatePrincipalName = chainCert.getSubjectDN()
							.toString();

					al.add(chainCert);
				} else
					break;
			}
		} catch (Exception ex) {
			DebugLog.logException(ex);
		}
		Certificate certifs[] = new Certificate[al.size()];
		certifs = (Certificate[]) al.toArray(certifs);

		return certifs;
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased at runtime, so
		// the checked exception propagates unchanged.
		throw (T) thrown;
	}

}
