/*
 * Opens the certificate configuration dialog that matches the key store named in
 * AppConfig.storeName, parented to the main window's shell. The store name is read on each click
 * rather than cached in the listener.
 */
package com.fenvonor.app;

import com.fenvonor.dialog.CertificateConfigAltDialog;
import com.fenvonor.dialog.CertificateConfigDialog;
import com.fenvonor.dialog.Pkcs11ConfigDialog;
import com.fenvonor.dialog.Pkcs12ConfigDialog;
import com.fenvonor.license.AppConfig;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class CertificateChangeListener extends SelectionAdapter {

	private MyPDFSigner UI;

	CertificateChangeListener(final MyPDFSigner UI) {
		super();
		this.UI = UI;
	}

	@Override
	public final void widgetSelected(final SelectionEvent event) {

		// check which store has been selected
		if (AppConfig.storeName.equals("WINDOWS CERTIFICATE STORE")) {
			// Launch Windows Certificate Config Dialog
			CertificateConfigAltDialog winDialog = new CertificateConfigAltDialog(UI.getShell());
			winDialog.show();
		}
		else if (AppConfig.storeName.equals("APPLE KEYCHAIN STORE")) {
			// Launch Apple Certificate Config Dialog
			CertificateConfigDialog appleDialog = new CertificateConfigDialog(UI.getShell());
			appleDialog.show();
		}
		else if (AppConfig.storeName.equals("PKCS12 KEYSTORE FILE")) {
			// Launch PKCS12 Config Dialog
			Pkcs12ConfigDialog pkcs12Dialog = new Pkcs12ConfigDialog(UI.getShell());
			pkcs12Dialog.show();
		}
		else {
			// Launch PKCS11 Config Dialog
			Pkcs11ConfigDialog pkcs11Dialog = new Pkcs11ConfigDialog(UI.getShell());
			pkcs11Dialog.show();
		}

	}

}
