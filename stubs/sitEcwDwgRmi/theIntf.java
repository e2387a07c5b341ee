/*
 * Replacement for the remote interface of the sitEcwDwgRmi raster/drawing server: the calls that
 * DbMAP makes through RmiTifUrl, RmiEcwUrl and RmiDwgUrl. theServer serves it.
 */
package sitEcwDwgRmi;

import java.awt.Color;
import java.io.IOException;
import java.rmi.Remote;

public interface theIntf extends Remote {
	byte[] getTiffAreaAsPngByteArray(String fileList, int width, double x1, double y1, double x2, double y2,
			int red, int green, int blue) throws IOException;

	byte[] getTiffAreaAsJPegByteArray(String fileList, int width, double x1, double y1, double x2, double y2,
			float quality) throws IOException;

	byte[] getEcwMosaicAsJPegByteArray(String fileList, int width, double x1, double y1, double x2, double y2,
			float quality) throws IOException;

	byte[] getEcwMosaicAsJPegByteArray(String fileList, int width, double x1, double y1, double x2, double y2,
			float quality, Color backColor) throws IOException;

	byte[] getDwgAreaAsPngByteArray(String fileName, int width, int height, double x1, double y1, double x2,
			double y2, int red, int green, int blue) throws IOException;
}
