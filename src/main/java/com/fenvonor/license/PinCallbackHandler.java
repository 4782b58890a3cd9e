/*
 * Supplies the PKCS#11 PIN to PasswordCallback requests and asks for it only while
 * AppConfig.enteredPin is empty. In command line mode the PIN comes from the console; otherwise
 * PinDialog runs on the shell's display thread. The login fails when no PIN results.
 */
package com.fenvonor.license;

import com.fenvonor.dialog.PinDialog;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.eclipse.swt.widgets.Shell;

/**
 * Asks the PKCS#11 PIN: in PinDialog on the window, or on the console on the command line.
 * The PIN is remembered for this session.
 */
public final class PinCallbackHandler implements CallbackHandler
{
    /**
     * Must be set before a login in window mode, because the dialog runs on its display.
     */
    public static Shell shell = null;

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
        for (Callback callback : callbacks) {
            if (!(callback instanceof PasswordCallback))
                throw new UnsupportedCallbackException(callback);

            if (AppConfig.enteredPin.isEmpty()) {
                if (AppConfig.cliMode) {
                    Console console = System.console();
                    String pin;
                    if (console != null) {
                        char[] typed = console.readPassword("PIN: ");
                        // readPassword returns null at end of input; that is stored as an empty
                        // PIN and fails below.
                        pin = typed == null ? null : new String(typed);
                    } else {
                        System.out.print("PIN: ");
                        System.out.flush();
                        // Without a console, as when input is redirected, the PIN is read as a
                        // plain line.
                        pin = new BufferedReader(new InputStreamReader(System.in)).readLine();
                    }
                    AppConfig.enteredPin = pin == null ? "" : pin;
                } else {
                    // syncExec blocks until the dialog returns, so enteredPin is checked only
                    // after the user has answered.
                    shell.getDisplay().syncExec(new Runnable() {
                        public void run()
                        {
                            new PinDialog(shell).show();
                        }
                    });
                }
            }

            if (AppConfig.enteredPin.isEmpty())
                throw new IOException("A PIN is needed to log in to the device");
            ((PasswordCallback) callback).setPassword(AppConfig.enteredPin.toCharArray());
        }
    }
}
