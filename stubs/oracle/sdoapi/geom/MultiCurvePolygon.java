/*
 * Replacement for the SDO API collection of polygons (see GeometryCollection.java).
 */
package oracle.sdoapi.geom;

public class MultiCurvePolygon extends GeometryCollection {
	public MultiCurvePolygon(CurvePolygon[] members) {
		super(members);
	}
}
