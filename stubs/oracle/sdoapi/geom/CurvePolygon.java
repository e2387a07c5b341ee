/*
 * Replacement for the SDO API polygon (see Geometry.java): its outer ring, then its holes.
 */
package oracle.sdoapi.geom;

public class CurvePolygon extends Geometry {
	private final LineString[] rings;

	public CurvePolygon(LineString[] rings) {
		this.rings = rings;
	}

	public int getNumRings() {
		return rings.length;
	}

	public LineString[] getRingArray() {
		return rings;
	}

	public Envelope getEnvelope() {
		return rings[0].getEnvelope();
	}
}
