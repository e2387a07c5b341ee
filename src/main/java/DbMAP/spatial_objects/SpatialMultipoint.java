package DbMAP.spatial_objects;

/**
 * A set of points (SDA type 8).
 */
public class SpatialMultipoint extends SpatialObject {
}
