package com.fenvonor.dialog;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Start dragging the signature image.
 */
final class ImageDragStartListener implements MouseListener {
    private final Image image;
    /**
     * Single-element array shared with the move listener; a non-null entry means a drag is in
     * progress.
     */
    private final Point[] dragOrigin;

    /**
     * Creates the start drag listener.
     *
     * @param dialog     dialog object
     * @param dragOrigin The signature drag origin.
     * @param image      The signature image.
     */
    ImageDragStartListener(
        VisibleSignatureDialog dialog, Point[] dragOrigin, Image image) {
        this.dragOrigin = dragOrigin;
        this.image = image;
    }

    @Override
    public void mouseDoubleClick(MouseEvent event) {
    }

    // drag starts at the time the user clicks the mouse button.
    // We calculate the point within the image bounds at which the user clicked
    // in order to calculate later the offset.

    @Override
    public void mouseDown(MouseEvent event) {
        Rectangle imageBounds = this.image.getBounds();
        // getBounds() reports the image at 0,0, so shift it to where the image is currently drawn
        // before hit-testing.
        imageBounds.x = VisibleSignatureDialog.signatureX;
        imageBounds.y = VisibleSignatureDialog.signatureY;

        // is the mouse pointer within the image?
        if (imageBounds.contains(event.x, event.y)) {
            // Offset of the click inside the image, e.g. click at 130,80 on an image at 100,50
            // gives 30,20.
            Point p = new Point(event.x - VisibleSignatureDialog.signatureX,
                event.y - VisibleSignatureDialog.signatureY);

            this.dragOrigin[0] = p;
        }
    }

    // drag ends at the time the user releases the mouse button

    @Override
    public void mouseUp(MouseEvent event) {
        // Clearing the origin ends the drag, even if the press started outside the image.
        this.dragOrigin[0] = null;
    }
}
