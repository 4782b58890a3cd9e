package com.fenvonor.dialog;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;

/**
 * Move the signature image.
 */
final class ImageMoveListener implements MouseMoveListener {
    private final int canvasWidth, imageWidth, canvasHeight, imageHeight;
    private final Point[] dragOrigin;
    private final Canvas canvas;

    /**
     * Creates the move listener.
     *
     * @param dialog       dialog object
     * @param dragOrigin   The signature image drag origin.
     * @param canvasWidth  The canvas width.
     * @param imageWidth   The signature width.
     * @param canvasHeight The canvas height.
     * @param imageHeight  The signature height.
     * @param canvas       The signature canvas.
     */
    ImageMoveListener(
        VisibleSignatureDialog dialog, Point[] dragOrigin,
        int canvasWidth, int imageWidth,
        int canvasHeight, int imageHeight,
        Canvas canvas) {
        this.dragOrigin = dragOrigin;
        this.canvasWidth = canvasWidth;
        this.imageWidth = imageWidth;
        this.canvasHeight = canvasHeight;
        this.imageHeight = imageHeight;
        this.canvas = canvas;
    }

    @Override
    public void mouseMove(MouseEvent event) {
        // only while a drag of the image is in progress
        if (this.dragOrigin[0] != null) {
            // Marked on every drag step, even one that the border clamping cancels out.
            VisibleSignatureDialog.markMoved(true);
            Point p = this.dragOrigin[0];
            // Subtract the grab offset so the clicked point of the image stays under the pointer.
            VisibleSignatureDialog.signatureX = event.x - p.x;
            VisibleSignatureDialog.signatureY = event.y - p.y;

            //we should not move the image anymore if it hits the border
            if (VisibleSignatureDialog.signatureX > (canvasWidth - imageWidth)) {
                VisibleSignatureDialog.signatureX = (canvasWidth - imageWidth);
            }

            // Runs after the upper clamp, so an image wider than the canvas is pinned at 0 rather
            // than at a negative position.
            if (VisibleSignatureDialog.signatureX < 0) {
                VisibleSignatureDialog.signatureX = 0;
            }

            if (VisibleSignatureDialog.signatureY > (canvasHeight - imageHeight)) {
                VisibleSignatureDialog.signatureY = (canvasHeight - imageHeight);
            }

            if (VisibleSignatureDialog.signatureY < 0) {
                VisibleSignatureDialog.signatureY = 0;
            }
            // Repaint so the paint listener draws the image at the new position.
            this.canvas.redraw();
        }
    }
}
