package com.fenvonor.dialog;

import com.fenvonor.pdf.PdfSignatureConfig;
import com.fenvonor.license.AppConfig;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * Select the signature region.
 */
final class SignRegionListener extends SelectionAdapter {

    private final int width, height, pageHeight;
    private final Shell shell;
    private final double scale;
    private final int topMargin;

    /**
     * Creates the region selection listener.
     *
     * @param dialog     dialog object
     * @param scale      The preview scale.
     * @param pageHeight The page height.
     * @param topMargin  The top margin.
     * @param width      The signature width.
     * @param height     The signature height.
     * @param shell      The dialog shell.
     */
    SignRegionListener(
        VisibleSignatureDialog dialog,
        double scale, int pageHeight, int topMargin, int width, int height, Shell shell) {
        super();
        this.scale = scale;
        this.pageHeight = pageHeight;
        this.topMargin = topMargin;
        this.width = width;
        this.height = height;
        this.shell = shell;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        String placement;
        // The previewed page becomes the signature page in both settings, even when the placement
        // is not confirmed.
        String page = Integer.toString(VisibleSignatureDialog.pageNumber);
        AppConfig.signaturePage = page;
        PdfSignatureConfig.pageNumber = VisibleSignatureDialog.pageNumber;
        // Preview pixels are divided by the scale and y is flipped to count from the bottom. For
        // example, scale 0.5, X 100 and Y 100 on a 792 page with margin 20 give x 200 and y 772 -
        // 200 = 572.
        int ll1x = (int) (VisibleSignatureDialog.signatureX / scale);
        int ll1y = (pageHeight - topMargin) -
            ((int) (VisibleSignatureDialog.signatureY / scale));
        // Width and height are added without scaling, so they must already be in page units.
        int ur1x = (ll1x + width);
        int ur1y = (ll1y + height);
        StringBuilder rect = new StringBuilder();
        rect.append("[");
        rect.append(ll1x);
        rect.append(" ");
        rect.append(ll1y);
        rect.append(" ");
        rect.append(ur1x);
        rect.append(" ");
        rect.append(ur1y);
        rect.append("]");
        placement = rect.toString();
        // The rectangle is stored only when confirmed; the page and save() apply either way.
        if (VisibleSignatureDialog.confirmed) {
            AppConfig.signatureRectangle = PdfSignatureConfig.placement = placement;
        }
        AppConfig.save();
        shell.close();
    }
}
