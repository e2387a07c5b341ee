package DbMAP.utils;

public interface MemShapeFactory {
	/**
	 * Create a memShape object from the sdo object 
	 * @param SDO The original object. Different implementations may consume different datatypes.
	 * See the available implementations for details ...
	 * @return The created MemShape object
	 */
	public MemShape createShape(Object SDO) throws Exception;
}
