package DbMAP.spatial_objects.exception;

/**
 * Raised for an SDA entity type that DbMAP does not handle.
 */
public class unsupportedEntityTypeException extends Exception {
	public unsupportedEntityTypeException(int entityType) {
		super("Unsupported entity type: " + entityType);
	}
}
