/*
 * Replacement for the ECW mosaic reader of the sitEcwDwgRmi raster/drawing library. Decoding ECW
 * needs a vendor SDK that no package registry serves, so GetEcwMosaic is a plain stand-in: an
 * image of the window's size in the background colour. The JPEG encoding is real.
 */
package sitEcwDwgRmi;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class EcwMosaic {
	/**
	 * Stand-in: the window x1,y1 - x2,y2 at the given width, filled with backColor.
	 */
	public static BufferedImage GetEcwMosaic(String fileList, int width, double x1, double y1, double x2, double y2,
			Color backColor) {
		int height = (int) (width / Math.abs((x2 - x1) / (y2 - y1)));
		BufferedImage mosaic = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = mosaic.getGraphics();
		g.setColor(backColor);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return mosaic;
	}

	/**
	 * @param quality 0 to 1; any other value keeps the encoder's default
	 */
	public static byte[] EcwMosaicToJPegByteArray(BufferedImage image, float quality) throws IOException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		JPEGEncodeParam param = JPEGCodec.getDefaultJPEGEncodeParam(image);
		if (quality >= 0 && quality <= 1)
			param.setQuality(quality, false);
		JPEGCodec.createJPEGEncoder(jpeg).encode(image, param);
		return jpeg.toByteArray();
	}
}
