/*
 * Loads the PKCS#11 module, reads the details of the certificate named by the combo's text,
 * removes the provider, and shows those details in a CertificateDialog parented to the stored
 * shell.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

import com.fenvonor.license.DebugLog;
import com.fenvonor.keystore.Pkcs11KeyStore;

final class Pkcs11CertDetailListener 
  extends SelectionAdapter
{
 
  private final Shell shell;
  private final Combo combo;
  
  Pkcs11CertDetailListener (Pkcs11ConfigDialog cfm,Shell aShell,Combo aCombo) {
    super();
    this.shell = aShell;
    this.combo = aCombo;
  }
  
  public final void widgetSelected (final SelectionEvent event) {
    CertificateDialog tCfg;
    
    tCfg = new CertificateDialog(this.shell);
    // A load failure is only logged; the lookup and dialog still run.
    try {
      Pkcs11KeyStore.loadPkcs11();
    } catch (Exception tEx) {
      // only logged here ...
      DebugLog.logException(tEx);
    }
    tCfg.certificate = Pkcs11KeyStore.getCertificateInfo(this.combo.getText());
    // The provider is removed only after the certificate info has been read into the dialog's
    // field.
    Pkcs11KeyStore.removeProvider();
    tCfg.show();
  }

}
