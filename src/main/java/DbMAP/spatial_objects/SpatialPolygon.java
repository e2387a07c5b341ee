package DbMAP.spatial_objects;

/**
 * A polygon of one or more rings (SDA type 5).
 */
public class SpatialPolygon extends SpatialObject {
}
