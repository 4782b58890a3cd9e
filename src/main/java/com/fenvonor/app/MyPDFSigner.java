/*
 * Builds and runs the application's main window. main handles command-line switches and opens the
 * window, blocking until it closes. createContents draws license and version text onto a splash
 * image and shows it with a progress bar until the splash is disposed. It then builds grouped
 * controls for certificate, document, signature attributes, time stamp and PDF metadata, seeded
 * from the static AppConfig fields. License checks decide which fields are editable, and behaviour
 * sits in package-private listener classes, each handed the widgets it works on, so each listener
 * is created only after those widgets exist.
 */
package com.fenvonor.app;

import com.fenvonor.keystore.Pkcs11KeyStore;
import com.fenvonor.license.AppConfig;
import com.fenvonor.license.DebugLog;
import com.fenvonor.license.LicenseChecker;

import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MyPDFSigner extends ApplicationWindow {

	/**
	 * Parallel arrays in the shape SWT file dialog filters take: entry i of the names labels entry
	 * i of the extensions.
	 */
	static final String filterNames[] = { "Portable Document Format Files (*.pdf)" };

	static final String filterExtensions[] = { "*.pdf" };

	public MyPDFSigner() {
		super(null);
	}

	/**
	 * This only calls through to the superclass. Declaring it in this package makes the protected
	 * method reachable from other classes in the package, which a protected member inherited from
	 * another package would not be.
	 */
	@Override
	protected StatusLineManager getStatusLineManager() {
		return super.getStatusLineManager();
	}

	/**
	 * This method starts the application and opens the main window.
	 * @param args arguments used for the operation of the application
	 */

	public static void main(String args[]) {
		// Switches are matched case-insensitively and in any order. -version only prints; the
		// window still opens afterwards.
		for (String arg : args) {
			if (arg.equalsIgnoreCase("-debug")) {
				DebugLog.enableDebug();
			}
			if (arg.equalsIgnoreCase("-version")) {
				System.out.println("MyPDFSigner by Example Software, " + AppConfig.version + ", (c) www.examplesoftware.example, 2011");
			}
		}

		final MyPDFSigner window = new MyPDFSigner();
		// With blocking on, open() returns only after the window closes, so the display is
		// disposed at program end. The status line is added before open() because createContents
		// posts a message to it.
		window.setBlockOnOpen(true);
		window.addStatusLine();
		window.open();
		Display.getCurrent().dispose();
	}

	/**
	 * This method shows the splash screen and defines the main window components and event listeners.
	 * @param parent parent
	 * @return Control
	 */

	public Control createContents(final Composite parent) {

		// The settings must load first, since every AppConfig field read below depends on this
		// call.
		AppConfig.init();

		int buttonDisplay = 0;

		String os = System.getProperty("os.name");

		Display display = Display.getCurrent();

		// The image is loaded by a relative path, so it is resolved against the working directory.
		// The text drawn below becomes part of the splash picture itself.
		final Image image = new Image(display, "images/mypdfsigner-splash.png");

		GC gc = new GC(image);
		FontMetrics fm = gc.getFontMetrics();
		int width = fm.getAverageCharWidth();
		// The license line is drawn only for a valid license whose type is not Old. Transaction
		// licenses show the signatures left; every other type shows the holder.
		if (LicenseChecker.checkLicense()) {
			if (!LicenseChecker.getLicenseType().equals("Old")) {
				if (LicenseChecker.getLicenseType().equals("Transaction")) {
					gc.drawText("License Type: " + LicenseChecker.getLicenseType() + "; Signatures: " + LicenseChecker.getSignaturesLeft(), 10, 230);
				}
				else {
					gc.drawText("License Type: " + LicenseChecker.getLicenseType() + "; Licensee: " + LicenseChecker.getLicenseHolder(), 10, 230);
				}
			}
		}
		gc.drawText(AppConfig.version, 300, 150);
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		String copyright = "(c) 2011 Example Software";
		// This centers the text on x = 225. With 25 characters at an average width of 6, 25*6/2 =
		// 75, so x = 150. Multiplying before dividing avoids truncating width/2 first, and the
		// final true draws with a transparent background.
		gc.drawText(copyright, 225 - (copyright.length() * width / 2), 280, true);
		// The title font size is 13 on Mac OS X, 9 on Linux and 10 elsewhere.
		int fontSize = 10;
		if (os.startsWith("Mac OS X")) {
			fontSize = 13;
		}
		else if (os.startsWith("Linux")) {
			fontSize = 9;
		}
		Font font = new Font(display, "Verdana", fontSize, SWT.BOLD);
		gc.setFont(font);
		gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
		gc.drawText("MyPDFSigner by Example Software", 215, 130);
		// The GC and font are native resources, freed once drawing is done. The image stays alive
		// because the splash label shows it.
		gc.dispose();
		font.dispose();

		// Create a splash window and center it
		final Shell splash = new Shell(SWT.ON_TOP);

		final ProgressBar bar = new ProgressBar(splash, SWT.NONE);
		// The bar runs over 10 steps; this method never sets its selection itself.
		bar.setMaximum(10);
		final Label label = new Label(splash, SWT.NONE);
		label.setImage(image);

		// Splash the image
		splash.setLayout(new FormLayout());
		FormData labelData = new FormData();
		// The image label is pinned to the bottom-right corner. The bar overlays it, 5 pixels in
		// from each side and 35 pixels above the bottom edge.
		labelData.right = new FormAttachment(100, 0);
		labelData.bottom = new FormAttachment(100, 0);
		label.setLayoutData(labelData);
		FormData progressData = new FormData();
		progressData.left = new FormAttachment(0, 5);
		progressData.right = new FormAttachment(100, -5);
		progressData.bottom = new FormAttachment(100, -35);
		bar.setLayoutData(progressData);

		// pack() sizes the splash to its children so its bounds can be used for centering.
		splash.pack();

		Rectangle splashRect = splash.getBounds();
		Rectangle displayRect = display.getBounds();
		// For example, a 1920x1080 display and a 450x300 splash give x = 735 and y = 390.
		int x = (displayRect.width - splashRect.width) / 2;
		int y = (displayRect.height - splashRect.height) / 2;
		splash.setLocation(x, y);

		splash.open();

		// asyncExec queues the runnable on this UI thread, so it first runs inside the loop below,
		// after the splash is open. The loop returns only when the splash shell is disposed, which
		// this method never does itself; the runnable is given the splash, bar and image.
		display.asyncExec(new ProgressRunnable(this, bar, splash, image));

		// Run the event loop until the splash window is closed
		while (!splash.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		// buttonDisplay is 1 when either license format verifies. It gates the location, reason,
		// title, author, subject and keywords fields below.
		if (LicenseChecker.verifyXmlLicense() || LicenseChecker.verifyPlainLicense()) {
			buttonDisplay = 1;
		}
		else {
			buttonDisplay = 0;
		}

		parent.getShell().setText("MyPDFSigner by Example Software");

		// Passing a null device creates the image on the default display.
		Image mainimage = new Image(null, "images/mypdfsigner.png");
		parent.getShell().setImage(mainimage);

		// Publishes the main window's shell through a static field on the keystore class.
		Pkcs11KeyStore.shell = getShell();

		final Composite comp = new Composite(parent, SWT.NONE);
		// A vertical row layout with fill gives every group the same width.
		RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.fill = true;
		comp.setLayout(layout);

		Group cf1 = new Group(comp, SWT.NONE);
		cf1.setText("Certificate");
		GridLayout cf1Layout = new GridLayout();
		// The grid has four columns. The Store row pads itself with two empty labels so it fills
		// the same cells as the Alias row: label, alias, Display and Change.
		cf1Layout.numColumns = 4;
		cf1.setLayout(cf1Layout);

		Label storeLabel = new Label(cf1, SWT.NONE);
		storeLabel.setText("Store:");

		final Combo combo = new Combo(cf1, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData comboData = new GridData();
		comboData.grabExcessHorizontalSpace = true;
		comboData.horizontalAlignment = GridData.FILL;
		combo.setLayoutData(comboData);

		// The third entry is the platform store: the Windows label by default, or the keychain
		// label on Mac OS X.
		String windowsStore = "WINDOWS CERTIFICATE STORE";
		if (os.startsWith("Mac OS X")) {
			windowsStore = "APPLE KEYCHAIN STORE";
		}
		final String storeNames[] = { "PKCS11 SECURITY DEVICE", "PKCS12 KEYSTORE FILE", windowsStore };
		combo.setItems(storeNames);

		// On other systems the Windows entry is removed from the combo, which then holds two items
		// while storeNames still has three.
		if (!os.startsWith("Windows") && !os.startsWith("Mac OS X")) {
			combo.remove("WINDOWS CERTIFICATE STORE");
		}

		// On Windows, an unset store defaults to the platform store, which is the last entry. The
		// alias is cleared and the choice saved at once; the block below does the same on Mac OS
		// X.
		if (AppConfig.storeName.isEmpty() && os.startsWith("Windows")) {
			AppConfig.storeName = storeNames[storeNames.length - 1];
			AppConfig.certificateAlias = "";
			AppConfig.save();
		}

		// Mac 
		if (AppConfig.storeName.isEmpty() && os.startsWith("Mac OS X")) {
			AppConfig.storeName = storeNames[storeNames.length - 1];
			AppConfig.certificateAlias = "";
			AppConfig.save();
		}

		// A value of -1 limits the search below to the first two names when the platform entry was
		// removed. Only the last item is ever removed, so combo indices still match storeNames
		// indices.
		int addToStores = -1;
		if (os.startsWith("Windows")) { // add 1 to size
			addToStores = 0;
		}

		// Mac  
		if (os.startsWith("Mac OS X")) { // add 1 to size
			addToStores = 0;
		}

		// Selects the saved store in the combo; an empty or unknown name leaves nothing selected.
		// For example, on Linux with PKCS12 KEYSTORE FILE saved, the loop matches at i = 1 and
		// calls combo.select(1).
		for (int i = 0; i < storeNames.length + addToStores; i++) {
			if (!AppConfig.storeName.isEmpty()) {
				if (AppConfig.storeName.equals(storeNames[i])) {
					combo.select(i);
					break;
				}
			}
		}

		Label dLabel1 = new Label(cf1, SWT.NONE);
		dLabel1.setText("");

		Label dLabel3 = new Label(cf1, SWT.NONE);
		dLabel3.setText("");

		Label alLabel = new Label(cf1, SWT.NONE);
		alLabel.setText("Alias:");
		GridData alData = new GridData();
		alData.horizontalAlignment = SWT.END;
		alLabel.setLayoutData(alData);
		// Measures the label's font to size the buttons. With a 7-pixel average width, buttons get
		// 84 pixels and the alias label a width hint of 308 pixels.
		gc = new GC(alLabel);
		fm = gc.getFontMetrics();
		width = fm.getAverageCharWidth();
		int buttonWidth = width * 12;
		gc.dispose();

		final Label cLabel = new Label(cf1, SWT.BORDER | SWT.SHADOW_IN);
		cLabel.setText(AppConfig.certificateAlias);
		GridData cLabelData = new GridData();
		cLabelData.widthHint = width * 44;
		cLabelData.grabExcessHorizontalSpace = true;
		cLabelData.horizontalAlignment = GridData.FILL;
		cLabel.setLayoutData(cLabelData);

		final Button certificateBrowse = new Button(cf1, SWT.PUSH);
		certificateBrowse.setText("Display");
		// Without an alias, this Display button and the document Browse button below both start
		// disabled, and the status line asks for a certificate.
		if (AppConfig.certificateAlias.isEmpty()) {
			certificateBrowse.setEnabled(false);
			getStatusLineManager().setMessage("Please configure a certificate.");
		}

		GridData certificateBrowseData = new GridData();
		certificateBrowseData.widthHint = buttonWidth;
		certificateBrowse.setLayoutData(certificateBrowseData);
		certificateBrowse.addSelectionListener(new CertificateSelectionListener(this));

		final Button certificateChange = new Button(cf1, SWT.PUSH);
		certificateChange.setText("Change");
		GridData certificateChangeData = new GridData();
		certificateChangeData.widthHint = buttonWidth;
		certificateChange.setLayoutData(certificateChangeData);
		certificateChange.addSelectionListener(new CertificateChangeListener(this));

		Group df2 = new Group(comp, SWT.NONE);
		df2.setText("Document");
		GridLayout df2Layout = new GridLayout();
		df2Layout.numColumns = 4;
		df2.setLayout(df2Layout);

		Label originalLabel = new Label(df2, SWT.NONE);
		originalLabel.setText("Original:");

		final Text originalText = new Text(df2, SWT.BORDER);
		GridData originalTextData = new GridData();
		originalTextData.horizontalAlignment = GridData.FILL;
		originalTextData.grabExcessHorizontalSpace = true;
		originalText.setLayoutData(originalTextData);

		final Button browse = new Button(df2, SWT.PUSH);
		browse.setText("Browse...");
		if (AppConfig.certificateAlias.isEmpty()) {
			browse.setEnabled(false);
		}
		GridData browseData = new GridData();
		browseData.widthHint = buttonWidth;
		browseData.horizontalAlignment = GridData.FILL;
		browse.setLayoutData(browseData);

		final Button view1 = new Button(df2, SWT.PUSH);
		view1.setText("View");
		GridData view1Data = new GridData();
		view1Data.widthHint = buttonWidth;
		view1.setLayoutData(view1Data);
		// This View button and the Folder, second View and Sign buttons below all start disabled.
		// They are passed to the listeners that are built with them.
		view1.setEnabled(false);
		view1.addSelectionListener(new OpenOriginalListener(this, os, originalText));

		// The listener is registered only here because it needs the Browse button, which is
		// created just above.
		combo.addSelectionListener(new StoreSelectionListener(this, storeNames, combo, cLabel, certificateBrowse, browse));

		Label signedLabel = new Label(df2, SWT.NONE);
		signedLabel.setText("Signed:");
		GridData signedData = new GridData();
		signedData.horizontalAlignment = SWT.END;
		signedLabel.setLayoutData(signedData);

		final Text signedText = new Text(df2, SWT.BORDER);
		GridData signedTextData = new GridData();
		signedTextData.horizontalAlignment = GridData.FILL;
		signedText.setLayoutData(signedTextData);

		final Button signedFolder = new Button(df2, SWT.NONE);
		signedFolder.setText("Folder...");
		signedFolder.setEnabled(false);
		GridData signedFolderData = new GridData();
		signedFolderData.widthHint = buttonWidth;
		signedFolder.setLayoutData(signedFolderData);
		// Both this Folder button and the second View button work on the path in the signed text
		// field, not on the original.
		signedFolder.addSelectionListener(new FolderBrowseListener(this, signedText, os));

		final Button view2 = new Button(df2, SWT.NONE);
		view2.setText("View");
		GridData view2Data = new GridData();
		view2Data.widthHint = buttonWidth;
		view2.setLayoutData(view2Data);
		view2.setEnabled(false);
		view2.addSelectionListener(new OpenSignedListener(this, os, signedText));

		Group af3 = new Group(comp, SWT.NONE);
		af3.setText("Signature Attributes");
		GridLayout af3Layout = new GridLayout();
		af3Layout.numColumns = 4;
		af3.setLayout(af3Layout);

		Label locationLabel = new Label(af3, SWT.NONE);
		locationLabel.setText("Location:");
		GridData locationData = new GridData();
		locationData.horizontalAlignment = SWT.END;
		locationLabel.setLayoutData(locationData);

		final Text locationText = new Text(af3, SWT.BORDER);
		locationText.setText(AppConfig.signatureLocation);
		GridData locationTextData = new GridData();
		locationTextData.horizontalAlignment = GridData.FILL;
		locationTextData.grabExcessHorizontalSpace = true;
		locationText.setLayoutData(locationTextData);
		// Without a valid license, the field is disabled and a tooltip on both label and field
		// gives the reason. The same pattern repeats for each gated field below.
		if (!(buttonDisplay == 1)) {
			locationLabel.setToolTipText("Requires a valid license.");
			locationText.setEnabled(false);
			locationText.setToolTipText("Requires a valid license.");
		}

		Label certifyLabel = new Label(af3, SWT.NONE);
		certifyLabel.setText("Certify:");
		GridData certifyLabelData = new GridData();
		certifyLabelData.horizontalAlignment = SWT.END;
		certifyLabel.setLayoutData(certifyLabelData);

		final Button certifyCheck = new Button(af3, SWT.CHECK);

		Label reasonLabel = new Label(af3, SWT.NONE);
		reasonLabel.setText("Reason:");
		GridData reasonData = new GridData();
		reasonData.horizontalAlignment = SWT.END;
		reasonLabel.setLayoutData(reasonData);

		final Text reasonText = new Text(af3, SWT.BORDER);
		reasonText.setText(AppConfig.signatureReason);
		GridData reasonTextData = new GridData();
		reasonTextData.horizontalAlignment = GridData.FILL;
		reasonText.setLayoutData(reasonTextData);
		if (!(buttonDisplay == 1)) {
			reasonLabel.setToolTipText("Requires a valid license.");
			reasonText.setEnabled(false);
			reasonText.setToolTipText("Requires a valid license.");
		}

		Label visibleLabel = new Label(af3, SWT.NONE);
		visibleLabel.setText("Visible:");
		GridData visibleLabelData = new GridData();
		visibleLabelData.horizontalAlignment = SWT.END;
		visibleLabel.setLayoutData(visibleLabelData);

		final Button visibleCheck = new Button(af3, SWT.CHECK);
		// The listener is given the original-path field so it can hand that path to the
		// visible-signature dialog.
		visibleCheck.addSelectionListener(new VisibleToggleListener(this, visibleCheck, originalText));

		Label contactLabel = new Label(af3, SWT.NONE);
		contactLabel.setText("Contact:");
		GridData contactLabelData = new GridData();
		contactLabelData.horizontalAlignment = SWT.END;
		contactLabel.setLayoutData(contactLabelData);

		final Text contactText = new Text(af3, SWT.BORDER);
		contactText.setText(AppConfig.signatureContact);
		GridData contactTextData = new GridData();
		contactTextData.horizontalAlignment = GridData.FILL;
		contactText.setLayoutData(contactTextData);

		final Button profileButton = new Button(af3, SWT.PUSH);
		profileButton.setText("Profile");
		GridData profileData = new GridData();
		// Spanning two columns lets the Contact row fill all four cells: label, field and this
		// button.
		profileData.horizontalSpan = 2;
		profileData.widthHint = buttonWidth;
		profileData.horizontalAlignment = SWT.END;
		profileButton.setLayoutData(profileData);
		profileButton.addSelectionListener(new ProfileListener(this));

		Group ts4 = new Group(comp, SWT.NONE);
		ts4.setText("Time Stamp");
		GridLayout ts4Layout = new GridLayout();
		ts4Layout.numColumns = 3;
		ts4.setLayout(ts4Layout);

		Label tsLabel = new Label(ts4, SWT.NONE);
		tsLabel.setText("Server:");

		final Label tsText = new Label(ts4, SWT.BORDER | SWT.SHADOW_IN);
		tsText.setText(AppConfig.tsaUrl);
		GridData tsTextData = new GridData();
		tsTextData.grabExcessHorizontalSpace = true;
		tsTextData.horizontalAlignment = GridData.FILL;
		tsText.setLayoutData(tsTextData);

		Button timeStampBrowse = new Button(ts4, SWT.PUSH);
		timeStampBrowse.setText("Config");
		GridData tsBrowseData = new GridData();
		tsBrowseData.widthHint = buttonWidth;
		timeStampBrowse.setLayoutData(tsBrowseData);
		timeStampBrowse.addSelectionListener(new DialogOpenListener(this));

		Label tsLabel2 = new Label(ts4, SWT.NONE);
		tsLabel2.setText("Enable:");

		final Button tsCheckbox = new Button(ts4, SWT.CHECK);
		GridData tsCheckboxData = new GridData();
		tsCheckboxData.horizontalSpan = 2;
		tsCheckbox.setLayoutData(tsCheckboxData);
		// Time stamping can only be enabled once a server URL is configured.
		if (AppConfig.tsaUrl.isEmpty()) {
			tsCheckbox.setEnabled(false);
		}

		// This listener is attached to the main shell and is handed the alias label, both
		// alias-dependent buttons, the time-stamp label and checkbox, and the contact, reason and
		// location fields.
		parent.getShell().addShellListener(new ShellActivationListener(this, cLabel, certificateBrowse, browse, tsText, tsCheckbox, contactText, reasonText, locationText));

		Group pm5 = new Group(comp, SWT.NONE);
		pm5.setText("PDF Metadata");
		GridLayout pm5Layout = new GridLayout();
		pm5Layout.numColumns = 2;
		pm5.setLayout(pm5Layout);

		Label title = new Label(pm5, SWT.NONE);
		title.setText("Title:");
		GridData titleData = new GridData();
		titleData.horizontalAlignment = SWT.END;
		title.setLayoutData(titleData);

		final Text titleText = new Text(pm5, SWT.SINGLE | SWT.BORDER);
		GridData titleTextData = new GridData();
		titleTextData.horizontalAlignment = GridData.FILL;
		titleTextData.grabExcessHorizontalSpace = true;
		titleText.setLayoutData(titleTextData);
		if (!(buttonDisplay == 1)) {
			title.setToolTipText("Requires a valid license.");
			titleText.setEnabled(false);
			titleText.setToolTipText("Requires a valid license.");
		}

		Label author = new Label(pm5, SWT.NONE);
		author.setText("Author:");
		GridData authorData = new GridData();
		authorData.horizontalAlignment = SWT.END;
		author.setLayoutData(authorData);

		final Text authorText = new Text(pm5, SWT.BORDER);
		GridData authorTextData = new GridData();
		authorTextData.horizontalAlignment = GridData.FILL;
		authorText.setLayoutData(authorTextData);
		if (!(buttonDisplay == 1)) {
			author.setToolTipText("Requires a valid license.");
			authorText.setEnabled(false);
			authorText.setToolTipText("Requires a valid license.");
		}

		Label subject = new Label(pm5, SWT.NONE);
		subject.setText("Subject:");
		GridData subjectData = new GridData();
		subjectData.horizontalAlignment = SWT.END;
		subject.setLayoutData(subjectData);

		final Text subjectText = new Text(pm5, SWT.BORDER);
		GridData subjectTextData = new GridData();
		subjectTextData.horizontalAlignment = GridData.FILL;
		subjectText.setLayoutData(subjectTextData);
		if (!(buttonDisplay == 1)) {
			subject.setToolTipText("Requires a valid license.");
			subjectText.setEnabled(false);
			subjectText.setToolTipText("Requires a valid license.");
		}

		Label keywords = new Label(pm5, SWT.NONE);
		keywords.setText("Keywords:");
		GridData keywordsData = new GridData();
		keywordsData.verticalAlignment = SWT.TOP;
		keywords.setLayoutData(keywordsData);

		final Text keywordsText = new Text(pm5, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData keywordsTextData = new GridData();
		keywordsTextData.horizontalAlignment = GridData.FILL;
		// The multi-line keywords field gets a fixed height hint of 50 pixels.
		keywordsTextData.heightHint = 50;
		keywordsTextData.grabExcessVerticalSpace = true;
		keywordsText.setLayoutData(keywordsTextData);
		if (!(buttonDisplay == 1)) {
			keywords.setToolTipText("Requires a valid license.");
			keywordsText.setEnabled(false);
			keywordsText.setToolTipText("Requires a valid license.");
		}

		Composite buttonComp = new Composite(comp, SWT.NONE);
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 2;
		// Sign aligns to the end of its grabbing column so it sits beside Reset in the second
		// column.
		buttonLayout.makeColumnsEqualWidth = true;
		buttonComp.setLayout(buttonLayout);

		final Button sign = new Button(buttonComp, SWT.PUSH);
		sign.setText("Sign");
		sign.setEnabled(false);
		GridData signData = new GridData();
		signData.grabExcessHorizontalSpace = true;
		signData.horizontalAlignment = SWT.END;
		signData.widthHint = buttonWidth;
		sign.setLayoutData(signData);
		// Sign receives every input field and checkbox it reads, plus the second View and Folder
		// buttons.
		sign.addSelectionListener(new SignDocumentListener(this, originalText, signedText, locationText, reasonText, contactText, certifyCheck, visibleCheck, titleText, authorText, subjectText, keywordsText, tsCheckbox, view2, signedFolder));

		Button reset = new Button(buttonComp, SWT.PUSH);
		reset.setText("Reset");
		GridData resetData = new GridData();
		resetData.widthHint = buttonWidth;
		reset.setLayoutData(resetData);
		reset.addSelectionListener(new ResetFormListener(this, originalText, signedText, titleText, authorText, subjectText, keywordsText, certifyCheck, visibleCheck, tsCheckbox, view1, signedFolder, view2, sign));

		// Browse is wired last because its listener takes widgets from several groups, all of
		// which must exist first.
		browse.addSelectionListener(new BrowseFileListener(this, originalText, signedText, view1, signedFolder, view2, sign, titleText, authorText, subjectText, keywordsText, reasonText));

		// Returns the parent composite, not the comp composite built inside it.
		return parent;
	}

}
