package DbMAP.utils.SDOVIS;

import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeFactory;

import oracle.sdovis.JSDOGeometry;
import oracle.sql.STRUCT;

public class MemShapeFactory_SDOVIS implements MemShapeFactory
{
	public MemShapeFactory_SDOVIS()
	{
	}

	/**
	 * Returns the geometry object that implements the MemShape interface.
	 */
	public MemShape createShape(Object originalGeometry) throws Exception
	{
		// Input must be a STRUCT or the cast throws; null comes back when load yields no geometry,
		// so callers must test the result.
		JSDOGeometry Geom = null;
		Geom = JSDOGeometry.load((STRUCT) originalGeometry);
		// ...create object if a support type for the geometry was found
		if (Geom != null)
			return new MemShape_SDOVIS(Geom);
		else
			return null;
	}
}
