/*
 * Copies the tsa password, account and URL from their text fields into AppConfig, saves the
 * config, then activates the parent shell and closes this dialog shell.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.fenvonor.license.AppConfig;

final class SaveFieldsListener 
  extends SelectionAdapter
{
  private final Text passwordText;
  private final Text accountText;
  private final Text urlText;
  private final Shell shell;
  
  SaveFieldsListener (TsaConfigDialog aCfg,Text aPassword,Text aAccount,Text aUrl,Shell aShell) {
    this.passwordText = aPassword;
    this.accountText = aAccount;
    this.urlText = aUrl;
    this.shell = aShell;
  }
  
  public final void widgetSelected (final SelectionEvent event) {
    AppConfig.tsaPassword = this.passwordText.getText().toString();
    AppConfig.tsaAccount = this.accountText.getText().toString();
    AppConfig.tsaUrl  = this.urlText.getText().toString();
    // One save writes all three values together after every field has been copied.
    AppConfig.save(); // stores the config ;-)
    // The parent is activated before the close so focus goes back to the window that opened the
    // dialog.
    shell.getParent().getShell().setActive();
    this.shell.close();
  }

}
