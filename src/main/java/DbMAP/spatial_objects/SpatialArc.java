package DbMAP.spatial_objects;

/**
 * A polyline of one or more lines (SDA type 3).
 */
public class SpatialArc extends SpatialObject {
}
