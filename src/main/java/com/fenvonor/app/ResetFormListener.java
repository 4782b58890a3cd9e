/*
 * Returns the signing form to its empty starting state when the attached control is selected. It
 * clears the path and metadata fields, unchecks the certify, visible and timestamp options, and
 * disables the view, folder and sign buttons until another file is chosen. The signature contact,
 * reason and location fields are not among the controls it holds, so their values survive a reset.
 */
package com.fenvonor.app;

import com.fenvonor.license.AppConfig;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

final class ResetFormListener extends SelectionAdapter {
    private MyPDFSigner signer;
    private final Text inputFileText;
    private final Text outputFileText;
    private final Text titleText;
    private final Text authorText;
    private final Text subjectText;
    private final Text keywordsText;
    private final Button certifyButton;
    private final Button visibleButton;
    private final Button timeStampButton;
    private final Button viewOriginalButton;
    private final Button signedFolderButton;
    private final Button viewSignedButton;
    private final Button signButton;

    ResetFormListener(MyPDFSigner signer, Text inputFileText, Text outputFileText, Text titleText, Text authorText,
                      Text subjectText, Text keywordsText, Button certifyButton, Button visibleButton,
                      Button timeStampButton, Button viewOriginalButton, Button signedFolderButton,
                      Button viewSignedButton, Button signButton) {
        this.signer = signer;
        this.inputFileText = inputFileText;
        this.outputFileText = outputFileText;
        this.titleText = titleText;
        this.authorText = authorText;
        this.subjectText = subjectText;
        this.keywordsText = keywordsText;
        this.certifyButton = certifyButton;
        this.visibleButton = visibleButton;
        this.timeStampButton = timeStampButton;
        this.viewOriginalButton = viewOriginalButton;
        this.signedFolderButton = signedFolderButton;
        this.viewSignedButton = viewSignedButton;
        this.signButton = signButton;
    }

    public final void widgetSelected(SelectionEvent event) {
        this.inputFileText.setText("");
        this.outputFileText.setText("");
        this.titleText.setText("");
        this.authorText.setText("");
        this.subjectText.setText("");
        this.keywordsText.setText("");
        this.certifyButton.setSelection(false);
        this.visibleButton.setSelection(false);
        this.timeStampButton.setSelection(false);
        // BrowseFileListener re-enables its view-original, signed-folder and sign buttons when a
        // file is picked, and it leaves view-signed disabled.
        this.viewOriginalButton.setEnabled(false);
        this.signedFolderButton.setEnabled(false);
        this.viewSignedButton.setEnabled(false);
        this.signButton.setEnabled(false);
        // The status line is cleared only when a certificate alias is set. With an empty alias,
        // the "Please configure a certificate." prompt stays visible.
        if (!AppConfig.certificateAlias.isEmpty()) {
            this.signer.getStatusLineManager().setMessage("");
        }

    }
}
