/*
 * Replacement for the SDO API vertex (see Geometry.java).
 */
package oracle.sdoapi.geom;

public class CoordPoint {
	private final double x, y;

	public CoordPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
