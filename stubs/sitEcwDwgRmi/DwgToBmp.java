/*
 * Replacement for the DWG renderer of the sitEcwDwgRmi raster/drawing library. Rendering DWG
 * drawings is a CAD engine's work, so GetDwgArea is a plain stand-in: a blank (transparent) image
 * of the asked size for a file that exists. The PNG encoding is real.
 */
package sitEcwDwgRmi;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class DwgToBmp {
	/**
	 * Stand-in: null when the file does not exist, else a blank width x height image.
	 */
	public static BufferedImage GetDwgArea(String fileName, int width, int height, double x1, double y1, double x2,
			double y2, int red, int green, int blue) {
		if (!new File(fileName).isFile())
			return null;
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * @param color the drawing colour, unused: the stand-in draws nothing
	 */
	public static byte[] DwgAreaToPngByteArray(BufferedImage image, Color color) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
