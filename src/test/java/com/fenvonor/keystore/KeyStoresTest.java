/*
 * Exercises the PKCS#11 and PKCS#12 key store loaders against the token and file that TestKeys
 * builds. Each test writes a fresh configuration with TestKeys.config. It then calls loadPkcs11 or
 * loadPkcs12 and reads aliases, certificates and keys through the loader's static store. Every
 * PKCS#11 load is paired with removeProvider in a finally block, so the pair completes even when
 * an assertion fails. The PIN tests replace System.in and System.out with byte streams, which
 * feeds the console callback a PIN and captures its prompt. restore puts the real streams back
 * after every test.
 */
package com.fenvonor.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvonor.license.AppConfig;
import com.fenvonor.license.CertificateInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KeyStoresTest {

	/**
	 * Rewritten by every test through TestKeys.config; config deletes it first, so no setting
	 * carries over from an earlier test through the file.
	 */
	private final File conf = new File(TestKeys.DIR, "keystores.conf");
	/**
	 * Captured when the test instance is built, before any test swaps the console streams, so
	 * restore can put back the originals.
	 */
	private final InputStream stdin = System.in;
	private final PrintStream stdout = System.out;

	@Before
	public void keys() throws Exception {
		// make returns at once after its first complete run, so the keys, PKCS#12 file and token
		// are built once per JVM and shared by all tests.
		TestKeys.make();
	}

	@After
	public void restore() {
		System.setIn(stdin);
		System.setOut(stdout);
	}

	@Test
	public void pkcs11ListsTheAliasWithTheFixedPinAndReadsTheCertificate() throws Exception {
		// Neither usePinCallback nor a PIN is set, so this load can only succeed if the loader's
		// own PIN matches the user PIN 0000 given to the token in TestKeys.make.
		TestKeys.config(conf, "storeName", "PKCS11 SECURITY DEVICE", "pkcs11Library", TestKeys.SOFTHSM);
		Pkcs11KeyStore.loadPkcs11();
		try {
			assertArrayEquals(new String[] { TestKeys.ALIAS }, Pkcs11KeyStore.listKeyAliases());
			CertificateInfo info = Pkcs11KeyStore.getCertificateInfo(TestKeys.ALIAS);
			assertEquals("CN=Test CA", info.issuer);
			assertEquals("CN=Test Signer", info.subject);
			// The serial is compared as upper-case hexadecimal: a serial of 255, for example,
			// reads FF.
			assertEquals(TestKeys.signerCert.getSerialNumber().toString(16).toUpperCase(), info.serialNumber);
			// Dates are compared through Date.toString, so the expected text uses the JVM's
			// default time zone and format.
			assertEquals(TestKeys.signerCert.getNotBefore().toString(), info.notBefore);
			assertEquals(TestKeys.signerCert.getNotAfter().toString(), info.notAfter);
		} finally {
			Pkcs11KeyStore.removeProvider();
		}
	}

	@Test
	public void pkcs11AsksThePinThroughTheCallbackAndLogsInAgain() throws Exception {
		TestKeys.config(conf, "storeName", "PKCS11 SECURITY DEVICE", "pkcs11Library", TestKeys.SOFTHSM,
				"usePinCallback", true, "cliMode", true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush puts the prompt into the buffer as soon as it is printed, before the callback
		// waits for input.
		System.setOut(new PrintStream(out, true));
		System.setIn(new ByteArrayInputStream("0000\n".getBytes()));
		Pkcs11KeyStore.loadPkcs11();
		try {
			assertArrayEquals(new String[] { TestKeys.ALIAS }, Pkcs11KeyStore.listKeyAliases());

			// relogin logs out and in again through the callback, which asks the PIN on the console
			AppConfig.enteredPin = "";
			// Each login reads from its own stream, so relogin gets a fresh PIN line rather than
			// the one the first login already read.
			System.setIn(new ByteArrayInputStream("0000\n".getBytes()));
			Pkcs11KeyStore.relogin();
			// endsWith rather than equals, because the first login's prompt is still in the
			// buffer.
			assertTrue(out.toString().endsWith("PIN: "));
			assertEquals("0000", AppConfig.enteredPin);
			// No password is passed: on a PKCS#11 store, access to the key comes from the session
			// that is logged in.
			assertNotNull(Pkcs11KeyStore.keyStore.getKey(TestKeys.ALIAS, null));
		} finally {
			Pkcs11KeyStore.removeProvider();
		}

		// a wrong PIN is forgotten once a login with it fails: the next login asks again
		AppConfig.enteredPin = "";
		System.setIn(new ByteArrayInputStream("9999\n".getBytes()));
		Pkcs11KeyStore.relogin();
		// Clearing the buffer lets the next assertion check that the failing load printed exactly
		// one prompt.
		out.reset();
		System.setIn(new ByteArrayInputStream("9999\n".getBytes()));
		try {
			Pkcs11KeyStore.loadPkcs11();
			fail("logged in with a wrong PIN");
		} catch (Exception expected) {
			// Exactly one prompt: the load asked for the PIN itself, and it did not prompt again
			// after the login failed.
			assertEquals("PIN: ", out.toString());
		}
		System.setIn(new ByteArrayInputStream("0000\n".getBytes()));
		// With the correct PIN, a load right after the failed one succeeds.
		Pkcs11KeyStore.loadPkcs11();
		try {
			assertArrayEquals(new String[] { TestKeys.ALIAS }, Pkcs11KeyStore.listKeyAliases());
			// the signature finds the device's provider by its name, as PdfPKCS7 does
			Signature.getInstance("SHA1withRSA", Pkcs11KeyStore.keyStore.getProvider().getName())
					.initSign((PrivateKey) Pkcs11KeyStore.keyStore.getKey(TestKeys.ALIAS, null));
		} finally {
			Pkcs11KeyStore.removeProvider();
		}
	}

	@Test
	public void pkcs11ChainIsCompletedFromTheFolderAndExportedAsPem() throws Exception {
		// without the export the configuration's paths are left as they are
		TestKeys.config(conf, "storeName", "PKCS11 SECURITY DEVICE", "pkcs11Library", TestKeys.SOFTHSM,
				"certificateDirectory", TestKeys.caFolder.getPath(), "signerCertPath", "kept.pem");
		Pkcs11KeyStore.loadPkcs11();
		try {
			// Two certificates: the token holds only the signer's, so the CA must come from
			// certificateDirectory.
			assertEquals(2, Pkcs11KeyStore.buildCertificateChain(TestKeys.ALIAS).length);
		} finally {
			Pkcs11KeyStore.removeProvider();
		}
		assertEquals("kept.pem", AppConfig.signerCertPath);

		TestKeys.config(conf, "storeName", "PKCS11 SECURITY DEVICE", "pkcs11Library", TestKeys.SOFTHSM,
				"certificateDirectory", TestKeys.caFolder.getPath(), "exportCertificates", true);
		String serial = TestKeys.signerCert.getSerialNumber().toString(16).toUpperCase();
		// Exported files sit in the home folder, named from the signer's upper-case hex serial;
		// deleting them first means the exists checks below prove that this run wrote them.
		File signerPem = new File(System.getProperty("user.home"), ".signer-" + serial + ".pem");
		File caPem = new File(System.getProperty("user.home"), ".ca-" + serial + ".pem");
		signerPem.delete();
		caPem.delete();

		Pkcs11KeyStore.loadPkcs11();
		Certificate[] chain;
		try {
			chain = Pkcs11KeyStore.buildCertificateChain(TestKeys.ALIAS);
		} finally {
			Pkcs11KeyStore.removeProvider();
		}
		// The chain runs signer first, then the CA that issued it.
		assertArrayEquals(new Certificate[] { TestKeys.signerCert, TestKeys.caCert }, chain);
		assertTrue(signerPem.exists());
		assertTrue(caPem.exists());
		// The export also saves the new PEM paths into the configuration file, which is read back
		// here as plain properties.
		Properties saved = new Properties();
		FileInputStream in = new FileInputStream(conf);
		saved.load(in);
		in.close();
		assertEquals(signerPem.getPath(), saved.getProperty("signerCertPath"));
		assertEquals(caPem.getPath(), saved.getProperty("caCertPath"));
	}

	@Test
	public void pkcs12ListsItsKeyAliasesOnlyWithItsPassword() throws Exception {
		TestKeys.config(conf, TestKeys.pkcs12());
		Pkcs12KeyStore.loadPkcs12();
		assertArrayEquals(new String[] { TestKeys.ALIAS }, Pkcs12KeyStore.listKeyAliases());

		// pkcs12 appends the wrong password after its own pair, so config applies it last and it
		// overrides the correct one.
		TestKeys.config(conf, TestKeys.pkcs12("pkcs12Password", "wrong"));
		try {
			Pkcs12KeyStore.loadPkcs12();
			fail("opened with a wrong password");
		} catch (Exception expected) {
			// After a failed load, listing returns an empty array instead of throwing.
			assertEquals(0, Pkcs12KeyStore.listKeyAliases().length);
		}
	}
}
