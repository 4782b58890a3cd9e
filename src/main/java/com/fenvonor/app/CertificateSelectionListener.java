/*
 * Shows the details of the configured certificate. On a click it loads the key store named by
 * AppConfig.storeName, looks up AppConfig.certificateAlias in it, passes the result to a
 * CertificateDialog and shows the dialog. The store names are compared as exact strings, so any
 * name other than the first three falls through to the PKCS11 branch.
 */
package com.fenvonor.app;

import com.fenvonor.dialog.CertificateDialog;
import com.fenvonor.keystore.KeychainKeyStore;
import com.fenvonor.keystore.Pkcs11KeyStore;
import com.fenvonor.keystore.Pkcs12KeyStore;
import com.fenvonor.keystore.WindowsKeyStore;
import com.fenvonor.license.AppConfig;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class CertificateSelectionListener extends SelectionAdapter {
    private MyPDFSigner signer;

    CertificateSelectionListener(MyPDFSigner signer) {
        this.signer = signer;
    }

    public final void widgetSelected(SelectionEvent event) {
        CertificateDialog dialog = new CertificateDialog(this.signer.getShell());
        if (AppConfig.storeName.equals("WINDOWS CERTIFICATE STORE")) {
            try {
                // A load failure is only reported on the status line. The alias lookup below still
                // runs, and the dialog is still shown.
                WindowsKeyStore.loadWindowsStore();
            } catch (Exception e) {
                this.signer.getStatusLineManager().setMessage(e.getMessage());
            }
            dialog.certificate = WindowsKeyStore.getCertificateInfo(AppConfig.certificateAlias);
        } else if (AppConfig.storeName.equals("APPLE KEYCHAIN STORE")) {
            try {
                KeychainKeyStore.loadKeychain();
            } catch (Exception e) {
                this.signer.getStatusLineManager().setMessage(e.getMessage());
            }
            dialog.certificate = KeychainKeyStore.getCertificateInfo(AppConfig.certificateAlias);
        } else if (AppConfig.storeName.equals("PKCS12 KEYSTORE FILE")) {
            try {
                Pkcs12KeyStore.loadPkcs12();
            } catch (Exception e) {
                this.signer.getStatusLineManager().setMessage(e.getMessage());
            }
            dialog.certificate = Pkcs12KeyStore.getCertificateInfo(AppConfig.certificateAlias);
        } else {
            try {
                Pkcs11KeyStore.loadPkcs11();
            } catch (Exception e) {
                this.signer.getStatusLineManager().setMessage(e.getMessage());
            }
            dialog.certificate = Pkcs11KeyStore.getCertificateInfo(AppConfig.certificateAlias);
            // The PKCS11 provider is removed right after the lookup and before the dialog opens.
            // None of the other branches has a matching cleanup step.
            Pkcs11KeyStore.removeProvider();
        }
        dialog.show();
    }
}
