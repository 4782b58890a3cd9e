/*
 * Runs when the bound widget is selected: it copies the card name and library path into the static
 * AppConfig fields and saves them, loads the PKCS#11 module, and then removes its provider. After
 * that it stores the combo's alias and the certificate directory, saves again, hands focus back to
 * the parent shell and closes this one.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.fenvonor.license.AppConfig;
import com.fenvonor.license.DebugLog;
import com.fenvonor.keystore.Pkcs11KeyStore;

final class ApplyCardListener 
  extends SelectionAdapter
{
  private final Text nameText;
  private final Text pathText;
  private final Combo combo;
  private final Text certsDirText;
  private final Shell shell;
  
  ApplyCardListener(Pkcs11ConfigDialog theDlg,Text theNameTxt,Text thePathTxt,Combo theCombo,Text theCertsDirTxt, Shell theShell) {
    super();
    this.nameText        = theNameTxt;
    this.pathText        = thePathTxt;
    this.combo           = theCombo;
    this.certsDirText    = theCertsDirTxt;
    this.shell           = theShell;
  }
  
  public final void widgetSelected (final SelectionEvent event) {
    
    AppConfig.cardName = this.nameText.getText().toString();
    // An empty name is replaced by "Default Card" in the config only; unlike ModuleFocusListener,
    // the name field itself is not updated.
    if (AppConfig.cardName.isEmpty()) {
      AppConfig.cardName = "Default Card";
    }
    AppConfig.pkcs11Library = this.pathText.getText().toString();
    AppConfig.save(); // stores the config ;-)
    // A failed load is only logged, so the provider removal, the alias and directory copy, and the
    // second save still run.
    try {
      Pkcs11KeyStore.loadPkcs11();
    } catch (Exception tEx) {
      // only logged here ...
      DebugLog.logException(tEx);
    }
    Pkcs11KeyStore.removeProvider();
    AppConfig.certificateAlias = this.combo.getText();
    AppConfig.certificateDirectory = this.certsDirText.getText().toString();
    AppConfig.save(); // stores the config ;-)
    // The parent shell is activated before this shell closes, so focus returns to the window that
    // opened the dialog.
    shell.getParent().getShell().setActive();
    this.shell.close();
  }

}
