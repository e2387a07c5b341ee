/*
 * Converts a SpatialObject into a MemShape according to its concrete class. Points, polygons, arcs
 * and multipoints are handled; any other object raises unsupportedEntityTypeException with its
 * type. Coordinates are read as interleaved tuples of getDimensions() values, and only the first
 * two of each tuple are kept as x and y. Bounds are copied from the object's MBR.
 */
package DbMAP.utils;

import DbMAP.spatial_objects.SpatialArc;
import DbMAP.spatial_objects.SpatialMultipoint;
import DbMAP.spatial_objects.SpatialObject;
import DbMAP.spatial_objects.SpatialPoint;
import DbMAP.spatial_objects.SpatialPolygon;
import DbMAP.spatial_objects.exception.unsupportedEntityTypeException;

public class MemShapeFromSpatialObjects {

	public static MemShape fromSpatialObject(SpatialObject so) throws unsupportedEntityTypeException {
		if(so instanceof SpatialPoint){
			SpatialPoint sp = (SpatialPoint)so;
			// A single point keeps only coords[0] and coords[1].
			MemShape retVal = new MemShape(MemShape.MEM_SHAPE_TYPE_POINT,1);
			retVal.SetX(0, sp.getCoords()[0]);
			retVal.SetY(0, sp.getCoords()[1]);
			retVal.xmin = sp.getMBR().x1;
			retVal.ymin = sp.getMBR().y1;
			retVal.xmax = sp.getMBR().x2;
			retVal.ymax = sp.getMBR().y2;
			return retVal;
		}else if(so instanceof SpatialPolygon){
			SpatialPolygon sp = (SpatialPolygon)so;
			double coords[] = sp.getCoords();
			int dims = sp.getDimensions();
			// For example, 12 coordinates with 3 dimensions give 4 points, with x read at indices
			// 0, 3, 6 and 9.
			int numPoints = coords.length/dims;
			MemShape retVal = new MemShape(MemShape.MEM_SHAPE_TYPE_POLYGON,numPoints);
			for(int i=0; i < numPoints; i++){
				retVal.SetX(i,coords[i*dims]);
				retVal.SetY(i,coords[i*dims+1]);
			}
			// Offsets are the running sum of the per-part point counts: parts {5,4} give {0,5}.
			// Writing index 0 requires at least one part.
			int parts[] = so.getNumPointsPerPart();
			retVal.NumOfSubParts = parts.length;
			retVal.SubPartOffset = new int[retVal.NumOfSubParts];
			retVal.SubPartOffset[0] = 0;
			for(int i=1; i < retVal.NumOfSubParts; i++)retVal.SubPartOffset[i] = retVal.SubPartOffset[i-1]+parts[i-1];
			retVal.xmin = sp.getMBR().x1;
			retVal.ymin = sp.getMBR().y1;
			retVal.xmax = sp.getMBR().x2;
			retVal.ymax = sp.getMBR().y2;
			return retVal;
		}else if(so instanceof SpatialArc){
			SpatialArc sp = (SpatialArc)so;
			double coords[] = sp.getCoords();
			int dims = sp.getDimensions();
			int numPoints = coords.length/dims;
			MemShape retVal = new MemShape(MemShape.MEM_SHAPE_TYPE_ARC,numPoints);
			for(int i=0; i < numPoints; i++){
				retVal.SetX(i,coords[i*dims]);
				retVal.SetY(i,coords[i*dims+1]);
			}
			int parts[] = so.getNumPointsPerPart();
			retVal.NumOfSubParts = parts.length;
			retVal.SubPartOffset = new int[retVal.NumOfSubParts];
			retVal.SubPartOffset[0] = 0;
			// Same offset scheme as for polygons: each part starts where the previous one's points
			// end.
			for(int i=1; i < retVal.NumOfSubParts; i++)retVal.SubPartOffset[i] = retVal.SubPartOffset[i-1]+parts[i-1];
			retVal.xmin = sp.getMBR().x1;
			retVal.ymin = sp.getMBR().y1;
			retVal.xmax = sp.getMBR().x2;
			retVal.ymax = sp.getMBR().y2;
			return retVal;
		}else if(so instanceof SpatialMultipoint){
			SpatialMultipoint sp = (SpatialMultipoint)so;
			double coords[] = sp.getCoords();
			int dims = sp.getDimensions();
			int numPoints = coords.length/dims;
			// A multipoint becomes one point shape with numPoints vertices, and no subpart offsets
			// are set.
			MemShape retVal = new MemShape(MemShape.MEM_SHAPE_TYPE_POINT,numPoints);
			for(int i=0; i < numPoints; i++){
				retVal.SetX(i,coords[i*dims]);
				retVal.SetY(i,coords[i*dims+1]);
			}
			retVal.xmin = sp.getMBR().x1;
			retVal.ymin = sp.getMBR().y1;
			retVal.xmax = sp.getMBR().x2;
			retVal.ymax = sp.getMBR().y2;
			return retVal;
		}
		throw new unsupportedEntityTypeException(so.getType());
	}
}
