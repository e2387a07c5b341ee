package DbMAP.spatial_objects;

import DbMAP.SDA.SDAStringToBinary;
import DbMAP.spatial_index.utils.spatial_area;
import DbMAP.spatial_objects.exception.unsupportedEntityTypeException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * An SDA entity: its MBR, its type (1 point, 3 arc, 5 polygon, 8 multipoint), the number of
 * ordinates per point and the coordinates, grouped in parts (lines of an arc, rings of a polygon).
 * The layout is the one of MemShape.GetSDAString():
 * xmin|ymin|xmax|ymax|type|dimensions, then for a point its ordinates, for an arc or a polygon
 * parts|points|points of each part|ordinates..., for a multipoint points|ordinates...
 */
public abstract class SpatialObject {
	protected int type;
	protected int dimensions;
	protected spatial_area mbr;
	protected double[] coords;
	protected int[] numPointsPerPart;

	/**
	 * Reads an entity from its SDA string.
	 */
	public static SpatialObject readSpatialObject(String sdaString) throws IOException, unsupportedEntityTypeException {
		return readSpatialObject(SDAStringToBinary.Convert(sdaString));
	}

	/**
	 * Reads an entity from the bytes of an SDA geometry column (see SDAStringToBinary).
	 */
	public static SpatialObject readSpatialObject(byte[] binary) throws IOException, unsupportedEntityTypeException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(binary));
		spatial_area mbr = new spatial_area(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
		int type = in.readInt();
		SpatialObject so;
		if (type == 1)
			so = new SpatialPoint();
		else if (type == 3)
			so = new SpatialArc();
		else if (type == 5)
			so = new SpatialPolygon();
		else if (type == 8)
			so = new SpatialMultipoint();
		else
			throw new unsupportedEntityTypeException(type);
		so.type = type;
		so.mbr = mbr;
		so.dimensions = in.readInt();
		int numPoints;
		if (type == 1) {
			numPoints = 1;
			so.numPointsPerPart = new int[] {1};
		} else if (type == 8) {
			numPoints = in.readInt();
			so.numPointsPerPart = new int[] {numPoints};
		} else {
			so.numPointsPerPart = new int[in.readInt()];
			numPoints = in.readInt();
			for (int i = 0; i < so.numPointsPerPart.length; i++)
				so.numPointsPerPart[i] = in.readInt();
		}
		so.coords = new double[numPoints * so.dimensions];
		for (int i = 0; i < so.coords.length; i++)
			so.coords[i] = in.readDouble();
		return so;
	}

	public int getType() {
		return type;
	}

	public spatial_area getMBR() {
		return mbr;
	}

	/**
	 * @return the ordinates, getDimensions() of them for each point
	 */
	public double[] getCoords() {
		return coords;
	}

	public int getDimensions() {
		return dimensions;
	}

	public int[] getNumPointsPerPart() {
		return numPointsPerPart;
	}
}
