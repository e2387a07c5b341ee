package DbMAP.utils.SDOVIS;

import DbMAP.utils.MemShapeMBR;

import oracle.sdovis.JSDOGeometry;
import oracle.sql.STRUCT;

public class MemShapeMBR_SDOVIS  implements MemShapeMBR
{
	/**
	 * Constructor
	 */
	public MemShapeMBR_SDOVIS()
	{
	}
	
	/**
	 * Returns the MBR for an object
	 */
	public double[] getMBR(Object originalGeometry) throws Exception
	{	
		// ...load the geometry object
		double[] mbr = null;
		JSDOGeometry Geom = null;
		// Null input skips load entirely; null is also returned when load yields no geometry.
		if (originalGeometry != null)
			Geom = JSDOGeometry.load((STRUCT) originalGeometry);
		if (Geom != null)
			mbr = Geom.getMBR();
		
		return mbr;
	}
}
