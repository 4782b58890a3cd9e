/*
 * Brings the main window in line with the shared AppConfig values each time its shell is
 * activated. The certificate label and the TSA URL label are compared with the stored values. They
 * are updated, together with the buttons and checkbox that depend on them, only when they differ.
 * The contact, reason and location fields are refreshed only while AppConfig.settingsChanged is
 * set.
 */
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
    private final Button displayButton;
    private final Button browseButton;
    private final Label tsaUrlLabel;
    private final Button tsaCheckbox;
    private final Text contactText;
    private final Text reasonText;
    private final Text locationText;

    ShellActivationListener(MyPDFSigner signer, Label certificateLabel, Button displayButton, Button browseButton,
                            Label tsaUrlLabel, Button tsaCheckbox, Text contactText, Text reasonText,
                            Text locationText) {
        this.signer = signer;
        this.certificateLabel = certificateLabel;
        this.displayButton = displayButton;
        this.browseButton = browseButton;
        this.tsaUrlLabel = tsaUrlLabel;
        this.tsaCheckbox = tsaCheckbox;
        this.contactText = contactText;
        this.reasonText = reasonText;
        this.locationText = locationText;
    }

    public final void shellActivated(ShellEvent event) {
        // Comparing with the label text avoids redoing the updates on every activation. An empty
        // alias disables the display and browse buttons and asks for a certificate.
        if (!AppConfig.certificateAlias.equals(this.certificateLabel.getText().toString())) {
            this.certificateLabel.setText(AppConfig.certificateAlias);
            if (!AppConfig.certificateAlias.isEmpty()) {
                this.displayButton.setEnabled(true);
                this.browseButton.setEnabled(true);
                this.signer.getStatusLineManager().setMessage("");
            } else {
                this.displayButton.setEnabled(false);
                this.browseButton.setEnabled(false);
                this.signer.getStatusLineManager().setMessage("Please configure a certificate.");
            }
        }

        if (!AppConfig.tsaUrl.equals(this.tsaUrlLabel.getText().toString())) {
            this.tsaUrlLabel.setText(AppConfig.tsaUrl);
            // An empty TSA URL also unchecks the checkbox, so it cannot stay selected while
            // disabled.
            if (AppConfig.tsaUrl.isEmpty()) {
                this.tsaCheckbox.setSelection(false);
                this.tsaCheckbox.setEnabled(false);
            } else {
                this.tsaCheckbox.setEnabled(true);
            }
        }

        if (AppConfig.settingsChanged) {
            // The flag is reset before the fields are copied. Each settings change therefore
            // overwrites the fields only once, and later user edits survive further activations.
            AppConfig.settingsChanged = false;
            if (!AppConfig.signatureContact.equals(this.contactText.getText())) {
                this.contactText.setText(AppConfig.signatureContact);
            }

            if (!AppConfig.signatureReason.equals(this.reasonText.getText())) {
                this.reasonText.setText(AppConfig.signatureReason);
            }

            if (!AppConfig.signatureLocation.equals(this.locationText.getText())) {
                this.locationText.setText(AppConfig.signatureLocation);
            }

        }
    }
}
