/*
 * make fills the static fields once, guarded by p12, and the tests and the other helpers read them
 * afterwards; pkcs12 calls make itself before it uses p12. Certificates come from a Bouncy Castle
 * generator, registered as a provider at the start of make, which certificate then asks for by the
 * name "BC". The token is created with the softhsm2-util command and filled through the JDK's
 * SunPKCS11 provider; both read the SOFTHSM2_CONF file that make writes. config drives AppConfig
 * through reflection on its public static fields, so a test can name any setting as a string.
 */
package com.fenvonor.keystore;

import com.fenvonor.license.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Keys, certificates, stores and configuration files made for the tests: a CA, a signer
 * certificate it issued, a PKCS#12 file and a SoftHSM2 token holding the signer's key.
 */
public final class TestKeys {

	public static final String PASSWORD = "secret";
	public static final String ALIAS = "signer";
	public static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";
	/**
	 * Made absolute so that every path built from it names the same file wherever it is read,
	 * including in the command-line process.
	 */
	public static final File DIR = new File("target/test-keys").getAbsoluteFile();

	public static X509Certificate caCert;
	public static X509Certificate signerCert;
	/**
	 * Also serves as make's done flag: it is non-null once make has passed the PKCS#12 step.
	 */
	public static File p12;
	public static File caFolder;

	public static synchronized void make() throws Exception {
		if (p12 != null) {
			return;
		}
		Security.addProvider(new BouncyCastleProvider());
		// The exported certificates and the saved home configuration are written to this folder,
		// so it must exist.
		new File(System.getProperty("user.home")).mkdirs();
		DIR.mkdirs();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair caKeys = generator.generateKeyPair();
		KeyPair signerKeys = generator.generateKeyPair();
		caCert = certificate("CN=Test CA", "CN=Test CA", caKeys, caKeys);
		signerCert = certificate("CN=Test Signer", "CN=Test CA", signerKeys, caKeys);

		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with null gives an empty store that is filled in memory before it is written.
		store.load(null, null);
		store.setKeyEntry(ALIAS, signerKeys.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { signerCert, caCert });
		p12 = new File(DIR, "signer.p12");
		FileOutputStream out = new FileOutputStream(p12);
		store.store(out, PASSWORD.toCharArray());
		out.close();

		// the CA only stands in the certificates-store folder
		caFolder = new File(DIR, "ca");
		caFolder.mkdirs();
		PEMWriter pem = new PEMWriter(new FileWriter(new File(caFolder, "ca.pem")));
		pem.writeObject(caCert);
		pem.close();

		// the token (SOFTHSM2_CONF is set for the tests) holds the signer's key with its certificate only
		File tokens = new File(DIR, "tokens-" + System.nanoTime());
		tokens.mkdirs();
		// Overwrites the SoftHSM2 configuration file that the environment names, so the library
		// finds its tokens in the new folder.
		FileWriter conf = new FileWriter(System.getenv("SOFTHSM2_CONF"));
		conf.write("directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
		conf.close();
		// --free initialises the first free slot; its user PIN 0000 is the one the tests later
		// type at the prompt.
		Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "MyPDFSigner",
				"--so-pin", "123456", "--pin", "0000").inheritIO().start();
		if (init.waitFor() != 0) {
			throw new IllegalStateException("softhsm2-util could not make a token");
		}
		KeyStore token = KeyStore.getInstance("PKCS11",
				Security.getProvider("SunPKCS11").configure("--name = TestToken\nlibrary = " + SOFTHSM));
		token.load(null, "0000".toCharArray());
		// Only the signer's certificate goes on the token, so a full chain has to be completed
		// from caFolder.
		token.setKeyEntry(ALIAS, signerKeys.getPrivate(), null, new Certificate[] { signerCert });
	}

	private static X509Certificate certificate(String subject, String issuer, KeyPair keys, KeyPair issuerKeys) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		generator.setIssuerDN(new X500Principal(issuer));
		generator.setSubjectDN(new X500Principal(subject));
		// Valid from one day (86400000 ms) before now to 365 days after, so a small clock
		// difference cannot make the certificate not yet valid.
		generator.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
		generator.setPublicKey(keys.getPublic());
		generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
		return generator.generate(issuerKeys.getPrivate(), "BC");
	}

	/**
	 * Writes a configuration file holding only the given settings (name, value, ...) and makes it
	 * the one AppConfig uses; every other setting is reset to its default.
	 */
	public static void config(File file, Object... settings) throws Exception {
		for (Field field : AppConfig.class.getFields()) {
			if (!Modifier.isFinal(field.getModifiers())) {
				// Each non-final public static field is set to false or to the empty string. Any
				// field of another type would make set throw, so all of them are expected to be
				// boolean or String.
				field.set(null, field.getType() == boolean.class ? (Object) false : "");
			}
		}
		// Deleting first means earlier contents of the file cannot come back through loadConfig.
		file.delete();
		AppConfig.loadConfig(file.getPath());
		for (int i = 0; i < settings.length; i += 2) {
			// Settings are read in name, value pairs, so an odd count runs past the end. Each
			// value must suit its field's type, for example true for savePassword.
			AppConfig.class.getField((String) settings[i]).set(null, settings[i + 1]);
		}
		// Saved after the pairs are applied, so the file holds the values just set.
		AppConfig.save();
	}

	/** The settings of a PKCS#12 store with the test signer, its password saved. */
	public static Object[] pkcs12(Object... more) throws Exception {
		make();
		// base comes first, so a pair in more that names the same setting, such as a wrong
		// pkcs12Password, is applied later and wins.
		Object[] base = { "storeName", "PKCS12 KEYSTORE FILE", "certificateAlias", ALIAS, "pkcs12Path", p12.getPath(),
				"pkcs12Password", PASSWORD, "savePassword", true };
		Object[] all = new Object[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}
}
