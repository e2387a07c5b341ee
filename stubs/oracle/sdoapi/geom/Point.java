/*
 * Replacement for the SDO API point (see Geometry.java).
 */
package oracle.sdoapi.geom;

public class Point extends Geometry {
	private final CoordPoint point;

	public Point(double x, double y) {
		point = new CoordPoint(x, y);
	}

	public double getX() {
		return point.getX();
	}

	public double getY() {
		return point.getY();
	}

	public Envelope getEnvelope() {
		return Envelope.of(new CoordPoint[] {point});
	}
}
