package DbMAP.spatial_tables;

import DbMAP.spatial_index.utils.spatial_area;
import DbMAP.spatial_objects.SpatialObject;
import DbMAP.spatial_objects.exception.unsupportedEntityTypeException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The extent of an SDA geometry column.
 */
public class selectMBR {
	/**
	 * @param whereCond a WHERE condition, or null for every row
	 * @return the union of the MBRs of the selected entities; all zero when there is none
	 */
	public static spatial_area getMBR(Connection conn, String table, String shapeField, String whereCond)
			throws SQLException, IOException, unsupportedEntityTypeException {
		spatialResultset rset = new spatialResultset(conn, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY, table, shapeField, whereCond, 1, null);
		spatial_area area = null;
		while (rset.next()) {
			SpatialObject so = rset.getSpatialObject();
			if (so == null)
				continue;
			spatial_area mbr = so.getMBR();
			if (area == null)
				area = new spatial_area(mbr.x1, mbr.y1, mbr.x2, mbr.y2);
			else {
				area.x1 = Math.min(area.x1, mbr.x1);
				area.y1 = Math.min(area.y1, mbr.y1);
				area.x2 = Math.max(area.x2, mbr.x2);
				area.y2 = Math.max(area.y2, mbr.y2);
			}
		}
		rset.close();
		return area != null ? area : new spatial_area(0, 0, 0, 0);
	}
}
