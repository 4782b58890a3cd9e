package com.fenvonor.dialog;

import com.fenvonor.keystore.Pkcs12KeyStore;
import com.fenvonor.license.AppConfig;
import com.fenvonor.license.DebugLog;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

/** Focus listener for the password/path text fields */
final class FocusRefreshListener
    extends FocusAdapter {

    // Control holding the private key password 
    private final Text passwordText;

    // Control holding the keystore file path 
    private final Text pathText;

    // Control with the certificate aliases to be filled after a change to the file path
    private final Combo combo;

    /** Listener constructor
     * @param owner Dialog object issuing this call
     * @param password control holding the private key password 
     * @param path control holding the keystore file path
     * @param certCombo alias combo control to be refreshed when a keystore path is defined by the user
     */
    /* default */ FocusRefreshListener(final Pkcs12ConfigDialog owner, final Text password, final Text path, final Combo certCombo) {
        this.passwordText = password;
        this.pathText = path;
        this.combo = certCombo;
    }

    /** FocusLost event listener
     * @param focusEvent unused
     */
    public void focusLost(final FocusEvent focusEvent) {

        // Save the user input to application settings

        AppConfig.pkcs12Password = passwordText.getText().toString();
        // This runs when either field loses focus, so both values are saved each time, even
        // unchanged or empty ones.
        AppConfig.pkcs12Path = pathText.getText().toString();
        AppConfig.save();

        // Reload the keystore
        try {
            // The keystore is reloaded after saving, since loadPkcs12 takes no arguments.
            Pkcs12KeyStore.loadPkcs12();
    	}
 		catch (Exception ex) {
    		// A load failure is only logged. The alias list below is still read.
    		DebugLog.logException(ex);
		}    
        
        // Refreshes alias list
        final String[] certificates = Pkcs12KeyStore.listKeyAliases();
        // Replacing the items clears the current selection. The loop below restores it if the
        // stored alias is still listed.
        combo.setItems(certificates);

        // Selects preferred alias, if available
        for (int i = 0; i < certificates.length; i++) {
            // An empty stored alias never matches, so nothing is selected in that case.
            if ((!AppConfig.certificateAlias.isEmpty()) && (AppConfig.certificateAlias.equals(certificates[i]))) {
                combo.select(i);
                break;
            }
        }
    }

}
