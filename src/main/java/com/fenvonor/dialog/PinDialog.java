/*
 * Asks the user for a smart card PIN in a modal window. show() reloads the application settings
 * first, so the message can state the slot index they hold, warning that a PIN for another slot
 * may lock the card. The window holds an icon, that message, a masked PIN field and OK and Cancel
 * buttons. OK is wired to PinConfirmListener with the PIN field and shell, and Cancel to
 * PinCancelListener with the shell. show() centres the window over its parent, blocks in its own
 * event loop until the shell is disposed, then frees the icon.
 */
package com.fenvonor.dialog;

import com.fenvonor.license.AppConfig;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** SWT Dialog asking for the smart card PIN. */
public final class PinDialog extends Dialog {

    /** Constructor.
     * @param parent the parent of this dialog
     */
    public PinDialog(final Shell parent) {
        // The public constructor always asks for a titled, application-modal window.
        this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    /** Constructor.
     * @param parent the parent of this dialog
     * @param style unused
     */
    private PinDialog(final Shell parent, final int style) {
        // The style argument is not used; the fixed flags go straight to the superclass.
        super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        final String title = " - PIN Entry";
        // The window title becomes the application name followed by " - PIN Entry".
        this.setText(AppConfig.appName + title);
    }

    /** Shows the dialog window. */
    public void show() {

        // getStyle() returns the flags given to super, so the shell blocks input to the
        // application's other windows while open.
        final Shell shell = new Shell(getParent(), getStyle());
        shell.setText(getText());
        final PinDialog dialog = this;

        // Loads application settings
        AppConfig.load();

        // Global container layout
        final RowLayout rootLayout = new RowLayout(SWT.VERTICAL);
        // With fill set, the input group and the button row are stretched to the same width.
        rootLayout.fill = true;
        shell.setLayout(rootLayout);

        // Group container for user inputs 
        final Group grpCredentials = new Group(shell, SWT.NONE);
        grpCredentials.setText("PIN Entry");
        // Create layout for credentials grouping
        final GridLayout gridLayout = new GridLayout();
        // Two columns pair widgets in creation order: the icon with the message, then the "PIN:"
        // label with the input field.
        gridLayout.numColumns = 2;
        grpCredentials.setLayout(gridLayout);       

        // Icon in the password dialog
        final Label image = new Label(grpCredentials, SWT.NONE);
        // The image path is relative, so it resolves against the process's working directory; the
        // image is not owned by the label and is freed after the event loop.
        final Image icon = new Image(null, "images/mypdfsigner64x64.png");
        image.setImage(icon);

        // Get font metrics for width measure, then dispose of the GC
        final GC gc = new GC(image);
        final FontMetrics fmetrics = gc.getFontMetrics();
        // Widths are counted in average characters; at 7 pixels each, buttons get 84 pixels.
        final int charWidth = fmetrics.getAverageCharWidth();
        final int buttonWidth = charWidth * 12;
        gc.dispose();

        GridData gridData1 = new GridData();
        gridData1.horizontalAlignment = SWT.RIGHT;
        image.setLayoutData(gridData1);

        // Message informing slot used by the PIN and remember-PIN disclaimer
        final String infoText = "Your card requires a PIN to login (to retrieve aliases and certificates) and to sign documents." +
                                "\nIMPORTANT: the PIN corresponds to slot " + AppConfig.slotListIndex +
                                ". Using a PIN for a different slot may lock your PIN." +
                                "\nNote: the PIN will be remembered for this session only.";

        // Info
        final Label message = new Label(grpCredentials, SWT.SINGLE | SWT.WRAP | SWT.TOP);
        message.setText (infoText);
        GridData gridData2 = new GridData();
        // The message is held to 60 characters (420 pixels at 7 each) so it wraps, and it takes
        // any spare space in both directions.
        gridData2.widthHint = charWidth * 60;
        gridData2.grabExcessHorizontalSpace = true;
        gridData2.horizontalAlignment = SWT.FILL;
        gridData2.grabExcessVerticalSpace = true;
        gridData2.verticalAlignment = SWT.FILL;
        message.setLayoutData(gridData2);

        // PIN field label
        final Label pinLabel = new Label(grpCredentials, SWT.NONE);
        pinLabel.setText("PIN:");
        GridData gridData3 = new GridData();
        gridData3.horizontalAlignment = SWT.RIGHT;
        pinLabel.setLayoutData(gridData3);

        // PIN field input
        final Text pinText = new Text(grpCredentials, SWT.PASSWORD | SWT.BORDER);
        GridData gridData4 = new GridData();
        // A 15-character width hint sizes the PIN field independently of the text typed into it.
        gridData4.widthHint = charWidth * 15;
        pinText.setLayoutData(gridData4);
        
        // Group container for buttons
        final Composite grpButtons = new Composite(shell, SWT.NONE);
        final GridLayout grpButtonsLayout = new GridLayout();
        grpButtonsLayout.numColumns = 2;
        // Equal columns give both buttons the same cell width; right-aligning OK in its cell
        // places it next to Cancel.
        grpButtonsLayout.makeColumnsEqualWidth = true;
        grpButtons.setLayout(grpButtonsLayout);

        // OK button 
        final Button okButton = new Button(grpButtons, SWT.PUSH);
        okButton.setText("OK");
        GridData gridData6 = new GridData();
        gridData6.widthHint = buttonWidth;
        gridData6.grabExcessHorizontalSpace = true;
        gridData6.horizontalAlignment = SWT.RIGHT;
        okButton.setLayoutData(gridData6);
        okButton.addSelectionListener(new PinConfirmListener(dialog, pinText, shell));

        // Cancel button
        final Button closeButton = new Button(grpButtons, SWT.PUSH);
        closeButton.setText("Cancel");
        GridData gridData7 = new GridData();
        gridData7.widthHint = buttonWidth;
        closeButton.setLayoutData(gridData7);
        closeButton.addSelectionListener(new PinCancelListener(dialog, shell));

        // Sets OK as the default button
        shell.setDefaultButton(okButton);

        // Sets the dialog window specific size
        shell.pack();

        // Center the new shell in relation to the Main shell
        final Rectangle parentSize = getParent().getBounds();
        final Rectangle mySize = shell.getBounds();

        // This centres the window on the parent; for a parent at y 50 and 800 high and a window
        // 300 high, y is (800 - 300) / 2 + 50 = 300.
        final int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
        final int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

        shell.setLocation(new Point(locationX, locationY));
        shell.open();

        final Display display = getParent().getDisplay();
        // The loop dispatches events, or sleeps when none are waiting, until the shell is
        // disposed, by the title-bar close button or otherwise.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // The icon is disposed only after the loop ends, since the label shows it until the shell
        // is gone.
        icon.dispose();
    }

}
