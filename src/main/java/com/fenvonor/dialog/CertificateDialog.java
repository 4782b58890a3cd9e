/*
 * Shows a modal window with one certificate's issuer, subject, serial number and validity dates.
 * The caller must assign certificate before calling show(), since show() reads its alias and five
 * text fields. show() builds the widgets, packs the window, centres it over the parent shell and
 * then runs its own event loop, so the call does not return until the window is disposed. The OK
 * button is wired to CertificateOkListener with this dialog and its shell.
 */
package com.fenvonor.dialog;

import com.fenvonor.license.AppConfig;
import com.fenvonor.license.CertificateInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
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

/** SWT Dialog showing the details of a given certificate. */
public final class CertificateDialog extends Dialog {

    // This must be set before launching the certificate dialog
    public CertificateInfo certificate = null;

    /**
     * Constructor
     * @param parent the parent of this dialog
     */
    public CertificateDialog(final Shell parent) {
        // The public constructor always asks for a titled, application-modal window.
        this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    /**
     * Constructor
     * @param parent the parent of this dialog
     * @param style unused
     */
    private CertificateDialog(final Shell parent, final int style) {
        // The style argument is not used; the same fixed flags are passed straight to the
        // superclass.
        super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        final String title = " - Certificate Detail";
        // The window title becomes the application name followed by " - Certificate Detail".
        this.setText(AppConfig.appName + title);
    }

    /** Show the dialog window. */
    public void show() {

        // getStyle() returns the flags given to super, so the shell blocks input to the
        // application's other windows while open.
        final Shell shell = new Shell(getParent(), getStyle());
        shell.setText(getText());
        final CertificateDialog dialog = this;

        // Global container layout
        final RowLayout rootLayout = new RowLayout(SWT.VERTICAL);
        // With fill set, the detail group and the button row are stretched to the same width in
        // the vertical row layout.
        rootLayout.fill = true;
        shell.setLayout(rootLayout);

        // Group container for certificate details
        final Group certGroup = new Group(shell, SWT.NONE);
        // A null certificate throws a NullPointerException here, before any window is shown.
        certGroup.setText(certificate.alias);

        // Get font metrics for width measure, then dispose of the GC
        final GC gc = new GC(certGroup);
        // Widths are counted in average characters so the layout scales with the font; with a
        // 7-pixel average, buttons get 84 pixels and value fields 560.
        final FontMetrics fmetrics = gc.getFontMetrics();
        final int charWidth = fmetrics.getAverageCharWidth();
        final int buttonWidth = charWidth * 12;
        final int valueWidth = charWidth * 80;
        gc.dispose();

        // Create layout for certificates group
        final GridLayout certGridLayout = new GridLayout();
        // Two columns mean each label and value, added in turn, fill one row, so creation order
        // sets which value sits beside which caption.
        certGridLayout.numColumns = 2;
        certGroup.setLayout(certGridLayout);

        // Issuer label
        final Label issuerLabel = new Label(certGroup, SWT.NONE);
        issuerLabel.setText("Issuer:");
        GridData gridData1 = new GridData();
        // The issuer and subject labels sit at the top of their rows so they line up with the
        // first line of a value that wraps.
        gridData1.verticalAlignment = SWT.TOP;
        gridData1.horizontalAlignment = SWT.RIGHT;
        issuerLabel.setLayoutData(gridData1);

        // Issuer value
        final Label issuerValue = new Label(certGroup, SWT.WRAP | SWT.BORDER);
        issuerValue.setText(certificate.issuer);
        GridData gridData2 = new GridData();
        // A fixed width hint lets SWT.WRAP break a long distinguished name over several lines
        // instead of widening the window.
        gridData2.widthHint = valueWidth;
        issuerValue.setLayoutData(gridData2);

        // Subject label
        final Label subjectLabel = new Label(certGroup, SWT.NONE);
        subjectLabel.setText("Subject:");
        GridData gridData3 = new GridData();
        gridData3.verticalAlignment = SWT.TOP;
        gridData3.horizontalAlignment = SWT.RIGHT;
        subjectLabel.setLayoutData(gridData3);

        // Subject value
        final Label subjectValue = new Label(certGroup, SWT.WRAP | SWT.BORDER);
        subjectValue.setText(certificate.subject);
        GridData gridData4 = new GridData();
        gridData4.widthHint = valueWidth;
        subjectValue.setLayoutData(gridData4);

        // Serial number label
        final Label serialLabel = new Label(certGroup, SWT.NONE);
        serialLabel.setText("Serial Number:");
        GridData gridData5 = new GridData();
        gridData5.horizontalAlignment = SWT.RIGHT;
        serialLabel.setLayoutData(gridData5);

        // Serial number value
        final Label serialValue = new Label(certGroup, SWT.WRAP | SWT.BORDER);
        serialValue.setText(certificate.serialNumber);
        GridData gridData6 = new GridData();
        gridData6.widthHint = valueWidth;
        serialValue.setLayoutData(gridData6);

        // Valid since label
        final Label validSinceLabel = new Label(certGroup, SWT.NONE);
        validSinceLabel.setText("Valid Since:");
        GridData gridData7 = new GridData();
        gridData7.horizontalAlignment = SWT.RIGHT;
        validSinceLabel.setLayoutData(gridData7);

        // Valid since value
        final Label validSinceValue = new Label(certGroup, SWT.WRAP | SWT.BORDER);
        validSinceValue.setText(certificate.notBefore);
        GridData gridData8 = new GridData();
        gridData8.widthHint = valueWidth;
        validSinceValue.setLayoutData(gridData8);

        // Valid until label
        final Label validUntilLabel = new Label(certGroup, SWT.NONE);
        validUntilLabel.setText("Valid Until:");
        GridData gridData9 = new GridData();
        gridData9.horizontalAlignment = SWT.RIGHT;
        validUntilLabel.setLayoutData(gridData9);

        // Valid until value
        final Label validUntilValue = new Label(certGroup, SWT.WRAP | SWT.BORDER);
        validUntilValue.setText(certificate.notAfter);
        GridData gridData10 = new GridData();
        gridData10.widthHint = valueWidth;
        validUntilValue.setLayoutData(gridData10);

        // Group container for buttons
        final Composite grpButtons = new Composite(shell, SWT.NONE);
        final GridLayout grpButtonsLayout = new GridLayout();
        grpButtonsLayout.numColumns = 1;
        grpButtons.setLayout(grpButtonsLayout);

        // OK button
        final Button closeButton = new Button(grpButtons, SWT.PUSH);
        closeButton.setText("OK");
        GridData gridData11 = new GridData();
        gridData11.widthHint = buttonWidth;
        // Taking the spare width and centring keeps the single OK button in the middle of the
        // button row.
        gridData11.grabExcessHorizontalSpace = true;
        gridData11.horizontalAlignment = SWT.CENTER;
        closeButton.setLayoutData(gridData11);
        closeButton.addSelectionListener(new CertificateOkListener(dialog, shell));
        // As the default button, OK is also fired by pressing Enter.
        shell.setDefaultButton(closeButton);

        // Sets the dialog window specific size
        shell.pack();

        // Center the new shell in relation to the Main shell
        final Rectangle parentSize = getParent().getBounds();
        final Rectangle mySize = shell.getBounds();

        // This centres the window on the parent; for a parent at x 100 and 1000 wide and a window
        // 600 wide, x is (1000 - 600) / 2 + 100 = 300.
        final int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
        final int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

        shell.setLocation(new Point(locationX, locationY));
        shell.open();

        final Display display = getParent().getDisplay();
        // readAndDispatch returns false when no events are waiting, and sleep then idles the
        // thread until the next one arrives; the loop ends once the shell is disposed.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
