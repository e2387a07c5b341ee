/*
 * Fills the inherited MemShape fields from an SDO API geometry: envelope bounds, an empty 255-slot
 * field-value store, a type, interleaved x,y coordinates and subpart offsets. Point and MultiPoint
 * become point shapes, polygon geometries become polygons, and line strings become arcs, the last
 * four also getting one part at offset 0. Multi geometries are walked twice, first to count
 * subparts and points for sizing, then to copy. Members of other types are printed and skipped. An
 * unsupported top-level geometry gets no type or coordinates here.
 */
package DbMAP.utils.SDOAPI;

import DbMAP.utils.MemShape;

import oracle.sdoapi.geom.CoordPoint;
import oracle.sdoapi.geom.CurvePolygon;
import oracle.sdoapi.geom.Envelope;
import oracle.sdoapi.geom.Geometry;
import oracle.sdoapi.geom.LineString;
import oracle.sdoapi.geom.MultiCurvePolygon;
import oracle.sdoapi.geom.MultiLineString;
import oracle.sdoapi.geom.MultiPoint;
import oracle.sdoapi.geom.Point;

/**
 * A MemShape built from an SDO API geometry.
 */
public class MemShape_SDOAPI extends MemShape {

	/**
	 * Builds a MemShape (= "complex surface geometry representation in memory")
	 * from an SDO API geometry.
	 * If the geometry type is not supported, the parts and subparts are not set.
	 * @param Geom The SDO API geometry.
	 */
	public MemShape_SDOAPI(Geometry Geom) {
		Envelope env = Geom.getEnvelope();

		xmin = env.getMinX();
		xmax = env.getMaxX();
		ymin = env.getMinY();
		ymax = env.getMaxY();
		/* create space for field values */
		FieldValues = new String[255];
		FieldValue = "";
		NumOfFieldValues = 0;
		/* check entity type */
		if(Geom instanceof Point){
			Type = MEM_SHAPE_TYPE_POINT;
			/* 1 shape with 1 vertex */
			NumOfSubParts = 1;
			SubPartOffset = new int[1];
			NumOfPoints = 1;
			SubPartOffset[0] = 0;
			/* initiate coordinates */
			Coords = new double[NumOfPoints*2];
			// Point i is stored at Coords[2i] and Coords[2i+1].
			Coords[0] = ((Point)Geom).getX();
			Coords[1] = ((Point)Geom).getY();
		}else if(Geom instanceof MultiPoint){
			Type = MEM_SHAPE_TYPE_POINT;
			/* 1 shape with several vertices */
			NumOfSubParts = 1;
			SubPartOffset = new int[1];
			NumOfPoints = ((MultiPoint)Geom).getNumGeometries();
			SubPartOffset[0] = 0;
			/* initiate coordinates */
			Coords = new double[NumOfPoints*2];
			int destPoint=0;
			for(int i=0; i < ((MultiPoint)Geom).getNumGeometries(); i++){
				Geometry Geom2 = ((MultiPoint)Geom).getGeometryAt(i);
				if(Geom2 instanceof Point){
					Coords[destPoint*2] = ((Point)Geom2).getX();
					Coords[destPoint*2+1] = ((Point)Geom2).getY();
				}else{
					// A non-Point member steps both counters back so the next point reuses its
					// slot. Coords keeps its first size, so with three members and a non-point in
					// the middle, NumOfPoints is 2 and the last two entries stay 0.
					NumOfPoints--;
					destPoint--;
					System.out.println("Unsupported entity type in MultiPoint:"+Geom2.getGeometryType().getName());
				}
				destPoint++;
			}
		}else if(Geom instanceof CurvePolygon){
			Type = MEM_SHAPE_TYPE_POLYGON;
			/* 1 shape */
			NumOfParts = 1;
			PartOffset = new int[1];
			PartOffset[0] = 0;
			/* get number of borders */
	  		NumOfSubParts = ((CurvePolygon)Geom).getNumRings();
	  		SubPartOffset = new int[NumOfSubParts];
	  		NumOfPoints = 0;
	  		int i=0;
	  		while(i < NumOfSubParts){
				SubPartOffset[i] = NumOfPoints;
	  			NumOfPoints += ((CurvePolygon)Geom).getRingArray()[i].getNumPoints();
	  			i++;
	  		}
	  		/* initiate coordinates */
	  		Coords = new double[NumOfPoints*2];
	  		/* read coordinates */
	  		int destPoint = 0;
	  		// Rings are copied in the same order they were counted, so each ring starts at its
	  		// offset.
	  		for(i=0; i < NumOfSubParts; i++){
	  			CoordPoint[] cp = ((CurvePolygon)Geom).getRingArray()[i].getPointArray();
	  			for(int pt=0; pt < ((CurvePolygon)Geom).getRingArray()[i].getNumPoints(); pt++){
	  				Coords[destPoint*2] = cp[pt].getX();
	  				Coords[destPoint*2+1] = cp[pt].getY();
	  				destPoint++;
	  			}
	  		}
		}else if(Geom instanceof MultiCurvePolygon){
			Type = MEM_SHAPE_TYPE_POLYGON;
			/* 1 shape */
			NumOfParts = 1;
			PartOffset = new int[1];
			PartOffset[0] = 0;
			/* count entities and points */
			NumOfSubParts = 0;
			NumOfPoints = 0;
			int numOfEntities = ((MultiCurvePolygon)Geom).getNumGeometries();
			for(int i=0; i < numOfEntities; i++){
				Geometry Geom2 = ((MultiCurvePolygon)Geom).getGeometryAt(i);
				if(Geom2 instanceof CurvePolygon){
					int thisNumOfSubParts = ((CurvePolygon)Geom2).getNumRings();
					NumOfSubParts += thisNumOfSubParts;
		  			for(int pt=0; pt < thisNumOfSubParts; pt++){
		  				NumOfPoints += ((CurvePolygon)Geom2).getRingArray()[pt].getNumPoints();
		  			}
				}else{
					System.out.println("Unsupported entity type in MultiCurvePolygon:"+Geom2.getGeometryType().getName());
				}
			}
			/* allocate maemory */
	  		SubPartOffset = new int[NumOfSubParts];
	  		Coords = new double[NumOfPoints*2];
	  		/* read coordinates */
	  		int destPoint = 0;
	  		int destPart = 0;
	  		for(int ip=0; ip < numOfEntities; ip++){
				Geometry Geom2 = ((MultiCurvePolygon)Geom).getGeometryAt(ip);
				if(Geom2 instanceof CurvePolygon){
					int thisNumOfSubParts = ((CurvePolygon)Geom2).getNumRings();
					for(int isp=0; isp < thisNumOfSubParts; isp++){
						/* set offset */
						SubPartOffset[destPart] = destPoint;
						destPart++;
			  			CoordPoint[] cp = ((CurvePolygon)Geom2).getRingArray()[isp].getPointArray();
			  			for(int pt=0; pt < ((CurvePolygon)Geom2).getRingArray()[isp].getNumPoints(); pt++){
			  				Coords[destPoint*2] = cp[pt].getX();
			  				Coords[destPoint*2+1] = cp[pt].getY();
			  				destPoint++;
			  			}
					}
				}
	  		}
		}else if(Geom instanceof LineString){
			Type = MEM_SHAPE_TYPE_ARC;
			/* 1 shape */
			NumOfParts = 1;
			PartOffset = new int[1];
			PartOffset[0] = 0;
			/* get number of segments */
	  		NumOfSubParts = ((LineString)Geom).getNumSegments();
	  		SubPartOffset = new int[NumOfSubParts];
	  		/* get number of points */
	  		NumOfPoints = 0;
	  		int i=0;
	  		while(i < NumOfSubParts){
	  			SubPartOffset[i] = NumOfPoints;
	  			NumOfPoints += ((LineString)Geom).getSegmentArray()[i].getNumPoints();
	  			i++;
	  		}
	  		/* initiate coordinates */
	  		Coords = new double[NumOfPoints*2];
	  		/* read coordinates */
	  		int destPoint = 0;
	  		for(i=0; i < NumOfSubParts; i++){
	  			for(int pt=0; pt < ((LineString)Geom).getSegmentArray()[i].getNumPoints(); pt++){
	  				Coords[destPoint*2] = ((LineString)Geom).getSegmentArray()[i].getPointArray()[pt].getX();
	  				Coords[destPoint*2+1] = ((LineString)Geom).getSegmentArray()[i].getPointArray()[pt].getY();
	  				destPoint++;
	  			}
	  		}
		}else if(Geom instanceof MultiLineString){
			Type = MEM_SHAPE_TYPE_ARC;
			/* 1 shape */
			NumOfParts = 1;
			PartOffset = new int[1];
			PartOffset[0] = 0;
			/* count entities and points */
			NumOfSubParts = 0;
			NumOfPoints = 0;
			int numOfEntities = ((MultiLineString)Geom).getNumGeometries();
			for(int i=0; i < numOfEntities; i++){
				Geometry Geom2 = ((MultiLineString)Geom).getGeometryAt(i);
				if(Geom2 instanceof LineString){
					// Here each LineString member is one subpart holding getNumPoints() points,
					// not split by segments as in the single LineString case.
					NumOfSubParts++;
					NumOfPoints += ((LineString)Geom2).getNumPoints();
				}else{
					System.out.println("Unsupported entity type in MultiLineString:"+Geom2.getGeometryType().getName());
				}
			}
			/* allocate maemory */
	  		SubPartOffset = new int[NumOfSubParts];
	  		Coords = new double[NumOfPoints*2];
	  		/* read coordinates */
	  		int destPoint = 0;
	  		int destPart = 0;
	  		for(int ip=0; ip < numOfEntities; ip++){
				Geometry Geom2 = ((MultiLineString)Geom).getGeometryAt(ip);
				if(Geom2 instanceof LineString){
					/* set offset */
					SubPartOffset[destPart] = destPoint;
					destPart++;
		  			CoordPoint[] cp = ((LineString)Geom2).getPointArray();
		  			for(int pt=0; pt < ((LineString)Geom2).getNumPoints(); pt++){
		  				Coords[destPoint*2] = cp[pt].getX();
		  				Coords[destPoint*2+1] = cp[pt].getY();
		  				destPoint++;
		  			}
				}
	  		}
		}else{
			// Both the geometry type name and the Java class are printed to identify the input.
			System.out.println("Unsupported entity type:"+Geom.getGeometryType().getName());
			System.out.println("AKA:"+Geom.getClass().getName());
		}
	}
}
