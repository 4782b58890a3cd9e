package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * Close the dialog.
 */
final class PinCancelListener extends SelectionAdapter {
    private final Shell shell;

    /**
     * Close the dialog.
     *
     * @param dialog dialog object
     * @param shell  The dialog shell.
     */
    PinCancelListener(
        PinDialog dialog, Shell shell) {
        super();
        this.shell = shell;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        shell.close();
    }
}
