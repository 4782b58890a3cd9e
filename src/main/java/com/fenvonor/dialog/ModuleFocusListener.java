/*
 * When the watched control loses focus, copies the card name and library path into AppConfig and
 * saves them, then loads the PKCS#11 module, fills the combo with its key aliases and reselects
 * the saved alias. It does for a typed path what BrowseFileListener does for a chosen file.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

import com.fenvonor.license.AppConfig;
import com.fenvonor.license.DebugLog;
import com.fenvonor.keystore.Pkcs11KeyStore;

final class ModuleFocusListener 
  extends FocusAdapter
{
  private final Text nameText;
  private final Text pathText;
  private final Combo combo;
  
  ModuleFocusListener(Pkcs11ConfigDialog theDlg,Text theNameTxt,Text thePathTxt,Combo theCombo) {
    this.nameText = theNameTxt;
    this.pathText = thePathTxt;
    this.combo    = theCombo;
  }
  
  public final void focusLost (final FocusEvent event) {
    String[] tAliases;
    
    AppConfig.cardName = this.nameText.getText().toString();
    // An empty name becomes "Default Card" in both the config and the text field, so the field
    // shows what was saved.
    if (AppConfig.cardName.isEmpty()) {
      AppConfig.cardName = "Default Card";
      this.nameText.setText(AppConfig.cardName);
    }
    AppConfig.pkcs11Library = this.pathText.getText().toString();
    AppConfig.save(); // stores the config ;-)
    try {
      // A load failure is only logged; the alias listing below still runs.
      Pkcs11KeyStore.loadPkcs11();
    } catch (Exception tEx) {
      // only logged here ...
      DebugLog.logException(tEx);
    }
    tAliases = Pkcs11KeyStore.listKeyAliases();
    // The provider is removed once the aliases are read, so every focus loss loads the module
    // again from the current path.
    Pkcs11KeyStore.removeProvider();
    this.combo.setItems(tAliases);
    // Only an exact match with a non-empty saved alias is selected, and the first match stops the
    // search.
    for (int c = 0; c < tAliases.length; c++) {
      if ((!AppConfig.certificateAlias.isEmpty()) && (AppConfig.certificateAlias.equals(tAliases[c]))) {
        this.combo.select(c);
        break;
      }
    }
  }

}
