/*
 * Stand-in for Oracle's GeoRaster client (oracle.spatial.georaster), which no package registry
 * serves. GeoRaster reads the raster tables of an Oracle database server, which cannot run here:
 * load always throws GeoRasterException, so no instance is ever made.
 */
package oracle.spatial.georaster;

import java.awt.Dimension;
import java.sql.Connection;

import oracle.sql.STRUCT;

public class JGeoRaster {
	private static final String UNAVAILABLE = "GeoRaster;GeoRaster needs the raster tables of an Oracle database server";

	private JGeoRaster() {
	}

	public static JGeoRaster load(STRUCT raster) throws GeoRasterException {
		throw new GeoRasterException(UNAVAILABLE);
	}

	public void setViewerUse(boolean viewerUse) {
	}

	public int getMaxPyramidLevel() throws GeoRasterException {
		throw new GeoRasterException(UNAVAILABLE);
	}

	public Dimension getGeometricDimension() throws GeoRasterException {
		throw new GeoRasterException(UNAVAILABLE);
	}

	public int getRowBlockSize(int pyramidLevel) throws GeoRasterException {
		throw new GeoRasterException(UNAVAILABLE);
	}

	public int getColumnBlockSize(int pyramidLevel) throws GeoRasterException {
		throw new GeoRasterException(UNAVAILABLE);
	}

	public Object getRasterImage(Connection connection, int pyramidLevel, int x1, int y1, int x2, int y2)
			throws GeoRasterException {
		throw new GeoRasterException(UNAVAILABLE);
	}
}
