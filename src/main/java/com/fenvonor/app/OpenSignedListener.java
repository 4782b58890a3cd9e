/*
 * Opens the signed output file named in the signed-path field: with the system handler on Windows,
 * open on Mac OS X or evince on Linux. Any other system is ignored.
 */
package com.fenvonor.app;

import com.fenvonor.license.DebugLog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

final class OpenSignedListener extends SelectionAdapter {

	private final String os;
	private final Text signedText;

	OpenSignedListener(final MyPDFSigner UI, final String aOS, final Text aSignedText) {
		super();
		os = aOS;
		signedText = aSignedText;
	}

	@Override
	public final void widgetSelected(final SelectionEvent event) {

		try {
			// The path is read at click time, so it reflects manual edits and any change made by
			// the folder chooser.
			if (os.startsWith("Windows")) {
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + signedText.getText().toString());
			}
			else if (os.startsWith("Mac OS X")) {
				String command[] = { "open", signedText.getText().toString() };
				Runtime.getRuntime().exec(command);
			}
			else if (os.startsWith("Linux")) {
				String command[] = { "evince", signedText.getText().toString() };
				Runtime.getRuntime().exec(command);
			}
		}
		catch (Exception e) {
			// Exceptions, such as a program that cannot be started, are logged through DebugLog
			// and otherwise swallowed.
			DebugLog.logException(e);
		}

	}

}
