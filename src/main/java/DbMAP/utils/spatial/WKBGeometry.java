/*
 * Converts between Well-Known Binary (WKB) geometry bytes and MemShape objects, which store points
 * as interleaved x,y coordinates plus the start offset of each sub-part. Decoding wraps the bytes
 * in a ByteBuffer, reads the byte-order marker and type code, then hands off to a reader for that
 * type. The multi-geometry readers decode each member first, then copy every coordinate into one
 * flattened MemShape and record where each member starts. Element counts are checked against the
 * bytes remaining before anything is sized from them. Encoding picks a writer from the MemShape
 * type, always writes big-endian output, and enlarges its buffer through ensureCapacity before
 * each variable-length block.
 */
package DbMAP.utils.spatial;

import DbMAP.utils.MemShape;
import DbMAP.utils.geom.Polygon;
import DbMAP.utils.geom.Ring;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * WKBGeometry is a helper class to convert between common WKB geometries and
 * MemShapes.
 *
 */
public class WKBGeometry {

    /**
     * Geometry type codes as defined by the WKB format; wkb2MemShape dispatches on them and the
     * writers emit them.
     */
    public static final int POINT = 1;
    public static final int LINESTRING = 2;
    public static final int POLYGON = 3;
    public static final int MULTIPOINT = 4;
    public static final int MULTILINESTRING = 5;
    public static final int MULTIPOLYGON = 6;
    public static final int GEOMETRYCOLLECTION = 7;
    /**
     * Byte-order markers that lead every WKB geometry: 0 means big-endian (XDR) and 1 means
     * little-endian (NDR).
     */
    public static final byte BO_XDR = 0;
    public static final byte BO_NDR = 1;

    /**
     * Returns a representation in string of a binary array.
     *
     * @param b byte array
     * @return byte array string representation
     */
    public static String hexDump(byte b[]) {
        // Each byte yields exactly two hex digits, so the final length is known in advance.
        StringBuffer ret = new StringBuffer(b.length * 2);

        for (int i = 0; i < b.length; i++) {
            // Masking turns a signed byte into 0–255, so byte -1 becomes 255 and prints as "FF"
            // rather than a negative number.
            int v = b[i] & 0xFF;
            // Pads single-digit values, so byte 10 becomes "0A" rather than "A".
            if (v < 0x10) {
                ret.append('0');
            }
            ret.append(Integer.toHexString(v));
        }

        return ret.toString().toUpperCase();
    }

    private static int readCount(ByteBuffer buf, int minElementSize)
            throws WKBException {
        // The count is read in whatever byte order setByteOrder last put on the buffer.
        int n = buf.getInt();

        // Rejects a negative count, or one whose elements could not fit in the remaining bytes at
        // their minimum size. For example, with 32 bytes left and a minimum of 16, any count above
        // 2 throws. A corrupt count therefore fails before any array is allocated from it.
        if ((n < 0) || (n > (buf.remaining() / minElementSize))) {
            throw new WKBException("Invalid element count: " + n);
        }

        return n;
    }

    /**
     * Consumes the leading marker byte and switches the buffer's order for every read that
     * follows. Only the value 1 selects little-endian; 0 and every other value select big-endian.
     */
    private static void setByteOrder(ByteBuffer buf) {
        byte b = buf.get();

        if (b == BO_NDR) {
            buf.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            buf.order(ByteOrder.BIG_ENDIAN);
        }
    }

    /**
     * Reads the stream to its end into memory and decodes the collected bytes; the stream is not
     * closed here.
     */
    public static MemShape wkb2MemShape(InputStream is)
            throws WKBException, IOException {
        int len = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buf[] = new byte[512];

        while ((len = is.read(buf)) > 0) {
            out.write(buf, 0, len);
        }

        out.close();
        return wkb2MemShape(out.toByteArray());
    }

    /**
     * Expects a complete WKB geometry starting at index 0: a marker byte, a 4-byte type code, then
     * the type's body.
     */
    public static MemShape wkb2MemShape(byte b[])
            throws WKBException, IOException {
        MemShape shape = null;
        ByteBuffer buf = ByteBuffer.wrap(b);

        setByteOrder(buf);

        int tp = buf.getInt();

        switch (tp) {
            case POINT:
                shape = readPoint(buf);
                break;

            case LINESTRING:
                shape = readLineString(buf);
                break;

            case POLYGON:
                shape = readPolygon(buf);
                break;

            case MULTIPOINT:
                shape = readMultiPoint(buf);
                break;

            case MULTILINESTRING:
                shape = readMultiLineString(buf);
                break;

            case MULTIPOLYGON:
                shape = readMultiPolygon(buf);
                break;

            case GEOMETRYCOLLECTION:
                shape = readGeometryCollection(buf);
                break;

            // Any code other than 1–7 fails here, before any body bytes are read.
            default:
                throw new WKBException("Unsupported geometry type: " + tp);
        }

        return shape;
    }

    private static MemShape readPoint(ByteBuffer buf)
            throws WKBException, IOException {
        // One point with a zero-size bounding box at that point; no sub-part offsets are set.
        MemShape shape = new MemShape(MemShape.MEM_SHAPE_TYPE_POINT, 1);

        double x = buf.getDouble();
        double y = buf.getDouble();

        shape.SetX(0, x);
        shape.SetY(0, y);
        shape.NumOfSubParts = 1;

        shape.xmax = x;
        shape.xmin = x;
        shape.ymax = y;
        shape.ymin = y;

        return shape;
    }

    private static MemShape readLineString(ByteBuffer buf)
            throws WKBException, IOException {
        double x = 0;
        double y = 0;
        // 16 is the minimum size of each element, one x and one y double.
        int numPoints = readCount(buf, 16);
        MemShape shape = new MemShape(MemShape.MEM_SHAPE_TYPE_ARC, numPoints);
        // Extents start inverted, so the first point replaces them. With zero points the box stays
        // inverted (min = MAX_VALUE, max = -MAX_VALUE).
        shape.ymin = Double.MAX_VALUE;
        shape.xmin = Double.MAX_VALUE;
        shape.ymax = -Double.MAX_VALUE;
        shape.xmax = -Double.MAX_VALUE;

        for (int i = 0; i < numPoints; i++) {
            x = buf.getDouble();
            y = buf.getDouble();

            shape.SetX(i, x);
            shape.SetY(i, y);
            shape.xmin = Math.min(x, shape.xmin);
            shape.ymin = Math.min(y, shape.ymin);
            shape.xmax = Math.max(x, shape.xmax);
            shape.ymax = Math.max(y, shape.ymax);
        }

        shape.NumOfSubParts = 1;
        return shape;
    }

    private static MemShape readPolygon(ByteBuffer buf)
            throws WKBException, IOException {
        // The total point count is unknown until every ring has been read, so points are buffered
        // before the MemShape is sized.
        ArrayList points = new ArrayList();
        ArrayList partsOffsets = new ArrayList();
        double x = 0;
        double y = 0;
        // Minimum 4 bytes per ring, because each ring carries at least its own point count.
        int numRings = readCount(buf, 4);
        double p[];
        int cnt = 0;

        for (int i = 0; i < numRings;
             i++) {
            // Records the flattened index of the ring's first point. For example, rings of 5 and 4
            // points give offsets [0, 5] and cnt 9.
            partsOffsets.add(new Integer(cnt));

            int numPoints = readCount(buf, 16);

            for (int j = 0; j < numPoints; j++) {
                cnt++;
                x = buf.getDouble();
                y = buf.getDouble();
                points.add(new double[] {
                    x, y
                });
            }
        }

        MemShape shape = new MemShape(MemShape.MEM_SHAPE_TYPE_POLYGON, cnt);
        shape.ymin = Double.MAX_VALUE;
        shape.xmin = Double.MAX_VALUE;
        shape.ymax = -Double.MAX_VALUE;
        shape.xmax = -Double.MAX_VALUE;

        int pointCount = points.size();

        for (int i = 0; i < pointCount; i++) {
            p = (double[]) points.get(i);
            shape.SetX(i, p[0]);
            shape.SetY(i, p[1]);
            shape.xmin = Math.min(p[0], shape.xmin);
            shape.ymin = Math.min(p[1], shape.ymin);
            shape.xmax = Math.max(p[0], shape.xmax);
            shape.ymax = Math.max(p[1], shape.ymax);
        }

        int[] subPartOffsets = new int[partsOffsets.size()];

        int partCount = partsOffsets.size();

        for (int i = 0; i < partCount; i++) {
            subPartOffsets[i] = ((Integer) partsOffsets.get(i)).intValue();
        }

        shape.NumOfSubParts = partsOffsets.size();
        shape.SubPartOffset = subPartOffsets;
        return shape;
    }

    private static MemShape readMultiPoint(ByteBuffer buf)
            throws WKBException, IOException {
        double x = 0;
        double y = 0;
        // Each member is a complete WKB point: marker byte, type int and two doubles, 21 bytes in
        // all.
        int numPoints = readCount(buf, 21);
        MemShape shape = new MemShape(MemShape.MEM_SHAPE_TYPE_POINT, numPoints);
        shape.ymin = Double.MAX_VALUE;
        shape.xmin = Double.MAX_VALUE;
        shape.ymax = -Double.MAX_VALUE;
        shape.xmax = -Double.MAX_VALUE;
        // Every point becomes its own sub-part, so the offsets come out as 0, 1, 2, ….
        shape.SubPartOffset = new int[numPoints];

        for (int i = 0; i < numPoints; i++) {
            shape.SubPartOffset[i] = i;
            // Each member carries its own marker byte; its type code is read and discarded without
            // checking.
            setByteOrder(buf);
            buf.getInt();
            x = buf.getDouble();
            y = buf.getDouble();

            shape.SetX(i, x);
            shape.SetY(i, y);
            shape.xmin = Math.min(x, shape.xmin);
            shape.ymin = Math.min(y, shape.ymin);
            shape.xmax = Math.max(x, shape.xmax);
            shape.ymax = Math.max(y, shape.ymax);
        }

        // The sub-part count equals the point count, one part per point.
        shape.NumOfSubParts = shape.NumOfPoints;
        return shape;
    }

    private static MemShape readMultiLineString(ByteBuffer buf)
            throws WKBException, IOException {
        int numPoints = 0;
        // 9 bytes is the smallest member: marker byte, type int and point count.
        MemShape[] lines = new MemShape[readCount(buf, 9)];
        int[] offsets = new int[lines.length];

        int lineCount = lines.length;

        for (int i = 0; i < lineCount; i++) {
            setByteOrder(buf);
            // Skips the member's type code; readLineString then reads the count and points in the
            // member's own byte order.
            buf.getInt();
            lines[i] = readLineString(buf);
            // Each line's start in the flattened array is the sum of the earlier lines' point
            // counts. Lines of 3 and 4 points give offsets [0, 3] and 7 points in total.
            offsets[i] = numPoints;
            numPoints += lines[i].NumOfPoints;
        }

        double x = 0;
        double y = 0;
        int cnt = 0;
        MemShape shape = new MemShape(MemShape.MEM_SHAPE_TYPE_ARC, numPoints);
        shape.ymin = Double.MAX_VALUE;
        shape.xmin = Double.MAX_VALUE;
        shape.ymax = -Double.MAX_VALUE;
        shape.xmax = -Double.MAX_VALUE;

        for (int i = 0; i < lineCount; i++) {
            int jj = lines[i].NumOfPoints;

            for (int j = 0; j < jj; j++) {
                // Coords holds x and y interleaved, so point j sits at indices 2j and 2j+1.
                x = lines[i].Coords[j * 2];
                y = lines[i].Coords[(j * 2) + 1];
                shape.SetX(cnt, x);
                shape.SetY(cnt, y);
                cnt++;
                shape.xmin = Math.min(x, shape.xmin);
                shape.ymin = Math.min(y, shape.ymin);
                shape.xmax = Math.max(x, shape.xmax);
                shape.ymax = Math.max(y, shape.ymax);
            }
        }

        shape.NumOfSubParts = offsets.length;
        shape.SubPartOffset = offsets;
        return shape;
    }

    private static MemShape readMultiPolygon(ByteBuffer buf)
            throws WKBException, IOException {
        int numPoints = 0;
        // Same 9-byte minimum as the multi-line reader: marker byte, type int and ring count.
        MemShape[] poly = new MemShape[readCount(buf, 9)];
        ArrayList offsets = new ArrayList();

        int polyCount = poly.length;

        for (int i = 0; i < polyCount; i++) {
            setByteOrder(buf);
            buf.getInt();
            poly[i] = readPolygon(buf);
            // The offset of each polygon's first ring is recorded, followed by its remaining rings
            // shifted by the points already read. This flattens every ring of every polygon into
            // one list. A polygon with rings at [0, 5] and 9 points, followed by a single-ring
            // polygon, gives [0, 5, 9].
            offsets.add(new Integer(numPoints));

            if (poly[i].NumOfSubParts > 1) {
                for (int j = 1; j < poly[i].SubPartOffset.length; j++) {
                    offsets.add(new Integer(poly[i].
                                            SubPartOffset[j] + numPoints));
                }
            }

            numPoints += poly[i].NumOfPoints;
        }

        double x = 0;
        double y = 0;
        int cnt = 0;
        MemShape shape = new MemShape(MemShape.MEM_SHAPE_TYPE_POLYGON, numPoints);
        shape.ymin = Double.MAX_VALUE;
        shape.xmin = Double.MAX_VALUE;
        shape.ymax = -Double.MAX_VALUE;
        shape.xmax = -Double.MAX_VALUE;

        for (int i = 0; i < polyCount; i++) {
            int jj = poly[i].NumOfPoints;

            for (int j = 0; j < jj; j++) {
                x = poly[i].Coords[j * 2];
                y = poly[i].Coords[(j * 2) + 1];
                shape.SetX(cnt, x);
                shape.SetY(cnt, y);
                cnt++;
                shape.xmin = Math.min(x, shape.xmin);
                shape.ymin = Math.min(y, shape.ymin);
                shape.xmax = Math.max(x, shape.xmax);
                shape.ymax = Math.max(y, shape.ymax);
            }
        }

        int[] off = new int[offsets.size()];

        for (int i = 0; i < offsets.size(); i++) {
            off[i] = ((Integer) offsets.get(i)).intValue();
        }

        shape.NumOfSubParts = off.length;
        shape.SubPartOffset = off;
        return shape;
    }

    private static MemShape readGeometryCollection(ByteBuffer buf)
            throws WKBException, IOException {
        System.out.println("GeomtryCollection not supported!");
        return null;
    }

    /**
     * If the requested length fits, only the limit is moved and the same buffer is returned.
     * Otherwise the bytes written so far are copied into a new buffer of exactly newLen bytes,
     * whose position ends just after them. Callers must keep the returned buffer and reserve room
     * before each block they write.
     */
    private static ByteBuffer ensureCapacity(ByteBuffer src, int newLen) {
        if (newLen <= src.capacity()) {
            src.limit(newLen);
            return src;
        }

        ByteBuffer ret = ByteBuffer.allocate(newLen);
        src.flip();
        ret.put(src);

        return ret;
    }

    public static byte[] memShape2wkb(MemShape shape)
            throws WKBException {
        return memShape2wkb(shape, false);
    }

    /**
     * forceMulti wraps a single point or single line in its multi type. Polygon shapes are always
     * written as MULTIPOLYGON, whatever the flag.
     */
    public static byte[] memShape2wkb(MemShape shape, boolean forceMulti)
            throws WKBException {
        ByteBuffer buf = null;

        switch (shape.Type) {
            case MemShape.MEM_SHAPE_TYPE_POINT:

                if ((shape.NumOfPoints == 1) && !forceMulti) {
                    buf = pointToWkb(shape);
                } else {
                    buf = multiPointToWkb(shape);
                }

                break;

            case MemShape.MEM_SHAPE_TYPE_ARC:

                if ((shape.NumOfSubParts == 1) && !forceMulti) {
                    buf = lineStringToWkb(shape);
                } else {
                    buf = multiLineStringToWkb(shape);
                }

                break;

            case MemShape.MEM_SHAPE_TYPE_POLYGON:
                buf = multiPolygonToWkb(shape);
                break;

            default:
                throw new WKBException("Unknown MemShape type: " + shape.Type);
        }

        // Each writer flips its buffer before returning, so position is 0 and limit marks the end
        // of the written bytes.
        byte[] ret = new byte[buf.limit()];
        buf.get(ret);

        return ret;
    }

    private static ByteBuffer pointToWkb(MemShape shape)
            throws WKBException {
        // 21 bytes: marker (1) + type (4) + x (8) + y (8).
        ByteBuffer buf = ByteBuffer.allocate(21);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.put(BO_XDR);
        buf.putInt(POINT);
        buf.putDouble(shape.Coords[0]);
        buf.putDouble(shape.Coords[1]);
        buf.flip();

        return buf;
    }

    private static ByteBuffer multiPointToWkb(MemShape shape)
            throws WKBException {
        // A 9-byte header (marker, type, count) plus a full 21-byte WKB point for every member.
        ByteBuffer buf = ByteBuffer.allocate(9 + (21 * shape.NumOfPoints));
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.put(BO_XDR);
        buf.putInt(MULTIPOINT);
        buf.putInt(shape.NumOfPoints);

        for (int i = 0; i < shape.NumOfPoints; i++) {
            buf.put(BO_XDR);
            buf.putInt(POINT);
            buf.putDouble(shape.Coords[i * 2]);
            buf.putDouble(shape.Coords[(i * 2) + 1]);
        }

        buf.flip();
        return buf;
    }

    private static ByteBuffer lineStringToWkb(MemShape shape)
            throws WKBException {
        // A 9-byte header plus 16 bytes for each x,y pair.
        ByteBuffer buf = ByteBuffer.allocate(9 + (16 * shape.NumOfPoints));
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.put(BO_XDR);
        buf.putInt(LINESTRING);
        buf.putInt(shape.NumOfPoints);

        for (int i = 0; i < shape.NumOfPoints; i++) {
            buf.putDouble(shape.Coords[i * 2]);
            buf.putDouble(shape.Coords[(i * 2) + 1]);
        }

        buf.flip();
        return buf;
    }

    private static ByteBuffer multiLineStringToWkb(MemShape shape)
            throws WKBException {
        // 512 bytes covers the 9-byte header; every line body is reserved through ensureCapacity
        // before it is written.
        ByteBuffer buf = ByteBuffer.allocate(512);

        buf.order(ByteOrder.BIG_ENDIAN);
        buf.put(BO_XDR);
        buf.putInt(MULTILINESTRING);
        buf.putInt(shape.NumOfSubParts);

        int off = 0;

        // off tracks the current sub-part. When i reaches a part's start offset, a line header is
        // written whose count runs to the next part's start, or to NumOfPoints for the last part.
        // With offsets [0, 3] and 7 points, i=0 gives a count of 3 and i=3 gives a count of 4.
        for (int i = 0; i < shape.NumOfPoints; i++) {
            if (i == shape.SubPartOffset[off]) {
                int next = off == (shape.SubPartOffset.length - 1) ? shape.
                        NumOfPoints : shape.SubPartOffset[++off];
                // Reserves the line's header and all its coordinates before anything is written.
                buf = ensureCapacity(buf, buf.position() + 9 + (16 * (next - i)))
                        ;
                buf.put(BO_XDR);
                buf.putInt(LINESTRING);
                buf.putInt(next - i);
            }

            buf.putDouble(shape.Coords[i * 2]);
            buf.putDouble(shape.Coords[(i * 2) + 1]);
        }

        buf.flip();
        return buf;
    }

    private static ByteBuffer multiPolygonToWkb(MemShape shape)
            throws WKBException {
        ByteBuffer buf = ByteBuffer.allocate(512);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.put(BO_XDR);
        buf.putInt(MULTIPOLYGON);

        // Polygon.build regroups the flat coordinates and ring offsets into polygons, each with an
        // exterior ring and holes.
        Polygon[] polys = Polygon.build(shape.Coords, shape.SubPartOffset);
        buf.putInt(polys.length);

        for (int i = 0; i < polys.length; i++) {
            // 13 bytes are reserved for the polygon's marker, type and ring count plus the
            // exterior's vertex count, with 16 bytes per vertex on top.
            buf = ensureCapacity(buf,
                                 buf.position() + 13 +
                                 (16 * polys[i].getExterior().getVertexSize()));
            buf.put(BO_XDR);
            buf.putInt(POLYGON);
            // The ring count covers the exterior ring plus every hole.
            buf.putInt(polys[i].getHolesSize() + 1);

            writeRing(buf, polys[i].getExterior());

            Ring[] holes = polys[i].getHoles();

            for (int j = 0; j < polys[i].getHolesSize(); j++) {
                // Each hole needs its 4-byte vertex count plus 16 bytes per vertex; no marker or
                // type is written for rings.
                buf = ensureCapacity(buf,
                                     buf.position() + 4 +
                                     (16 * holes[j].getVertexSize()));
                writeRing(buf, holes[j]);
            }
        }

        buf.flip();
        return buf;
    }

    /**
     * Writes the vertex count, then the ring's x,y pairs read from its shared coordinate array
     * starting at its start offset. The caller must already have reserved 4 + 16 × vertices bytes.
     */
    private static void writeRing(ByteBuffer buf, Ring ring) {
        buf.putInt(ring.getVertexSize());

        int vertexCount = ring.getVertexSize();
        int pointer = ring.getStartOffset();

        for (int i = 0; i < vertexCount; i++) {
            buf.putDouble(ring.getCoords()[pointer++]);
            buf.putDouble(ring.getCoords()[pointer++]);
        }
    }

}
