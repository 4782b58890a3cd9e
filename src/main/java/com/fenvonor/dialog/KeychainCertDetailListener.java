/*
 * Shows a CertificateDialog, parented to the stored shell, with the details of the certificate
 * whose alias is the combo's current text, read from the keychain key store after it has been
 * loaded.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

import com.fenvonor.license.DebugLog;
import com.fenvonor.keystore.KeychainKeyStore;

final class KeychainCertDetailListener 
  extends SelectionAdapter
{
 
  private final Shell shell;
  private final Combo combo;
  
  KeychainCertDetailListener (CertificateConfigDialog cfm,Shell aShell,Combo aCombo) {
    this.shell = aShell;
    this.combo = aCombo;
  }
  
  public final void widgetSelected (final SelectionEvent event) {
    CertificateDialog tCfg;
    tCfg = new CertificateDialog(this.shell);
    // A load failure is only logged, so the lookup and the dialog still run.
    try {
      KeychainKeyStore.loadKeychain(); 
    } catch (Exception tEx) {
      // only logged here ...
      DebugLog.logException(tEx);
    }
    tCfg.certificate = KeychainKeyStore.getCertificateInfo(this.combo.getText());    
    tCfg.show();
  }

}
