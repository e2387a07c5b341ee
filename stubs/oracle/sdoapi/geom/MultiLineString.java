/*
 * Replacement for the SDO API collection of line strings (see GeometryCollection.java).
 */
package oracle.sdoapi.geom;

public class MultiLineString extends GeometryCollection {
	public MultiLineString(LineString[] members) {
		super(members);
	}
}
