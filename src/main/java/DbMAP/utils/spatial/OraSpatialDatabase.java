/*
 * Oracle Spatial variant of OraLocatorDatabase. It differs only in wrapping the column in the
 * SDO_AGGR_MBR aggregate when the MBR is selected.
 */
package DbMAP.utils.spatial;

import DbMAP.db.spatialDbConfiguration;

import java.sql.Connection;

public class OraSpatialDatabase extends OraLocatorDatabase {

	public OraSpatialDatabase(Connection conn, spatialDbConfiguration config) {
		super(conn, config);
	}

	public String getGeometryExprForSelectMBR(String columnName) throws Exception {
	    return new StringBuffer("SDO_AGGR_MBR(").append(columnName).append(")").toString();
	}

    
}
