package DbMAP.utils.SDOAPI;

import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeFactory;

import java.sql.Connection;

import oracle.jdbc.OracleConnection;
import oracle.sdoapi.OraSpatialManager;
import oracle.sdoapi.adapter.GeometryAdapter;
import oracle.sdoapi.geom.Geometry;

public class MemShapeFactory_SDOAPI implements MemShapeFactory {
	GeometryAdapter sdo;

	public MemShapeFactory_SDOAPI(Connection Conn){
		// Get the geometry adapter for the connection
		sdo = OraSpatialManager.getGeometryAdapter("SDO","8.1.6",
				structClass==null?(structClass=loadClass("oracle.sql.STRUCT")):structClass,
						structClass==null?(structClass=loadClass("oracle.sql.STRUCT")):structClass,
								null, (OracleConnection) Conn);
	}
	public MemShape createShape(Object sdoGeom) throws Exception{
		Geometry Geom = (Geometry)sdo.importGeometry(sdoGeom);
		if(Geom != null){
			MemShape retVal = new MemShape_SDOAPI(Geom);
			return retVal;
		}
		return null;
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
