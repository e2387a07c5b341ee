/*
 * Replacement for the sitEcwDwgRmi raster/drawing server: serves theIntf from the local
 * TiffReader, EcwMosaic and DwgToBmp in an RMI registry on localhost.
 * Usage: java -cp <classes> sitEcwDwgRmi.theServer <port> <name>
 * and point the servlet at it with rmi://localhost:<port>/<name>.
 */
package sitEcwDwgRmi;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

/**
 * Answers each theIntf call by handing it to TiffReader, EcwMosaic or DwgToBmp, returning null
 * where no image was placed; main creates a registry on the port given first and binds one
 * instance under the name given second.
 */
public class theServer extends UnicastRemoteObject implements theIntf {
	public theServer() throws RemoteException {
	}

	public byte[] getTiffAreaAsPngByteArray(String fileList, int width, double x1, double y1, double x2, double y2,
			int red, int green, int blue) throws IOException {
		return new TiffReader().monotiffAreaToPngStream(fileList, width, x1, y1, x2, y2, new Color(red, green, blue));
	}

	public byte[] getTiffAreaAsJPegByteArray(String fileList, int width, double x1, double y1, double x2, double y2,
			float quality) throws IOException {
		BufferedImage area = new TiffReader().colortiffArea(fileList, width, x1, y1, x2, y2);
		return area == null ? null : EcwMosaic.EcwMosaicToJPegByteArray(area, quality);
	}

	public byte[] getEcwMosaicAsJPegByteArray(String fileList, int width, double x1, double y1, double x2, double y2,
			float quality) throws IOException {
		return getEcwMosaicAsJPegByteArray(fileList, width, x1, y1, x2, y2, quality, Color.black);
	}

	public byte[] getEcwMosaicAsJPegByteArray(String fileList, int width, double x1, double y1, double x2, double y2,
			float quality, Color backColor) throws IOException {
		return EcwMosaic.EcwMosaicToJPegByteArray(EcwMosaic.GetEcwMosaic(fileList, width, x1, y1, x2, y2, backColor),
				quality);
	}

	public byte[] getDwgAreaAsPngByteArray(String fileName, int width, int height, double x1, double y1, double x2,
			double y2, int red, int green, int blue) throws IOException {
		BufferedImage area = DwgToBmp.GetDwgArea(fileName, width, height, x1, y1, x2, y2, red, green, blue);
		return area == null ? null : DwgToBmp.DwgAreaToPngByteArray(area, red < 0 ? null : new Color(red, green, blue));
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.rmi.server.hostname", "localhost");
		LocateRegistry.createRegistry(Integer.parseInt(args[0])).rebind(args[1], new theServer());
		System.out.println("sitEcwDwgRmi server bound as rmi://localhost:" + args[0] + "/" + args[1]);
	}
}
