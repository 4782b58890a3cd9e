package com.fenvonor.dialog;

import com.fenvonor.keystore.Pkcs12KeyStore;
import com.fenvonor.license.AppConfig;
import com.fenvonor.license.DebugLog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/** Selection listener for the keystore file browse button */
final class FileBrowseListener
    extends SelectionAdapter {

    // Owner dialog
    private Pkcs12ConfigDialog owner;

    // Control holding the keystore file path
    private final Text pathText;

    // Control containing the keystore file password
    private final Text passwordText;

    // Control with the certificate aliases to be filled after a path change
    private final Combo combo;

    /** Listener constructor
     * @param owner Dialog object issuing this call
     * @param path control holding the keystore file path
     * @param password control containing the keystore file password
     * @param certCombo alias combo control
     */
    /* default */ FileBrowseListener(final Pkcs12ConfigDialog owner, final Text path, final Text password, final Combo certCombo) {
    	this.owner = owner;
        this.pathText = path;
        this.passwordText = password;
        this.combo = certCombo;
    }

    /** Path change event listener
     * @param selEvent unused
     */
    public void widgetSelected(final SelectionEvent selEvent) {

        // Display the standard dialog box
        final FileDialog dialog = new FileDialog(owner.getParent().getShell(), SWT.OPEN);

        // Collect new path
        final String newPath = dialog.open();

        // Output selected path to input field
        if (newPath != null) {
            // open() returns null on cancel, and then the path, settings and alias list stay as
            // they were.
            pathText.setText(newPath);

            // Save credentials to application settings

            AppConfig.pkcs12Path = newPath;
            // The password currently typed is saved together with the new path, so the pair is
            // stored even if the password was entered earlier.
            AppConfig.pkcs12Password = passwordText.getText().toString();
           	// Settings are saved before loadPkcs12, which takes no arguments.
           	AppConfig.save();

            // Reload the keystore
            try {
                // A load failure is only logged. The alias list is still read and replaces the
                // combo items.
                Pkcs12KeyStore.loadPkcs12();
       		}
    		catch (Exception ex) {
        		DebugLog.logException(ex);
    		}
    		        
            // Refreshes alias list
            final String[] certificates = Pkcs12KeyStore.listKeyAliases();
            // setItems replaces every entry and drops any previous selection.
            combo.setItems(certificates);

            // Selects preferred alias, if available
            for (int i = 0; i < certificates.length; i++) {
                // The stored alias is reselected only when it is non-empty and found. Otherwise
                // the combo stays unselected.
                if ((!AppConfig.certificateAlias.isEmpty()) && (AppConfig.certificateAlias.equals(certificates[i]))) {
                    combo.select(i);
                    break;
                }
            }
        }
    }

}
