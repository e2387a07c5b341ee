package DbMAP.spatial_index.utils;

/**
 * A minimum bounding rectangle: x1,y1 is the lower-left corner and x2,y2 the upper-right one.
 */
public class spatial_area {
	public double x1, y1, x2, y2;

	public spatial_area(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/**
	 * True when the two rectangles share at least one point (touching edges count).
	 */
	public boolean intersects(spatial_area other) {
		return x1 <= other.x2 && other.x1 <= x2 && y1 <= other.y2 && other.y1 <= y2;
	}
}
