/*
 * Replacement for Oracle's SDO API entry point (oracle.sdoapi), which no package registry serves.
 * It hands out the adapter that turns SDO_GEOMETRY values into oracle.sdoapi.geom shapes.
 */
package oracle.sdoapi;

import oracle.jdbc.OracleConnection;
import oracle.sdoapi.adapter.GeometryAdapter;

public class OraSpatialManager {
	public static GeometryAdapter getGeometryAdapter(String format, String version, Class inputClass,
			Class outputClass, Object factory, OracleConnection connection) {
		return new GeometryAdapter();
	}
}
