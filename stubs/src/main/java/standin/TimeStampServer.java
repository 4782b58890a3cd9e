/*
 * Stand-in for an RFC 3161 time-stamp server, which cannot be had on these
 * machines. For development and tests only.
 *
 * Usage: java standin.TimeStampServer PORT
 * Listens on 127.0.0.1:PORT and answers every POSTed TimeStampReq with a
 * token signed by a throw-away key and self-signed certificate made at start.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class TimeStampServer {

	private static final String POLICY = "1.2.3.4.1";

	private final TimeStampResponseGenerator generator;
	/**
	 * The counter starts again with each run, so the first token after every restart has serial
	 * number 1, whereas RFC 3161 requires each serial number to be unique for every token from a
	 * given TSA.
	 */
	private long serial = 0;

	public TimeStampServer() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair keys = kpg.generateKeyPair();

		X500Principal name = new X500Principal("CN=Stand-in Time-Stamp Server");
		long now = System.currentTimeMillis();
		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
		certGen.setSerialNumber(BigInteger.valueOf(now));
		certGen.setIssuerDN(name);
		certGen.setSubjectDN(name);
		certGen.setNotBefore(new Date(now - 24L * 3600 * 1000));
		certGen.setNotAfter(new Date(now + 365L * 24 * 3600 * 1000));
		certGen.setPublicKey(keys.getPublic());
		certGen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		certGen.addExtension(X509Extensions.ExtendedKeyUsage, true,
				new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		X509Certificate cert = certGen.generate(keys.getPrivate(), "BC");

		TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(
				keys.getPrivate(), cert, TSPAlgorithms.SHA1, POLICY);
		tokenGen.setCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(List.of(cert))));
		generator = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED);
	}

	private synchronized byte[] answer(byte[] body) throws Exception {
		TimeStampRequest request = new TimeStampRequest(body);
		serial++;
		return generator.generate(request, BigInteger.valueOf(serial), new Date(), "BC").getEncoded();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			byte[] reply;
			try {
				reply = answer(exchange.getRequestBody().readAllBytes());
			} catch (Exception e) {
				System.err.println("Bad time-stamp request: " + e);
				// A request that cannot be parsed gets HTTP 400 with no body here, whereas an RFC
				// 3161 server answers with a TimeStampResp whose status reports the failure.
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Security.addProvider(new BouncyCastleProvider());
		TimeStampServer tsa = new TimeStampServer();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", tsa::handle);
		http.start();
		System.out.println("Time-stamp server listening on http://127.0.0.1:" + port + "/");
	}
}
