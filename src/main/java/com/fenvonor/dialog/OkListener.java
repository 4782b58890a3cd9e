package com.fenvonor.dialog;

import com.fenvonor.keystore.Pkcs12KeyStore;
import com.fenvonor.license.AppConfig;
import com.fenvonor.license.DebugLog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Selection listener for the ok button */
final class OkListener
    extends SelectionAdapter {

    // Control holding the private key password 
    private final Text passwordText;

    // Control holding the keystore file path 
    private final Text pathText;

    // Checkbox to remember the password
    private final Button checkBox;

	// Control with the certificate aliases to be filled after a change to the file path
    private final Combo combo;

    // Dialog being closed
    private final Shell      shell;

    /** Listener constructor
     * @param owner Dialog object issuing this call
     * @param password control holding the private key password 
     * @param path control holding the keystore file path
     * @param button "remember password" checkbox object
     * @param certCombo alias combo control
     * @param dlgShell shell instance of the dialog being closed
     */
    /* default */ OkListener(final Pkcs12ConfigDialog owner, final Text password, final Text path, final Button button, final Combo certCombo, final Shell dlgShell) {
        passwordText = password;
        pathText = path;
        checkBox = button;
        combo = certCombo;
        shell = dlgShell;
    }

    /** Button selection event listener
     * @param selEvent unused
     */
    public void widgetSelected(final SelectionEvent selEvent) {

        // Save the user input to application settings

        AppConfig.pkcs12Password = passwordText.getText().toString();
        AppConfig.pkcs12Path = pathText.getText().toString();
        AppConfig.savePassword = checkBox.getSelection();
       	AppConfig.save();

        // Reload the keystore
        try {
            Pkcs12KeyStore.loadPkcs12();
       	}
    	catch (Exception ex) {
        	DebugLog.logException(ex);
    	}
    	
        // Save the selected alias
        AppConfig.certificateAlias = combo.getText();
        AppConfig.save();

        shell.getParent().getShell().setActive();
        shell.close();
    }
}
