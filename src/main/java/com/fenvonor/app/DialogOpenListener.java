/*
 * Opens a TsaConfigDialog over the signer's shell each time the attached control is selected,
 * keeping no state beyond the signer reference.
 */
package com.fenvonor.app;

import com.fenvonor.dialog.TsaConfigDialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class DialogOpenListener extends SelectionAdapter {
    private MyPDFSigner signer;

    DialogOpenListener(MyPDFSigner signer) {
        this.signer = signer;
    }

    public final void widgetSelected(SelectionEvent event) {
        TsaConfigDialog dialog = new TsaConfigDialog(this.signer.getShell());
        dialog.show();
    }
}
