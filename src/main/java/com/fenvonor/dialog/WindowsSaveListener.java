package com.fenvonor.dialog;

import com.fenvonor.keystore.WindowsKeyStore;
import com.fenvonor.license.AppConfig;
import com.fenvonor.license.DebugLog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

/** Selection listener that saves the selected alias */
final class WindowsSaveListener
    extends SelectionAdapter {

    // Combo box with the certificate aliases
    private final Combo combo;

    // Dialog being closed
    private final Shell shell;

    /** Listener constructor
     * @param owner Dialog object issuing this call
     * @param aliasCombo alias combo-box control
     * @param dlgShell shell instance of the dialog being closed
     */
    /* default */ WindowsSaveListener(final CertificateConfigAltDialog owner, final Combo aliasCombo, final Shell dlgShell) {
        combo = aliasCombo;
        shell = dlgShell;
    }

    /** Button selection event listener
     * @param selEvent unused
     */
    public void widgetSelected(final SelectionEvent selEvent) {

        // Save the selected alias
    	
    	try {
            // A failed store reload is only logged. The alias in the combo is saved either way.
            WindowsKeyStore.loadWindowsStore();
    	}
     	catch (Exception ex) {
        	DebugLog.logException(ex);
    	}
     	
        AppConfig.certificateAlias = combo.getText();
        AppConfig.save();

        // Activates the parent before closing so that focus returns to it.
        shell.getParent().getShell().setActive();
        shell.close();
    }
}
