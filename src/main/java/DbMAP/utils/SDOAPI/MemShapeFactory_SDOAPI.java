/*
 * Wraps database STRUCT geometries as MemShape_SDOAPI objects. The constructor casts the
 * connection to OracleConnection to get an SDO geometry adapter, and createShape imports each
 * object through it, returning null when no geometry results.
 */
package DbMAP.utils.SDOAPI;

import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeFactory;

import java.sql.Connection;

import oracle.jdbc.OracleConnection;
import oracle.sdoapi.OraSpatialManager;
import oracle.sdoapi.adapter.GeometryAdapter;
import oracle.sdoapi.geom.Geometry;
import oracle.sql.STRUCT;

public class MemShapeFactory_SDOAPI implements MemShapeFactory {
	GeometryAdapter sdo;

	public MemShapeFactory_SDOAPI(Connection Conn){
		// Get the geometry adapter for the connection
		sdo = OraSpatialManager.getGeometryAdapter("SDO","8.1.6",
				STRUCT.class, STRUCT.class, null, (OracleConnection) Conn);
	}
	public MemShape createShape(Object sdoGeom) throws Exception{
		Geometry Geom = sdo.importGeometry(sdoGeom);
		if(Geom != null){
			MemShape retVal = new MemShape_SDOAPI(Geom);
			return retVal;
		}
		return null;
	}
}
