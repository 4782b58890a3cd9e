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
    private final Text titleText;
    private final Text authorText;
    private final Text subjectText;
    private final Button visibleButton;
    private final Button certifiedButton;
    private final Text reasonText;
    private final Text locationText;
    private final Text contactText;
    private final Text passwordText;
    private final Button lockButton;
    private final Button openSignedButton;
    private final Button signButton;

    SignDocumentListener(MyPDFSigner signer, Text inputFileText, Text outputFileText, Text titleText,
                         Text authorText, Text subjectText, Button visibleButton, Button certifiedButton,
                         Text reasonText, Text locationText, Text contactText, Text passwordText,
                         Button lockButton, Button openSignedButton, Button signButton) {
        this.signer = signer;
        this.inputFileText = inputFileText;
        this.outputFileText = outputFileText;
        this.titleText = titleText;
        this.authorText = authorText;
        this.subjectText = subjectText;
        this.visibleButton = visibleButton;
        this.certifiedButton = certifiedButton;
        this.reasonText = reasonText;
        this.locationText = locationText;
        this.contactText = contactText;
        this.passwordText = passwordText;
        this.lockButton = lockButton;
        this.openSignedButton = openSignedButton;
        this.signButton = signButton;
    }

    public final void widgetSelected(SelectionEvent event) {
        this.signer.getStatusLineManager().setMessage("Interfacing with card. Please wait...");
        try {
            if (AppConfig.storeName.equals("PKCS11 SECURITY DEVICE")
                    && (AppConfig.pkcs11Library.contains("opensc-pkcs11") || AppConfig.usePinCallback)) {
                Pkcs11KeyStore.relogin();
            }
            PdfSignatureConfig.signPdf(this.inputFileText.getText(), this.outputFileText.getText(),
                    this.titleText.getText(), this.authorText.getText(), this.subjectText.getText(),
                    this.visibleButton.getSelection(), this.certifiedButton.getSelection(),
                    this.reasonText.getText(), this.locationText.getText(), this.contactText.getText(),
                    this.passwordText.getText(), this.lockButton.getSelection());
            this.openSignedButton.setEnabled(true);
            this.signButton.setEnabled(false);
            this.signer.getStatusLineManager().setMessage("Document signed");
        } catch (Exception e) {
            this.signer.getStatusLineManager().setMessage(e.getMessage());
        }
    }
}
