package com.fenvonor.dialog;

import java.awt.image.BufferedImage;

import com.fenvonor.pdf.PdfPageRenderer;
import com.fenvonor.license.SwtImageConverter;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Text;

/**
 * Move to the previous page from the current page.
 */
final class PreviousPageListener extends SelectionAdapter {

    private final Canvas preview;
    private final Button nextButton;
    private final Button previousButton;
    private final Text pageText;
    private final double scale;

    /**
     * Creates the previous page listener.
     *
     * @param dialog       dialog object
     * @param nextButton   The next page button.
     * @param backButton   The previous page button.
     * @param pageText     The text containing the page number.
     * @param scale        The preview image scale.
     * @param previewPanel The preview panel.
     */
    PreviousPageListener(VisibleSignatureDialog dialog,
        Button nextButton, Button backButton, Text pageText,
        double scale, Canvas previewPanel) {
        super();
        this.nextButton = nextButton;
        this.previousButton = backButton;
        this.pageText = pageText;
        this.scale = scale;
        this.preview = previewPanel;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // Page numbers are 1-based and live in a static field of the dialog, so every preview
        // listener sees this change.
        VisibleSignatureDialog.pageNumber = VisibleSignatureDialog.pageNumber - 1;
        // Stepping back from the last page is the only move here that turns Next back on.
        if (VisibleSignatureDialog.pageNumber
            == PdfPageRenderer.pageCount - 1) {
            nextButton.setEnabled(true);
        }
        // Page 1 is the first page, so Previous is disabled there; this listener itself never
        // checks for going below 1.
        if (VisibleSignatureDialog.pageNumber == 1) {
            previousButton.setEnabled(false);
        }
        pageText.setText(new Integer(VisibleSignatureDialog.pageNumber)
            .toString());
        BufferedImage image =
            PdfPageRenderer.renderPage(
                VisibleSignatureDialog.pdfPath,
                VisibleSignatureDialog.pageNumber);
        //SWT Image
        ImageData imageData =
            SwtImageConverter.convertToImageData(image);
        int width = imageData.width;
        int height = imageData.height;
        // The scaled size is truncated, e.g. 595 x 0.35 = 208.25 becomes 208.
        int newWidth = (int) (width * scale);
        int newHeight = (int) (height * scale);
        imageData = imageData.scaledTo(newWidth, newHeight);
        Image scaledImage = new Image(null, imageData);
        // The old background is released only after the new one is set, so the canvas never shows
        // a disposed image and each page turn frees the image it replaces.
        Image previousImage = preview.getBackgroundImage();
        preview.setBackgroundImage(scaledImage);
        previousImage.dispose();
    }
}
