package com.fenvonor.pdf;

import com.fenvonor.license.DebugLog;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import javax.swing.ImageIcon;

/**
 * Renders one page of a PDF to a BufferedImage. The static pageCount and pageIndex hold the
 * numbers of the last document rendered, shared by every caller.
 */
public final class PdfPageRenderer {
	/**
	 * Updated by renderPage only after the file has been parsed; pageIndex is then 1-based and
	 * within 1..pageCount.
	 */
	public static int pageCount = 1;
	public static int pageIndex = 1;

	/**
	 * Check if an image has alpha (transparency) or not.
	 */
	private static boolean imageHasAlpha(Image image) {
		ColorModel cm;
		if (image instanceof BufferedImage) {
	        BufferedImage bimage = (BufferedImage)image;
	        cm = bimage.getColorModel();
	        return cm.hasAlpha();
	    }
		// Use a PixelGrabber
	    PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
	    try {
	        pg.grabPixels();
	    } catch (InterruptedException e) {
	    }
	    cm = pg.getColorModel();
	    return cm.hasAlpha();
	}

	/**
	 * Convert a Image to a BufferedImage.
	 */
	private static BufferedImage toBufferedImage(Image image) {
		// Check if image is already a BufferedImage
	    if (image instanceof BufferedImage) {
	        return (BufferedImage)image;
	    }
	    
	    // ImageIcon waits until the image is fully loaded, so its width and height are known
	    // below.
	    ImageIcon icon = new ImageIcon(image);
	    image = icon.getImage();

	    // Create a buffered image with the correct transparency
	    BufferedImage bimage = null;
	    boolean hasAlpha = imageHasAlpha(image);
	    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
	    try {
	        // Determine the type of transparency of the new buffered image
	        int transparency = Transparency.OPAQUE;
	        if (hasAlpha) {
	            // BITMASK keeps pixels either fully transparent or opaque.
	            transparency = Transparency.BITMASK;
	        }

	        // Create the buffered image
	        GraphicsDevice gs = ge.getDefaultScreenDevice();
	        GraphicsConfiguration gc = gs.getDefaultConfiguration();
	        bimage = gc.createCompatibleImage(image.getWidth(null), image.getHeight(null), transparency);
	    } catch (HeadlessException e) {
	        // The system does not have a screen
	    }

	    // Without a screen, a plain RGB or ARGB image is made instead.
	    if (bimage == null) {
	        // Create a buffered image using the default color model
	        int type = BufferedImage.TYPE_INT_RGB;
	        if (hasAlpha) {
	            type = BufferedImage.TYPE_INT_ARGB;
	        }
	        bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
	    }

	    // Copy image to buffered image
	    Graphics g = bimage.getGraphics();

	    // Paint the image onto the buffered image
	    g.drawImage(image, 0, 0, null);
	    g.dispose();

	    return bimage;
	}

	public static BufferedImage renderPage(String filename, int page) {
		BufferedImage bimage = null;
		
		try {
			File file = new File(filename);
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			FileChannel channel = raf.getChannel();
			MappedByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
			// The mapping stays valid after the file is closed, so no descriptor is left open on
			// the PDF while it is rendered.
			raf.close();
			PDFFile pdffile = new PDFFile(buf);
			pageCount = pdffile.getNumPages();
			pageIndex = page;
			// Negative pages count from the end: -1 is the last page, and -2 of 3 is page 2.
			// Out-of-range numbers are then clamped to the first or last page.
			if (page < 0) {
				// pageIndex for negative pages is: pageCount + pageIndex + 1;
				pageIndex = pageCount + pageIndex + 1;
			}
			if (pageIndex <= 0) {
				pageIndex = 1;
			}
			if (pageIndex > pageCount) {
				pageIndex = pageCount;
			}
			PDFPage pdfPage = pdffile.getPage(pageIndex);
			// Calculate the image rendering size
			java.awt.geom.Rectangle2D box;
			Rectangle rect;
			box = pdfPage.getBBox();
			// One pixel per PDF unit, truncated. For example, an A4 box of 595.28 × 841.89 gives
			// 595 × 841.
			rect = new Rectangle(0, 0, (int)box.getWidth(), (int)box.getHeight());
			// Paint image
			Image image = pdfPage.getImage(rect.width, rect.height, rect, null, true, true);
			// Convert Image to BufferedImage
			bimage = toBufferedImage(image);
		} catch (Exception e) {
			// Any failure is logged and null is returned.
			DebugLog.logException(e);
		}
		
		return bimage;
	}
}
