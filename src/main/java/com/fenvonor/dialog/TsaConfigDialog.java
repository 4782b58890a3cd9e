/*
 * Shows a modal dialog for editing the time stamp authority URL, account and password. show() does
 * all the work in one pass: it reloads AppConfig, builds a two-column form whose fields start with
 * the stored values, and sizes widths from the label font. Save hands the three text fields and
 * the shell to SaveFieldsListener, and Cancel hands the shell to CloseDialogListener. The shell is
 * then packed, centred on the parent and kept open by a local event loop until it is disposed.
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

public final class TsaConfigDialog extends Dialog {
	
    public TsaConfigDialog(final Shell parent) {
        this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    private TsaConfigDialog(final Shell parent, final int style) {
        super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        // This title is copied to the shell at the start of show().
        this.setText(AppConfig.appName + " - TSA Configuration");
    }

    public final void show() {
        final Shell shell = new Shell(this.getParent(), this.getStyle());
        shell.setText(this.getText());
        
        // Must run before the fields are filled, because their initial text is read from
        // AppConfig.tsaUrl, tsaAccount and tsaPassword.
        AppConfig.load();
        
        RowLayout rowLayout = new RowLayout();
        rowLayout.type = SWT.VERTICAL;
        rowLayout.fill = true;
        shell.setLayout(rowLayout);
        
        // ---- Time Stamp Authority group

        Group tsGroup = new Group(shell, SWT.NONE);
        tsGroup.setText("Time Stamp Authority");

        GridLayout tsGrid = new GridLayout();
        // Widgets fill the grid in creation order, so each label and its field form one row: URL,
        // then Account, then Password.
        tsGrid.numColumns = 2;
        tsGroup.setLayout(tsGrid);

        Label lblTSAURL = new Label(tsGroup, SWT.NONE);
        lblTSAURL.setText("URL:");

        // Sizes follow the label font: with an average character width of 7 pixels, the URL field
        // is 315, the account and password fields 140, and the buttons 84 pixels wide. The GC is
        // disposed right after measuring.
        GC gc = new GC(lblTSAURL);
        FontMetrics fontMetrics = gc.getFontMetrics();
        final int widthMultiplier = fontMetrics.getAverageCharWidth();
        int widthSize = 12 * widthMultiplier;
        gc.dispose();
        
        GridData gd_TSAURLLabelGD = new GridData();
        // Right alignment puts the label text next to its field.
        gd_TSAURLLabelGD.horizontalAlignment = SWT.RIGHT;
        
        lblTSAURL.setLayoutData(gd_TSAURLLabelGD);

        final Text url = new Text(tsGroup, SWT.BORDER);
        url.setText(AppConfig.tsaUrl);
        
        GridData gd_url = new GridData();
        gd_url.widthHint = widthMultiplier * 45;
        url.setLayoutData(gd_url);
        
        Label lblTSAAccount = new Label(tsGroup, SWT.NONE);
        lblTSAAccount.setText("Account:");
        
        GridData gd_TSAAccountLabelGD = new GridData();
        gd_TSAAccountLabelGD.horizontalAlignment = SWT.RIGHT;
        
        lblTSAAccount.setLayoutData(gd_TSAAccountLabelGD);

        final Text account = new Text(tsGroup, SWT.BORDER);
        account.setText(AppConfig.tsaAccount);
        
        GridData gd_account = new GridData();
        gd_account.widthHint = widthMultiplier * 20;
        account.setLayoutData(gd_account);
        
        Label lblTSAPassword = new Label(tsGroup, SWT.NONE);
        lblTSAPassword.setText("Password:");

        // SWT.PASSWORD masks the typed characters, including the stored password placed in the
        // field below.
        final Text password = new Text(tsGroup, SWT.BORDER | SWT.PASSWORD);

        password.setText(AppConfig.tsaPassword);
        GridData gd_password = new GridData();
        gd_password.widthHint = widthMultiplier * 20;
        password.setLayoutData(gd_password);
        
        Composite grpGBtn = new Composite(shell, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.makeColumnsEqualWidth = true;
        grpGBtn.setLayout(layout);
        
        Button btnSave = new Button(grpGBtn, SWT.PUSH);
        btnSave.setText("Save");
        
        GridData gd_Save = new GridData();
        gd_Save.widthHint = widthSize;
        gd_Save.grabExcessHorizontalSpace = true;
        gd_Save.horizontalAlignment = SWT.RIGHT;
        btnSave.setLayoutData(gd_Save);
        
        // The listener receives the password, account and URL fields in that order, plus the
        // shell.
        btnSave.addSelectionListener(new SaveFieldsListener(this, password, account, url, shell));
        
        Button btnCancel = new Button(grpGBtn, SWT.PUSH);
        btnCancel.setText("Cancel");
        
        GridData gd_Cancel = new GridData();
        gd_Cancel.widthHint = widthSize;
        btnCancel.setLayoutData(gd_Cancel);
        
        btnCancel.addSelectionListener(new CloseDialogListener(this, shell));
        
        // Pressing Enter triggers Save.
        shell.setDefaultButton(btnSave);
        
        // Packing comes after every widget is added so that the size used for centring is
        // complete.
        shell.pack();

        Rectangle parentSize = getParent().getBounds();
        Rectangle mySize = shell.getBounds();

        // Centres over the parent: parent height 600 at y 40 with a dialog height of 200 give (600
        // - 200) / 2 + 40 = 240.
        int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
        int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

        shell.setLocation(new Point(locationX, locationY));
        shell.open();
        
        Display display = getParent().getDisplay();
        
        // show() returns only once the shell is disposed; sleep runs whenever readAndDispatch
        // finds no pending event.
        while (!shell.isDisposed()) {
            
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
