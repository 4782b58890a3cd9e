/*
 * Signs the chosen PDF when the sign control is selected. It reads every path, signature and
 * metadata field, plus the certify, visible and timestamp selections, and passes them to
 * PdfSignatureConfig.signPdf in one call. On success it enables the open-signed button, disables
 * the signed-folder button and reports "Document signed". If any exception occurs, its message
 * goes to the status line instead and the buttons keep their state.
 */
package com.fenvonor.app;

import com.fenvonor.keystore.Pkcs11KeyStore;
import com.fenvonor.license.AppConfig;
import com.fenvonor.pdf.PdfSignatureConfig;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

final class SignDocumentListener extends SelectionAdapter {
    private MyPDFSigner signer;
    private final Text inputFileText;
    private final Text outputFileText;
    private final Text locationText;
    private final Text reasonText;
    private final Text contactText;
    private final Button certifyButton;
    private final Button visibleButton;
    private final Text titleText;
    private final Text authorText;
    private final Text subjectText;
    private final Text keywordsText;
    private final Button timeStampButton;
    private final Button openSignedButton;
    private final Button signedFolderButton;

    SignDocumentListener(MyPDFSigner signer, Text inputFileText, Text outputFileText, Text locationText,
                         Text reasonText, Text contactText, Button certifyButton, Button visibleButton,
                         Text titleText, Text authorText, Text subjectText, Text keywordsText,
                         Button timeStampButton, Button openSignedButton, Button signedFolderButton) {
        this.signer = signer;
        this.inputFileText = inputFileText;
        this.outputFileText = outputFileText;
        this.locationText = locationText;
        this.reasonText = reasonText;
        this.contactText = contactText;
        this.certifyButton = certifyButton;
        this.visibleButton = visibleButton;
        this.titleText = titleText;
        this.authorText = authorText;
        this.subjectText = subjectText;
        this.keywordsText = keywordsText;
        this.timeStampButton = timeStampButton;
        this.openSignedButton = openSignedButton;
        this.signedFolderButton = signedFolderButton;
    }

    public final void widgetSelected(SelectionEvent event) {
        // signPdf runs on this handler's thread, so this wait message stays up until it returns.
        // The message is then replaced by the success or error text.
        this.signer.getStatusLineManager().setMessage("Interfacing with card. Please wait...");
        try {
            // A fresh PKCS11 login is forced only for the PKCS11 store, and only when the library
            // path contains opensc-pkcs11 or the PIN callback option is on. Every other case goes
            // straight to signing.
            if (AppConfig.storeName.equals("PKCS11 SECURITY DEVICE")
                    && (AppConfig.pkcs11Library.contains("opensc-pkcs11") || AppConfig.usePinCallback)) {
                Pkcs11KeyStore.relogin();
            }
            // The arguments must follow signPdf's parameter order exactly. Most of them are plain
            // strings, so a swap would still compile but would write values into the wrong fields.
            PdfSignatureConfig.signPdf(this.inputFileText.getText(), this.outputFileText.getText(),
                    this.locationText.getText(), this.reasonText.getText(), this.contactText.getText(),
                    this.certifyButton.getSelection(), this.visibleButton.getSelection(),
                    this.titleText.getText(), this.authorText.getText(), this.subjectText.getText(),
                    this.keywordsText.getText(), this.timeStampButton.getSelection());
            this.openSignedButton.setEnabled(true);
            this.signedFolderButton.setEnabled(false);
            this.signer.getStatusLineManager().setMessage("Document signed");
        } catch (Exception e) {
            // A failed relogin also ends up here, so signing is skipped and only the exception
            // message is shown.
            this.signer.getStatusLineManager().setMessage(e.getMessage());
        }
    }
}
