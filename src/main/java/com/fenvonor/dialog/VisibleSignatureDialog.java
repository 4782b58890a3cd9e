/*
 * Shows a modal preview of one PDF page with the signature image laid over it, plus page
 * navigation and OK and Save buttons. Static fields hold the PDF path, the current page, the
 * signature's position on the preview and a flag set through markMoved; these values outlive a
 * single dialog. show() reloads AppConfig, chooses the page and placement, renders and scales the
 * page, works out the placement region in page pixels, then fits the signature image to it. The
 * region values and the scale factor go to the paint, drag, navigation, OK and Save listeners
 * before the event loop starts. After the loop ends, the scaled signature image is disposed.
 */
package com.fenvonor.dialog;

import java.awt.image.BufferedImage;
import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.fenvonor.license.AppConfig;
import com.fenvonor.license.SwtImageConverter;
import com.fenvonor.pdf.PdfPageRenderer;
import com.fenvonor.pdf.PdfSignatureConfig;

public final class VisibleSignatureDialog extends Dialog {

    /**
     * An empty path makes show() fall back to tests/example.pdf and store that fallback here.
     */
    public static String pdfPath = "";
    
    /**
     * Page shown in the preview; the navigation checks against 1 and the page count treat it as
     * 1-based.
     */
    static int pageNumber = 0;
    private static String placement = "";
    
    /**
     * Top-left corner of the signature in preview (scaled) pixels, first set in show() from the
     * placement region.
     */
    static int signatureX = 0;
    static int signatureY = 0;
    
    static boolean confirmed = false;

    /**
     * Stores the flag given; show() itself never changes it.
     */
    static void markMoved(final boolean moved) {
        confirmed = moved;
    }

    public VisibleSignatureDialog(final Shell parent) {
        this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    private VisibleSignatureDialog(final Shell parent, final int style) {
        super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        this.setText(AppConfig.appName + " - Visible Signature");
    }

    public final void show() {
        final Shell shell = new Shell(this.getParent(), this.getStyle());
        shell.setText(this.getText());

        AppConfig.load();
        
        // PdfSignatureConfig.pageNumber wins when non-zero; otherwise the stored page text is
        // parsed, with "1" used when it is empty. For example, 0 and "3" give page 3. Non-numeric
        // text throws NumberFormatException.
        pageNumber = PdfSignatureConfig.pageNumber != 0 ? PdfSignatureConfig.pageNumber : new Integer( AppConfig.signaturePage.isEmpty() ? "1" : AppConfig.signaturePage ).intValue();
        // A non-empty placement from PdfSignatureConfig overrides the stored signature rectangle.
        placement = PdfSignatureConfig.placement.isEmpty() ? AppConfig.signatureRectangle : PdfSignatureConfig.placement;
        
        RowLayout rowLayout = new RowLayout();
        rowLayout.type = SWT.VERTICAL;
        rowLayout.fill = true;
        shell.setLayout(rowLayout);

        Group placementGroup = new Group(shell, SWT.NONE);
        placementGroup.setText("Signature Placement");
        GridLayout placementGrid = new GridLayout();
        // Five columns: the canvas spans all of them on the first row, and the second row holds <,
        // the page field, /, the page count and >.
        placementGrid.numColumns = 5;
        placementGroup.setLayout(placementGrid);

        GC gc = new GC(placementGroup);
        FontMetrics fontMetrics = gc.getFontMetrics();
        int buttonWidth = 12 * fontMetrics.getAverageCharWidth();
        gc.dispose();

        if (pdfPath.isEmpty()) {
            pdfPath = "tests/example.pdf";
        }
        
        BufferedImage pdfImage = PdfPageRenderer.renderPage(pdfPath, pageNumber);
        
        // The page number is replaced by the renderer's pageIndex, so the navigation state below
        // follows that value rather than the requested one.
        pageNumber = PdfPageRenderer.pageIndex;
        
        ImageData imgData = SwtImageConverter.convertToImageData(pdfImage);

        int orig_imageWidth = imgData.width;
        int orig_imageHeight = imgData.height;

        // Default preview scale; a stored percent of 50 gives 50 / 100.0 = 0.5, and the 100.0
        // keeps the division in floating point.
        double scaleFactor = 0.66;
        
        if (!AppConfig.previewScalePercent.isEmpty()) {
            
            Integer scalePercent = new Integer( AppConfig.previewScalePercent );
            
            scaleFactor = scalePercent / 100.0;
        }
        
        // For example, a 1224 x 1584 page at 0.66 gives 807 x 1045, because the casts truncate
        // 807.84 and 1045.44.
        int imageWidth = (int) (orig_imageWidth * scaleFactor);
        
        int imageHeight = (int) (orig_imageHeight * scaleFactor);
        
        final Image renderedImage = new Image(null, imgData.scaledTo(imageWidth, imageHeight));

        
        Canvas imageCanvas = new Canvas(placementGroup, SWT.BORDER);
        imageCanvas.setBackgroundImage(renderedImage);
        // the page shown last is released with the canvas
        imageCanvas.addDisposeListener(event -> imageCanvas.getBackgroundImage().dispose());

        // Size hints equal the scaled page, so the background image fills the canvas exactly.
        final GridData gd_canvas = new GridData();
        gd_canvas.heightHint = imageHeight;
        gd_canvas.widthHint = imageWidth;
        gd_canvas.horizontalSpan = 5;
        
        imageCanvas.setLayoutData(gd_canvas);
        
        // parsePlacement takes the height before the width. Negative values below are measured
        // from the right or bottom edge: with width 1224, -300 gives a left of 924.
        int[] coords = PdfSignatureConfig.parsePlacement(placement, orig_imageHeight, orig_imageWidth);
        
        int left = coords[0] >= 0 ? coords[0] : orig_imageWidth + coords[0];
        int top = coords[1] >= 0 ? coords[1] : orig_imageHeight + coords[1];
        int right = coords[2] >= 0 ? coords[2] : orig_imageWidth + coords[2];
        int bottom = coords[3] >= 0 ? coords[3] : orig_imageHeight + coords[3];
        
        // The region size is in unscaled page pixels.
        int regionWidth = right - left;
        int regionHeight = bottom - top;

        File imgFile = new File(AppConfig.signatureImagePath);
        
        // A missing image file clears the path in AppConfig, which makes the next line use
        // tests/signature.png.
        if (!imgFile.exists()) {
            
            AppConfig.signatureImagePath = "";
        }
        
        String sigPath = AppConfig.signatureImagePath.isEmpty() ? "tests/signature.png" : AppConfig.signatureImagePath;
        
        Image signatureImage = new Image(null, sigPath);

        int sigImgWidth = signatureImage.getBounds().width;
        int sigImgHeight = signatureImage.getBounds().height;

        // Taking the larger ratio makes the signature cover the region in both directions,
        // overflowing in one. For example, a 300 x 100 region and a 600 x 100 image give ratios
        // 0.5 and 1.0, so the scale is 1.0: 600 x 100 on the page and 396 x 66 in the preview.
        double scale = Math.max((double) regionWidth / sigImgWidth,
                (double) regionHeight / sigImgHeight);

        int scaledWidth = (int) (sigImgWidth * scale * scaleFactor);
        // signature height at page size, before the preview scaling
        int fittedHeight = (int) (sigImgHeight * scale);
        int scaledHeight = (int) (sigImgHeight * scale * scaleFactor);

        signatureX = (int) (left * scaleFactor);
        // The top value is counted up from the page's bottom edge: height 1584, fitted height 100
        // and top 50 give 1434, which scales to 946 at 0.66.
        signatureY = (int) ((orig_imageHeight - fittedHeight - top)*scaleFactor);

        final Image renderedSignatureImage = new Image(null,
                signatureImage.getImageData().scaledTo(scaledWidth, scaledHeight));
        // Only the scaled copy is kept; it is disposed after the event loop ends.
        signatureImage.dispose();

        // A one-element array gives the press and move listeners a single shared, changeable drag
        // start point that a captured final local can hold.
        final Point[] dragStart = new Point[1];

        imageCanvas.addPaintListener(new ImagePaintListener(this, renderedSignatureImage));

        imageCanvas.addMouseListener(new ImageDragStartListener(this, dragStart, renderedSignatureImage));
        
        // The move listener gets the preview sizes of both the page and the signature, together
        // with the canvas.
        imageCanvas.addMouseMoveListener(new ImageMoveListener(this, dragStart, imageWidth, scaledWidth, imageHeight, scaledHeight, imageCanvas));

        // ---- Page navigation buttons ----
        
        final Button btnPrevious = new Button(placementGroup, SWT.PUSH);
        btnPrevious.setText("<");

        
        // Previous is disabled on the first page and Next on the last; a single-page document also
        // disables the page field, leaving no navigation.
        if (pageNumber == 1) {
            btnPrevious.setEnabled(false);
        }
        
        GridData gd_cpb = new GridData();
        gd_cpb.grabExcessHorizontalSpace = true;
        gd_cpb.horizontalAlignment = SWT.RIGHT;
        btnPrevious.setLayoutData(gd_cpb);

        
        final Text pageText = new Text(placementGroup, SWT.BORDER);
        pageText.setText(new Integer(pageNumber).toString());
        
        if (PdfPageRenderer.pageCount == 1) {
            pageText.setEnabled(false);
        }
        
        GridData gd_pageText = new GridData();
        gd_pageText.widthHint = 10;
        pageText.setLayoutData(gd_pageText);

        
        Label slashLabel = new Label(placementGroup, SWT.NONE);
        slashLabel.setText("/");

        
        final Text pageCountText = new Text(placementGroup, SWT.BORDER);
        pageCountText.setText((new Integer(PdfPageRenderer.pageCount)).toString());
        // The page count is display-only.
        pageCountText.setEnabled(false);
        
        GridData gd_pageCountText = new GridData();
        gd_pageCountText.widthHint = 10;
        pageCountText.setLayoutData(gd_pageCountText);

        
        final Button btnNext = new Button(placementGroup, SWT.PUSH);
        btnNext.setText(">");

        
        if (pageNumber == PdfPageRenderer.pageCount) {
            btnNext.setEnabled(false);
        }
        
        GridData gd_cpb2 = new GridData();
        gd_cpb2.grabExcessHorizontalSpace = true;
        gd_cpb2.horizontalAlignment = SWT.LEFT;
        btnNext.setLayoutData(gd_cpb2);
        
        
        // Both navigation buttons and the page field's focus listener share the same buttons, page
        // field, scale factor and canvas.
        btnNext.addSelectionListener(new NextPageListener(this, btnNext, btnPrevious, pageText, scaleFactor, imageCanvas));
    
        btnPrevious.addSelectionListener(new PreviousPageListener(this, btnNext, btnPrevious, pageText, scaleFactor, imageCanvas));

        pageText.addFocusListener(new PageNumberFocusListener(this, pageText, btnNext, btnPrevious, scaleFactor, imageCanvas));
        
        Composite grpGBtnC = new Composite(shell, SWT.NONE);
        GridLayout layoutMain = new GridLayout();
        layoutMain.numColumns = 2;
        layoutMain.makeColumnsEqualWidth = true;
        grpGBtnC.setLayout(layoutMain);

        // ---- OK and Save buttons ----
        
        Button btnOK = new Button(grpGBtnC, SWT.PUSH);
        btnOK.setText("OK");
        
        GridData gd_OK = new GridData();
        gd_OK.widthHint = buttonWidth;
        gd_OK.grabExcessHorizontalSpace = true;
        gd_OK.horizontalAlignment = SWT.RIGHT;
        btnOK.setLayoutData(gd_OK);

        
        // OK and Save get identical arguments: the preview scale, the page height, the fitted
        // signature height, the region size and the shell.
        btnOK.addSelectionListener(new SelectRegionListener(this, scaleFactor, orig_imageHeight, fittedHeight, regionWidth, regionHeight, shell));

        Button btnSave = new Button(grpGBtnC, SWT.PUSH);
        btnSave.setText("Save");
        btnSave.setToolTipText("Saves to Profile");
        
        GridData gd_Save = new GridData();
        gd_Save.widthHint = buttonWidth;
        btnSave.setLayoutData(gd_Save);

        btnSave.addSelectionListener(new SignRegionListener(this, scaleFactor, orig_imageHeight, fittedHeight, regionWidth, regionHeight, shell));
        
        // Enter triggers OK.
        shell.setDefaultButton(btnOK);

        // Packing happens after all widgets exist so that the centring uses the full size.
        shell.pack();

        Rectangle parentSize = getParent().getBounds();
        Rectangle mySize = shell.getBounds();

        int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
        int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

        shell.setLocation(new Point(locationX, locationY));
        shell.open();
        
        Display display = getParent().getDisplay();
        
        // show() stays here until the shell is disposed, sleeping whenever no event is pending.
        while (!shell.isDisposed()) {
            
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // The page image is released by the canvas's dispose listener, so only the scaled
        // signature image is disposed here.
        renderedSignatureImage.dispose();
    }
    
}
