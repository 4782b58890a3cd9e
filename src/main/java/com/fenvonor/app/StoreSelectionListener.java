/*
 * Records which key store the user picks in the combo and drops the certificate choice that
 * belonged to the previous store. The storeNames array must line up index for index with the combo
 * items, because the selection index is used to look up the name.
 */
package com.fenvonor.app;

import com.fenvonor.license.AppConfig;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;

final class StoreSelectionListener extends SelectionAdapter {
    private MyPDFSigner signer;
    private final String[] storeNames;
    private final Combo storeCombo;
    private final Label certificateLabel;
    private final Button displayButton;
    private final Button browseButton;

    StoreSelectionListener(MyPDFSigner signer, String[] storeNames, Combo storeCombo, Label certificateLabel,
                           Button displayButton, Button browseButton) {
        this.signer = signer;
        this.storeNames = storeNames;
        this.storeCombo = storeCombo;
        this.certificateLabel = certificateLabel;
        this.displayButton = displayButton;
        this.browseButton = browseButton;
    }

    public final void widgetSelected(SelectionEvent event) {
        // Only reset the certificate when a different store is chosen
        if (AppConfig.storeName.isEmpty()
                || !AppConfig.storeName.equals(this.storeNames[this.storeCombo.getSelectionIndex()])) {
            // An empty stored name always counts as a change. Choosing a different store clears
            // the alias and persists both values through AppConfig.save() before the label and
            // buttons are updated. Reselecting the current store leaves everything as it is.
            AppConfig.storeName = this.storeNames[this.storeCombo.getSelectionIndex()];
            AppConfig.certificateAlias = "";
            AppConfig.save();
            this.certificateLabel.setText(AppConfig.certificateAlias);
            this.displayButton.setEnabled(false);
            this.browseButton.setEnabled(false);
            this.signer.getStatusLineManager().setMessage("Please configure a certificate.");
        }
    }
}
