/*
 * Converts a loaded JSDOGeometry into the flat MemShape layout. Each vertex keeps only its x and y
 * in Coords, each geometry element becomes a subpart that starts at a point index in
 * SubPartOffset, and everything sits under a single part. For points the bounding box is computed
 * from the vertices; for polygons and lines it is copied from the geometry's MBR.
 */
package DbMAP.utils.SDOVIS;

import DbMAP.utils.MemShape;

import oracle.sdovis.JSDOGeometry;

public class MemShape_SDOVIS extends MemShape
{
	/**
	 * Constructor
	 */
	public MemShape_SDOVIS(JSDOGeometry Geom)
	{
		// Field value storage starts empty with room for 255 entries; none of the branches below
		// fill it.
		FieldValues = new String[255];
		NumOfFieldValues = 0;
		
		// Types 1/5 become a point, 3/7 a polygon and 2/6 an arc; any other type leaves everything
		// but the field arrays unassigned here.
		if (Geom.getType() == 1 || Geom.getType() == 5)
		{
			// .....this is a point or a multipoint
			Type = MEM_SHAPE_TYPE_POINT;
			int NumOfDimensions = Geom.getDimensions();
			
			// ...get point information
			Object[] Ordinates = Geom.getOrdinatesOfElements();
			
			NumOfParts = 1;
			PartOffset = new int[1];
			PartOffset[0] = 0;
			
			if (Ordinates != null && Ordinates.length > 0)
			{
				NumOfSubParts = Ordinates.length;
				SubPartOffset = new int[NumOfSubParts];
				NumOfPoints = 0;
				int i;
				for (i = 0 ; i < NumOfSubParts ; i++)
				{
					// ...this is a Vertex
					SubPartOffset[i] = NumOfPoints;
					// Each element is a flat ordinate array, so its vertex count is length /
					// dimensions. For example, a 2D element of 8 ordinates adds 4 points, and the
					// next subpart then starts at point 4.
					NumOfPoints += ((double[])(Ordinates[i])).length / NumOfDimensions;
				}
				
				// Two doubles per vertex whatever the dimension count, so any third or fourth
				// ordinate is dropped.
				Coords = new double[NumOfPoints * 2];
				int PtDest = 0;
				for (i=0 ; i<NumOfSubParts ; i++)
				{
					for (int i2 = 0 ; i2 < ((double[])(Ordinates[i])).length / NumOfDimensions; i2++)
					{
						// Vertex i2 starts at i2 * NumOfDimensions. With 3 dimensions, vertex 2
						// reads ordinates 6 and 7 and skips 8.
						Coords[PtDest * 2]	 = ((double[])(Ordinates[i]))[i2 * NumOfDimensions];
						Coords[PtDest * 2+1] = ((double[])(Ordinates[i]))[i2 * NumOfDimensions+1];
						// ...grow the bounding box with this point
						if (PtDest == 0 || Coords[PtDest * 2] < xmin)
							xmin = Coords[PtDest * 2];
						// As with xmin, the PtDest == 0 test seeds each bound from the first
						// point, so the box never depends on earlier field values.
						if (PtDest == 0 || Coords[PtDest * 2] > xmax)
							xmax = Coords[PtDest * 2];
						if (PtDest == 0 || Coords[PtDest * 2+1] < ymin)
							ymin = Coords[PtDest * 2+1];
						if (PtDest == 0 || Coords[PtDest * 2+1] > ymax)
							ymax = Coords[PtDest * 2+1];
						PtDest ++;
					}
				}
			}
			else
			{
				// With no element ordinates the shape is the single point from getPoint, and the
				// bounding box collapses onto it.
				NumOfSubParts = 1;
				SubPartOffset = new int[1];
				NumOfPoints = 1;
				SubPartOffset[0] = 0;
				
				Coords = new double[NumOfPoints * 2];
				
				Coords[0] = Geom.getPoint()[0];
				Coords[1] = Geom.getPoint()[1];
				
				xmin = Coords[0] ; ymin = Coords[1];
				xmax = Coords[0] ; ymax = Coords[1];
			}
			
			FieldValue = "";
			NumOfFieldValues = 0;
		}
		else if (Geom.getType() == 3 || Geom.getType() == 7)
		{
			// ...this is a polygon or a multipolygon
			// Multipolygons are reported as polygons too.
			Type = MEM_SHAPE_TYPE_POLYGON;
			
			// The box comes from the geometry's own MBR, read as xmin, ymin, xmax, ymax, and is
			// not recomputed from Coords.
			double[] MBR = Geom.getMBR();
			int NumOfDimensions = Geom.getDimensions();
			
			// ...get spare information
			Object[] Ordinates = Geom.getOrdinatesOfElements();
			
			xmin = MBR[0]; ymin = MBR[1];
			xmax = MBR[2]; ymax = MBR[3];
			
			NumOfParts = 1;
			PartOffset = new int[1];
			PartOffset[0] = 0;
			
			// Every element becomes one subpart, so an outer ring plus one hole gives
			// NumOfSubParts 2 with offsets {0, n}, where n is the outer ring's point count.
			NumOfSubParts = Ordinates.length;
			SubPartOffset = new int[NumOfSubParts];
			NumOfPoints = 0;
			int i;
			for (i = 0 ; i < NumOfSubParts ; i++)
			{
				// ...this is a Vertex
				SubPartOffset[i] = NumOfPoints;
				NumOfPoints += ((double[])(Ordinates[i])).length / NumOfDimensions;
			}
			
			Coords = new double[NumOfPoints * 2];
			int PtDest = 0;
			for (i=0 ; i<NumOfSubParts ; i++)
			{
				for (int i2 = 0 ; i2 < ((double[])(Ordinates[i])).length / NumOfDimensions; i2++)
				{
					Coords[PtDest * 2]	 = ((double[])(Ordinates[i]))[i2 * NumOfDimensions];
					Coords[PtDest * 2+1] = ((double[])(Ordinates[i]))[i2 * NumOfDimensions+1];
					PtDest ++;
				}
			}			
			FieldValue = "";
			NumOfFieldValues = 0;
		}
		else if (Geom.getType() == 2 || Geom.getType() == 6)
		{
			// ...this is a polyline
			Type = MEM_SHAPE_TYPE_ARC;

			// Lines follow the same layout as polygons: one subpart per element and the box taken
			// from the MBR.
			double[] MBR = Geom.getMBR();
			int NumOfDimensions = Geom.getDimensions();
			
			// ...get spare information
			Object[] Ordinates = Geom.getOrdinatesOfElements();
			
			xmin = MBR[0]; ymin = MBR[1];
			xmax = MBR[2]; ymax = MBR[3];
			
			NumOfParts = 1;
			PartOffset = new int[1];
			PartOffset[0] = 0;
			
			NumOfSubParts = Ordinates.length;
			SubPartOffset = new int[NumOfSubParts];
			NumOfPoints = 0;
			int i;
			for (i = 0 ; i < NumOfSubParts ; i++)
			{
				// ...this is a Vertex
				SubPartOffset[i] = NumOfPoints;
				NumOfPoints += ((double[])(Ordinates[i])).length / NumOfDimensions;
			}
			
			Coords = new double[NumOfPoints * 2];
			int PtDest = 0;
			for (i=0 ; i<NumOfSubParts ; i++)
			{
				for (int i2 = 0 ; i2 < ((double[])(Ordinates[i])).length / NumOfDimensions; i2++)
				{
					Coords[PtDest * 2]	 = ((double[])(Ordinates[i]))[i2 * NumOfDimensions];
					Coords[PtDest * 2+1] = ((double[])(Ordinates[i]))[i2 * NumOfDimensions+1];
					PtDest ++;
				}
			}			
			FieldValue = "";
			NumOfFieldValues = 0;
		}
	}
}
