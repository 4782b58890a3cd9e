/*
 * Builds and runs a modal dialog for the signature profile: location, reason and contact
 * attributes, plus the appearance values rectangle, page, image path and template. show() reloads
 * AppConfig and fills each field from it. Without a valid license it disables location and reason.
 * It also wires a browse button for the image and Save and Cancel buttons, centres the shell over
 * its parent, and pumps events until the shell is disposed. SaveDetailsListener receives every
 * field and the shell for saving, and Cancel only closes.
 */
package com.fenvonor.dialog;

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
import org.eclipse.swt.widgets.Text;

import com.fenvonor.license.AppConfig;
import com.fenvonor.license.LicenseChecker;

public
final
class SignatureProfileDialog
  extends Dialog
{
  /**
   * Parallel to FILTER_EXTENSIONS: entry i here is the label for pattern i there, so both arrays
   * must keep the same length and order.
   */
  static final String[] FILTER_NAMES = {
      "Portable Network Graphic Files (*.png)"
  };
  
  static final String[] FILTER_EXTENSIONS = {
      "*.png"
  };
   
  /**
   * First constructor for
   * this dialog class
   * 
   * @param parent
   */
  public
  SignatureProfileDialog (final Shell parent)
  {
    // Dialog trim plus application modality; SWT.NONE is zero and adds no bit.
    this(parent,SWT.DIALOG_TRIM | SWT.NONE | SWT.APPLICATION_MODAL);
  }
  
  /**
   * Second constructor for this dialog class;
   * the given style is not used
   * 
   * @param parent
   * @param style
   */
  private
  SignatureProfileDialog (final Shell parent, 
                          final int   style) 
  {
    super(parent,SWT.DIALOG_TRIM | SWT.NONE | SWT.APPLICATION_MODAL);
    // The title is the application name followed by " - Signature Profile"; show() copies it to
    // the shell.
    this.setText(AppConfig.appName + " - Signature Profile");
  }
  
  /**
   * Blocks until the dialog shell is disposed, because it runs its own event loop on the parent's
   * display, so it must be called on that display's UI thread.
   */
  public
  final
  void show () {
    final Shell     tShell;
    final SignatureProfileDialog tDialog;
    final Label     lblLocation;
    final Text      tLocation;
    final Label     lblReason;
    final Text      tReason;
    final Label     lblContact;
    final Text      tContact;
    final Group     grpSignatureAppearance;
    final Label     lblRectangle;
    final Text      tRectangle;
    final Label     lblPage;
    final Text      tPage;
    final Label     lblImage;
    final Text      tImage;
    final Button    browseButton;
    final Label     lblTemplate;
    final Text      tTemplate;
    final Composite cmpOk;
    final Button    btnSaveCfg;
   
    // The shell uses the dialog's fixed style, so it is modal to the whole application and has
    // dialog trim.
    tShell      = new Shell(this.getParent(),this.getStyle());
    tShell.setText(this.getText());
    tDialog     = this;
    {
      final RowLayout  tLayout;
      final FontMetrics tFm;
      final GridLayout theLayout;
      final Group      grpSignatureAttributes;
      final GridLayout tGl_grpSignatureAttributes;
      final GridData   tLblLocationData;
      final GridData   tLocationData;
      final GridData   tLblReasonData;
      final GridData   tReasonData;
      final GridData   tLblContactData;
      final GridData   tContactData;
      final GridLayout tGl_grpSignatureAppearance;
      final boolean    hasLicense;
 
      {
        // A vertical RowLayout with fill stacks the two groups and the button row and stretches
        // them to one common width.
        tLayout             = new RowLayout(SWT.VERTICAL);
        tLayout.fill = true;
        tShell.setLayout(tLayout);
      }
      // Config is loaded again on every show, before any field is filled from its static values.
      AppConfig.load(); 
      // The license is checked once per show and decides whether location and reason can be
      // edited.
      hasLicense  = LicenseChecker.checkLicense();
      grpSignatureAttributes = new Group(tShell,SWT.NONE);
      grpSignatureAttributes.setText("Signature Attributes");
      tGl_grpSignatureAttributes = new GridLayout();
      grpSignatureAttributes.setLayout(tGl_grpSignatureAttributes);
      // Two columns give one label and one field per row; setting numColumns after setLayout still
      // applies, because the layout is computed later at pack time.
      tGl_grpSignatureAttributes.numColumns = 2;
      lblLocation = new Label(grpSignatureAttributes,SWT.NONE);
      lblLocation.setText("Location:");
      {
        final GC tGc;

        // font metrics of the label size the page field, image field and buttons
        tGc = new GC(lblLocation);
        tFm = tGc.getFontMetrics();
        // The GC holds a native resource, so it is disposed as soon as the metrics have been read.
        tGc.dispose();
      }
      tLblLocationData = new GridData();
      tLblLocationData.horizontalAlignment = SWT.RIGHT;
      lblLocation.setLayoutData(tLblLocationData);
      tLocation = new Text(grpSignatureAttributes,SWT.BORDER);
      tLocation.setText(AppConfig.signatureLocation);
      tLocationData = new GridData();
      tLocationData.horizontalAlignment = SWT.FILL;
      tLocationData.grabExcessHorizontalSpace = true;
      tLocation.setLayoutData(tLocationData);
      tLocation.setText(AppConfig.signatureLocation);
      lblReason = new Label(grpSignatureAttributes,SWT.NONE);
      lblReason.setText("Reason:");
      tLblReasonData = new GridData();
      tLblReasonData.horizontalAlignment = SWT.RIGHT;
      lblReason.setLayoutData(tLblReasonData);
      tReason = new Text(grpSignatureAttributes,SWT.BORDER);
      tReason.setText(AppConfig.signatureReason);
      tReasonData = new GridData();
      tReasonData.horizontalAlignment = SWT.FILL;
      tReason.setLayoutData(tReasonData);
      // Without a license, location and reason are disabled and given a tooltip while contact
      // stays editable; their loaded values are still shown and still reach the save listener.
      if (hasLicense == false) {
        lblLocation.setToolTipText("Requires a valid license.");
        tLocation.setEnabled(false);
        tLocation.setToolTipText("Requires a valid license.");
        lblReason.setToolTipText("Requires a valid license.");
        tReason.setEnabled(false);
        tReason.setToolTipText("Requires a valid license.");
      }
    
      lblContact = new Label(grpSignatureAttributes,SWT.NONE);
      lblContact.setText("Contact:");
      tLblContactData = new GridData();
      tLblContactData.horizontalAlignment = SWT.RIGHT;
      lblContact.setLayoutData(tLblContactData);
      tContact = new Text(grpSignatureAttributes,SWT.BORDER);
      tContact.setText(AppConfig.signatureContact);
      tContactData     = new GridData();
      tContactData.horizontalAlignment = SWT.FILL;
      tContact.setLayoutData(tContactData);
      grpSignatureAppearance = new Group(tShell,SWT.NONE);
      grpSignatureAppearance.setText("Signature Appearance");
      tGl_grpSignatureAppearance = new GridLayout();
      grpSignatureAppearance.setLayout(tGl_grpSignatureAppearance);
      // Four columns give these rows: Rectangle label, rectangle field, Page label, page field;
      // then Image label, image field over two columns, Browse; then Template label, template over
      // three columns.
      tGl_grpSignatureAppearance.numColumns = 4;
      lblRectangle = new Label(grpSignatureAppearance,SWT.NONE);
      lblRectangle.setText("Rectangle:");
      final GridData tLblRectangleData = new GridData();
      tLblRectangleData.horizontalAlignment = SWT.RIGHT;
      lblRectangle.setLayoutData(tLblRectangleData);
      tRectangle = new Text(grpSignatureAppearance,SWT.BORDER);
      tRectangle.setText(AppConfig.signatureRectangle);
      final GridData tRectangleData = new GridData();
      tRectangleData.horizontalAlignment = SWT.FILL;
      tRectangleData.grabExcessHorizontalSpace = true;
      tRectangle.setLayoutData(tRectangleData);
      lblPage     = new Label(grpSignatureAppearance,SWT.NONE);
      lblPage.setText("Page:");
      tPage       = new Text(grpSignatureAppearance,SWT.BORDER);
      tPage.setText(AppConfig.signaturePage);
      final GridData tPageData = new GridData();
      // A fixed hint of 10 pixels keeps the page field narrow whatever the font.
      tPageData.widthHint = 10;
      tPage.setLayoutData(tPageData);
      lblImage = new Label(grpSignatureAppearance,SWT.NONE);
      lblImage.setText("Image:");
      final GridData tLblImageData     = new GridData();
      tLblImageData.horizontalAlignment   = SWT.RIGHT;
      lblImage.setLayoutData(tLblImageData);
      tImage = new Text(grpSignatureAppearance,SWT.BORDER);
      tImage.setText(AppConfig.signatureImagePath);
      final GridData tImageData = new GridData();
      tImageData.horizontalSpan = 2;
      // Sizes scale with the font: at an average char width of 7 pixels the image field gets 245
      // pixels and Browse gets 84.
      tImageData.widthHint = 35 * tFm.getAverageCharWidth();
      tImageData.grabExcessHorizontalSpace = true;
      tImage.setLayoutData(tImageData);
      browseButton = new Button(grpSignatureAppearance,SWT.PUSH);
      browseButton.setText("Browse");
      final GridData browseButtonData = new GridData();
      browseButtonData.widthHint = 12 * tFm.getAverageCharWidth();
      browseButton.setLayoutData(browseButtonData);
      browseButton.addSelectionListener(new BrowseListener(tDialog,tImage));
      lblTemplate = new Label(grpSignatureAppearance,SWT.NONE);
      lblTemplate.setText("Template:");
      final GridData tLblTemplateData = new GridData();
      tLblTemplateData.horizontalAlignment = SWT.RIGHT;
      tLblTemplateData.verticalAlignment   = SWT.TOP;
      lblTemplate.setLayoutData(tLblTemplateData);
      // MULTI, WRAP and V_SCROLL let the template hold several wrapped lines with a scroll bar,
      // and the 70 pixel height hint shows a few of them.
      tTemplate = new Text(grpSignatureAppearance,SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
      tTemplate.setText(AppConfig.signatureTemplate);
      final GridData tTemplateData = new GridData();
      tTemplateData.horizontalAlignment   = SWT.FILL;
      tTemplateData.heightHint = 70;
      tTemplateData.horizontalSpan        = 3;
      tTemplateData.grabExcessVerticalSpace = true;
      tTemplate.setLayoutData(tTemplateData);
      // Two equal columns hold Save and Cancel; Save is right-aligned in the left half and Cancel
      // stays left in the right half, so the pair meets at the centre.
      cmpOk = new Composite(tShell,SWT.NONE);
      theLayout               = new GridLayout();
      theLayout.numColumns    = 2;
      theLayout.makeColumnsEqualWidth = true;
      cmpOk.setLayout(theLayout);
      {
        btnSaveCfg = new Button(cmpOk,SWT.PUSH);
        btnSaveCfg.setText("Save");
        {
          final GridData theGridData;
  
          theGridData = new GridData();
          theGridData.widthHint  = 12 * tFm.getAverageCharWidth();
          theGridData.grabExcessHorizontalSpace = true;
          theGridData.horizontalAlignment = SWT.RIGHT;
          btnSaveCfg.setLayoutData(theGridData);
          // The listener takes the fields in the order location, reason, contact, rectangle,
          // image, template, page, so page comes last, unlike its place on screen.
          btnSaveCfg.addSelectionListener(new SaveDetailsListener(tDialog,tLocation,tReason,tContact,tRectangle,tImage,tTemplate,tPage,tShell));
        }
      }
      {
        final Button btnCancel;
  
        btnCancel = new Button(cmpOk,SWT.PUSH);
        btnCancel.setText("Cancel");
        {
          final GridData theGridData;
  
          theGridData = new GridData();
          theGridData.widthHint  = 12 * tFm.getAverageCharWidth();
          btnCancel.setLayoutData(theGridData);
          // Cancel only closes the shell; nothing is written back to AppConfig.
          btnCancel.addSelectionListener(new ShellCloseListener(tDialog,tShell));
        }
      }
    }
    // With Save as the default button, pressing Enter in a single-line field triggers Save.
    tShell.setDefaultButton(btnSaveCfg);
    // pack sets the shell to its preferred size before its bounds are used for centring.
    tShell.pack();
    {
      final Rectangle rect;
      final Rectangle tRect;
      final int       x;
      final int       y;
      
      rect = (this.getParent()).getBounds();
      tRect = tShell.getBounds();
      // Example: parent x 100 and width 800 with a 400-wide dialog gives x = 100 + 200 = 300; a
      // dialog wider than its parent gets a negative offset and starts left of the parent.
      x = rect.x + ((rect.width - tRect.width) / 2);
      y = rect.y + ((rect.height - tRect.height) / 2);
      {
        final Point location;
  
        location = new Point(x,y);
        tShell.setLocation(location);
      }
    }
    tShell.open();
    {
      final Display tDisplay;
  
      tDisplay = this.getParent().getDisplay();
      // readAndDispatch returns false when no event is waiting, and sleep then waits for the next
      // one; the loop ends once Save, Cancel or the window close disposes the shell.
      while (tShell.isDisposed() == false) {
        if (tDisplay.readAndDispatch() == false)
        {
          tDisplay.sleep();
        }
      }
    }
  }

}
