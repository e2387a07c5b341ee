/*
 * Replacement for Oracle's SDOVIS geometry (oracle.sdovis), which no package registry serves.
 * It decodes an SDO_GEOMETRY value from its attributes, in the layout Oracle documents:
 * SDO_GTYPE (dimensions * 1000 + type), SDO_SRID, SDO_POINT (x, y, z), SDO_ELEM_INFO (triplets of
 * starting offset, element type, interpretation) and SDO_ORDINATES. The SDO API replacement
 * (oracle.sdoapi) reads geometries through it.
 */
package oracle.sdovis;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;

public class JSDOGeometry {
	private int type, dimensions;
	private double[] point;
	private final List<double[]> elements = new ArrayList<double[]>();
	private final List<Integer> elementTypes = new ArrayList<Integer>();

	/**
	 * @return the decoded geometry, or null for a null value
	 */
	public static JSDOGeometry load(Struct sdoGeometry) throws SQLException {
		if (sdoGeometry == null)
			return null;
		Object[] attributes = sdoGeometry.getAttributes();
		JSDOGeometry geometry = new JSDOGeometry();
		int gtype = ((Number) attributes[0]).intValue();
		geometry.type = gtype % 100;
		geometry.dimensions = gtype / 1000 > 0 ? gtype / 1000 : 2;
		if (attributes[2] != null) {
			Object[] xyz = ((Struct) attributes[2]).getAttributes();
			geometry.point = new double[] {((Number) xyz[0]).doubleValue(), ((Number) xyz[1]).doubleValue()};
		}
		double[] ordinates = numbers(attributes[4]);
		double[] info = numbers(attributes[3]);
		for (int i = 0; i + 2 < info.length; i += 3) {
			int etype = (int) info[i + 1], interpretation = (int) info[i + 2];
			int compound = (etype == 4 || etype == 1005 || etype == 2005) ? interpretation : 0;
			int next = i + 3 * (compound + 1);
			int start = (int) info[i] - 1, end = next + 2 < info.length ? (int) info[next] - 1 : ordinates.length;
			double[] element = new double[end - start];
			System.arraycopy(ordinates, start, element, 0, element.length);
			if ((etype == 1003 || etype == 2003) && interpretation == 3 && element.length == 2 * geometry.dimensions) {
				// optimized rectangle: lower-left and upper-right corners
				double x1 = element[0], y1 = element[1];
				double x2 = element[geometry.dimensions], y2 = element[geometry.dimensions + 1];
				element = new double[] {x1, y1, x2, y1, x2, y2, x1, y2, x1, y1};
				if (geometry.dimensions != 2)
					element = expand(element, geometry.dimensions);
			}
			geometry.elements.add(element);
			geometry.elementTypes.add(etype);
			i = next - 3;
		}
		return geometry;
	}

	private static double[] numbers(Object array) throws SQLException {
		if (array == null)
			return new double[0];
		Object[] values = (Object[]) ((Array) array).getArray();
		double[] result = new double[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = ((Number) values[i]).doubleValue();
		return result;
	}

	private static double[] expand(double[] xy, int dimensions) {
		double[] result = new double[xy.length / 2 * dimensions];
		for (int i = 0; i < xy.length / 2; i++) {
			result[i * dimensions] = xy[i * 2];
			result[i * dimensions + 1] = xy[i * 2 + 1];
		}
		return result;
	}

	/**
	 * @return the geometry type: 1 point, 2 line, 3 polygon, 5 multipoint, 6 multiline, 7 multipolygon
	 */
	public int getType() {
		return type;
	}

	public int getDimensions() {
		return dimensions;
	}

	/**
	 * @return one double[] of ordinates per element (a compound element counts as one)
	 */
	public Object[] getOrdinatesOfElements() {
		return elements.toArray();
	}

	/**
	 * @return the element types (1 point, 2 line, 1003 / 1005 outer ring, 2003 / 2005 inner ring)
	 */
	public int[] getElementTypes() {
		int[] result = new int[elementTypes.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = elementTypes.get(i);
		return result;
	}

	/**
	 * @return x, y of SDO_POINT, or null when it is not set
	 */
	public double[] getPoint() {
		return point;
	}

	/**
	 * @return xmin, ymin, xmax, ymax of every vertex, or null for an empty geometry
	 */
	public double[] getMBR() {
		double[] mbr = point == null ? null : new double[] {point[0], point[1], point[0], point[1]};
		for (int e = 0; e < elements.size(); e++) {
			double[] element = elements.get(e);
			for (int i = 0; i + 1 < element.length; i += dimensions) {
				if (mbr == null)
					mbr = new double[] {element[i], element[i + 1], element[i], element[i + 1]};
				mbr[0] = Math.min(mbr[0], element[i]);
				mbr[1] = Math.min(mbr[1], element[i + 1]);
				mbr[2] = Math.max(mbr[2], element[i]);
				mbr[3] = Math.max(mbr[3], element[i + 1]);
			}
		}
		return mbr;
	}
}
