/*
 * Drives the real main window and its dialogs through SWT events on the test thread, with one
 * window opened once for all tests. Each test writes the settings file with TestKeys.config and
 * fires Activate so the window rereads it. It then clicks buttons by their text and finds fields
 * by their order in a depth-first walk. Modal dialogs run their own event loop inside the click
 * that opens them, so onDialog and answer queue display timers before that click. checkDialogs
 * then reports what happened inside those dialogs.
 */
package com.fenvonor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenvonor.keystore.Pkcs11KeyStore;
import com.fenvonor.keystore.TestKeys;
import com.fenvonor.license.AppConfig;
import com.fenvonor.pdf.CommandTest;
import com.fenvonor.pdf.PdfSignatureConfig;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TimeStampServer;

/**
 * The window and its dialogs, driven as a user drives them: one window for all the tests.
 */
public class MyPDFSignerTest {

	/**
	 * The same path AppConfig.loadConfig picks for an empty argument, so what the tests write here
	 * is what the window loads and saves.
	 */
	private static final File CONF = new File(System.getProperty("user.home"), ".mypdfsigner");
	private static MyPDFSigner window;
	private static Shell shell;
	private static Display display;
	/**
	 * Read right after opening, before any test has rewritten the settings.
	 */
	private static String statusAtStart;
	/**
	 * Holds the first error thrown in a dialog action; those run inside timers, where a throw
	 * would not reach the test, so checkDialogs rethrows it.
	 */
	private static Throwable failure;
	/**
	 * Counts the onDialog waits whose dialog has not been found yet; checkDialogs expects it back
	 * at 0.
	 */
	private static int pending = 0;
	/**
	 * click clears answering, so once the button that opened a chooser returns, its retries stop;
	 * answers numbers each answer, so a retry chain from an older one stops too.
	 */
	private static boolean answering = false;
	private static int answers = 0;
	private File dir;

	@BeforeClass
	public static void open() throws Exception {
		TestKeys.make();
		TestKeys.config(CONF);
		// as main() opens it, without blocking
		window = new MyPDFSigner() {
			{
				// Without blocking, open returns instead of running the event loop, so the tests
				// can drive the window; the status line is where status() reads messages.
				setBlockOnOpen(false);
				addStatusLine();
			}
		};
		window.open();
		shell = window.getShell();
		display = shell.getDisplay();
		statusAtStart = status();
	}

	@AfterClass
	public static void close() {
		window.close();
	}

	@Before
	public void folder() throws Exception {
		dir = Files.createTempDirectory(TestKeys.DIR.toPath(), "window").toFile();
		// The session pick is reset so a page or placement from an earlier test does not reach the
		// next signature.
		PdfSignatureConfig.pageNumber = 0;
		PdfSignatureConfig.placement = "";
	}

	// ---- finding and using the widgets

	private static <T> List<T> all(Composite parent, Class<T> type) {
		// The walk is depth-first, each control before its children and in getChildren order.
		// Index-based helpers such as text(shell, 5) rely on this order, so a new widget shifts
		// them.
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(all((Composite) child, type));
			}
		}
		return found;
	}

	private static Button button(Composite parent, String text, int index) {
		List<Button> found = new ArrayList<Button>();
		for (Button button : all(parent, Button.class)) {
			if (button.getText().equals(text)) {
				found.add(button);
			}
		}
		// index counts only buttons with this exact text, so View 0 and View 1 are the two View
		// buttons in walk order; a missing one throws IndexOutOfBoundsException.
		return found.get(index);
	}

	private static Button button(Composite parent, String text) {
		return button(parent, text, 0);
	}

	private static Text text(Composite parent, int index) {
		return all(parent, Text.class).get(index);
	}

	private static Button check(Composite parent, int index) {
		List<Button> checks = new ArrayList<Button>();
		for (Button button : all(parent, Button.class)) {
			// Only check boxes count, so check(shell, 1) is the second check box whatever other
			// buttons lie between.
			if ((button.getStyle() & SWT.CHECK) != 0) {
				checks.add(button);
			}
		}
		return checks.get(index);
	}

	/** The label standing after the label with the given text. */
	private static String labelAfter(Composite parent, String text) {
		List<Label> labels = all(parent, Label.class);
		// Stops one short of the end because the matching label needs a following one; the next
		// label in walk order is taken as its value.
		for (int i = 0; i < labels.size() - 1; i++) {
			if (labels.get(i).getText().equals(text)) {
				return labels.get(i + 1).getText();
			}
		}
		throw new AssertionError("no label " + text);
	}

	private static String status() {
		// The first CLabel in the shell, taken as the status line added at open.
		return all(shell, CLabel.class).get(0).getText();
	}

	private static void click(Button button) {
		if ((button.getStyle() & SWT.CHECK) != 0) {
			// notifyListeners does not toggle a check box as a real click does, so the selection
			// is flipped first and the listener sees the new state.
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
		// The listener has returned by now, closing any chooser it opened, so the typing retries
		// for it can stop.
		answering = false;
	}

	private static void activate() {
		shell.notifyListeners(SWT.Activate, new Event());
	}

	/** Runs the action on the dialog with the given title once it is open; the dialog is closed after it. */
	private static void onDialog(final String title, final Consumer<Shell> action) {
		// Counted before the timer is queued, so checkDialogs can tell that a dialog never opened.
		// Call this before the click that opens the dialog, since that click does not return until
		// the dialog closes.
		pending++;
		display.timerExec(200, new Runnable() {
			// The first try comes after 200 ms and later tries every 100 ms, up to 100 tries or
			// about ten seconds. Retries stop early once no wait is pending.
			int tries = 0;

			public void run() {
				for (Shell dialog : display.getShells()) {
					if (dialog.getText().equals(title) && dialog.isVisible()) {
						// Decremented before the action, so waits the action queues for nested
						// dialogs are counted on their own.
						pending--;
						try {
							action.accept(dialog);
						} catch (Throwable t) {
							failure = failure == null ? t : failure;
						}
						// The action may already have closed it, for example with Save or OK.
						if (!dialog.isDisposed()) {
							dialog.close();
						}
						return;
					}
				}
				if (++tries < 100 && pending > 0) {
					display.timerExec(100, this);
				}
			}
		});
	}

	/** Fails when an action failed or a dialog that was waited for did not open. */
	private static void checkDialogs() throws Throwable {
		Throwable thrown = failure;
		int notOpened = pending;
		// Both are reset before throwing, so the next test starts without this test's leftovers.
		failure = null;
		pending = 0;
		if (thrown != null) {
			throw thrown;
		}
		assertEquals("dialogs that did not open", 0, notOpened);
	}

	private static void post(int type, int keyCode, char character) {
		Event event = new Event();
		event.type = type;
		event.keyCode = keyCode;
		event.character = character;
		// display.post puts the event into the system queue, so it reaches whichever window has
		// focus, including a native file chooser that notifyListeners cannot reach.
		display.post(event);
	}

	private static void chord(int modifier, int keyCode, char character) {
		// Modifier down, key down and up, then modifier up, as a keyboard sends a shortcut.
		post(SWT.KeyDown, modifier, '\0');
		post(SWT.KeyDown, keyCode, character);
		post(SWT.KeyUp, keyCode, character);
		post(SWT.KeyUp, modifier, '\0');
	}

	/**
	 * Answers the next file or folder chooser by typing the path into its location field,
	 * again every few seconds until the button that opened it returns.
	 */
	private static void answer(final String path, final boolean folder) {
		answering = true;
		type(path, folder, ++answers);
	}

	private static void type(final String path, final boolean folder, final int answer) {
		// Each round waits 1.5 s for the chooser, then 0.5 s before typing and 0.7 s before Enter,
		// and starts again 3 s later. A round stops at once when the button has returned or a
		// newer answer was given.
		display.timerExec(1500, () -> {
			if (!answering || answer != answers) {
				return;
			}
			chord(SWT.ALT, SWT.HOME, '\0');
			chord(SWT.CTRL, 0, 'l');
			display.timerExec(500, () -> {
				for (char c : path.toCharArray()) {
					post(SWT.KeyDown, 0, c);
					post(SWT.KeyUp, 0, c);
				}
				display.timerExec(700, () -> {
					chord(0, SWT.CR, '\r');
					if (folder) {
						display.timerExec(1000, () -> chord(0, SWT.CR, '\r'));
					}
					display.timerExec(3000, () -> type(path, folder, answer));
				});
			});
		});
	}

	private static Properties saved() throws Exception {
		// Read fresh each time, so it shows what the window has just written.
		Properties properties = new Properties();
		FileInputStream in = new FileInputStream(CONF);
		properties.load(in);
		in.close();
		return properties;
	}

	private File copy(String name) throws Exception {
		File file = new File(dir, name);
		// The source PDF is found relative to the working folder; Files.copy fails if the target
		// exists, so each name is used once per test folder.
		Files.copy(new File("tests/example.pdf").toPath(), file.toPath());
		return file;
	}

	/** Fills the document fields as Browse does and presses Sign. */
	private static void sign(File in, File out) {
		// Field 0 is the input path and field 1 the output path in walk order.
		text(shell, 0).setText(in.getPath());
		text(shell, 1).setText(out.getPath());
		click(button(shell, "Sign"));
	}

	// ---- what the window does

	@Test
	public void startsWithTheMainWindowAndPrintsTheVersion() throws Exception {
		assertEquals("MyPDFSigner by Example Software", shell.getText());
		List<String> groups = new ArrayList<String>();
		for (Group group : all(shell, Group.class)) {
			groups.add(group.getText());
		}
		assertEquals(List.of("Certificate", "Document", "Signature Attributes", "Time Stamp", "PDF Metadata"), groups);
		assertEquals("Please configure a certificate.", statusAtStart);
		assertFalse("evaluation mode without a licence key", text(shell, 2).isEnabled());

		// A second JVM on the same class path runs the command line flag; only the first line of
		// its output is compared, and its error output is discarded.
		Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "com.fenvonor.app.MyPDFSigner",
				"-version").redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		process.destroy();
		assertEquals("MyPDFSigner by Example Software, " + AppConfig.version + ", (c) www.examplesoftware.example, 2011", line);
	}

	@Test
	public void choosingAStoreSavesItAndClearsTheAlias() throws Exception {
		TestKeys.config(CONF, TestKeys.pkcs12());
		activate();
		assertEquals(TestKeys.ALIAS, labelAfter(shell, "Alias:"));
		Combo stores = all(shell, Combo.class).get(0);
		// select does not fire Selection, so the listener is notified by hand; index 0 is expected
		// to be the PKCS#11 store.
		stores.select(0);
		stores.notifyListeners(SWT.Selection, new Event());
		assertEquals("PKCS11 SECURITY DEVICE", saved().getProperty("storeName"));
		assertEquals("", saved().getProperty("certificateAlias"));
		assertEquals("", labelAfter(shell, "Alias:"));
		assertEquals("Please configure a certificate.", status());
	}

	@Test
	public void pkcs12DialogListsTheAliasesAndSavesThePasswordEncrypted() throws Throwable {
		TestKeys.config(CONF, "storeName", "PKCS12 KEYSTORE FILE");
		// with no alias chosen, Display shows no certificate and Save keeps none
		onDialog("MyPDFSigner - Certificate Configuration", dialog -> {
			// Queued inside the action, before Display is clicked, because the detail dialog is
			// modal over the configuration dialog.
			onDialog("MyPDFSigner - Certificate Detail", detail -> assertEquals("", labelAfter(detail, "Subject:")));
			click(button(dialog, "Display"));
			click(button(dialog, "Save"));
		});
		click(button(shell, "Change"));
		checkDialogs();
		assertEquals("", saved().getProperty("certificateAlias"));

		onDialog("MyPDFSigner - Certificate Configuration", dialog -> {
			// The password is typed before Browse because the aliases are expected to be listed
			// right after the file is chosen.
			text(dialog, 1).setText(TestKeys.PASSWORD);
			answer(TestKeys.p12.getPath(), false);
			click(button(dialog, "Browse..."));
			assertEquals(TestKeys.p12.getPath(), text(dialog, 0).getText());
			Combo aliases = all(dialog, Combo.class).get(0);
			assertArrayEquals(new String[] { TestKeys.ALIAS }, aliases.getItems());
			aliases.select(0);
			onDialog("MyPDFSigner - Certificate Detail", detail -> assertEquals("CN=Test Signer", labelAfter(detail, "Subject:")));
			click(button(dialog, "Display"));
			// Check box 0 of this dialog is taken as the save-password option, so the file
			// afterwards holds an encrypted password.
			check(dialog, 0).setSelection(true);
			click(button(dialog, "Save"));
		});
		click(button(shell, "Change"));
		checkDialogs();

		Properties saved = saved();
		assertEquals(TestKeys.p12.getPath(), saved.getProperty("pkcs12Path"));
		assertEquals(TestKeys.ALIAS, saved.getProperty("certificateAlias"));
		assertNotEquals(TestKeys.PASSWORD, saved.getProperty("pkcs12Password"));
		// Cleared first so the assertion below proves the password came back from the file through
		// decryption.
		AppConfig.pkcs12Password = "";
		AppConfig.load();
		assertEquals(TestKeys.PASSWORD, AppConfig.pkcs12Password);
	}

	@Test
	public void pkcs11DialogAsksThePinListsTheTokenAndSigns() throws Throwable {
		TestKeys.config(CONF, "storeName", "PKCS11 SECURITY DEVICE", "pkcs11Library", TestKeys.SOFTHSM);
		// Logged in with the library first, then logged out and the provider dropped, so the
		// dialog's own login has to ask for the PIN through the callback.
		Pkcs11KeyStore.loadPkcs11();
		((AuthProvider) Pkcs11KeyStore.keyStore.getProvider()).logout();
		Pkcs11KeyStore.removeProvider();
		// The dialog fields supply the card name and library, and usePinCallback makes the login
		// ask for the PIN.
		TestKeys.config(CONF, "storeName", "PKCS11 SECURITY DEVICE", "usePinCallback", true);

		onDialog("MyPDFSigner - Certificate Configuration", dialog -> {
			text(dialog, 0).setText("SoftHSM");
			text(dialog, 1).setText(TestKeys.SOFTHSM);
			onDialog("MyPDFSigner - PIN Entry", pin -> {
				text(pin, 0).setText("0000");
				click(button(pin, "OK"));
			});
			// Leaving the library field triggers the token listing, and the PIN dialog queued just
			// above answers its login.
			text(dialog, 1).notifyListeners(SWT.FocusOut, new Event());
			Combo aliases = all(dialog, Combo.class).get(0);
			assertArrayEquals(new String[] { TestKeys.ALIAS }, aliases.getItems());
			onDialog("MyPDFSigner - Certificate Detail", detail -> assertEquals("", labelAfter(detail, "Issuer:")));
			click(button(dialog, "Display"));
			aliases.select(0);
			onDialog("MyPDFSigner - Certificate Detail", detail -> assertEquals("CN=Test CA", labelAfter(detail, "Issuer:")));
			click(button(dialog, "Display"));
			// The certificate folder lets the chain be completed with the CA, checked below as a
			// chain of 2.
			text(dialog, 2).setText(TestKeys.caFolder.getPath());
			click(button(dialog, "Save"));
		});
		click(button(shell, "Change"));
		checkDialogs();
		assertEquals("0000", AppConfig.enteredPin);
		Properties saved = saved();
		assertEquals("SoftHSM", saved.getProperty("cardName"));
		assertEquals(TestKeys.SOFTHSM, saved.getProperty("pkcs11Library"));
		assertEquals(TestKeys.ALIAS, saved.getProperty("certificateAlias"));
		assertEquals(TestKeys.caFolder.getPath(), saved.getProperty("certificateDirectory"));

		File signed = new File(dir, "token-signed.pdf");
		sign(copy("token.pdf"), signed);
		assertEquals("Document signed", status());
		assertEquals(2, CommandTest.verify(signed).getSignCertificateChain().length);
	}

	@Test
	public void windowsStoreAndKeychainDialogsSaveAnAliasThatSigns() throws Throwable {
		// Both stores are pointed at the test PKCS#12 file and its password through these
		// properties before either is loaded.
		System.setProperty("standin.keystore", TestKeys.p12.getPath());
		System.setProperty("standin.password", TestKeys.PASSWORD);
		for (String store : new String[] { "WINDOWS CERTIFICATE STORE", "APPLE KEYCHAIN STORE" }) {
			TestKeys.config(CONF, "storeName", store);
			onDialog("MyPDFSigner - Certificate Configuration", dialog -> {
				Combo aliases = all(dialog, Combo.class).get(0);
				assertArrayEquals(new String[] { TestKeys.ALIAS }, aliases.getItems());
				onDialog("MyPDFSigner - Certificate Detail", detail -> assertEquals("", labelAfter(detail, "Subject:")));
				click(button(dialog, "Display"));
				aliases.select(0);
				onDialog("MyPDFSigner - Certificate Detail", detail -> assertEquals("CN=Test Signer", labelAfter(detail, "Subject:")));
				click(button(dialog, "Display"));
				click(button(dialog, "Save"));
			});
			click(button(shell, "Change"));
			checkDialogs();
			assertEquals(TestKeys.ALIAS, saved().getProperty("certificateAlias"));

			File signed = new File(dir, "store-signed.pdf");
			// Both rounds write the same output name, so the previous round's file is removed. The
			// inputs get distinct names, W.pdf and A.pdf, because copy will not overwrite.
			signed.delete();
			sign(copy(store.charAt(0) + ".pdf"), signed);
			assertEquals("Document signed", status());
			CommandTest.verify(signed);
		}
	}

	@Test
	public void displayShowsTheConfiguredCertificate() throws Throwable {
		TestKeys.config(CONF, TestKeys.pkcs12());
		activate();
		onDialog("MyPDFSigner - Certificate Detail", detail -> {
			assertEquals("CN=Test CA", labelAfter(detail, "Issuer:"));
			assertEquals("CN=Test Signer", labelAfter(detail, "Subject:"));
			// The serial is compared in upper-case hex and the dates in Date.toString form.
			assertEquals(TestKeys.signerCert.getSerialNumber().toString(16).toUpperCase(), labelAfter(detail, "Serial Number:"));
			assertEquals(TestKeys.signerCert.getNotBefore().toString(), labelAfter(detail, "Valid Since:"));
			assertEquals(TestKeys.signerCert.getNotAfter().toString(), labelAfter(detail, "Valid Until:"));
		});
		click(button(shell, "Display"));
		checkDialogs();
	}

	@Test
	public void browseFillsTheDocumentAndPrefillsTheReasonOverTwentyPages() throws Exception {
		TestKeys.config(CONF, TestKeys.pkcs12());
		activate();
		File big = new File(dir, "big.pdf");
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(big));
		document.addTitle("Big");
		document.addAuthor("Writer");
		document.open();
		// 21 pages, one more than twenty, which the test expects to prefill the Reason field.
		for (int i = 0; i < 21; i++) {
			document.newPage();
			document.add(new Paragraph("Page"));
		}
		document.close();

		answer(big.getPath(), false);
		click(button(shell, "Browse..."));
		assertEquals(big.getPath(), text(shell, 0).getText());
		// -signed is inserted before the extension, in the same folder.
		assertEquals(new File(dir, "big-signed.pdf").getPath(), text(shell, 1).getText());
		assertEquals("Big", text(shell, 5).getText());
		assertEquals("Writer", text(shell, 6).getText());
		assertEquals("Evaluating MyPDFSigner", text(shell, 3).getText());
		assertTrue(button(shell, "Sign").isEnabled());
		assertTrue(button(shell, "View", 0).isEnabled());
		assertTrue(button(shell, "Folder...").isEnabled());

		// a capital extension: the signed file is not the original
		answer(copy("Scan.PDF").getPath(), false);
		click(button(shell, "Browse..."));
		// The extension's case is kept: Scan.PDF gives Scan-signed.PDF.
		assertEquals(new File(dir, "Scan-signed.PDF").getPath(), text(shell, 1).getText());
	}

	@Test
	public void folderPutsTheSignedFileIntoAnotherFolder() throws Exception {
		text(shell, 1).setText("/elsewhere/doc-signed.pdf");
		// true makes the answer press Enter twice, for a folder chooser.
		answer(dir.getPath(), true);
		click(button(shell, "Folder..."));
		// Only the folder changes; the file name is kept and joined with "/".
		assertEquals(dir.getPath() + "/doc-signed.pdf", text(shell, 1).getText());
	}

	@Test
	public void viewOpensTheOriginalAndTheSignedInTheViewer() throws Exception {
		for (int view = 0; view < 2; view++) {
			File file = copy("view" + view + ".pdf");
			text(shell, view).setText(file.getPath());
			click(button(shell, "View", view));
			Optional<ProcessHandle> viewer = Optional.empty();
			// Polls up to 50 times, 100 ms apart, for a child process of this JVM whose command
			// ends with the viewer's name and whose arguments include the file.
			for (int i = 0; i < 50 && !viewer.isPresent(); i++) {
				Thread.sleep(100);
				viewer = ProcessHandle.current().children().filter(p -> p.info().command().orElse("").endsWith("evince")
						&& List.of(p.info().arguments().orElse(new String[0])).contains(file.getPath())).findFirst();
			}
			assertTrue("evince " + file, viewer.isPresent());
			// The viewer is stopped so it does not outlive the test.
			viewer.get().destroy();
		}
	}

	@Test
	public void profileIsSavedAndTheWindowFollowsIt() throws Throwable {
		TestKeys.config(CONF, TestKeys.pkcs12());
		// A page and placement picked earlier in the session, which saving the profile is expected
		// to drop.
		PdfSignatureConfig.pageNumber = 2;
		PdfSignatureConfig.placement = "[1 2 3 4]";
		final String image = new File("tests/signature.png").getAbsolutePath();
		onDialog("MyPDFSigner - Signature Profile", dialog -> {
			assertFalse("Location needs a licence", text(dialog, 0).isEnabled());
			assertFalse("Reason needs a licence", text(dialog, 1).isEnabled());
			text(dialog, 2).setText("me@example.org");
			text(dialog, 3).setText("[10 10 210 90]");
			text(dialog, 4).setText("-1");
			answer(image, false);
			click(button(dialog, "Browse"));
			assertEquals(image, text(dialog, 5).getText());
			text(dialog, 6).setText("Signed");
			click(button(dialog, "Save"));
		});
		click(button(shell, "Profile"));
		checkDialogs();

		Properties saved = saved();
		assertEquals("me@example.org", saved.getProperty("signatureContact"));
		assertEquals("[10 10 210 90]", saved.getProperty("signatureRectangle"));
		assertEquals("-1", saved.getProperty("signaturePage"));
		assertEquals(image, saved.getProperty("signatureImagePath"));
		assertEquals("Signed", saved.getProperty("signatureTemplate"));
		// Save leaves the session pick at 0 and "", so the next signature uses the profile just
		// saved.
		assertEquals(0, PdfSignatureConfig.pageNumber);
		assertEquals("", PdfSignatureConfig.placement);
		activate();
		// After activation the main window's contact field, field 4, shows the saved contact.
		assertEquals("me@example.org", text(shell, 4).getText());
	}

	@Test
	public void visibleDialogPlacesTheSignatureForThisDocumentOrInTheProfile() throws Throwable {
		TestKeys.config(CONF, TestKeys.pkcs12("signatureRectangle", "[100 100 300 180]"));
		activate();
		File three = CommandTest.pages(new File(dir, "three.pdf"), 3);
		text(shell, 0).setText(three.getPath());
		// Check box 1 is the visible-signature option; it is cleared first so the click turns it
		// on and opens the dialog.
		Button visible = check(shell, 1);
		visible.setSelection(false);

		// the signature (200x80 at [100 100] on an A4 page, shown at 66%) is dragged on page 2 against the left edge, then OK
		onDialog("MyPDFSigner - Visible Signature", dialog -> {
			assertEquals("1", text(dialog, 0).getText());
			assertEquals("3", text(dialog, 1).getText());
			click(button(dialog, ">"));
			assertEquals("2", text(dialog, 0).getText());
			// Pressed at 70,440, inside the rectangle as drawn, then moved 100 px left and 33 px
			// up. 100 px at 66% is more than the 100 points of room, so the expected llx of 0
			// keeps the rectangle against the left edge.
			drag(all(dialog, Canvas.class).get(0), 70, 440, -100, -33);
			click(button(dialog, "OK"));
		});
		click(visible);
		checkDialogs();
		// OK keeps the pick for this session only; the profile rectangle is unchanged.
		assertEquals(2, PdfSignatureConfig.pageNumber);
		assertEquals("[0 152 200 232]", PdfSignatureConfig.placement);
		assertEquals("[100 100 300 180]", saved().getProperty("signatureRectangle"));
		assertEquals("the rendered pages are closed", 0, opened(three));

		File signed = new File(dir, "three-signed.pdf");
		sign(three, signed);
		assertEquals("Document signed", status());
		// getFieldPositions gives the page followed by llx, lly, urx and ury, so the signature
		// landed on page 2, where it was dragged.
		assertArrayEquals(new float[] { 2, 0, 152, 200, 232 },
				new PdfReader(signed.getPath()).getAcroFields().getFieldPositions("Signature1"), 0.01f);

		// opened again it starts there; dragged and saved to the profile
		onDialog("MyPDFSigner - Visible Signature", dialog -> {
			assertEquals("2", text(dialog, 0).getText());
			// Moved 66 px right and 33 px down from its new place; Save writes the page and
			// rectangle to the profile instead.
			drag(all(dialog, Canvas.class).get(0), 37, 407, 66, 33);
			click(button(dialog, "Save"));
		});
		visible.setSelection(false);
		click(visible);
		checkDialogs();
		assertEquals("2", saved().getProperty("signaturePage"));
		assertEquals("[100 103 300 183]", saved().getProperty("signatureRectangle"));
	}

	/** How many of this process's open files are the given file. */
	private static int opened(File file) throws Exception {
		int count = 0;
		// Each /proc/self/fd entry is a link to an open file of this process, so canonical paths
		// are compared; this needs Linux.
		for (File descriptor : new File("/proc/self/fd").listFiles()) {
			if (descriptor.getCanonicalPath().equals(file.getCanonicalPath())) {
				count++;
			}
		}
		return count;
	}

	private static void drag(Canvas canvas, int x, int y, int dx, int dy) {
		Event down = new Event();
		down.x = x;
		down.y = y;
		// One press with button 1, a single move and a release at the end point; the move and the
		// release share one event.
		down.button = 1;
		canvas.notifyListeners(SWT.MouseDown, down);
		Event move = new Event();
		move.x = x + dx;
		move.y = y + dy;
		canvas.notifyListeners(SWT.MouseMove, move);
		canvas.notifyListeners(SWT.MouseUp, move);
	}

	@Test
	public void timeStampServerIsSavedAndSignaturesCarryItsTimeStamp() throws Throwable {
		// Port 0 lets the system pick a free port, which is freed again so the server can bind it.
		ServerSocket socket = new ServerSocket(0);
		final String url = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		socket.close();
		TimeStampServer.main(new String[] { url.substring(17, url.length() - 1) });
		TestKeys.config(CONF, TestKeys.pkcs12());
		activate();
		onDialog("MyPDFSigner - TSA Configuration", dialog -> {
			text(dialog, 0).setText(url);
			text(dialog, 1).setText("account");
			text(dialog, 2).setText("password");
			click(button(dialog, "Save"));
		});
		click(button(shell, "Config"));
		checkDialogs();
		Properties saved = saved();
		assertEquals(url, saved.getProperty("tsaUrl"));
		assertEquals("account", saved.getProperty("tsaAccount"));
		assertEquals("password", saved.getProperty("tsaPassword"));

		activate();
		assertEquals(url, labelAfter(shell, "Server:"));
		// Check box 2 turns time stamping on. It is expected to be enabled once a server is
		// configured, and it is cleared after signing so later tests sign without a time stamp.
		Button enable = check(shell, 2);
		assertTrue(enable.isEnabled());
		enable.setSelection(true);
		File signed = new File(dir, "stamped-signed.pdf");
		sign(copy("stamped.pdf"), signed);
		enable.setSelection(false);
		assertEquals("Document signed", status());
		assertNotNull(CommandTest.verify(signed).getTimeStampToken());
	}

	@Test
	public void signWritesTheSignedDocumentOrShowsTheError() throws Exception {
		TestKeys.config(CONF, TestKeys.pkcs12());
		activate();
		answer(copy("contract.pdf").getPath(), false);
		click(button(shell, "Browse..."));
		assertEquals("Example", text(shell, 5).getText());
		text(shell, 4).setText("me@example.org");
		// Check box 0 asks for a certifying signature, shown below by the PERMS entry in the
		// catalog; it is cleared again after the click.
		check(shell, 0).setSelection(true);
		click(button(shell, "Sign"));
		check(shell, 0).setSelection(false);
		assertEquals("Document signed", status());
		assertTrue(button(shell, "View", 1).isEnabled());
		File signed = new File(dir, "contract-signed.pdf");
		PdfPKCS7 pkcs7 = CommandTest.verify(signed);
		assertNull("Browse clears the Reason of an unlicensed user", pkcs7.getReason());
		assertNull(pkcs7.getLocation());
		PdfReader reader = new PdfReader(signed.getPath());
		assertEquals("me@example.org", reader.getAcroFields().getSignatureDictionary("Signature1")
				.getAsString(com.lowagie.text.pdf.PdfName.CONTACTINFO).toString());
		assertEquals("Example", reader.getInfo().get("Title"));
		assertNotNull("certified", reader.getCatalog().get(com.lowagie.text.pdf.PdfName.PERMS));

		// The output folder does not exist, so opening the output fails and the status shows the
		// system's error text.
		sign(copy("lost.pdf"), new File(dir, "missing/lost-signed.pdf"));
		assertTrue(status(), status().contains("No such file or directory"));
	}

	@Test
	public void resetClearsTheDocumentAndDisablesItsButtons() {
		// These are the text fields Reset is expected to empty; fields 2, 3 and 4 are left out.
		for (int i : new int[] { 0, 1, 5, 6, 7, 8 }) {
			text(shell, i).setText("x");
		}
		check(shell, 0).setSelection(true);
		button(shell, "Sign").setEnabled(true);
		click(button(shell, "Reset"));
		for (int i : new int[] { 0, 1, 5, 6, 7, 8 }) {
			assertEquals("", text(shell, i).getText());
		}
		assertFalse(check(shell, 0).getSelection());
		assertFalse(button(shell, "Sign").isEnabled());
		assertFalse(button(shell, "View", 0).isEnabled());
		assertFalse(button(shell, "View", 1).isEnabled());
		assertFalse(button(shell, "Folder...").isEnabled());
	}
}
