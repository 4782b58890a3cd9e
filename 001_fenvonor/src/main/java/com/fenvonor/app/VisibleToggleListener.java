package com.fenvonor.app;

import com.fenvonor.dialog.VisibleSignatureDialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

// open up the visible signature profile dialog 
final class VisibleToggleListener extends SelectionAdapter {

	private MyPDFSigner UI;

	private final Button xVisibleCheckbox;
	private final Text xOriginalText;

	VisibleToggleListener(final MyPDFSigner UI, final Button aVisibleCheckbox, final Text aOriginalText) {
		super();
		this.UI = UI;
		xVisibleCheckbox = aVisibleCheckbox;
		xOriginalText = aOriginalText;
	}

	@Override
	public final void widgetSelected(final SelectionEvent event) {

		if (xVisibleCheckbox.getSelection()) {
			String originalPDF = xOriginalText.getText().toString();
			if (!originalPDF.isEmpty()) {
				VisibleSignatureDialog visibleDialog = new VisibleSignatureDialog(UI.getShell());

				// allow prelim info for signature dialog to be seeded
				VisibleSignatureDialog.pdfPath = xOriginalText.getText().toString();

				visibleDialog.show();
			}
		}
	}

}
