/*
 * Opens the file named in the original-document field with an external program chosen by the
 * operating system name. On systems other than Windows, Mac OS X and Linux, a click does nothing.
 */
package com.fenvonor.app;

import com.fenvonor.license.DebugLog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

final class OpenOriginalListener extends SelectionAdapter {

	private final String os;
	private final Text originalText;

	OpenOriginalListener(final MyPDFSigner UI, final String aOS, final Text aOriginalText) {
		super();
		os = aOS;
		originalText = aOriginalText;
	}

	@Override
	public final void widgetSelected(final SelectionEvent event) {
		try {

			// On Windows the command is a single string, which Runtime.exec splits on whitespace.
			// The other branches pass the path as its own array element.
			if (os.startsWith("Windows")) {
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + originalText.getText().toString());
			}
			else if (os.startsWith("Mac OS X")) {
				String command[] = { "open", originalText.getText().toString() };
				Runtime.getRuntime().exec(command);
			}
			else if (os.startsWith("Linux")) {
				String command[] = { "evince", originalText.getText().toString() };
				Runtime.getRuntime().exec(command);
			}

		}
		catch (Exception e) {
			// A failure to start the program is only logged; no message is shown to the user.
			DebugLog.logException(e);
		}

	}

}
