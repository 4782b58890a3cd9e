package com.fenvonor.app;

import com.fenvonor.license.AppConfig;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

final class ShellActivationListener extends ShellAdapter {
    private MyPDFSigner signer;
    private final Label certificateLabel;
    private final Button certButton;
    private final Button viewButton;
    private final Label pinLabel;
    private final Button rememberButton;
    private final Text titleText;
    private final Text authorText;
    private final Text keywordsText;

    ShellActivationListener(MyPDFSigner signer, Label certificateLabel, Button certButton, Button viewButton,
                            Label pinLabel, Button rememberButton, Text titleText, Text authorText,
                            Text keywordsText) {
        this.signer = signer;
        this.certificateLabel = certificateLabel;
        this.certButton = certButton;
        this.viewButton = viewButton;
        this.pinLabel = pinLabel;
        this.rememberButton = rememberButton;
        this.titleText = titleText;
        this.authorText = authorText;
        this.keywordsText = keywordsText;
    }

    public final void shellActivated(ShellEvent event) {
        if (!AppConfig.certificateAlias.equals(this.certificateLabel.getText().toString())) {
            this.certificateLabel.setText(AppConfig.certificateAlias);
            if (!AppConfig.certificateAlias.isEmpty()) {
                this.certButton.setEnabled(true);
                this.viewButton.setEnabled(true);
                this.signer.getStatusLineManager().setMessage("");
            } else {
                this.certButton.setEnabled(false);
                this.viewButton.setEnabled(false);
                this.signer.getStatusLineManager().setMessage("Please configure a certificate.");
            }
        }

        if (!AppConfig.tsaUrl.equals(this.pinLabel.getText().toString())) {
            this.pinLabel.setText(AppConfig.tsaUrl);
            if (AppConfig.tsaUrl.isEmpty()) {
                this.rememberButton.setSelection(false);
                this.rememberButton.setEnabled(false);
            } else {
                this.rememberButton.setEnabled(true);
            }
        }

        if (AppConfig.settingsChanged) {
            AppConfig.settingsChanged = false;
            if (!AppConfig.signatureContact.equals(this.titleText.getText())) {
                this.titleText.setText(AppConfig.signatureContact);
            }

            if (!AppConfig.signatureReason.equals(this.authorText.getText())) {
                this.authorText.setText(AppConfig.signatureReason);
            }

            if (!AppConfig.signatureLocation.equals(this.keywordsText.getText())) {
                this.keywordsText.setText(AppConfig.signatureLocation);
            }

        }
    }
}
