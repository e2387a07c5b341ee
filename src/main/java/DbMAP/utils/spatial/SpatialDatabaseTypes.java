/*
 * Maps spatial database names to integer codes and builds the SpatialDatabaseInterface
 * implementation for a code around a JDBC connection. Codes from getDatabaseTypeFromName or the
 * configuration are compared against these constants, and each factory returns null for codes it
 * does not handle.
 */
package DbMAP.utils.spatial;

import DbMAP.db.spatialDbConfiguration;

import java.sql.Connection;

public class SpatialDatabaseTypes {

	public static final int SPATIAL_DATABASE_ORASPATIAL = 0;
	public static final int SPATIAL_DATABASE_ORALOCATOR = 1;
	public static final int SPATIAL_DATABASE_SDA = 2;
	public static final int SPATIAL_DATABASE_POSTGIS = 3;

	/**
	 * Only the PostGIS code builds an object; any other code, including both Oracle codes, returns
	 * null.
	 */
	public static SpatialDatabaseInterface getSpatialInterface(int spatialType, Connection conn) {

		if (spatialType == SpatialDatabaseTypes.SPATIAL_DATABASE_POSTGIS) {
			return new PostGisDatabase(conn);
		}
		return null;
	}

	/**
	 * The Oracle implementations also receive the configuration; the SDA code and unknown codes
	 * return null.
	 */
	public static SpatialDatabaseInterface getSpatialInterface(
			spatialDbConfiguration config, Connection conn) {
		
		if (config.getSpatialDatabaseType() == SpatialDatabaseTypes.SPATIAL_DATABASE_POSTGIS) {
			return new PostGisDatabase(conn);
		}

		if (config.getSpatialDatabaseType() == SpatialDatabaseTypes.SPATIAL_DATABASE_ORALOCATOR) {
			return new OraLocatorDatabase(conn, config);
		}

		if (config.getSpatialDatabaseType() == SpatialDatabaseTypes.SPATIAL_DATABASE_ORASPATIAL) {
			return new OraSpatialDatabase(conn, config);
		}

		return null;
	}

	/**
	 * Matching ignores case, so "postgis" gives 3; any unmatched name gives Oracle Spatial (0),
	 * and a null name throws NullPointerException.
	 */
	public static int getDatabaseTypeFromName(String name) {
		int spatialDatabaseType;
		if (name.equalsIgnoreCase("SDA")) {
			spatialDatabaseType = SpatialDatabaseTypes.SPATIAL_DATABASE_SDA;
		} else if (name.equalsIgnoreCase("POSTGIS")) {
			spatialDatabaseType = SpatialDatabaseTypes.SPATIAL_DATABASE_POSTGIS;			
		} else if (name.equalsIgnoreCase("ORACLE_LOCATOR")) {
			spatialDatabaseType = SpatialDatabaseTypes.SPATIAL_DATABASE_ORALOCATOR;
		} else if (name.equalsIgnoreCase("ORACLE_SPATIAL")) {
			spatialDatabaseType = SpatialDatabaseTypes.SPATIAL_DATABASE_ORASPATIAL;
		} else {
			spatialDatabaseType = SpatialDatabaseTypes.SPATIAL_DATABASE_ORASPATIAL;
		}
		return spatialDatabaseType;
	}
}
