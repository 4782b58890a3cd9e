/*
 * Runs the command-line launcher as a child process and checks the signed PDFs it leaves; it also
 * calls PdfSignatureConfig's placement and page rules directly. Each test gets a new folder under
 * the test-key folder and usually writes a configuration there, which it passes with -z. cliWith
 * feeds standard input, closes it and returns all that the process printed; verify then reopens
 * the output with the PDF library and checks its one signature. The direct calls set pageNumber,
 * placement and AppConfig.signaturePage themselves, because these static fields keep their values
 * between tests.
 */
package com.fenvonor.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenvonor.keystore.TestKeys;
import com.fenvonor.license.AppConfig;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import standin.TimeStampServer;

/**
 * The command line as its users run it (./mypdfsigner-cli), and the signing rules it rests on.
 */
public class CommandTest {

	private File dir;
	private File conf;

	@Before
	public void folder() throws Exception {
		TestKeys.make();
		// A new folder per test keeps output names such as in-signed.pdf from clashing with
		// another test's files.
		dir = Files.createTempDirectory(TestKeys.DIR.toPath(), "cli").toFile();
		conf = new File(dir, "mypdfsigner.conf");
	}

	/** Runs ./mypdfsigner-cli with the test user's home folder and the given input. */
	private String cliWith(String input, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("./mypdfsigner-cli"));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command);
		// The child JVM reads JAVA_TOOL_OPTIONS, so it uses the same user.home as the tests and
		// sees the home-folder files they write.
		builder.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + System.getProperty("user.home"));
		// Standard error is dropped, so only standard output is returned and compared.
		builder.redirectError(ProcessBuilder.Redirect.DISCARD);
		Process process = builder.start();
		process.getOutputStream().write(input.getBytes());
		// Closing standard input gives the child end of input once the given text is used up.
		process.getOutputStream().close();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String out = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return out;
	}

	private String cli(String... args) throws Exception {
		return cliWith("", args);
	}

	private File pdf(String name) throws Exception {
		File file = new File(dir, name);
		// Files.copy refuses an existing target, so each name can be used only once per test.
		Files.copy(new File("tests/example.pdf").toPath(), file.toPath());
		return file;
	}

	/** A PDF of the given number of pages. */
	public static File pages(File file, int count) throws Exception {
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		for (int i = 1; i <= count; i++) {
			// newPage on a page with no content adds nothing, so count iterations give exactly
			// count pages.
			document.newPage();
			document.add(new Paragraph("Page " + i));
		}
		document.close();
		return file;
	}

	/** Checks that the PDF holds one signature that verifies and covers it, and returns it. */
	public static PdfPKCS7 verify(File signed) throws Exception {
		AcroFields fields = new PdfReader(signed.getPath()).getAcroFields();
		ArrayList names = fields.getSignatureNames();
		assertEquals(1, names.size());
		// Covering the whole document shows that nothing was appended after the signature.
		assertTrue(fields.signatureCoversWholeDocument((String) names.get(0)));
		PdfPKCS7 pkcs7 = fields.verifySignature((String) names.get(0));
		assertTrue(pkcs7.verify());
		return pkcs7;
	}

	@Test
	public void signsWithTheEvaluationValuesIntoNameSigned() throws Exception {
		TestKeys.config(conf, TestKeys.pkcs12());
		File in = pdf("in.pdf");
		// -c asks for a certifying signature, which is checked through the catalog's PERMS entry
		// below.
		String out = cli("-i", in.getPath(), "-z", conf.getPath(), "-l", "Porto", "-r", "Approved", "-n", "me@example.org",
				"-t", "Title", "-a", "Author", "-s", "Subject", "-k", "Keywords", "-c");
		// The output is passed as the assertion message, so a failure shows what the command
		// printed.
		assertTrue(out, out.contains("Note: Running without a valid license."));
		assertTrue(out, out.contains("Success: Document " + in.getPath() + " signed"));

		File signed = new File(dir, "in-signed.pdf");
		PdfPKCS7 pkcs7 = verify(signed);
		// Without a license, the reason, location, title and author given on the command line give
		// way to fixed evaluation values, and the signature is made visible.
		assertEquals("Evaluating MyPDFSigner", pkcs7.getReason());
		assertEquals("Lisbon, Portugal", pkcs7.getLocation());
		assertEquals("CN=Test Signer", pkcs7.getSigningCertificate().getSubjectDN().toString());
		PdfReader reader = new PdfReader(signed.getPath());
		AcroFields fields = reader.getAcroFields();
		// The contact given with -n still reaches the signature dictionary.
		assertEquals("me@example.org", fields.getSignatureDictionary("Signature1").getAsString(PdfName.CONTACTINFO).toString());
		assertNotNull("evaluation signatures are visible", fields.getFieldPositions("Signature1"));
		assertEquals("Evaluating MyPDFSigner", reader.getInfo().get("Title"));
		assertEquals("ExampleSoft", reader.getInfo().get("Author"));
		assertNotNull("certified", reader.getCatalog().get(PdfName.PERMS));
	}

	@Test
	public void writesIntoAnOutputFolderAndLeavesAnExistingOutputAlone() throws Exception {
		TestKeys.config(conf, TestKeys.pkcs12());
		File in = pdf("doc.pdf");
		File outDir = new File(dir, "out");
		outDir.mkdir();
		// When -o names a folder, the signed copy keeps the input's file name inside it.
		assertTrue(cli("-i", in.getPath(), "-o", outDir.getPath(), "-z", conf.getPath()).contains("Success"));
		File signed = new File(outDir, "doc.pdf");
		verify(signed);

		byte[] before = Files.readAllBytes(signed.toPath());
		// When -o names a file that already exists, the command refuses, and the file's bytes are
		// unchanged.
		String out = cli("-i", in.getPath(), "-o", signed.getPath(), "-z", conf.getPath());
		assertTrue(out, out.contains("Signed document " + signed.getPath() + " already exists"));
		assertArrayEquals(before, Files.readAllBytes(signed.toPath()));
	}

	@Test
	public void signsAFolderOnAPkcs11TokenLoggingInThroughTheCallback() throws Exception {
		TestKeys.config(conf, "storeName", "PKCS11 SECURITY DEVICE", "certificateAlias", TestKeys.ALIAS,
				"pkcs11Library", TestKeys.SOFTHSM, "usePinCallback", true);
		pdf("a.pdf");
		pdf("b.pdf");
		// A name already ending in -signed is skipped, so only a.pdf and b.pdf reach the output
		// folder.
		pdf("c-signed.pdf");
		File outDir = new File(dir, "signed");
		outDir.mkdir();
		// A single PIN line is fed for the whole folder run.
		String out = cliWith("0000\n", "-i", dir.getPath(), "-o", outDir.getPath(), "-z", conf.getPath());
		assertTrue(out, out.contains("PIN: "));
		assertTrue(out, out.contains("Success: Folder documents signed"));
		// File listing order is unspecified, hence the sort.
		assertArrayEquals(new String[] { "a.pdf", "b.pdf" }, sorted(outDir.list()));
		verify(new File(outDir, "a.pdf"));
		verify(new File(outDir, "b.pdf"));
	}

	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}

	@Test
	public void signsEachLineOfABatchFile() throws Exception {
		TestKeys.config(conf, TestKeys.pkcs12());
		File one = pdf("one.pdf");
		File two = pdf("two.pdf");
		File list = new File(dir, "list.txt");
		FileWriter writer = new FileWriter(list);
		// Three lines: a double-quoted path, a bare -i with no file, and a single-quoted path, so
		// both quoting styles are tried.
		writer.write("-i \"" + one.getPath() + "\" -z " + conf.getPath() + "\n-i\n-i '" + two.getPath() + "' -z " + conf.getPath() + "\n");
		writer.close();
		// the line without a file is reported and the next line is still signed
		String out = cli("-b", list.getPath());
		assertTrue(out, out.contains("Error: "));
		verify(new File(dir, "one-signed.pdf"));
		verify(new File(dir, "two-signed.pdf"));
		// A batch file that does not exist makes the very first output an error.
		out = cli("-b", new File(dir, "missing.txt").getPath());
		assertTrue(out, out.startsWith("Error: "));
	}

	@Test
	public void reportsUsageAndErrors() throws Exception {
		assertTrue(cli().contains("Usage:"));
		assertTrue(cli("-i", "x.pdf", "-unknown").contains("Usage:"));

		// no -z, no installation file and no ~/.mypdfsigner
		new File(System.getProperty("user.home"), ".mypdfsigner").delete();
		String out = cli("-i", pdf("alone.pdf").getPath());
		assertTrue(out, out.contains("Error: Configuration file not found"));

		// A PKCS#12 store with no path, alias or password, so the command stops before signing.
		TestKeys.config(conf, "storeName", "PKCS12 KEYSTORE FILE");
		out = cli("-i", pdf("nocert.pdf").getPath(), "-z", conf.getPath());
		assertTrue(out, out.contains("Error: Please configure a certificate."));
	}

	@Test
	public void readsTheConfigurationTheWindowSavesInTheHomeFolder() throws Exception {
		// Written as the hidden file in the shared home folder, which is the configuration used
		// when no -z is given.
		TestKeys.config(new File(System.getProperty("user.home"), ".mypdfsigner"), TestKeys.pkcs12());
		File in = pdf("home.pdf");
		assertTrue(cli("-i", in.getPath()).contains("Success"));
		verify(new File(dir, "home-signed.pdf"));
	}

	@Test
	public void signsAProtectedPdfWithItsPassword() throws Exception {
		TestKeys.config(conf, TestKeys.pkcs12());
		File protectedPdf = new File(dir, "protected.pdf");
		PdfStamper stamper = new PdfStamper(new PdfReader("tests/example.pdf"), new FileOutputStream(protectedPdf));
		// The user password is "user" and the owner password "owner". Only the owner password is
		// passed with -p, and without it the command reports an error.
		stamper.setEncryption("user".getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
		stamper.close();

		assertTrue(cli("-i", protectedPdf.getPath(), "-z", conf.getPath()).contains("Error: "));
		assertTrue(cli("-i", protectedPdf.getPath(), "-z", conf.getPath(), "-p", "owner").contains("Success"));
		// The signed copy is opened with the owner password.
		AcroFields fields = new PdfReader(new File(dir, "protected-signed.pdf").getPath(), "owner".getBytes()).getAcroFields();
		assertTrue(fields.verifySignature("Signature1").verify());
	}

	@Test
	public void timeStampsFromTheConfiguredServer() throws Exception {
		// Port 0 lets the system pick a free port; the socket is then closed so the time-stamp
		// server can bind to that port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		TimeStampServer.main(new String[] { Integer.toString(port) });
		TestKeys.config(conf, TestKeys.pkcs12("tsaUrl", "http://127.0.0.1:" + port + "/"));
		File in = pdf("stamped.pdf");
		cli("-i", in.getPath(), "-z", conf.getPath(), "-q");
		PdfPKCS7 pkcs7 = verify(new File(dir, "stamped-signed.pdf"));
		assertNotNull(pkcs7.getTimeStampToken());
		// The time stamp's imprint must match the signature it stamps.
		assertTrue(pkcs7.verifyTimestampImprint());
	}

	@Test
	public void visibleSignatureSitsOnTheProfilePageAndRectangle() throws Exception {
		TestKeys.config(conf, TestKeys.pkcs12("signaturePage", "-1", "signatureRectangle", "[-200 -100 -10 -20]",
				"signatureImagePath", new File("tests/signature.png").getAbsolutePath(), "signatureTemplate", "Signed by me"));
		// Clearing the dialog's page and placement leaves the profile's page and rectangle to
		// decide.
		PdfSignatureConfig.pageNumber = 0;
		PdfSignatureConfig.placement = "";
		File signed = new File(dir, "visible-signed.pdf");
		// Called in-process rather than through the command line, so the static settings just made
		// apply.
		PdfSignatureConfig.signPdf(pages(new File(dir, "three.pdf"), 3).getPath(), signed.getPath(), "", "Reason", "", false,
				true, "", "", "", "", false);
		verify(signed);
		float[] position = new PdfReader(signed.getPath()).getAcroFields().getFieldPositions("Signature1");
		// The first value, 3, is the page that -1 picks from three pages. Negative rectangle
		// values count back from the right and top of the 595 by 842 point page: -200 gives x 395
		// and -100 gives y 742.
		assertArrayEquals(new float[] { 3, 595 - 200, 842 - 100, 595 - 10, 842 - 20 }, position, 0.01f);
	}

	@Test
	public void parsePlacementReadsTheRectangleOrGivesTheDefault() {
		// The arguments after the text are the page height, then the width. Four bracketed numbers
		// come back as given, with extra spaces ignored.
		assertArrayEquals(new int[] { 10, 20, 110, 60 }, PdfSignatureConfig.parsePlacement("[10 20 110 60]", 792, 612));
		assertArrayEquals(new int[] { -200, -100, -10, -20 }, PdfSignatureConfig.parsePlacement(" [ -200  -100 -10 -20 ] ", 792, 612));
		// The default is a 200 by 80 box, 36 points in from the top-right corner: on 612 by 792, x
		// runs from 376 to 576 and y from 676 to 756.
		int[] standard = { 612 - 236, 792 - 116, 612 - 36, 792 - 36 };
		assertArrayEquals(standard, PdfSignatureConfig.parsePlacement("", 792, 612));
		// Three numbers, or four that are not numbers, both give the default.
		assertArrayEquals(standard, PdfSignatureConfig.parsePlacement("[1 2 3]", 792, 612));
		assertArrayEquals(standard, PdfSignatureConfig.parsePlacement("[a b c d]", 792, 612));
	}

	@Test
	public void pageRuleTakesTheDialogsPageElseTheProfilesCountedFromTheEnd() {
		AppConfig.signaturePage = "-2";
		PdfSignatureConfig.pageNumber = 0;
		// -2 counted from the end of 5 pages is page 4.
		assertEquals(4, PdfSignatureConfig.resolvePage(5));
		// A page set in the dialog wins over the profile. Page 3 of 5 stays 3, but with only 2
		// pages it becomes 2.
		PdfSignatureConfig.pageNumber = 3;
		assertEquals(3, PdfSignatureConfig.resolvePage(5));
		assertEquals(2, PdfSignatureConfig.resolvePage(2));
		PdfSignatureConfig.pageNumber = 0;
		AppConfig.signaturePage = "-9";
		// -9 of 5 would fall before the first page, so page 1 is used; an empty profile page also
		// gives page 1.
		assertEquals(1, PdfSignatureConfig.resolvePage(5));
		AppConfig.signaturePage = "";
		assertEquals(1, PdfSignatureConfig.resolvePage(5));
	}
}
