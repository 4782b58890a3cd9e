/*
 * Shows a modal dialog for choosing a certificate alias from the keychain store and saving that
 * choice. show() creates the shell, lets buildLayout fill it, packs and centres it over the
 * parent, then pumps events until the shell is disposed. buildLayout reloads AppConfig first so
 * the stored alias can be preselected in a read-only combo of the keychain's aliases. The Display,
 * Save and Cancel buttons receive the combo and the shell through their listener constructors.
 */
package com.fenvonor.dialog;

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

import com.fenvonor.license.AppConfig;
import com.fenvonor.license.DebugLog;
import com.fenvonor.keystore.KeychainKeyStore;

public final class CertificateConfigDialog extends Dialog {

    public CertificateConfigDialog(final Shell parent) {
        this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    private CertificateConfigDialog(final Shell parent, final int style) {
        // The fixed trim-and-modal style reaches Dialog here, and the title set on this object is
        // later copied onto the shell by show().
        super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        this.setText(AppConfig.appName + " - Certificate Configuration");
    }

    public final void show() {
        final Shell shell = new Shell(this.getParent(), this.getStyle());
        
        shell.setText(this.getText());
        buildLayout(shell);
        // pack runs after buildLayout so that the bounds read for centring match the finished
        // widget tree.
        shell.pack();

        final Rectangle parentSize = this.getParent().getBounds();
        final Rectangle mySize = shell.getBounds();
        
        // Example: parent width 1000 at x 50 and a packed width of 500 give (1000 - 500) / 2 + 50
        // = 300.
        final int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
        final int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
        
        shell.setLocation(new Point(locationX, locationY));
        shell.open();
        
        Display display = this.getParent().getDisplay();
        
        // The loop keeps show() from returning while the dialog is open; when nothing is pending,
        // display.sleep parks the thread until the next event.
        while (!shell.isDisposed()) {
            
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    private void buildLayout(final Shell shell) {
        // Reloading here makes the preselection below use the stored alias rather than a value
        // held from earlier.
        AppConfig.load();
        
        RowLayout rowLayout = new RowLayout();
        rowLayout.type = SWT.VERTICAL;
        rowLayout.fill = true;
        shell.setLayout(rowLayout);

        Group certGroup = new Group(shell, SWT.NONE);
        certGroup.setText("Certificate");
        GridLayout certGrid = new GridLayout();
        certGrid.numColumns = 3;
        certGroup.setLayout(certGrid);

        Label lblAlias = new Label(certGroup, SWT.NONE);
        lblAlias.setText("Alias:");

        // The average character width of the label's font scales all hints: at 8 pixels, buttons
        // are 96 and the combo 376 pixels wide. The GC is released straight after the measurement.
        GC gc = new GC(lblAlias);
        FontMetrics certFontMetrics = gc.getFontMetrics();
        final int certWidthMultiplier = certFontMetrics.getAverageCharWidth();
        int certButtonWidth = 12 * certWidthMultiplier;
        gc.dispose();

        final Combo combo = new Combo(certGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData gd_combo = new GridData();
        gd_combo.grabExcessHorizontalSpace = true;
        gd_combo.horizontalAlignment = SWT.FILL;
        gd_combo.widthHint = certWidthMultiplier * 47;
        combo.setLayoutData(gd_combo);
        
        // Load errors are logged and swallowed, so listKeyAliases is still called and the dialog
        // opens either way.
        try {
            KeychainKeyStore.loadKeychain();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        
        String aliases[] = KeychainKeyStore.listKeyAliases();
        combo.setItems(aliases);
        
        // Only an exact, non-empty match is selected, and the loop stops at the first one;
        // otherwise the combo starts with nothing selected.
        for (int i = 0; i < aliases.length; i++) {
            
            if (!AppConfig.certificateAlias.isEmpty() && AppConfig.certificateAlias.equals(aliases[i])) {
                combo.select(i);
                break;
            }
        }
        
        final Button button = new Button(certGroup, SWT.PUSH);
        button.setText("Display");
        GridData gd_button = new GridData();
        gd_button.widthHint = certButtonWidth;
        button.setLayoutData(gd_button);
        
        button.addSelectionListener(new KeychainCertDetailListener(this, shell, combo));

        Composite grpGBtnC = new Composite(shell, SWT.NONE);
        GridLayout layoutMain = new GridLayout();
        layoutMain.numColumns = 2;
        // Equal-width columns with Save aligned right and Cancel left keep the two buttons next to
        // each other in the centre.
        layoutMain.makeColumnsEqualWidth = true;
        grpGBtnC.setLayout(layoutMain);
        
        Button btnOK = new Button(grpGBtnC, SWT.PUSH);
        btnOK.setText("Save");
        
        GridData gd_OK = new GridData();
        gd_OK.widthHint = certButtonWidth;
        gd_OK.grabExcessHorizontalSpace = true;
        gd_OK.horizontalAlignment = SWT.RIGHT;
        btnOK.setLayoutData(gd_OK);

        btnOK.addSelectionListener(new KeychainSaveListener(this, combo, shell));

        Button btnCancel = new Button(grpGBtnC, SWT.PUSH);
        btnCancel.setText("Cancel");
        
        GridData gd_Cancel = new GridData();
        gd_Cancel.widthHint = certButtonWidth;
        btnCancel.setLayoutData(gd_Cancel);

        btnCancel.addSelectionListener(new CloseShellListener(this, shell));
        
        // Enter activates Save.
        shell.setDefaultButton(btnOK);
    }
}
