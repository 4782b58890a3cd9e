/*
 * Opens the visible-signature dialog when the Visible checkbox becomes checked and an original PDF
 * path has been entered.
 */
package com.fenvonor.app;

import com.fenvonor.dialog.VisibleSignatureDialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

// open up the visible signature profile dialog 
final class VisibleToggleListener extends SelectionAdapter {

	private MyPDFSigner UI;

	private final Button visibleCheckbox;
	private final Text originalText;

	VisibleToggleListener(final MyPDFSigner UI, final Button aVisibleCheckbox, final Text aOriginalText) {
		super();
		this.UI = UI;
		visibleCheckbox = aVisibleCheckbox;
		originalText = aOriginalText;
	}

	@Override
	public final void widgetSelected(final SelectionEvent event) {

		// Unchecking does nothing. An empty path skips the dialog but leaves the box checked.
		if (visibleCheckbox.getSelection()) {
			String originalPDF = originalText.getText().toString();
			if (!originalPDF.isEmpty()) {
				VisibleSignatureDialog visibleDialog = new VisibleSignatureDialog(UI.getShell());

				// allow prelim info for signature dialog to be seeded
				VisibleSignatureDialog.pdfPath = originalText.getText().toString();

				// pdfPath is a static field, set before show() so the dialog receives the current
				// path. It is read again from the field rather than reusing originalPDF.
				visibleDialog.show();
			}
		}
	}

}
