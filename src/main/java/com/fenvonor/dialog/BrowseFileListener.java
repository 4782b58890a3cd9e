/*
 * Lets the user pick a library file, stores it as the PKCS#11 library in AppConfig and saves, then
 * loads the module so its key aliases can fill the combo, with the saved alias reselected. The
 * provider is removed right after listing, so each browse loads the module afresh.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

import com.fenvonor.license.AppConfig;
import com.fenvonor.license.DebugLog;
import com.fenvonor.keystore.Pkcs11KeyStore;

final class BrowseFileListener 
  extends SelectionAdapter
{
  private Pkcs11ConfigDialog owner;
  private final Text pathText;
  private final Text cardNameText;
  private final Combo combo;
  
  BrowseFileListener(Pkcs11ConfigDialog theDlg,Text thePathTxt,Text theCardNameTxt,Combo theCombo) {
    this.owner = theDlg;
    this.pathText = thePathTxt;
    this.cardNameText = theCardNameTxt;
    this.combo = theCombo;
  }
  
  public final void widgetSelected (final SelectionEvent event) {
    FileDialog thePathDialog;
    String     theDir;
    String[]   tAliases;
    
    thePathDialog = new FileDialog(this.owner.getParent().getShell(),
                                   SWT.OPEN);
    theDir = thePathDialog.open();
    if (theDir != null) {
      this.pathText.setText(theDir);
      // The check reads the stored config name, not the name field, and the field is written only
      // when the default is applied.
      if (AppConfig.cardName.isEmpty()) {
        AppConfig.cardName = "Default Card";
        this.cardNameText.setText(AppConfig.cardName);
      }
      AppConfig.pkcs11Library = theDir;
      AppConfig.save(); // stores the config ;-)
      // A load failure is only logged; listing aliases still follows on whatever state the key
      // store is left in.
      try {
        Pkcs11KeyStore.loadPkcs11();
      } catch (Exception tEx) {
        // only logged here ...
        DebugLog.logException(tEx);
      }
      tAliases = Pkcs11KeyStore.listKeyAliases();
      Pkcs11KeyStore.removeProvider();
      this.combo.setItems(tAliases);
      // The first alias equal to the saved one is selected; with no saved alias or no match, the
      // combo has no selection after setItems.
      for (int c = 0; c < tAliases.length; c++) {
        if ((!AppConfig.certificateAlias.isEmpty()) && (AppConfig.certificateAlias.equals(tAliases[c]))) {
          this.combo.select(c);
          break;
        }
      }
    }
  }

}
