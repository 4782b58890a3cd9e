package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

/** Selection listener for the close button */
final class CloseListener
    extends SelectionAdapter {

    // Dialog being closed
    private final Shell shell;

    /** Listener constructor
     * @param owner Dialog object issuing this call
     * @param dlgShell shell instance of the dialog being closed
     */
    /* default */ CloseListener(final CertificateConfigAltDialog owner, final Shell dlgShell) {
        shell = dlgShell;
    }

    /** Button selection event listener
     * @param selEvent unused
     */
    public void widgetSelected(final SelectionEvent selEvent) {
        // Closing the shell fires its close event and, unless a listener vetoes it, disposes the
        // shell and its widgets.
        shell.close();
    }

}
