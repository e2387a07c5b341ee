/*
 * Replacement for the shapeexport library, the shapefile writer that DbMAP's select_shapefile
 * hands its rows to (outside code that no package registry serves). It writes an ESRI shapefile
 * (.shp, .shx) and its dBASE III attribute table (.dbf): one record per row, the geometry read as
 * DbMAP reads it for the configured database type, the other columns as attribute fields.
 */
package shapeexport;

import DbMAP.db.spatialDbConfiguration;
import DbMAP.spatial_objects.SpatialObject;
import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeFromSpatialObjects;
import DbMAP.utils.geom.Polygon;
import DbMAP.utils.geom.Ring;
import DbMAP.utils.spatial.SpatialDatabaseInterface;
import DbMAP.utils.spatial.SpatialDatabaseTypes;

import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class exporter {
	private static final Charset DBF_CHARSET = Charset.forName("windows-1252");

	private final PrintStream log;
	private final RandomAccessFile shp, shx, dbf;
	private final int shapeColumn;
	private final List<Integer> columns = new ArrayList<Integer>();
	private final List<Character> fieldTypes = new ArrayList<Character>();
	private final List<Integer> fieldLengths = new ArrayList<Integer>();
	private final List<Integer> fieldDecimals = new ArrayList<Integer>();
	private int shapeType = 0, records = 0, recordLength = 1;
	private double xmin, ymin, xmax, ymax;
	private boolean hasBox = false;

	/**
	 * Reserves the file headers and describes every column but the shape field as a DBF field.
	 * @throws exporterFieldNotFoundException when shapeField is not a column of the result
	 */
	public exporter(PrintStream log, ResultSetMetaData md, String shapeField, RandomAccessFile shp,
			RandomAccessFile shx, RandomAccessFile dbf) throws SQLException, IOException, exporterFieldNotFoundException {
		this.log = log;
		this.shp = shp;
		this.shx = shx;
		this.dbf = dbf;
		int found = 0;
		for (int i = 1; i <= md.getColumnCount(); i++) {
			if (found == 0 && md.getColumnLabel(i).equalsIgnoreCase(shapeField)) {
				found = i;
				continue;
			}
			int type = md.getColumnType(i), length, decimals = 0;
			char dbfType;
			if (type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER || type == Types.BIGINT) {
				dbfType = 'N';
				length = 20;
			} else if (type == Types.FLOAT || type == Types.REAL || type == Types.DOUBLE || type == Types.NUMERIC
					|| type == Types.DECIMAL) {
				dbfType = 'N';
				length = 24;
				decimals = 8;
			} else if (type == Types.DATE) {
				dbfType = 'D';
				length = 8;
			} else if (type == Types.BOOLEAN || type == Types.BIT) {
				dbfType = 'L';
				length = 1;
			} else {
				dbfType = 'C';
				length = Math.max(1, Math.min(254, md.getColumnDisplaySize(i)));
			}
			columns.add(i);
			fieldTypes.add(dbfType);
			fieldLengths.add(length);
			fieldDecimals.add(decimals);
			recordLength += length;
			byte[] descriptor = new byte[32];
			byte[] name = md.getColumnLabel(i).toUpperCase(Locale.ROOT).getBytes(DBF_CHARSET);
			System.arraycopy(name, 0, descriptor, 0, Math.min(10, name.length));
			descriptor[11] = (byte) dbfType;
			descriptor[16] = (byte) length;
			descriptor[17] = (byte) decimals;
			dbf.seek(32 + 32 * (columns.size() - 1));
			dbf.write(descriptor);
		}
		if (found == 0)
			throw new exporterFieldNotFoundException(shapeField);
		shapeColumn = found;
		dbf.seek(32 + 32 * columns.size());
		dbf.write(0x0D);
		shp.setLength(0);
		shp.write(new byte[100]);
		shx.setLength(0);
		shx.write(new byte[100]);
	}

	/**
	 * Writes one record per row of rs. A row whose geometry cannot be read, or whose shape type
	 * differs from the first geometry's, is skipped; the log tells which.
	 * @param reserved unused (DbMAP passes null)
	 */
	public void export(Connection conn, ResultSet rs, spatialDbConfiguration config, Object reserved)
			throws SQLException, IOException {
		boolean sda = config.getSpatialDatabaseType() == SpatialDatabaseTypes.SPATIAL_DATABASE_SDA;
		SpatialDatabaseInterface spatialInterface = null;
		if (!sda) {
			try {
				spatialInterface = SpatialDatabaseTypes.getSpatialInterface(config, conn);
			} catch (RuntimeException e) {
				log.println("The geometries cannot be read for " + config.getSpatialDatabaseTypeString() + ": " + e);
				return;
			}
		}
		int row = 0;
		while (rs.next()) {
			row++;
			MemShape shape = null;
			try {
				if (sda) {
					byte[] bytes = rs.getBytes(shapeColumn);
					if (bytes != null && bytes.length > 0)
						shape = MemShapeFromSpatialObjects.fromSpatialObject(SpatialObject.readSpatialObject(bytes));
				} else if (rs.getObject(shapeColumn) != null)
					shape = spatialInterface.getRecordMemShape(rs, shapeColumn);
			} catch (Exception e) {
				log.println("Row " + row + " skipped: its geometry cannot be read (" + e + ")");
				continue;
			}
			int type = shape == null ? 0 : shape.Type == MemShape.MEM_SHAPE_TYPE_POINT
					? (shape.NumOfPoints == 1 ? 1 : 8) : shape.Type == MemShape.MEM_SHAPE_TYPE_ARC ? 3 : 5;
			if (type != 0 && shapeType == 0)
				shapeType = type;
			if (type == 1 && shapeType == 8)
				type = 8;
			if (type != 0 && type != shapeType) {
				log.println("Row " + row + " skipped: shape type " + type + " in a file of shape type " + shapeType);
				continue;
			}
			writeShape(shape, type);
			writeAttributes(rs);
		}
		log.println(records + " of " + row + " rows exported");
	}

	/**
	 * Writes the .shp and .shx headers and the .dbf header and end mark, and closes the files.
	 */
	public void close() throws IOException {
		shp.seek(0);
		shp.write(shapeHeader(shp.length()));
		shx.seek(0);
		shx.write(shapeHeader(shx.length()));
		Calendar today = Calendar.getInstance();
		ByteBuffer header = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		header.put((byte) 3).put((byte) (today.get(Calendar.YEAR) - 1900)).put((byte) (today.get(Calendar.MONTH) + 1))
				.put((byte) today.get(Calendar.DAY_OF_MONTH)).putInt(records)
				.putShort((short) (33 + 32 * columns.size())).putShort((short) recordLength);
		dbf.seek(0);
		dbf.write(header.array());
		dbf.seek(dbf.length());
		dbf.write(0x1A);
		shp.close();
		shx.close();
		dbf.close();
	}

	private byte[] shapeHeader(long fileLength) {
		ByteBuffer header = ByteBuffer.allocate(100);
		header.putInt(9994).position(24);
		header.putInt((int) (fileLength / 2)).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(shapeType);
		header.putDouble(xmin).putDouble(ymin).putDouble(xmax).putDouble(ymax);
		return header.array();
	}

	private void writeShape(MemShape shape, int type) throws IOException {
		List<double[]> parts = new ArrayList<double[]>();
		if (type == 3) {
			for (int i = 0; i < shape.NumOfSubParts; i++) {
				int end = i < shape.NumOfSubParts - 1 ? shape.SubPartOffset[i + 1] : shape.NumOfPoints;
				double[] part = new double[(end - shape.SubPartOffset[i]) * 2];
				System.arraycopy(shape.Coords, shape.SubPartOffset[i] * 2, part, 0, part.length);
				parts.add(part);
			}
		} else if (type == 5) {
			double[] coords = new double[shape.NumOfPoints * 2];
			System.arraycopy(shape.Coords, 0, coords, 0, coords.length);
			Polygon[] polygons = Polygon.build(coords, shape.NumOfSubParts > 1 ? shape.SubPartOffset : new int[] {0});
			for (int p = 0; p < polygons.length; p++) {
				parts.add(ring(polygons[p].getExterior(), true));
				Ring[] holes = polygons[p].getHoles();
				for (int h = 0; h < holes.length; h++)
					parts.add(ring(holes[h], false));
			}
		} else if (type != 0) {
			double[] points = new double[shape.NumOfPoints * 2];
			System.arraycopy(shape.Coords, 0, points, 0, points.length);
			parts.add(points);
		}
		int numPoints = 0;
		double[] box = null;
		for (int i = 0; i < parts.size(); i++) {
			double[] part = parts.get(i);
			numPoints += part.length / 2;
			for (int j = 0; j < part.length; j += 2) {
				if (box == null)
					box = new double[] {part[j], part[j + 1], part[j], part[j + 1]};
				box[0] = Math.min(box[0], part[j]);
				box[1] = Math.min(box[1], part[j + 1]);
				box[2] = Math.max(box[2], part[j]);
				box[3] = Math.max(box[3], part[j + 1]);
			}
		}
		int contentLength = type == 0 ? 4 : type == 1 ? 20 : type == 8 ? 40 + 16 * numPoints
				: 44 + 4 * parts.size() + 16 * numPoints;
		ByteBuffer record = ByteBuffer.allocate(8 + contentLength);
		record.putInt(records + 1).putInt(contentLength / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(type);
		if (type != 0 && type != 1) {
			record.putDouble(box[0]).putDouble(box[1]).putDouble(box[2]).putDouble(box[3]);
			if (type != 8)
				record.putInt(parts.size());
			record.putInt(numPoints);
			for (int i = 0, start = 0; type != 8 && i < parts.size(); start += parts.get(i).length / 2, i++)
				record.putInt(start);
		}
		for (int i = 0; i < parts.size(); i++)
			for (int j = 0; j < parts.get(i).length; j++)
				record.putDouble(parts.get(i)[j]);
		ByteBuffer index = ByteBuffer.allocate(8);
		index.putInt((int) (shp.length() / 2)).putInt(contentLength / 2);
		shp.seek(shp.length());
		shp.write(record.array());
		shx.seek(shx.length());
		shx.write(index.array());
		if (box != null) {
			xmin = hasBox ? Math.min(xmin, box[0]) : box[0];
			ymin = hasBox ? Math.min(ymin, box[1]) : box[1];
			xmax = hasBox ? Math.max(xmax, box[2]) : box[2];
			ymax = hasBox ? Math.max(ymax, box[3]) : box[3];
			hasBox = true;
		}
		records++;
	}

	/**
	 * The ring's points, closed and turned clockwise for an outer ring, counter-clockwise for a hole.
	 */
	private static double[] ring(Ring ring, boolean outer) {
		double[] points = ring.extractCoords();
		int n = points.length;
		if (n >= 2 && (points[0] != points[n - 2] || points[1] != points[n - 1])) {
			double[] closed = new double[n + 2];
			System.arraycopy(points, 0, closed, 0, n);
			closed[n] = points[0];
			closed[n + 1] = points[1];
			points = closed;
			n += 2;
		}
		double area = 0;
		for (int i = 0; i + 3 < n; i += 2)
			area += points[i] * points[i + 3] - points[i + 2] * points[i + 1];
		if ((area > 0) == outer)
			for (int i = 0, j = n - 2; i < j; i += 2, j -= 2) {
				double x = points[i], y = points[i + 1];
				points[i] = points[j];
				points[i + 1] = points[j + 1];
				points[j] = x;
				points[j + 1] = y;
			}
		return points;
	}

	private void writeAttributes(ResultSet rs) throws SQLException, IOException {
		byte[] record = new byte[recordLength];
		java.util.Arrays.fill(record, (byte) ' ');
		for (int f = 0, offset = 1; f < columns.size(); offset += fieldLengths.get(f), f++) {
			int column = columns.get(f), length = fieldLengths.get(f);
			String text;
			char type = fieldTypes.get(f);
			if (type == 'N') {
				java.math.BigDecimal value = rs.getBigDecimal(column);
				text = value == null ? "" : String.format(Locale.ROOT, "%" + length + "." + fieldDecimals.get(f) + "f", value);
			} else if (type == 'D') {
				java.sql.Date value = rs.getDate(column);
				text = value == null ? "" : value.toString().replace("-", "");
			} else if (type == 'L') {
				boolean value = rs.getBoolean(column);
				text = rs.wasNull() ? "?" : value ? "T" : "F";
			} else {
				text = rs.getString(column);
				if (text == null)
					text = "";
			}
			byte[] bytes = text.getBytes(DBF_CHARSET);
			System.arraycopy(bytes, 0, record, offset, Math.min(length, bytes.length));
		}
		dbf.seek(dbf.length());
		dbf.write(record);
	}
}
