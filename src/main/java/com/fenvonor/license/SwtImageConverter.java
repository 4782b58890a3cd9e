/*
 * Converts an AWT BufferedImage into SWT ImageData for direct-colour and indexed-colour models and
 * returns null for any other model. Direct images are rebuilt pixel by pixel from ARGB values
 * through the channel masks. Indexed images copy the palette and the raw index of each pixel.
 */
package com.fenvonor.license;

import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

public final class SwtImageConverter
{
    public static ImageData convertToImageData(BufferedImage bufferedImage)
    {
        if (bufferedImage.getColorModel() instanceof DirectColorModel)
        {
            DirectColorModel colorModel = (DirectColorModel)bufferedImage.getColorModel();
            // Building the palette from the AWT masks keeps the same bit layout. The pixel depth
            // comes from the colour model as well.
            PaletteData palette = new PaletteData(
                colorModel.getRedMask(), colorModel.getGreenMask(), colorModel.getBlueMask());
            ImageData data = new ImageData(bufferedImage.getWidth(), bufferedImage.getHeight(),
                colorModel.getPixelSize(), palette);
            
            for (int y = 0; y < data.height; y++)
            {
                for (int x = 0; x < data.width; x++)
                {
                    // getRGB always returns packed ARGB. For 0x80FF8000 the shifts give alpha 128,
                    // red 255, green 128 and blue 0.
                    int rgb = bufferedImage.getRGB(x, y);
                    int pixel = palette.getPixel(new RGB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF));
                    data.setPixel(x, y, pixel);
                    // Per-pixel alpha is copied only when the model has an alpha channel.
                    if (colorModel.hasAlpha())
                        data.setAlpha(x, y, (rgb >> 24) & 0xFF);
                }
            }
            
            return data;
        }
        else if (bufferedImage.getColorModel() instanceof IndexColorModel)
        {
            IndexColorModel colorModel = (IndexColorModel)bufferedImage.getColorModel();
            int size = colorModel.getMapSize();
            byte[] reds = new byte[size];
            byte[] greens = new byte[size];
            byte[] blues  = new byte[size];
            colorModel.getReds(reds);
            colorModel.getGreens(greens);
            colorModel.getBlues(blues);
            RGB[] rgbs = new RGB[size];
            
            for (int y = 0; y < rgbs.length; y++)
                rgbs[y] = new RGB(reds[y] & 0xFF, greens[y] & 0xFF, blues[y] & 0xFF);
            
            PaletteData palette = new PaletteData(rgbs);
            ImageData data = new ImageData(bufferedImage.getWidth(), bufferedImage.getHeight(),
                colorModel.getPixelSize(), palette);
            // Both AWT and SWT use -1 to mean there is no transparent pixel, so the value carries
            // over directly.
            data.transparentPixel = colorModel.getTransparentPixel();
            WritableRaster raster = bufferedImage.getRaster();
            int[] pixelArray = new int[1];
            
            for (int y = 0; y < data.height; y++)
            {
                for (int x = 0; x < data.width; x++)
                {
                    // An indexed raster has one band, so the first array element receives the
                    // palette index, which is copied unchanged.
                    raster.getPixel(x, y, pixelArray);
                    data.setPixel(x, y, pixelArray[0]);
                }
            }
            
            return data;
        }
        
        return null;
    }
}
