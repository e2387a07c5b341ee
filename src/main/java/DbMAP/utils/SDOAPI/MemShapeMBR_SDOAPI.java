/*
 * Reads the bounding box of a database STRUCT geometry through an SDO adapter created for an
 * OracleConnection in the constructor. getMBR returns xmin, ymin, xmax and ymax from the envelope,
 * or null for null input or when nothing is imported.
 */
package DbMAP.utils.SDOAPI;

import DbMAP.utils.MemShapeMBR;

import java.sql.Connection;

import oracle.jdbc.OracleConnection;
import oracle.sdoapi.OraSpatialManager;
import oracle.sdoapi.adapter.GeometryAdapter;
import oracle.sdoapi.geom.Envelope;
import oracle.sdoapi.geom.Geometry;
import oracle.sql.STRUCT;

public class MemShapeMBR_SDOAPI implements MemShapeMBR {
	GeometryAdapter sdo;

	public MemShapeMBR_SDOAPI(Connection Conn){
		// Get the geometry adapter for the connection
		sdo = OraSpatialManager.getGeometryAdapter("SDO","8.1.6",
				STRUCT.class, STRUCT.class, null, (OracleConnection) Conn);
	}

	public double[] getMBR(Object sdoGeom) throws Exception {
		double mbr[]=null;
		Geometry Geom = null;
		if(sdoGeom != null)
			Geom = sdo.importGeometry(sdoGeom);
		if(Geom != null){
	  		Envelope env = Geom.getEnvelope();
			mbr = new double[4];
			mbr[0]=env.getMinX();
			mbr[1]=env.getMinY();
			mbr[2]=env.getMaxX();
			mbr[3]=env.getMaxY();
		}
		return mbr;
	}

}
