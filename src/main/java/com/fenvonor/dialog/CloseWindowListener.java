/*
 * Closes the shell it was given when the bound widget is selected; the Pkcs11ConfigDialog argument
 * is not kept.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

final class CloseWindowListener 
  extends SelectionAdapter
{
 
  private final Shell shell;
  
  CloseWindowListener (Pkcs11ConfigDialog cfm,Shell aShell) {
    this.shell = aShell;
  }
  
  public final void widgetSelected (final SelectionEvent event) {
    this.shell.close();
  }

}
