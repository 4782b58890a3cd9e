package com.fenvonor.dialog;

import java.awt.image.BufferedImage;

import com.fenvonor.pdf.PdfPageRenderer;
import com.fenvonor.license.SwtImageConverter;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Text;

/**
 * Go to a specific page number
 */
final class PageNumberFocusListener extends FocusAdapter {

    private final Canvas preview;
    private final Button nextButton;
    private final Button previousButton;
    private final Text pageText;
    private final double scale;

    /**
     * Creates a page number focus listener.
     *
     * @param dialog       dialog object
     * @param pageText     The text containing the page number.
     * @param nextButton   The next page button.
     * @param backButton   The previous page button.
     * @param scale        The preview image scale.
     * @param previewPanel The preview panel.
     */
    PageNumberFocusListener(VisibleSignatureDialog dialog,
        Text pageText, Button nextButton, Button backButton,
        double scale, Canvas previewPanel) {
        super();
        this.pageText = pageText;
        this.nextButton = nextButton;
        this.previousButton = backButton;
        this.scale = scale;
        this.preview = previewPanel;
    }

    @Override
    public void focusLost(FocusEvent event) {
        String text = this.pageText.getText().toString();
        try {
            // Non-numeric text keeps the previous page number; the field is rewritten below to
            // show that page again.
            VisibleSignatureDialog.pageNumber = new Integer(text);
        } catch (NumberFormatException ex) {
            // not a number: stay on the current page
        }
        // The upper clamp runs before the lower one, so a page count of 0 still ends on page 1.
        // With 5 pages, "9" becomes 5 and "0" becomes 1.
        if (VisibleSignatureDialog.pageNumber
            > PdfPageRenderer.pageCount) {
            VisibleSignatureDialog.pageNumber = PdfPageRenderer.pageCount;
            this.pageText.setText(
                new Integer(VisibleSignatureDialog.pageNumber).toString());
        }
        if (VisibleSignatureDialog.pageNumber <= 0) {
            VisibleSignatureDialog.pageNumber = 1;
            this.pageText.setText(
                new Integer(VisibleSignatureDialog.pageNumber).toString());
        }
        //disable next if last page
        if (VisibleSignatureDialog.pageNumber
            == PdfPageRenderer.pageCount) {
            // Each button gets a disable check and an enable check. On page 1 of 1, both buttons
            // end up disabled.
            nextButton.setEnabled(false);
        }
        //disable previous if first page
        if (VisibleSignatureDialog.pageNumber == 1) {
            previousButton.setEnabled(false);
        }
        //enable previous
        if (VisibleSignatureDialog.pageNumber > 1) {
            previousButton.setEnabled(true);
        }
        //enable next
        if (VisibleSignatureDialog.pageNumber < PdfPageRenderer.pageCount) {
            nextButton.setEnabled(true);
        }

        // The field is rewritten even when the input was valid, so "007" is shown as "7".
        this.pageText.setText(
            new Integer(VisibleSignatureDialog.pageNumber).toString());
        BufferedImage image =
            PdfPageRenderer.renderPage(
                VisibleSignatureDialog.pdfPath,
                VisibleSignatureDialog.pageNumber);
        //SWT Image
        ImageData imageData = SwtImageConverter.convertToImageData(image);
        int width = imageData.width;
        int height = imageData.height;
        // Truncated scaling, as with the next page: 612x792 at 0.5 gives 306x396.
        int newWidth = (int) (width * scale);
        int newHeight = (int) (height * scale);
        imageData = imageData.scaledTo(newWidth, newHeight);
        Image scaledImage = new Image(null, imageData);
        // Same dispose order as for the next page; the canvas must already hold a background
        // image.
        Image previousImage = preview.getBackgroundImage();
        preview.setBackgroundImage(scaledImage);
        previousImage.dispose();
    }
}
