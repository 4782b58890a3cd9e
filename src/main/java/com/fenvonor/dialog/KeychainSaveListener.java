/*
 * Loads the keychain key store, stores the combo's current text as the certificate alias in
 * AppConfig and saves it, then activates the parent shell and closes this one.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

import com.fenvonor.license.AppConfig;
import com.fenvonor.license.DebugLog;
import com.fenvonor.keystore.KeychainKeyStore;

final class KeychainSaveListener 
  extends SelectionAdapter
{
 
  private final Combo combo;
  private final Shell shell;
  
  KeychainSaveListener (CertificateConfigDialog cfm,Combo aCombo,Shell aShell) {
    this.combo = aCombo;
    this.shell = aShell;
  }
  
  public final void widgetSelected (final SelectionEvent event) {
    // Load errors are only logged, so the alias is saved even when the keychain could not be
    // loaded.
    try {
      KeychainKeyStore.loadKeychain(); 
    } catch (Exception tEx) {
      // only logged here ...
      DebugLog.logException(tEx);
    }
    AppConfig.certificateAlias = this.combo.getText();
    AppConfig.save(); // stores the config ;-)
    // Activating the parent first returns focus to the opening window once this shell closes.
    shell.getParent().getShell().setActive();
    this.shell.close();
  }

}
