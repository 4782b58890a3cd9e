/*
 * Handles the click that picks a PDF to sign. It opens a file dialog on the signer's shell, writes
 * the chosen path and a derived output path into the form, and resets the buttons and metadata
 * fields for the new document. It then opens the file with a PdfReader and copies its Title,
 * Author, Subject and Keywords info entries into their text fields. When
 * LicenseChecker.checkLicense() returns false, the reason field is also cleared or pre-filled,
 * depending on the page count. Cancelling the dialog changes nothing.
 */
package com.fenvonor.app;

import com.fenvonor.license.AppConfig;
import com.fenvonor.license.DebugLog;
import com.fenvonor.license.LicenseChecker;

import com.lowagie.text.pdf.PdfReader;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

final class BrowseFileListener extends SelectionAdapter {
    private MyPDFSigner signer;
    private final Text inputFileText;
    private final Text outputFileText;
    private final Button viewOriginalButton;
    private final Button signedFolderButton;
    private final Button viewSignedButton;
    private final Button signButton;
    private final Text titleText;
    private final Text authorText;
    private final Text subjectText;
    private final Text keywordsText;
    private final Text reasonText;

    BrowseFileListener(MyPDFSigner signer, Text inputFileText, Text outputFileText, Button viewOriginalButton,
                       Button signedFolderButton, Button viewSignedButton, Button signButton, Text titleText,
                       Text authorText, Text subjectText, Text keywordsText, Text reasonText) {
        this.signer = signer;
        this.inputFileText = inputFileText;
        this.outputFileText = outputFileText;
        this.viewOriginalButton = viewOriginalButton;
        this.signedFolderButton = signedFolderButton;
        this.viewSignedButton = viewSignedButton;
        this.signButton = signButton;
        this.titleText = titleText;
        this.authorText = authorText;
        this.subjectText = subjectText;
        this.keywordsText = keywordsText;
        this.reasonText = reasonText;
    }

    public final void widgetSelected(SelectionEvent event) {
        FileDialog dialog = new FileDialog(this.signer.getShell(), SWT.OPEN);
        dialog.setFilterNames(MyPDFSigner.filterNames);
        dialog.setFilterExtensions(MyPDFSigner.filterExtensions);
        String path;
        // FileDialog.open() returns null when the user cancels, so in that case every field and
        // button keeps its previous state.
        if ((path = dialog.open()) != null) {
            // The shared AppConfig.documentState is emptied before the new document is loaded into
            // the form.
            AppConfig.documentState = "";
            this.inputFileText.setText(path);
            // The regex matches an optional, case-insensitive .pdf at the very end of the path and
            // puts it back after -signed. For example, docs/a.PDF becomes docs/a-signed.PDF, and a
            // path with no .pdf ending, such as report, becomes report-signed.
            String outputPath = path.replaceFirst("(?i)(\\.pdf)?$", "-signed$1");
            this.outputFileText.setText(outputPath);
            this.viewOriginalButton.setEnabled(true);
            this.signedFolderButton.setEnabled(true);
            // The newly picked input has no signed output yet, so viewing it is disabled while the
            // other actions become available.
            this.viewSignedButton.setEnabled(false);
            this.signButton.setEnabled(true);
            this.signer.getStatusLineManager().setMessage("");
            this.titleText.setText("");
            this.authorText.setText("");
            this.subjectText.setText("");
            this.keywordsText.setText("");

            // Without a valid license the reason field is emptied. With one, whatever reason is
            // already in the field is kept.
            if (!LicenseChecker.checkLicense()) {
                this.reasonText.setText("");
            }
            try {
                PdfReader reader = new PdfReader(path);
                // checkLicense() is called again here. An unlicensed document of more than 20
                // pages gets a fixed reason text and a note on the status line.
                if (!LicenseChecker.checkLicense() && reader.getNumberOfPages() > 20) {
                    this.reasonText.setText("Evaluating MyPDFSigner");
                    this.signer.getStatusLineManager().setMessage("Note: more than 20 pages; Reason attribute pre-filled.");
                }
                HashMap<String, String> info = reader.getInfo();

                // The reader is closed before the fields are filled, because only the info map is
                // used from here on.
                reader.close();
                // Metadata entries are optional in a PDF
                if (info.get("Title") != null) {
                    this.titleText.setText((info.get("Title")).toString());
                }
                if (info.get("Author") != null) {
                    this.authorText.setText((info.get("Author")).toString());
                }
                if (info.get("Subject") != null) {
                    this.subjectText.setText((info.get("Subject")).toString());
                }
                if (info.get("Keywords") != null) {
                    this.keywordsText.setText((info.get("Keywords")).toString());
                }
            } catch (Exception e) {
                // A failure to open or read the PDF is only logged. The paths and buttons set
                // above stay in place, and the metadata fields remain empty.
                DebugLog.logException(e);
            }
        }
    }
}
