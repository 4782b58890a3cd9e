package com.fenvonor.dialog;

import com.fenvonor.license.AppConfig;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Selection listener for the save details button */
final class SaveDetailsListener
    extends SelectionAdapter {

    // Control with the applicant certificate name
    private final Text nameText;

    // Control with the applicant certificate email address
    private final Text emailText;

    // Control with the applicant certificate organization
    private final Text orgText;

    // Control with the applicant certificate country
    private final Text countryText;

    // Control with the applicant certificate state
    private final Text stateText;

    // Control with the applicant certificate city name
    private final Text cityText;

    // Control with the applicant certificate Zip Code
    private final Text zipText;

    // Dialog being closed
    private final Shell      shell;

    /** Listener constructor
     * @param owner Dialog object issuing this call
     * @param name control holding the applicant certificate name
     * @param email control holding the email address
     * @param org control holding the organizations name
     * @param country control holding the country name
     * @param state control holding the state name
     * @param city control holding the city name
     * @param postal control holding the Zip Code
     * @param dlgShell shell instance of the dialog being closed
     */
    /* default */ SaveDetailsListener(final SignatureProfileDialog owner,
                                      final Text name, final Text email,
                                      final Text org, final Text country, final Text state,
                                      final Text city, final Text postal, final Shell dlgShell) {
        this.nameText = name;
        this.emailText = email;
        this.orgText = org;
        this.countryText = country;
        this.stateText = state;
        this.cityText = city;
        this.zipText = postal;
        this.shell = dlgShell;
    }

    /** Button selection event listener
     * @param selEvent unused
     */
    public void widgetSelected(final SelectionEvent selEvent) {

        // Save the user input to application settings
        AppConfig.signatureLocation = nameText.getText().toString();
        AppConfig.signatureReason = emailText.getText().toString();
        AppConfig.signatureContact = orgText.getText().toString();
        AppConfig.signatureRectangle = countryText.getText().toString();
        AppConfig.signatureImagePath = stateText.getText().toString();
        AppConfig.signatureTemplate = cityText.getText().toString();
        AppConfig.signaturePage = zipText.getText().toString();
        AppConfig.settingsChanged = true;
       	AppConfig.save();
        
        // Apply new settings only if a state is given
        if (!AppConfig.signatureImagePath.isEmpty()) {
            AppConfig.applyCertificateDetails();
        }
        
        shell.getParent().getShell().setActive();
        shell.close();
    }

}
