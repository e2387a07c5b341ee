/*
 * Stand-in for Sun's Java Advanced Imaging (javax.media.jai), which no package registry serves
 * here. It does the three operations DbMAP calls, on java.awt images:
 * "fileload" (a file name; read with javax.imageio), "scale" (x scale, y scale, x translate,
 * y translate, optional interpolation; always nearest neighbour) and "border" (left, right, top,
 * bottom; the added pixels are transparent).
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class JAI {
	public static RenderedOp create(String operation, Object parameter) {
		if (operation.equalsIgnoreCase("fileload")) {
			BufferedImage image;
			try {
				image = ImageIO.read(new File((String) parameter));
			} catch (IOException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
			if (image == null)
				throw new IllegalArgumentException("Unreadable image: " + parameter);
			return new RenderedOp(image);
		}
		ParameterBlock pb = (ParameterBlock) parameter;
		Object source = pb.getSource(0);
		RenderedOp op = source instanceof RenderedOp ? (RenderedOp) source : new RenderedOp((BufferedImage) source);
		if (operation.equalsIgnoreCase("scale")) {
			double sx = pb.getFloatParameter(0), sy = pb.getFloatParameter(1);
			double tx = pb.getFloatParameter(2), ty = pb.getFloatParameter(3);
			return new RenderedOp(op.source, op.scaleX * sx, op.scaleY * sy,
					op.translateX * sx + tx, op.translateY * sy + ty,
					(int) Math.floor(op.minX * sx + tx), (int) Math.floor(op.minY * sy + ty),
					(int) Math.round(op.width * sx), (int) Math.round(op.height * sy));
		}
		if (operation.equalsIgnoreCase("border")) {
			int left = pb.getIntParameter(0), right = pb.getIntParameter(1);
			int top = pb.getIntParameter(2), bottom = pb.getIntParameter(3);
			return new RenderedOp(op.source, op.scaleX, op.scaleY, op.translateX, op.translateY,
					op.minX - left, op.minY - top, op.width + left + right, op.height + top + bottom);
		}
		throw new IllegalArgumentException("Unsupported operation: " + operation);
	}
}
