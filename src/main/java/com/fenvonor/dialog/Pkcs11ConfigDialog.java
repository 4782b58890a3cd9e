/*
 * Builds and runs a modal dialog where the user edits PKCS#11 settings: a device name, a module
 * library path, a certificate alias chosen from the device's keys, and an optional certificate
 * directory. show() creates the shell, has buildLayout fill it from freshly loaded AppConfig
 * values, sizes and centres it over the parent, then blocks in an event loop until the shell is
 * disposed. buildLayout hands each listener the widgets it works on, so saving and cancelling
 * happen inside those listeners while show() is still looping.
 */
package com.fenvonor.dialog;

import com.fenvonor.keystore.Pkcs11KeyStore;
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
 * This dialog allows the user to configure the PKCS#11 device, the
 * certificate alias and an optional certificates store.
 */

public final class Pkcs11ConfigDialog extends Dialog {

    /**
     * Create the dialog.
     *
     * @param parent The parent shell.
     */
    public Pkcs11ConfigDialog(Shell parent) {
        // Both constructors use an application-modal, trimmed style, so the parent cannot be used
        // while the dialog is open.
        this(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
    }

    private Pkcs11ConfigDialog(Shell parent, int style) {
        super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        // The shell title is read back through getText() in show(), so it must be set here before
        // show() runs.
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
        // pack() must run before getBounds(), so that selfLocation holds the preferred size and
        // not the default size.
        shell.pack();
        Rectangle parentLocation = this.getParent().getBounds();
        Rectangle selfLocation = shell.getBounds();
        // Centres on the parent, e.g. parent x=100 width=800 with a dialog width of 400 gives
        // x=100+(800-400)/2=300; a dialog wider than its parent gets a negative offset and starts
        // left of the parent.
        int x = parentLocation.x + ((parentLocation.width - selfLocation.width) / 2);
        int y = parentLocation.y + ((parentLocation.height - selfLocation.height) / 2);
        Point shouldBe = new Point(x, y);
        shell.setLocation(shouldBe);
        shell.open();
        Display display = getParent().getDisplay();

        // Blocks until a listener or the window trim disposes the shell; readAndDispatch returns
        // false when no event is pending, and sleep then waits for the next one.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    private void buildLayout(Shell shell) {
        // Reloads the configuration so every field below starts from the stored values rather than
        // from stale ones in memory.
        AppConfig.load();

        RowLayout mainLayout = new RowLayout(SWT.VERTICAL);
        // fill stretches each group to the widest one, so the stacked groups line up.
        mainLayout.fill = true;
        shell.setLayout(mainLayout);

        // card
        final Group cardGroup = new Group(shell, SWT.NONE);
        cardGroup.setText("PKCS11 Device");
        GridLayout layout2 = new GridLayout();
        // Three columns per row: a label, an input, and a third widget; the empty spacer fills the
        // name row's third cell, so the module label starts a new row.
        layout2.numColumns = 3;
        cardGroup.setLayout(layout2);
        final Label nameLabel = new Label(cardGroup, SWT.NONE);
        nameLabel.setText("Name:");
        GridData nameLabelData = new GridData();
        nameLabelData.horizontalAlignment = SWT.END;
        nameLabel.setLayoutData(nameLabelData);

        final Text displayName = new Text(cardGroup, SWT.BORDER);
        GridData displayNameData = new GridData();
        displayNameData.horizontalAlignment = SWT.FILL;
        displayName.setLayoutData(displayNameData);
        displayName.setText(AppConfig.cardName);

        final Label spacer = new Label(cardGroup, SWT.NONE);
        spacer.setText("");

        //module
        final Label moduleLabel = new Label(cardGroup, SWT.NONE);
        moduleLabel.setText("Module:");
        GridData moduleLabelData = new GridData();
        moduleLabelData.horizontalAlignment = SWT.END;
        moduleLabel.setLayoutData(moduleLabelData);

        final Text module = new Text(cardGroup, SWT.SINGLE | SWT.BORDER);
        module.setText(AppConfig.pkcs11Library);
        GridData moduleFieldData = new GridData();
        moduleFieldData.grabExcessHorizontalSpace = true;
        moduleFieldData.horizontalAlignment = SWT.FILL;
        module.setLayoutData(moduleFieldData);

        final Button browse = new Button(cardGroup, SWT.PUSH);
        browse.setText("Browse...");
        // The GC measures the button font's average character width and is disposed straight after
        // because it holds a native resource; width (12 characters) is reused for every button,
        // and fontMetrics also sizes the alias and path fields.
        GC gc = new GC(browse);
        FontMetrics fontMetrics = gc.getFontMetrics();
        int width = 12 * fontMetrics.getAverageCharWidth();
        gc.dispose();
        GridData browseData = new GridData();
        browseData.widthHint = width;
        browse.setLayoutData(browseData);

        //alias
        final Group sourceGroup = new Group(shell, SWT.NONE);
        sourceGroup.setText("Certificate");
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        sourceGroup.setLayout(layout);
        final Label aliasLabel = new Label(sourceGroup, SWT.NONE);
        aliasLabel.setText("Alias:");

        final Combo alias = new Combo(sourceGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData aliasData = new GridData();
        aliasData.grabExcessHorizontalSpace = true;
        aliasData.horizontalAlignment = SWT.FILL;
        aliasData.widthHint = 45 * fontMetrics.getAverageCharWidth();
        alias.setLayoutData(aliasData);

        // Aliases are listed only when both name and library are set; a failed load is logged and
        // listKeyAliases is still called, and removeProvider runs before the items are shown. The
        // first alias equal to the stored one is selected, e.g. stored "b" in ["a","b"] selects
        // index 1; with no match the combo starts with no selection.
        if (!AppConfig.cardName.isEmpty()
            && !AppConfig.pkcs11Library.isEmpty()) {
            try {
                Pkcs11KeyStore.loadPkcs11();
            } catch (Exception ex) {
                DebugLog.logException(ex);
            }
            //refresh cert list
            String[] list = Pkcs11KeyStore.listKeyAliases();
            Pkcs11KeyStore.removeProvider();
            alias.setItems(list);
            for (int item = 0; item < list.length; item++) {
                if (!AppConfig.certificateAlias.isEmpty()
                    && AppConfig.certificateAlias.equals(list[item])) {
                    alias.select(item);
                    break;
                }
            }
        }

        // Although created after the alias block, the Display button still lands in the alias
        // row's third column, because that block creates no widgets.
        final Button display = new Button(sourceGroup, SWT.PUSH);
        display.setText("Display");
        GridData displayData = new GridData();
        displayData.widthHint = width;
        display.setLayoutData(displayData);

        // Add a focus listener to the module field.
        module.addFocusListener(
            new ModuleFocusListener(
                this, displayName, module, alias));

        browse.addSelectionListener(
            new BrowseFileListener(
                this, module, displayName, alias));

        display.addSelectionListener(
            new Pkcs11CertDetailListener(this, shell, alias));

        //signing certificates
        final Group certsDirGroup = new Group(shell, SWT.NONE);
        certsDirGroup.setText("Certificates Store - Optional");
        // This group shares the Certificate group's three-column GridLayout instance, so changing
        // that object changes both groups.
        certsDirGroup.setLayout(layout);
        final Label certsDirLabel = new Label(certsDirGroup, SWT.NONE);
        certsDirLabel.setText("Path:");

        final Text certsDir = new Text(certsDirGroup, SWT.BORDER);
        certsDir.setText(AppConfig.certificateDirectory);
        GridData certsDirData = new GridData();
        certsDirData.widthHint = 50 * fontMetrics.getAverageCharWidth();
        certsDirData.horizontalAlignment = SWT.FILL;
        certsDirData.grabExcessHorizontalSpace = true;
        certsDir.setLayoutData(certsDirData);

        final Button certsDirButton = new Button(certsDirGroup, SWT.PUSH);
        certsDirButton.setText("Folder...");
        GridData certsDirButtonData = new GridData();
        certsDirButtonData.widthHint = width;
        certsDirButton.setLayoutData(certsDirButtonData);

        certsDirButton.addSelectionListener(
            new BrowseDirectoryListener(
                this, certsDir));

        // ok/cancel button
        final Composite composite = new Composite(shell, SWT.NONE);
        GridLayout buttonLayout = new GridLayout();
        buttonLayout.numColumns = 2;
        // Equal columns, with Save grabbing spare space and aligning to the end, keep Save
        // directly beside Cancel on the right.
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
        // Save receives every input widget plus the shell, so the values are read from the widgets
        // only when the button is pressed.
        okButton.addSelectionListener(
            new ApplyCardListener(
                this, displayName, module, alias, certsDir, shell));

        // cancel
        final Button cancelButton = new Button(composite, SWT.PUSH);
        cancelButton.setText("Cancel");
        GridData cancelData = new GridData();
        cancelData.widthHint = width;
        cancelButton.setLayoutData(cancelData);
        cancelButton.addSelectionListener(
            new CloseWindowListener(this, shell));

        // Pressing Enter in any field triggers Save.
        shell.setDefaultButton(okButton);
    }
}
