/*
 * Replacement for the SDO API envelope (see Geometry.java): a geometry's bounding box.
 */
package oracle.sdoapi.geom;

public class Envelope {
	private final double minX, minY, maxX, maxY;

	public Envelope(double minX, double minY, double maxX, double maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	static Envelope of(CoordPoint[] points) {
		Envelope envelope = new Envelope(points[0].getX(), points[0].getY(), points[0].getX(), points[0].getY());
		for (int i = 1; i < points.length; i++)
			envelope = envelope.union(new Envelope(points[i].getX(), points[i].getY(), points[i].getX(), points[i].getY()));
		return envelope;
	}

	Envelope union(Envelope other) {
		return new Envelope(Math.min(minX, other.minX), Math.min(minY, other.minY), Math.max(maxX, other.maxX),
				Math.max(maxY, other.maxY));
	}

	public double getMinX() {
		return minX;
	}

	public double getMinY() {
		return minY;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMaxY() {
		return maxY;
	}
}
