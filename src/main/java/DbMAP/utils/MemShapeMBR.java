package DbMAP.utils;

public interface MemShapeMBR {
	/**
	 * Get the MBR from the sdo object 
	 * @param SDO The original object. Different implementations may consume different datatypes.
	 * See the available implementations for details ...
	 * @return The mbr in format mbr[0]=xmin, mbr[1]=ymin, mbr[2]=xmax, mbr[3]=ymax
	 */
	public double[] getMBR(Object SDO) throws Exception;
}
