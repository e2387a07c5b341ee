/*
 * Replacement for the SDO API line string (see Geometry.java); also a polygon's ring. It is made
 * of one segment: itself.
 */
package oracle.sdoapi.geom;

public class LineString extends Geometry {
	private final CoordPoint[] points;

	public LineString(CoordPoint[] points) {
		this.points = points;
	}

	public int getNumPoints() {
		return points.length;
	}

	public CoordPoint[] getPointArray() {
		return points;
	}

	public int getNumSegments() {
		return 1;
	}

	public LineString[] getSegmentArray() {
		return new LineString[] {this};
	}

	public Envelope getEnvelope() {
		return Envelope.of(points);
	}
}
