package DbMAP.utils.SDOAPI;

import DbMAP.utils.MemShapeMBR;

import java.sql.Connection;

import oracle.jdbc.OracleConnection;
import oracle.sdoapi.OraSpatialManager;
import oracle.sdoapi.adapter.GeometryAdapter;
import oracle.sdoapi.geom.Envelope;
import oracle.sdoapi.geom.Geometry;

public class MemShapeMBR_SDOAPI implements MemShapeMBR {
	GeometryAdapter sdo;

	public MemShapeMBR_SDOAPI(Connection Conn){
		// Get the geometry adapter for the connection
		sdo = OraSpatialManager.getGeometryAdapter("SDO","8.1.6",
				structClass==null?(structClass=loadClass("oracle.sql.STRUCT")):structClass,
						structClass==null?(structClass=loadClass("oracle.sql.STRUCT")):structClass,
								null, (OracleConnection) Conn);
	}

	public double[] getMBR(Object sdoGeom) throws Exception {
		double mbr[]=null;
		Geometry Geom = null;
		if(sdoGeom != null)
			Geom = (Geometry)sdo.importGeometry(sdoGeom);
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

	static Class structClass;
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
    }
}
