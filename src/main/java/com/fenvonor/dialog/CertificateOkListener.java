/*
 * Closes the shell it was given when the bound widget is selected; the CertificateDialog argument
 * is not kept.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

final class CertificateOkListener 
  extends SelectionAdapter
{
 
  private final Shell shell;
  
  CertificateOkListener (CertificateDialog cfm,Shell aShell) {
    this.shell = aShell;
  }
  
  public final void widgetSelected (final SelectionEvent event) {
    this.shell.close();
  }

}
