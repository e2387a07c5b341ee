/*
 * Replacement for Oracle's GeoRaster error (oracle.spatial.georaster), which no package registry
 * serves.
 */
package oracle.spatial.georaster;

public class GeoRasterException extends Exception {
	public GeoRasterException(String message) {
		super(message);
	}
}
