/*
 * Parses a displist answer into MemShapes. It checks the 16-character success header. When the
 * body starts with the zip signature "PK", it reads the body from the first zip entry. It then
 * calls MemShape.ReadData until no bytes are left. labels takes FieldValues[0] from each shape, or
 * FieldValue when that entry is null.
 */
package DbMAP;

import DbMAP.utils.MemShape;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * Reads a displist answer ("SIT_RETCODE:0|*|" and the shapes, plain or zipped) the way the map
 * client does, with MemShape.ReadData.
 */
public class Displists {
	public static List<MemShape> read(byte[] answer) throws IOException {
		String head = new String(answer, 0, Math.min(answer.length, 16), StandardCharsets.ISO_8859_1);
		if (!head.startsWith("SIT_RETCODE:0|*|"))
			throw new AssertionError(new String(answer, StandardCharsets.ISO_8859_1));
		// The body starts right after the 16-byte header; an answer shorter than the header has
		// already failed the check above.
		InputStream in = new ByteArrayInputStream(answer, 16, answer.length - 16);
		if (answer.length > 17 && answer[16] == 'P' && answer[17] == 'K') {
			ZipInputStream zip = new ZipInputStream(in);
			zip.getNextEntry();
			in = zip;
		}
		byte[] body = in.readAllBytes();
		List<MemShape> shapes = new ArrayList<MemShape>();
		ByteArrayInputStream shapeStream = new ByteArrayInputStream(body);
		while (shapeStream.available() > 0) {
			shapeStream.mark(0);
			// An error answer appended after the shapes begins with "SIT_RETCODE:". body.length
			// minus available() is the offset of the next unread byte.
			if (shapeStream.available() >= 12 && new String(body, body.length - shapeStream.available(), 12,
					StandardCharsets.ISO_8859_1).equals("SIT_RETCODE:"))
				throw new AssertionError("error after the shapes: " + new String(body, body.length
						- shapeStream.available(), shapeStream.available(), StandardCharsets.ISO_8859_1));
			MemShape shape = new MemShape();
			// A negative ReadData result marks bytes that could not be read as a shape.
			if (shape.ReadData(shapeStream, 0, 0, 0) < 0)
				throw new AssertionError("unreadable shape");
			shapes.add(shape);
		}
		return shapes;
	}

	/** The first label of each shape. */
	public static List<String> labels(List<MemShape> shapes) {
		List<String> labels = new ArrayList<String>();
		for (MemShape shape : shapes)
			labels.add(shape.FieldValues[0] != null ? shape.FieldValues[0] : shape.FieldValue);
		return labels;
	}
}
