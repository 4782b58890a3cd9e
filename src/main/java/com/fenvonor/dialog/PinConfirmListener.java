package com.fenvonor.dialog;

import com.fenvonor.license.AppConfig;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Confirm the text entered in the dialog.
 */
final class PinConfirmListener extends SelectionAdapter {
    private final Text input;
    private final Shell shell;

    /**
     * Creates a selection listener.
     *
     * @param dialog dialog object
     * @param input  The input text.
     * @param shell  The dialog shell.
     */
    PinConfirmListener(PinDialog dialog,
        Text input, Shell shell) {
        super();
        this.input = input;
        this.shell = shell;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // The PIN always goes into AppConfig. It is written to the configuration only when
        // saveOnChange is set.
        AppConfig.enteredPin = input.getText().toString();
        if (AppConfig.saveOnChange) {
            AppConfig.save();
        }
        // The parent window is activated before this shell closes, so focus goes back to it.
        this.shell.getParent().getShell().setActive();
        this.shell.close();
    }
}
