package com.fenvonor.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/** Selection listener for the file browse button */
final class BrowseListener
    extends SelectionAdapter {

    // Owner dialog
    private SignatureProfileDialog owner;
    
    // Dialog box path text-field
    private final Text pathText;

    /** Listener constructor
     * @param owner Dialog object issuing this call
     * @param path dialog box path text-field
     */
    /* default */ BrowseListener(final SignatureProfileDialog owner, final Text path) {
    	// Only the owner is kept, not its shell, so the parent shell for the file dialog is looked
    	// up again on every click.
    	this.owner = owner;
        this.pathText = path;
    }

    /** Button selection event listener
     * @param selEvent unused
     */
    public void widgetSelected(final SelectionEvent selEvent) {

        // Display the standard dialog box
        final FileDialog dialog = new FileDialog(owner.getParent().getShell(), SWT.OPEN);
        // SWT pairs filter names with extensions by index, so these two arrays must stay the same
        // length and order.
        dialog.setFilterNames(SignatureProfileDialog.FILTER_NAMES);
        dialog.setFilterExtensions(SignatureProfileDialog.FILTER_EXTENSIONS);

        // Collect new path
        final String newPath = dialog.open();

        // Update dialog input text-field with the file path
        if (newPath != null) {
            // A cancelled dialog returns null, which leaves the previously typed path untouched.
            pathText.setText(newPath);
        }
    }

}
