/*
 * Opens a PKCS#11 token through a SunPKCS11 provider configured from AppConfig, registers that
 * provider, and keeps the resulting store in the shared static keyStore for the query methods.
 * loadPkcs11 must run before the others; it either loads through PinCallbackHandler or with a
 * fixed PIN, and rethrows any failure after logging it. buildCertificateChain extends a token
 * chain with issuers found by subject in certificatesBySubject, which indexCertificateFiles fills
 * from the token and from certificate files in a configured folder. On Linux, when
 * AppConfig.exportCertificates is set, it also writes the chain to PEM files in the home folder
 * and records their paths in AppConfig.
 */
package com.fenvonor.keystore;

import com.fenvonor.license.CertificateInfo;
import com.fenvonor.license.AppConfig;
import com.fenvonor.license.DebugLog;
import com.fenvonor.license.PinCallbackHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.security.auth.Subject;

import org.bouncycastle.openssl.PEMWriter;
import org.eclipse.swt.widgets.Shell;

/**
 * This class is responsible for accessing Hardware key store
 * 
 */
public final class Pkcs11KeyStore {

	/**
	 * Keeps its previous value when loadPkcs11 fails before assigning it.
	 */
	public static KeyStore keyStore = null;

	/**
	 * The provider built by the latest loadPkcs11; removeProvider removes it by name, and relogin
	 * logs out and in through it.
	 */
	private static AuthProvider provider = null;

	/**
	 * Set only when loadPkcs11 takes the callback branch. relogin passes it to login, so on the
	 * direct-load branch it may still be null there.
	 */
	private static PinCallbackHandler callbackHandler = null;

	/**
	 * Maps a subject DN string to a certificate taken from token entries and certificate files. It
	 * is static and never cleared, so it grows across calls.
	 */
	private static HashMap certificatesBySubject = new HashMap();

	/**
	 * Copied into PinCallbackHandler.shell when loadPkcs11 creates the handler, so it must be
	 * assigned before that call to reach the handler.
	 */
	public static Shell shell = null;

	/**
	 * Method loadPkcs11.
	 */
	public static void loadPkcs11() {

		char[] pin = null;

		// This PIN is used only when the store is loaded directly, without the callback handler.
		pin = new char[] { '0', '0', '0', '0' };

		try {

			AppConfig.load();

			// prepare the config data
			String cfg = "name = MyPDFSigner\n" + "library = "
					+ AppConfig.pkcs11Library;

			// The slot index is added only for the security-device store type with an OpenSC
			// library and a non-empty index; e.g. index 1 appends the line slotListIndex=1 to the
			// config text.
			if (AppConfig.storeName.equals("PKCS11 SECURITY DEVICE")
					&& AppConfig.pkcs11Library.contains("opensc-pkcs11")
					&& !AppConfig.slotListIndex.isEmpty()) {
				cfg = cfg + "\nslotListIndex=" + AppConfig.slotListIndex;
			}

			// The leading -- makes configure read the argument as configuration text instead of a
			// file path. The provider's name becomes SunPKCS11-MyPDFSigner, taken from the name
			// line.
			Pkcs11KeyStore.provider = (AuthProvider) java.security.Security
					.getProvider("SunPKCS11").configure("--" + cfg);

			// a load that failed may have left its provider under this name
			removeProvider();
			// addProvider ignores a provider whose name is already installed, so the removal above
			// is what lets this new instance register.
			java.security.Security.addProvider(Pkcs11KeyStore.provider);

			// This branch is taken for the security-device store type when the library is OpenSC
			// or AppConfig.usePinCallback is set. The Builder asks the handler for the PIN when
			// getKeyStore loads the store.
			if (AppConfig.storeName.equals("PKCS11 SECURITY DEVICE")
					&& (AppConfig.pkcs11Library.contains("opensc-pkcs11") || AppConfig.usePinCallback)) {
				callbackHandler = new PinCallbackHandler();
				PinCallbackHandler.shell = shell;
				KeyStore.ProtectionParameter param = new KeyStore.CallbackHandlerProtection(
						callbackHandler);

				KeyStore.Builder builder = KeyStore.Builder
						.newInstance("PKCS11", Pkcs11KeyStore.provider,
								param);
				Pkcs11KeyStore.keyStore = builder.getKeyStore();
			} else {
				Pkcs11KeyStore.keyStore = java.security.KeyStore
						.getInstance("PKCS11", Pkcs11KeyStore.provider);
				DebugLog.log("provider: " + Pkcs11KeyStore.keyStore.getProvider().getName());

				Pkcs11KeyStore.keyStore.load(null, pin);
			}
		} catch (Exception e) {
			// After logging, AppConfig.enteredPin is emptied and the original exception is
			// rethrown unchanged, even though this method declares no checked exceptions.
			DebugLog.logException(e);
			AppConfig.enteredPin = "";

			throw sneakyThrow(e);
		}
	}

	/**
	 * Method removeProvider.
	 */
	public static void removeProvider() {

		// Removes the provider by the name of the one built in loadPkcs11, so provider must
		// already be set; if no provider of that name is installed, the call has no effect.
		java.security.Security
				.removeProvider(Pkcs11KeyStore.provider.getName());
	}

	/**
	 * Method indexCertificateFiles.
	 */
	private static void indexCertificateFiles() {
		// Token entries are indexed first and overwrite one another by subject. File certificates
		// are added only for subjects not yet present, so a token certificate wins over a file
		// with the same subject.
		try {
			for (Enumeration n = keyStore.aliases(); n.hasMoreElements();) {
				String alias = (String) n.nextElement();
				DebugLog.log("++++++ Alias: " + alias);
				X509Certificate cert = (X509Certificate) keyStore
						.getCertificate(alias);
				String principalName = cert.getSubjectDN().toString();
				certificatesBySubject.put(principalName, cert);
			}
			// An empty folder setting means only token certificates are indexed.
			if (AppConfig.certificateDirectory.isEmpty()) {
				return;
			}
			String folderPath = AppConfig.certificateDirectory;

			File folder = new File(folderPath);
			// Only files directly in the folder are read; subfolders are passed over. A missing
			// folder, or any file that fails to parse, ends indexing there with the exception
			// logged, and entries already added are kept.
			File[] listOfFiles = folder.listFiles();

			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");

			for (int i = 0; i < listOfFiles.length; i++) {
				if (listOfFiles[i].isFile()) {
					String fileName = listOfFiles[i].getName();
					// The extension check is case-sensitive, so e.g. cert.DER is skipped.
					if (fileName.endsWith(".der") || fileName.endsWith(".cer")
							|| fileName.endsWith(".pem")) {
						FileInputStream certFile = new FileInputStream(
								folderPath + "/" + fileName);
						X509Certificate cert = (X509Certificate) certFactory
								.generateCertificate(certFile);
						certFile.close();
						String principalName = cert.getSubjectDN().toString();
						if (!certificatesBySubject.containsKey(principalName)) {
							certificatesBySubject.put(principalName, cert);
						}
					}
				} else if (listOfFiles[i].isDirectory()) {

				}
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
		// Aliases are kept only when getKey returns a key, so certificate-only entries are left
		// out. No key password is passed here.
		ArrayList al = new ArrayList();
		PrivateKey privatekey;
		try {
			for (Enumeration n = keyStore.aliases(); n.hasMoreElements();) {
				String alias = (String) n.nextElement();
				DebugLog.log("++++++ Alias: " + alias);
				// an entry whose key can't be read is left out, the others are still listed
				try {
					if ((privatekey = (PrivateKey) keyStore.getKey(alias, null)) != null)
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
		// e.g. 4096 becomes 1000.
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
		// so far, possibly empty, is returned. The two early returns below also skip the PEM
		// export.
		ArrayList al = new ArrayList();
		try {

			Certificate[] certChain = keyStore.getCertificateChain(alias);

			// A chain whose last certificate is self-issued is returned as the token gave it.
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
			
			boolean certAsFileIsNew = false;
			String signerCertPath = null;
			String caCertPath = null;

			// The export happens only when os.name starts with Linux.
			boolean isLinux = System.getProperty("os.name").startsWith("Linux");

			for (int i = 0; i < certChain.length; i++) {
				chainCert = (X509Certificate) certChain[i];
				
				if(isLinux && AppConfig.exportCertificates) {
					// Both file names come from the first certificate's serial in uppercase hex;
					// e.g. serial 0x1A2B gives .signer-1A2B.pem and .ca-1A2B.pem in user.home. The
					// signer file is written only if it doesn't exist yet, and that same decision
					// gates every CA write below.
					if(i == 0) {
						String serialNumber = chainCert.getSerialNumber().toString(16).toUpperCase();
						signerCertPath = System.getProperty("user.home") + "/.signer-" + serialNumber + ".pem";
						caCertPath = System.getProperty("user.home") + "/.ca-" + serialNumber + ".pem";
						File certAsFile = new File(signerCertPath);
						if(!certAsFile.exists()) {
							certAsFileIsNew = true;
						}
						if(certAsFileIsNew) {
							FileWriter fileWriter = new FileWriter(signerCertPath);
							PEMWriter pemWriter = new PEMWriter(fileWriter);
							pemWriter.writeObject(chainCert);
							pemWriter.close();
							fileWriter.close();
						}
					} else {
						// Later chain certificates are appended to the CA file, each as its own
						// PEM block after the previous one.
						if(certAsFileIsNew) {
							FileWriter fileWriter = new FileWriter(caCertPath, true);
							PEMWriter pemWriter = new PEMWriter(fileWriter);
							pemWriter.writeObject(chainCert);
							pemWriter.close();
							fileWriter.close();
						}
					}
				}
				
				// After the loop these hold the last chain certificate's issuer and subject, which
				// is where the walk upward starts.
				chainCertificateIssuerPrincipalName = chainCert.getIssuerDN()
						.toString();
				chainCertificatePrincipalName = chainCert.getSubjectDN()
						.toString();
				al.add(certChain[i]);
			}

			// This must run before the walk, which finds each issuer by subject DN in
			// certificatesBySubject.
			indexCertificateFiles();

			// The walk stops at a self-issued certificate, or when the issuer isn't indexed or is
			// already in the list, so issuers naming each other can't loop forever.
			while (!chainCertificateIssuerPrincipalName
					.equals(chainCertificatePrincipalName)) {
				if (certificatesBySubject
						.containsKey(chainCertificateIssuerPrincipalName)
						&& !al.contains(certificatesBySubject.get(chainCertificateIssuerPrincipalName))) {
					chainCert = (X509Certificate) certificatesBySubject
							.get(chainCertificateIssuerPrincipalName);
					
					// Issuers found in the index are appended to the same CA file after the
					// chain's own certificates.
					if(isLinux && certAsFileIsNew) {
						FileWriter fileWriter = new FileWriter(caCertPath, true);
						PEMWriter pemWriter = new PEMWriter(fileWriter);
						pemWriter.writeObject(chainCert);
						pemWriter.close();
						fileWriter.close();
					}
					
					chainCertificateIssuerPrincipalName = chainCert
							.getIssuerDN().toString();
					chainCertificatePrincipalName = chainCert.getSubjectDN()
							.toString();

					al.add(chainCert);
				} else
					break;
			}
			
			// When the signer file already existed, the config is still rewritten if
			// AppConfig.signerCertPath names a different file, e.g. after switching to a
			// certificate with another serial.
			if(isLinux && AppConfig.exportCertificates && !certAsFileIsNew) {
				if(AppConfig.signerCertPath.equals(signerCertPath)) {
					certAsFileIsNew = false;
				} else {
					certAsFileIsNew = true;
				}
			}
			
			// Records both paths. The engine path is the fixed location when that file exists;
			// otherwise it gets a marker text, as does the module path. AppConfig.save then stores
			// all of them.
			if(isLinux && certAsFileIsNew) {
				AppConfig.signerCertPath = signerCertPath;
				AppConfig.caCertPath = caCertPath;
				File engineFile = new File("/usr/local/lib/engines/engine_pkcs11.so");
				if(engineFile.exists()) {
					AppConfig.enginePath = "/usr/local/lib/engines/engine_pkcs11.so";
				} else {
					AppConfig.enginePath = "[needs to be set]";
				}
				AppConfig.engineModulePath = "[needs to be set]";
				AppConfig.save();
			}
		} catch (Exception ex) {
			DebugLog.logException(ex);
		}
		Certificate certifs[] = new Certificate[al.size()];
		certifs = (Certificate[]) al.toArray(certifs);

		return certifs;
	}

	/**
	 * Method relogin.
	 */
	public static void relogin() {
		try {
			// Logs out, then logs in again through callbackHandler. A failure is logged and
			// enteredPin emptied, but unlike loadPkcs11 nothing is rethrown.
			Pkcs11KeyStore.provider.logout();
			Pkcs11KeyStore.provider.login(new Subject(),
					Pkcs11KeyStore.callbackHandler);
		} catch (Exception ex) {
			DebugLog.logException(ex);
			AppConfig.enteredPin = "";
		}
		
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased at runtime, so
		// the checked exception leaves unchanged without a throws clause. Callers write throw
		// sneakyThrow(e) so the compiler sees the path end.
		throw (T) thrown;
	}

}
