/*
 * Stand-in for JAI's RenderedOp (see JAI.java): a source image seen through a scale and
 * translation, within bounds that may reach past it. Pixels are computed only for the region
 * asked for; those outside the source are transparent.
 */
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

public class RenderedOp {
	final BufferedImage source;
	final double scaleX, scaleY, translateX, translateY;
	final int minX, minY, width, height;

	RenderedOp(BufferedImage source) {
		this(source, 1, 1, 0, 0, 0, 0, source.getWidth(), source.getHeight());
	}

	RenderedOp(BufferedImage source, double scaleX, double scaleY, double translateX, double translateY,
			int minX, int minY, int width, int height) {
		this.source = source;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.translateX = translateX;
		this.translateY = translateY;
		this.minX = minX;
		this.minY = minY;
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public BufferedImage getAsBufferedImage() {
		return getAsBufferedImage(new Rectangle(minX, minY, width, height), null);
	}

	/**
	 * @param region the part to compute, in this image's coordinates
	 * @param colorModel ignored: the result is always TYPE_INT_ARGB
	 */
	public BufferedImage getAsBufferedImage(Rectangle region, ColorModel colorModel) {
		Rectangle part = region.intersection(new Rectangle(minX, minY, width, height));
		BufferedImage result = new BufferedImage(region.width, region.height, BufferedImage.TYPE_INT_ARGB);
		if (part.isEmpty())
			return result;
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.clipRect(part.x - region.x, part.y - region.y, part.width, part.height);
		g.translate(translateX - region.x, translateY - region.y);
		g.scale(scaleX, scaleY);
		g.drawImage(source, 0, 0, null);
		g.dispose();
		return result;
	}
}
