/*
 * Replacement for the SDO API multi-geometries (see Geometry.java): MultiPoint, MultiLineString
 * and MultiCurvePolygon.
 */
package oracle.sdoapi.geom;

public abstract class GeometryCollection extends Geometry {
	private final Geometry[] members;

	GeometryCollection(Geometry[] members) {
		this.members = members;
	}

	public int getNumGeometries() {
		return members.length;
	}

	public Geometry getGeometryAt(int index) {
		return members[index];
	}

	public Envelope getEnvelope() {
		Envelope envelope = members[0].getEnvelope();
		for (int i = 1; i < members.length; i++)
			envelope = envelope.union(members[i].getEnvelope());
		return envelope;
	}
}
