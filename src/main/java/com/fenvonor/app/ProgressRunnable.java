/*
 * Drives a splash progress bar. run() moves the bar through the selections 1 to 10 with an 800 ms
 * pause after each, so it takes about eight seconds in total. It then closes the shell and
 * disposes the image.
 */
package com.fenvonor.app;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

final class ProgressRunnable implements Runnable {
    private final ProgressBar progressBar;
    private final Shell shell;
    private final Image splashImage;

    ProgressRunnable(MyPDFSigner signer, ProgressBar bar, Shell shell, Image image) {
        this.progressBar = bar;
        this.shell = shell;
        this.splashImage = image;
    }

    @Override
    public final void run() {
        for (int step = 0; step < 10; step++) {
            this.progressBar.setSelection(step + 1);
            try {
                // Any throwable raised during the pause, including an interruption, is swallowed,
                // so the loop still runs all ten steps.
                Thread.sleep(800L);
            } catch (Throwable ignored) {
            }
        }
        // The shell is closed before its image is disposed.
        this.shell.close();
        this.splashImage.dispose();
    }
}
