package com.fenvonor.app;

import com.fenvonor.dialog.CertificateDialog;
import com.fenvonor.keystore.MacKeychainStore;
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
        if (AppConfig.storeType.equals("WINDOWS CERTIFICATE STORE")) {
            try {
                WindowsKeyStore.loadWindowsKeyStore();
            } catch (Exception e) {
                this.signer.getStatusLineManager().setMessage(e.getMessage());
            }
            dialog.certificate = WindowsKeyStore.getCertificateInfo(AppConfig.certificateAlias);
        } else if (AppConfig.storeType.equals("APPLE KEYCHAIN STORE")) {
            try {
                MacKeychainStore.loadKeyStore();
            } catch (Exception e) {
                this.signer.getStatusLineManager().setMessage(e.getMessage());
            }
            dialog.certificate = MacKeychainStore.getCertificateInfo(AppConfig.certificateAlias);
        } else if (AppConfig.storeType.equals("PKCS12 KEYSTORE FILE")) {
            try {
                Pkcs12KeyStore.loadPkcs12KeyStore();
            } catch (Exception e) {
                this.signer.getStatusLineManager().setMessage(e.getMessage());
            }
            dialog.certificate = Pkcs12KeyStore.getCertificateInfo(AppConfig.certificateAlias);
        } else {
            try {
                Pkcs11KeyStore.loadPkcs11KeyStore();
            } catch (Exception e) {
                this.signer.getStatusLineManager().setMessage(e.getMessage());
            }
            dialog.certificate = Pkcs11KeyStore.getCertificateInfo(AppConfig.certificateAlias);
            Pkcs11KeyStore.removeProvider();
        }
        dialog.show();
    }
}
