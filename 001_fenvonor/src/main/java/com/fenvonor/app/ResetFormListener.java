package com.fenvonor.app;

import com.fenvonor.license.AppConfig;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

final class ResetFormListener extends SelectionAdapter {
    private MyPDFSigner signer;
    private final Text inputFileText;
    private final Text outputFileText;
    private final Text titleText;
    private final Text authorText;
    private final Text subjectText;
    private final Text keywordsText;
    private final Button optionOneButton;
    private final Button optionTwoButton;
    private final Button optionThreeButton;
    private final Button enableButtonOne;
    private final Button enableButtonTwo;
    private final Button enableButtonThree;
    private final Button enableButtonFour;

    ResetFormListener(MyPDFSigner signer, Text inputFileText, Text outputFileText, Text titleText, Text authorText,
                      Text subjectText, Text keywordsText, Button optionOneButton, Button optionTwoButton,
                      Button optionThreeButton, Button enableButtonOne, Button enableButtonTwo,
                      Button enableButtonThree, Button enableButtonFour) {
        this.signer = signer;
        this.inputFileText = inputFileText;
        this.outputFileText = outputFileText;
        this.titleText = titleText;
        this.authorText = authorText;
        this.subjectText = subjectText;
        this.keywordsText = keywordsText;
        this.optionOneButton = optionOneButton;
        this.optionTwoButton = optionTwoButton;
        this.optionThreeButton = optionThreeButton;
        this.enableButtonOne = enableButtonOne;
        this.enableButtonTwo = enableButtonTwo;
        this.enableButtonThree = enableButtonThree;
        this.enableButtonFour = enableButtonFour;
    }

    public final void widgetSelected(SelectionEvent event) {
        this.inputFileText.setText("");
        this.outputFileText.setText("");
        this.titleText.setText("");
        this.authorText.setText("");
        this.subjectText.setText("");
        this.keywordsText.setText("");
        this.optionOneButton.setSelection(false);
        this.optionTwoButton.setSelection(false);
        this.optionThreeButton.setSelection(false);
        this.enableButtonOne.setEnabled(false);
        this.enableButtonTwo.setEnabled(false);
        this.enableButtonThree.setEnabled(false);
        this.enableButtonFour.setEnabled(false);
        if (!AppConfig.certificateAlias.isEmpty()) {
            this.signer.getStatusLineManager().setMessage("");
        }

    }
}
