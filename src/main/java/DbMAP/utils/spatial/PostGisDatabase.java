/*
 * Implements SpatialDatabaseInterface for PostGIS. It builds predicates as SQL text with the &&
 * operator and distance(), selects geometries as WKB bytea through asBinary, and decodes them into
 * MemShape with WKBGeometry. setMemShape only stores the shape. numOfParametersRequired,
 * getCurrentShapeLiteral and setCurrentShapeValue then expose it as one WKB byte parameter inside
 * GeomFromWKB(?). Both constructors store nothing.
 */
package DbMAP.utils.spatial;

import DbMAP.utils.MemShape;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PostGisDatabase implements SpatialDatabaseInterface {
		/**
		 * When this is null, the literal is "NULL" and nothing is bound.
		 */
		private MemShape memShape;
		
		 
		public PostGisDatabase()
		{
		}

		public PostGisDatabase(Connection cnn)
		{
		}

		private MemShape toMemShape(byte[] bytes) throws WKBException, IOException {

			MemShape shape = null;
			if (bytes == null) return null; // a NULL geometry
			// prima si prova la decodifica WKB classica; se fallisce i byte
			// vengono letti come testo con la codifica esadecimale del binary
			try {
				shape = WKBGeometry.wkb2MemShape(bytes);
			} catch (WKBException we) {
				// Treats the bytes as hex text in the platform charset, so each pair of characters
				// becomes one byte ("0A" gives 10). An odd-length text makes substring throw.
				String string = new String(bytes);
				byte[] b = new byte[string.length()/2];
				for (int i=0, pos=0; i < string.length(); pos++) {
					b[pos] = (byte) Integer.parseInt(string.substring(i, i+2), 16);
					i += 2;
				}
				shape = WKBGeometry.wkb2MemShape(b);
			}
			return shape;
		}


		/**
		 * Tests bounding-box overlap with a closed ring of five points. Example: 0,0,10,5 gives
		 * "geom && 'POLYGON((0.0 0.0,0.0 5.0,10.0 5.0,10.0 0.0,0.0 0.0))'".
		 */
		public String buildWhereCondition( String shapeFieldName, double x1, double y1, double x2, double y2 ) throws Exception {
			StringBuffer buf = new StringBuffer(120);

			buf.append(shapeFieldName).append( " && ");
			buf.append("'POLYGON((");
			buf.append(x1).append(" ").append(y1).append(",");
			buf.append(x1).append(" ").append(y2).append(",");
			buf.append(x2).append(" ").append(y2).append(",");
			buf.append(x2).append(" ").append(y1).append(",");
			buf.append(x1).append(" ").append(y1);
			buf.append("))'");

			return buf.toString();

		}


	    public void setMemShape( MemShape aShape) throws Exception {
	        memShape = aShape;
	    }



	    public int numOfParametersRequired() throws Exception {
	        if( memShape != null ) {
	            return 1;
	        } else {
	            return 0;
	        }
	    }



	    public String getCurrentShapeLiteral() throws Exception {
	        if( memShape != null ) {
	            return "GeomFromWKB(?)";
	        } else {
	            return "NULL";
	        }
	    }



	    public void setCurrentShapeValue( PreparedStatement pstmt, int parameterIndex) throws Exception {
	        if( memShape != null ) {
	            byte wkb[] = null;
	            // A point is encoded with the flag false. Every other type is encoded with true.
	            switch( memShape.Type ) {
	                case MemShape.MEM_SHAPE_TYPE_POINT:
	                	wkb = WKBGeometry.memShape2wkb( memShape, false );
	                	break;
	                default:
	                	wkb = WKBGeometry.memShape2wkb( memShape, true );
	                	break;
	            }
	            // Binds at parameterIndex only when a shape is set, matching the single '?' in
	            // GeomFromWKB(?).
	            pstmt.setBytes( parameterIndex, wkb );
	        }
	    }

	    /**
	     * IO and WKB decode errors are rethrown as SQLException with only their message. A NULL
	     * column returns null.
	     */
	    public double[] getRecordMBR( ResultSet rset, String columnName) throws Exception {
	        MemShape shape = null;
	        try {
	        	shape = toMemShape(rset.getBytes( columnName ));
	        } catch (java.io.IOException e ) {
	            throw new SQLException(e.getMessage() );
	        } catch (WKBException e ) {
	            throw new SQLException(e.getMessage() );
	        }
	        // The values are ordered xmin, ymin, xmax, ymax, as the interface requires.
	        return( shape == null ? null : new double[]{
	            shape.xmin,
	            shape.ymin,
	            shape.xmax,
	            shape.ymax
	        });
	    }

	    public double[] getRecordMBR( ResultSet rset, int columnIndex) throws Exception {
	        MemShape shape = null;
	        try {
	        	shape = toMemShape(rset.getBytes( columnIndex ));
	        } catch (java.io.IOException e ) {
	            throw new SQLException(e.getMessage() );
	        } catch (WKBException e ) {
	            throw new SQLException(e.getMessage() );
	        }
	        return( shape == null ? null : new double[]{
	            shape.xmin,
	            shape.ymin,
	            shape.xmax,
	            shape.ymax
	        });
	    }



	    public MemShape getRecordMemShape(ResultSet rset, String columnName) throws Exception
	    {
	    	// A NULL column returns null.
	    	return toMemShape(rset.getBytes( columnName ));
	    }
	    
	    public MemShape getRecordMemShape( ResultSet rset, int columnIndex) throws Exception
	    {
	    	return toMemShape(rset.getBytes( columnIndex ));
	    }

	    /**
	     * Scrive la clausola GEOMETRY per le select
	     */
	    public String getGeometryExprForSelect(String columnName) throws Exception
	    {
	    	// The capacity fits the 17 characters of wrapper text. The ::bytea cast lets getBytes
	    	// read the WKB.
	    	StringBuffer ret = new StringBuffer(columnName.length() + 17);
    		ret.append("asBinary(").append(columnName).append(")::bytea");
		
	    	return ret.toString();
	    }

	    /**
	     * Scrive la clausola GEOMETRY per le select per la funzione di aggregazione MBR
	     *
	     */
	    public String getGeometryExprForSelectMBR(String columnName) throws Exception
	    {
	    	StringBuffer ret = new StringBuffer(columnName.length() + 10);
    		// Extent aggregates the bounding box of all rows in the group, and asBinary returns it
    		// as WKB.
    		ret.append("asBinary(Extent(").append(columnName).append("))::bytea");
	    	
	    	
	      return ret.toString();	    	
	    }

	    /**
	     * Costruisce la parte in formato PostGis per la distanza dal punto indicato
	     * @param shapeFieldName - campo geometry 
	     * @param x - coordinata X del punto centrale per la distanza
	     * @param y - coordinata Y del punto centrale per la distanza
	     * @param distance - distanza massima per selezionare lo Shape
		 * @return stringa da usarsi nel "where" della select 
		 */
		public String buildWhereCondition(  String shapeFieldName, double x, double y, double distance ) throws Exception {
			// A square of side 2*distance filters first with &&, and then distance() to the point,
			// built with SRID -1, checks exactly. Example: x = 100, y = 50 and distance 10 give a
			// box from 90..110 by 40..60.
			StringBuffer buf = new StringBuffer(120);

			buf.append(shapeFieldName).append( " && ");
			buf.append("'POLYGON((");
			buf.append(x - distance).append(" ").append(y - distance).append(",");
			buf.append(x + distance).append(" ").append(y - distance).append(",");
			buf.append(x + distance).append(" ").append(y + distance).append(",");
			buf.append(x - distance).append(" ").append(y + distance).append(",");
			buf.append(x - distance).append(" ").append(y - distance);
			buf.append("))'");
			buf.append(" AND distance( ").append(shapeFieldName)
				.append(" , GeomFromText( 'POINT(").append(x).append(" ").append(y).append(")', -1 ) ) <= ")
				.append(distance);

			return buf.toString();

		}

	    public void initStatement(Statement stmt) throws Exception {
       	 // Asks the driver to fetch result rows 5000 at a time.
       	 stmt.setFetchSize(5000);
       }

	  
}
