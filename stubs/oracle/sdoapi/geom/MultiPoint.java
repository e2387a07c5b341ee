/*
 * Replacement for the SDO API collection of points (see GeometryCollection.java).
 */
package oracle.sdoapi.geom;

public class MultiPoint extends GeometryCollection {
	public MultiPoint(Point[] members) {
		super(members);
	}
}
