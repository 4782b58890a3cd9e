/*
 * Selection listener that closes the shell passed to its constructor when its widget is selected;
 * the owner dialog argument is not kept.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

final class ShellCloseListener extends SelectionAdapter {
    
    private final Shell shell;

    ShellCloseListener(final SignatureProfileDialog owner, final Shell shell) {
        super();
        this.shell = shell;
    }

    public final void widgetSelected(final SelectionEvent e) {
        this.shell.close();
    }
}
