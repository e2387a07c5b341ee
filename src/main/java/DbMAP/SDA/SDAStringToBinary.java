package DbMAP.SDA;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Converts an SDA string, as written by MemShape.GetSDAString() ('|'-separated tokens, '#' before
 * a double, '&' before an int), into the bytes kept in an SDA geometry column: the same tokens in
 * the same order, written with DataOutputStream (8-byte doubles, 4-byte ints, big-endian).
 * DbMAP.spatial_objects.SpatialObject reads them back.
 */
public class SDAStringToBinary {
	public static byte[] Convert(String sdaString) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		StringTokenizer tokens = new StringTokenizer(sdaString, "|");
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken().trim();
			if (token.startsWith("#"))
				out.writeDouble(Double.parseDouble(token.substring(1)));
			else if (token.startsWith("&"))
				out.writeInt(Integer.parseInt(token.substring(1)));
			else
				throw new IOException("Invalid SDA token: " + token);
		}
		out.flush();
		return bytes.toByteArray();
	}
}
