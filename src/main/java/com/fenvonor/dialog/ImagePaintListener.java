package com.fenvonor.dialog;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;

/**
 * Paint the signature image.
 */
final class ImagePaintListener implements PaintListener {
    private final Image image;

    /**
     * Creates the signature image listener.
     *
     * @param dialog dialog object
     * @param image  image object
     */
    ImagePaintListener(VisibleSignatureDialog dialog, Image image) {
        this.image = image;
    }

    @Override
    public void paintControl(PaintEvent event) {
        // Drawn unscaled at the shared position that the move listener updates, so it repaints
        // wherever the drag left it.
        event.gc.drawImage(this.image,
            VisibleSignatureDialog.signatureX, VisibleSignatureDialog.signatureY);
    }
}
