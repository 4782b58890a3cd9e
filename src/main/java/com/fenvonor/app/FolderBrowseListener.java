/*
 * Lets the user pick an output folder, then rewrites the signed-file path so it keeps its file
 * name but points into the chosen folder.
 */
package com.fenvonor.app;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Text;

final class FolderBrowseListener extends SelectionAdapter {

	private MyPDFSigner UI;

	private final Text signedText;
	private final String os;

	FolderBrowseListener(final MyPDFSigner UI, final Text aSignedText, final String aOS) {
		super();
		this.UI = UI;
		signedText = aSignedText;
		os = aOS;
	}

	@Override
	public final void widgetSelected(final SelectionEvent event) {
		
		DirectoryDialog signedFolderSelect = new DirectoryDialog(UI.getShell());
		String signedFolder = signedFolderSelect.open();
		// open() returns null when the dialog is cancelled, and the field is then left unchanged.
		if (signedFolder != null) {

			// The trailing separator is stripped because the part kept from the old path already
			// starts with one.
			if (signedFolder.endsWith("\\") || signedFolder.endsWith("/")) {
				signedFolder = signedFolder.substring(0, signedFolder.length() - 1);
			}

			// The old path is cut at its last separator, which is a backslash on Windows and a
			// slash elsewhere. For example, the folder C:\out\ becomes C:\out, and with an old
			// path of C:\in\a.pdf the field becomes C:\out\a.pdf.
			if (signedText.getText().length() > 0) {
				int loc = -1;
				if (os.startsWith("Windows")) {
					loc = signedText.getText().lastIndexOf("\\");
				}
				else {
					loc = signedText.getText().lastIndexOf("/");
				}
				signedText.setText(signedFolder + signedText.getText().substring(loc));
			}
			else {
				signedText.setText(signedFolder);
			}
		}

	}

}
