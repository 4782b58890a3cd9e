/*
 * Opens a directory chooser over the owning dialog's parent shell and writes the chosen path,
 * without one trailing separator, into the given text field; cancelling leaves the field as it
 * was.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Text;

final class BrowseDirectoryListener 
  extends SelectionAdapter
{
  private Pkcs11ConfigDialog owner;
  private final Text pathText;
  
  BrowseDirectoryListener(Pkcs11ConfigDialog theDlg,Text thePathTxt) {
    this.owner = theDlg;
    this.pathText = thePathTxt;
  }
  
  public final void widgetSelected (final SelectionEvent event) {
    DirectoryDialog thePathDialog;
    String theDir;
    
    thePathDialog = new DirectoryDialog(this.owner.getParent().getShell());
    theDir = thePathDialog.open();
    if (theDir != null) {
      // Only one trailing slash or backslash is dropped, e.g. "C:\certs\" becomes "C:\certs".
      if (theDir.endsWith("\\") || theDir.endsWith("/")) {
        theDir = theDir.substring(0,theDir.length() - 1);
      }
      this.pathText.setText(theDir);
    }
  }

}
