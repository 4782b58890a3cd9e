/*
 * Opens the signature profile dialog, parented to the main window's shell, each time the button is
 * clicked.
 */
package com.fenvonor.app;

import com.fenvonor.dialog.SignatureProfileDialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

// open up the signature profile dialog 
final class ProfileListener extends SelectionAdapter {

	private MyPDFSigner UI;

	ProfileListener(final MyPDFSigner UI) {
		super();
		this.UI = UI;
	}

	@Override
	public final void widgetSelected(final SelectionEvent event) {

		// A new dialog object is built on each click.
		SignatureProfileDialog profileDialog = new SignatureProfileDialog(UI.getShell());
		profileDialog.show();

	}

}
