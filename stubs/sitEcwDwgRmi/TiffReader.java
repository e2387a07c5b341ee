/*
 * Replacement for the TIFF reader of the sitEcwDwgRmi raster/drawing library (outside code that
 * no package registry serves). It places each TIFF by its .tfw world file and reads the window
 * through DbMAP.TiffImage.
 */
package sitEcwDwgRmi;

import DbMAP.TiffImage;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

public class TiffReader {
	/**
	 * The window x1,y1 - x2,y2 of one TIFF, or of a '|'-separated list, as a PNG whose dark
	 * pixels are drawn in foreColor on a transparent background.
	 * @return the PNG bytes, or null when no file could be read and placed
	 */
	public byte[] monotiffAreaToPngStream(String fileList, int width, double x1, double y1, double x2, double y2,
			Color foreColor) throws IOException {
		BufferedImage area = tiffArea(fileList, width, x1, y1, x2, y2, BufferedImage.TYPE_INT_ARGB);
		if (area == null)
			return null;
		for (int y = 0; y < area.getHeight(); y++)
			for (int x = 0; x < area.getWidth(); x++) {
				Color pixel = new Color(area.getRGB(x, y), true);
				boolean dark = pixel.getAlpha() > 0 && pixel.getRed() + pixel.getGreen() + pixel.getBlue() < 384;
				area.setRGB(x, y, dark ? foreColor.getRGB() | 0xFF000000 : 0);
			}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(area, "png", png);
		return png.toByteArray();
	}

	/**
	 * The window x1,y1 - x2,y2 of one TIFF, or of a '|'-separated list, as an RGB image (black
	 * where no file covers it), or null when no file could be read and placed.
	 */
	public BufferedImage colortiffArea(String fileList, int width, double x1, double y1, double x2, double y2) {
		return tiffArea(fileList, width, x1, y1, x2, y2, BufferedImage.TYPE_INT_RGB);
	}

	private BufferedImage tiffArea(String fileList, int width, double x1, double y1, double x2, double y2,
			int imageType) {
		double left = Math.min(x1, x2), right = Math.max(x1, x2);
		double bottom = Math.min(y1, y2), top = Math.max(y1, y2);
		int height = (int) (width / ((right - left) / (top - bottom)));
		BufferedImage area = new BufferedImage(width, height, imageType);
		Graphics g = area.getGraphics();
		boolean placed = false;
		StringTokenizer files = new StringTokenizer(fileList, "|");
		while (files.hasMoreTokens()) {
			String file = files.nextToken();
			TiffImage tiff = new TiffImage();
			tiff.LoadGeoTiffData(file);
			if (tiff.PixValX == 0 || tiff.PixValY == 0)
				continue;
			// scale from file pixels to output pixels, and the window's top-left corner in scaled pixels
			double scale = width * tiff.PixValX / (right - left);
			int startX = (int) Math.round((left - tiff.LeftX) / tiff.PixValX * scale);
			int startY = (int) Math.round((top - tiff.TopY) / tiff.PixValY * scale);
			tiff.LoadTiffImage(file, scale, startX, startY, width, height);
			if (tiff.TheImage != null) {
				g.drawImage(tiff.TheImage, 0, 0, null);
				placed = true;
			}
		}
		g.dispose();
		return placed ? area : null;
	}
}
