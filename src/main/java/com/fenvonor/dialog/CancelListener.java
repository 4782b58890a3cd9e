package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

/** Selection listener for the cancel button */
final class CancelListener
    extends SelectionAdapter {

    // Dialog being closed
    private final Shell shell;

    /** Listener constructor
     * @param owner Dialog object issuing this call
     * @param dlgShell shell instance of the dialog being closed
     */
    /* default */ CancelListener(final Pkcs12ConfigDialog owner, final Shell dlgShell) {
        shell = dlgShell;
    }

    /** Button selection event listener
     * @param selEvent unused
     */
    public void widgetSelected(final SelectionEvent selEvent) {
        // Closing the shell fires its close event and, unless a listener vetoes it, disposes the
        // shell and every widget in it.
        shell.close();
    }

}
