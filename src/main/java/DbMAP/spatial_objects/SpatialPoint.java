package DbMAP.spatial_objects;

/**
 * A single point (SDA type 1).
 */
public class SpatialPoint extends SpatialObject {
}
