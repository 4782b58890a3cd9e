package com.fenvonor.dialog;

import com.fenvonor.keystore.WindowsKeyStore;
import com.fenvonor.license.DebugLog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

/** Selection listener for the certificate details button **/
final class WindowsCertDetailListener
    extends SelectionAdapter {

    // Dialog being listened to
    private final Shell shell;

    // Control with keystore aliases to lookup the certificate
    private final Combo combo;

    /** Listener constructor
     * @param owner Dialog object issuing this call
     * @param dlgShell shell instance of the dialog being listened to
     * @param certCombo alias combo control
     */
    /* default */ WindowsCertDetailListener(final CertificateConfigAltDialog owner, final Shell dlgShell, final Combo certCombo) {
        this.shell = dlgShell;
        this.combo = certCombo;
    }

    /** Selection event listener
     * @param selEvent unused
     */
    public void widgetSelected(final SelectionEvent selEvent) {

        // The store is reloaded for every click. A failed load is only logged, and the lookup
        // still runs.
        final CertificateDialog dialog = new CertificateDialog(shell);
        try {
            WindowsKeyStore.loadWindowsStore();
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
        }
        dialog.certificate = WindowsKeyStore.getCertificateInfo(combo.getText());
        dialog.show();
    }
}
