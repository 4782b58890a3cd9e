/*
 * Stand-in for the Windows certificate store ("Windows-MY") and the Apple
 * keychain ("KeychainStore"), which cannot be had on these machines.
 * For development and tests only.
 *
 * Both key store types read the PKCS#12 file named by the system property
 * standin.keystore, opened with the password in standin.password. The stream
 * and passwords the caller gives are ignored. The store is read-only.
 * Install it with -Djava.security.properties=stubs/stand-in.security.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class StoreStandInProvider extends Provider {

	public StoreStandInProvider() {
		// Both store types are registered under a provider named Apple, whereas the JDK supplies
		// Windows-MY from its SunMSCAPI provider, so a lookup that names SunMSCAPI does not reach
		// this stub.
		super("Apple", "1.0", "Stand-in for Windows-MY and KeychainStore (development and tests only)");
		put("KeyStore.Windows-MY", FileBackedStore.class.getName());
		put("KeyStore.KeychainStore", FileBackedStore.class.getName());
	}

	public static class FileBackedStore extends KeyStoreSpi {

		private KeyStore store;
		private char[] password;

		// A loaded PKCS#12 KeyStore does not throw KeyStoreException on reads.
		private interface Read<T> {
			T get() throws KeyStoreException;
		}

		private static <T> T read(Read<T> r) {
			try {
				return r.get();
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void engineLoad(InputStream ignored, char[] ignoredPassword)
				throws IOException, NoSuchAlgorithmException, CertificateException {
			String file = System.getProperty("standin.keystore");
			String pass = System.getProperty("standin.password");
			if (file == null || pass == null) {
				throw new IOException("system properties standin.keystore and standin.password must be set");
			}
			KeyStore ks = read(() -> KeyStore.getInstance("PKCS12"));
			try (InputStream in = new FileInputStream(file)) {
				ks.load(in, pass.toCharArray());
			}
			store = ks;
			password = pass.toCharArray();
		}

		@Override
		public Key engineGetKey(String alias, char[] ignored)
				throws NoSuchAlgorithmException, UnrecoverableKeyException {
			try {
				return store.getKey(alias, password);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Enumeration<String> engineAliases() {
			return read(() -> store.aliases());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return read(() -> store.containsAlias(alias));
		}

		@Override
		public int engineSize() {
			return read(() -> store.size());
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return read(() -> store.isKeyEntry(alias));
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return read(() -> store.isCertificateEntry(alias));
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return read(() -> store.getCertificate(alias));
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return read(() -> store.getCertificateChain(alias));
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return read(() -> store.getCertificateAlias(cert));
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return read(() -> store.getCreationDate(alias));
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
			throw new UnsupportedOperationException("stand-in store is read-only");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException("stand-in store is read-only");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException("stand-in store is read-only");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException("stand-in store is read-only");
		}

		@Override
		public void engineStore(OutputStream out, char[] pw) {
			throw new UnsupportedOperationException("stand-in store is read-only");
		}
	}
}
