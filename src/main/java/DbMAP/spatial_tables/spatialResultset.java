package DbMAP.spatial_tables;

import DbMAP.spatial_index.utils.spatial_area;
import DbMAP.spatial_objects.SpatialObject;
import DbMAP.spatial_objects.exception.unsupportedEntityTypeException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Selects rows of a table whose geometry column holds SDA entities (the bytes written by
 * DbMAP.SDA.SDAStringToBinary). With a window, next() skips the rows whose entity MBR does not
 * meet it, and rows with no entity.
 */
public class spatialResultset {
	private PreparedStatement statement;
	private ResultSet resultSet;
	private int shapeIndex;
	private spatial_area window = null;
	private SpatialObject current = null;

	/**
	 * Selects every row.
	 * @param fieldList the selected columns; the one at shapeIndex (1-based) holds the geometry
	 * @param whereCond a WHERE condition, or null
	 * @param bindValue the value bound to the '?' of whereCond, or null
	 */
	public spatialResultset(Connection conn, int resultSetType, int resultSetConcurrency, String table,
			String fieldList, String whereCond, int shapeIndex, String bindValue) throws SQLException {
		String sql = "SELECT " + fieldList + " FROM " + table;
		if (whereCond != null)
			sql += " WHERE (" + whereCond + ")";
		statement = conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
		if (bindValue != null)
			statement.setString(1, bindValue);
		resultSet = statement.executeQuery();
		this.shapeIndex = shapeIndex;
	}

	/**
	 * Selects the rows whose entity MBR meets the window x1,y1 - x2,y2.
	 */
	public spatialResultset(Connection conn, int resultSetType, int resultSetConcurrency, String table,
			String fieldList, String whereCond, int shapeIndex, String bindValue,
			double x1, double y1, double x2, double y2) throws SQLException {
		this(conn, resultSetType, resultSetConcurrency, table, fieldList, whereCond, shapeIndex, bindValue);
		window = new spatial_area(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
	}

	/**
	 * Moves to the next selected row.
	 * @return false when there are no more rows
	 */
	public boolean next() throws SQLException, IOException, unsupportedEntityTypeException {
		while (resultSet.next()) {
			byte[] bytes = resultSet.getBytes(shapeIndex);
			current = (bytes == null || bytes.length == 0) ? null : SpatialObject.readSpatialObject(bytes);
			if (window == null || (current != null && current.getMBR().intersects(window)))
				return true;
		}
		current = null;
		return false;
	}

	/**
	 * @return the entity of the current row, or null when its geometry is NULL or empty
	 */
	public SpatialObject getSpatialObject() {
		return current;
	}

	/**
	 * @return the JDBC result set, positioned on the current row
	 */
	public ResultSet getResultSet() {
		return resultSet;
	}

	public void close() throws SQLException {
		resultSet.close();
		statement.close();
	}
}
