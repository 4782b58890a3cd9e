package com.fenvonor.dialog;

import com.fenvonor.license.AppConfig;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Selection listener for the save details button */
final class SaveDetailsListener
    extends SelectionAdapter {

    // Control with the signature location
    private final Text locationText;

    // Control with the signature reason
    private final Text reasonText;

    // Control with the signature contact
    private final Text contactText;

    // Control with the visible signature rectangle
    private final Text rectangleText;

    // Control with the visible signature image path
    private final Text imageText;

    // Control with the visible signature template
    private final Text templateText;

    // Control with the visible signature page
    private final Text pageText;

    // Dialog being closed
    private final Shell      shell;

    /** Listener constructor
     * @param owner Dialog object issuing this call
     * @param location control holding the signature location
     * @param reason control holding the signature reason
     * @param contact control holding the signature contact
     * @param rectangle control holding the signature rectangle
     * @param image control holding the signature image path
     * @param template control holding the signature template
     * @param page control holding the signature page
     * @param dlgShell shell instance of the dialog being closed
     */
    /* default */ SaveDetailsListener(final SignatureProfileDialog owner,
                                      final Text location, final Text reason,
                                      final Text contact, final Text rectangle, final Text image,
                                      final Text template, final Text page, final Shell dlgShell) {
        // The owner dialog is not kept; the listener works only on the given controls and shell.
        this.locationText = location;
        this.reasonText = reason;
        this.contactText = contact;
        this.rectangleText = rectangle;
        this.imageText = image;
        this.templateText = template;
        this.pageText = page;
        this.shell = dlgShell;
    }

    /** Button selection event listener
     * @param selEvent unused
     */
    public void widgetSelected(final SelectionEvent selEvent) {

        // Save the user input to application settings
        AppConfig.signatureLocation = locationText.getText().toString();
        // These are static settings shared by the whole application, so they change everywhere
        // before save() runs.
        AppConfig.signatureReason = reasonText.getText().toString();
        AppConfig.signatureContact = contactText.getText().toString();
        AppConfig.signatureRectangle = rectangleText.getText().toString();
        AppConfig.signatureImagePath = imageText.getText().toString();
        AppConfig.signatureTemplate = templateText.getText().toString();
        AppConfig.signaturePage = pageText.getText().toString();
        // The flag is raised before save() and before the profile is applied.
        AppConfig.settingsChanged = true;
       	AppConfig.save();
        
        // Apply new settings only if an image is given
        if (!AppConfig.signatureImagePath.isEmpty()) {
            AppConfig.applySavedProfile();
        }
        
        // The parent shell is activated before this one closes, so focus goes back to the owning
        // window.
        shell.getParent().getShell().setActive();
        shell.close();
    }

}
