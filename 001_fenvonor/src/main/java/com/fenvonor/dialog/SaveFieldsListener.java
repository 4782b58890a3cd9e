package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.fenvonor.license.AppConfig;

final class SaveFieldsListener 
  extends SelectionAdapter
{
  private final Text firstText;
  private final Text secondText;
  private final Text thirdText;
  private final Shell shell;
  
  SaveFieldsListener (TsaConfigDialog aCfg,Text aFirst,Text aSecond,Text aThird,Shell aShell) {
    this.firstText = aFirst;
    this.secondText = aSecond;
    this.thirdText = aThird;
    this.shell = aShell;
  }
  
  public final void widgetSelected (final SelectionEvent event) {
    AppConfig.tsaPassword = this.firstText.getText().toString();
    AppConfig.tsaAccount = this.secondText.getText().toString();
    AppConfig.tsaUrl  = this.thirdText.getText().toString();
    AppConfig.save(); // stores the config ;-)
    shell.getParent().getShell().setActive();
    this.shell.close();
  }

}
