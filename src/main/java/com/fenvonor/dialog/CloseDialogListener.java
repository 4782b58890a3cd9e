/*
 * Closes the shell it was given when the bound widget is selected; the TsaConfigDialog argument is
 * not kept.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

final class CloseDialogListener 
  extends SelectionAdapter
{
 
  private final Shell shell;
  
  CloseDialogListener (TsaConfigDialog cfm,Shell aShell) {
    this.shell = aShell;
  }
  
  public final void widgetSelected (final SelectionEvent event) {
    this.shell.close();
  }

}
