/*
 * Replacement for the SDO API geometry adapter (see oracle.sdoapi.OraSpatialManager): decodes an
 * SDO_GEOMETRY (through the SDOVIS replacement) into points, multipoints, line strings, multi line
 * strings, polygons with rings and multipolygons.
 */
package oracle.sdoapi.adapter;

import java.sql.SQLException;
import java.sql.Struct;

import oracle.sdoapi.geom.CoordPoint;
import oracle.sdoapi.geom.CurvePolygon;
import oracle.sdoapi.geom.Geometry;
import oracle.sdoapi.geom.LineString;
import oracle.sdoapi.geom.MultiCurvePolygon;
import oracle.sdoapi.geom.MultiLineString;
import oracle.sdoapi.geom.MultiPoint;
import oracle.sdoapi.geom.Point;
import oracle.sdovis.JSDOGeometry;

public class GeometryAdapter {
	/**
	 * @return the geometry, or null for a null value or an unsupported type
	 */
	public Geometry importGeometry(Object sdoGeometry) throws SQLException {
		JSDOGeometry sdo = JSDOGeometry.load((Struct) sdoGeometry);
		if (sdo == null)
			return null;
		Object[] elements = sdo.getOrdinatesOfElements();
		int[] elementTypes = sdo.getElementTypes();
		int dims = sdo.getDimensions();
		switch (sdo.getType()) {
		case 1:
			if (sdo.getPoint() != null)
				return new Point(sdo.getPoint()[0], sdo.getPoint()[1]);
			double[] first = (double[]) elements[0];
			return new Point(first[0], first[1]);
		case 5: {
			CoordPoint[] points = points(elements, dims);
			Point[] members = new Point[points.length];
			for (int i = 0; i < points.length; i++)
				members[i] = new Point(points[i].getX(), points[i].getY());
			return new MultiPoint(members);
		}
		case 2:
			return new LineString(points(new Object[] {elements[0]}, dims));
		case 6: {
			LineString[] lines = new LineString[elements.length];
			for (int i = 0; i < elements.length; i++)
				lines[i] = new LineString(points(new Object[] {elements[i]}, dims));
			return new MultiLineString(lines);
		}
		case 3:
		case 7: {
			java.util.List<CurvePolygon> polygons = new java.util.ArrayList<CurvePolygon>();
			java.util.List<LineString> rings = new java.util.ArrayList<LineString>();
			for (int i = 0; i <= elements.length; i++) {
				boolean outer = i == elements.length || elementTypes[i] == 1003 || elementTypes[i] == 1005;
				if (outer && !rings.isEmpty()) {
					polygons.add(new CurvePolygon(rings.toArray(new LineString[rings.size()])));
					rings.clear();
				}
				if (i < elements.length)
					rings.add(new LineString(points(new Object[] {elements[i]}, dims)));
			}
			if (sdo.getType() == 3)
				return polygons.get(0);
			return new MultiCurvePolygon(polygons.toArray(new CurvePolygon[polygons.size()]));
		}
		default:
			return null;
		}
	}

	private static CoordPoint[] points(Object[] elements, int dims) {
		java.util.List<CoordPoint> points = new java.util.ArrayList<CoordPoint>();
		for (int e = 0; e < elements.length; e++) {
			double[] ordinates = (double[]) elements[e];
			// Each vertex is read by stepping dims ordinates at a time, but only x and y are kept,
			// so z and measure values are dropped; the SDO API's coordinate points also carry z.
			for (int i = 0; i + 1 < ordinates.length; i += dims)
				points.add(new CoordPoint(ordinates[i], ordinates[i + 1]));
		}
		return points.toArray(new CoordPoint[points.size()]);
	}
}
