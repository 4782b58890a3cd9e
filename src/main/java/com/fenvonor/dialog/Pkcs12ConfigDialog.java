/*
 * Builds and runs a modal dialog for choosing a PKCS#12 file, its password, whether to keep the
 * password, and a certificate alias taken from that file. show() creates the shell, lets
 * buildLayout fill it from freshly loaded AppConfig values, centres it over the parent and blocks
 * in an event loop until the shell is disposed. Listeners attached in buildLayout receive the
 * widgets they need; the Save listener gets the password, path, checkbox, alias and shell, and the
 * Cancel listener gets the shell.
 */
package com.fenvonor.dialog;

import com.fenvonor.keystore.Pkcs12KeyStore;
import com.fenvonor.license.AppConfig;
import com.fenvonor.license.DebugLog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This dialog allows the user to select a PFX (PKCS12) key for signing.
 */

public final class Pkcs12ConfigDialog extends Dialog {

    /**
     * Creates the dialog.
     *
     * @param parent The parent shell.
     */
    public Pkcs12ConfigDialog(Shell parent) {
        // Both constructors use an application-modal, trimmed style, so the parent stays blocked
        // while this dialog is open.
        this(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
    }

    private Pkcs12ConfigDialog(Shell parent, int style) {
        super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        String title = AppConfig.appName;
        this.setText(title + " - Certificate Configuration");
    }

    /**
     * Show the configuration dialog.
     */
    public final void show() {
        Shell shell = new Shell(getParent(), getStyle());
        shell.setText(getText());
        buildLayout(shell);
        // The shell is packed first so that its bounds reflect the preferred size used in the
        // centring sums below.
        shell.pack();
        Rectangle parentLocation = this.getParent().getBounds();
        Rectangle selfLocation = shell.getBounds();
        // Example: parent x=50 width=600 with a dialog width of 500 gives x=50+(600-500)/2=100.
        int x = parentLocation.x + ((parentLocation.width - selfLocation.width) / 2);
        int y = parentLocation.y + ((parentLocation.height - selfLocation.height) / 2);
        Point shouldBe = new Point(x, y);
        shell.setLocation(shouldBe);
        shell.open();
        Display display = getParent().getDisplay();
        // Returns only after a listener or the window trim disposes the shell; sleep waits
        // whenever no event is pending.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    private void buildLayout(Shell shell) {
        // Loads the stored configuration before any widget reads from it.
        AppConfig.load();

        RowLayout mainLayout = new RowLayout(SWT.VERTICAL);
        mainLayout.fill = true;
        shell.setLayout(mainLayout);

        // keystore
        final Group keysourceGroup = new Group(shell, SWT.NONE);
        keysourceGroup.setText("PKCS12 File");
        GridLayout layout = new GridLayout();
        // Four columns: the file row is label, path (spanning two), Browse; the password row is
        // label, password, checkbox, empty spacer.
        layout.numColumns = 4;
        keysourceGroup.setLayout(layout);

        //keyLocation
        final Label locationLabel = new Label(keysourceGroup, SWT.NONE);
        locationLabel.setText("File:");
        GridData locationData = new GridData();
        locationData.horizontalAlignment = SWT.END;
        locationLabel.setLayoutData(locationData);

        final Text location = new Text(keysourceGroup, SWT.SINGLE | SWT.BORDER);
        location.setText(AppConfig.pkcs12Path);
        GridData locationTextData = new GridData();
        locationTextData.horizontalSpan = 2;
        locationTextData.grabExcessHorizontalSpace = true;
        locationTextData.horizontalAlignment = SWT.FILL;
        location.setLayoutData(locationTextData);

        final Button browse = new Button(keysourceGroup, SWT.PUSH);
        browse.setText("Browse...");
        // The average character width of the button font sets every button to 12 characters; the
        // GC is disposed once measured.
        GC gc = new GC(browse);
        FontMetrics fontMetrics = gc.getFontMetrics();
        int width = 12 * fontMetrics.getAverageCharWidth();
        gc.dispose();
        GridData browseData = new GridData();
        browseData.widthHint = width;
        browse.setLayoutData(browseData);

        //store Password
        final Label passwordLabel = new Label(keysourceGroup, SWT.NONE);
        passwordLabel.setText("Password:");
        GridData passwordLabelData = new GridData();
        passwordLabelData.horizontalAlignment = SWT.END;
        passwordLabel.setLayoutData(passwordLabelData);
        final Text password = new Text(keysourceGroup, SWT.PASSWORD | SWT.BORDER);
        GridData passwordData = new GridData();
        passwordData.grabExcessHorizontalSpace = true;
        passwordData.horizontalAlignment = SWT.FILL;
        password.setLayoutData(passwordData);
        password.setText(AppConfig.pkcs12Password);
        // save checkbox
        final Button savePassword = new Button(keysourceGroup, SWT.CHECK);
        GridData saveLabelData = new GridData();
        saveLabelData.verticalAlignment = SWT.BOTTOM;
        savePassword.setLayoutData(saveLabelData);
        savePassword.setToolTipText(
            "Check to store password to the \n"
                + "MyPDFSigner configuration file.\n"
                + "The password will be encrypted.");
        // The checkbox has no label text, only a tooltip, and starts from the stored savePassword
        // flag.
        savePassword.setSelection(AppConfig.savePassword);

        final Label spacer = new Label(keysourceGroup, SWT.NONE);
        spacer.setText("");

        //alias
        final Group sourceGroup = new Group(shell, SWT.NONE);
        sourceGroup.setText("Certificate");
        GridLayout layout2 = new GridLayout();
        layout2.numColumns = 3;
        sourceGroup.setLayout(layout2);
        final Label aliasLabel = new Label(sourceGroup, SWT.NONE);
        aliasLabel.setText("Alias:");

        final Combo alias = new Combo(sourceGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData aliasData = new GridData();
        aliasData.grabExcessHorizontalSpace = true;
        aliasData.horizontalAlignment = SWT.FILL;
        aliasData.widthHint = 47 * fontMetrics.getAverageCharWidth();
        alias.setLayoutData(aliasData);

        // The file is opened only when both path and password are stored; a failed load is logged
        // and listKeyAliases is still called. The first alias equal to the stored one is selected,
        // and a missing or empty stored alias leaves nothing selected.
        if (!AppConfig.pkcs12Path.isEmpty() && !AppConfig.pkcs12Password.isEmpty()) {
            try {
                Pkcs12KeyStore.loadPkcs12();
            } catch (Exception ex) {
                DebugLog.logException(ex);

            }
            //refresh cert list
            String[] list = Pkcs12KeyStore.listKeyAliases();
            alias.setItems(list);
            for (int item = 0; item < list.length; item++) {
                if (!AppConfig.certificateAlias.isEmpty()
                    && AppConfig.certificateAlias.equals(list[item])) {
                    alias.select(item);
                    break;
                }
            }
        }

        // This lands in the alias row's third column, since the loading block above adds no
        // widgets.
        final Button display = new Button(sourceGroup, SWT.PUSH);
        display.setText("Display");
        GridData displayData = new GridData();
        displayData.widthHint = width;
        display.setLayoutData(displayData);

        // Add a focus listener to the password field.
        password.addFocusListener(
            new FocusRefreshListener(this, password, location, alias));

        browse.addSelectionListener(
            new FileBrowseListener(this, location, password, alias));

        display.addSelectionListener(
            new CertDetailListener(this, shell, alias));

        // ok/cancel button
        final Composite composite = new Composite(shell, SWT.NONE);
        GridLayout buttonLayout = new GridLayout();
        buttonLayout.numColumns = 2;
        // Equal-width columns, with Save filling spare space and aligned to the end, keep Save
        // directly beside Cancel.
        buttonLayout.makeColumnsEqualWidth = true;
        composite.setLayout(buttonLayout);

        // ok
        final Button okButton = new Button(composite, SWT.PUSH);
        okButton.setText("Save");
        GridData okData = new GridData();
        okData.widthHint = width;
        okData.grabExcessHorizontalSpace = true;
        okData.horizontalAlignment = SWT.END;
        okButton.setLayoutData(okData);
        okButton.addSelectionListener(
            new OkListener(
                this, password, location, savePassword, alias, shell));

        // cancel
        final Button cancelButton = new Button(composite, SWT.PUSH);
        cancelButton.setText("Cancel");
        GridData closeData = new GridData();
        closeData.widthHint = width;
        cancelButton.setLayoutData(closeData);
        cancelButton.addSelectionListener(new CancelListener(this, shell));

        // Enter in any field activates Save.
        shell.setDefaultButton(okButton);
    }
}
