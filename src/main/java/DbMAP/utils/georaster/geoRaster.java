/*
 * Draws a width×height RGB mosaic of the world window (x1,y1)-(x2,y2) from GeoRaster rows. For
 * each row, column 2 is read as a footprint geometry, its extent is clipped to the window and
 * turned into a pixel rectangle, and a geoRasterReader built on the same row supplies the tile
 * that is drawn there. A row that throws is printed and skipped, so the loop moves on to the next
 * row.
 */
package DbMAP.utils.georaster;

import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeFactory;
import DbMAP.utils.SDOAPI.MemShapeFactory_SDOAPI;
import DbMAP.utils.SDOVIS.MemShapeFactory_SDOVIS;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class geoRaster {
	    /**
	     * Expects column 1 to hold the raster and column 2 its geometry, with x1<x2 and y1<y2; the
	     * result set is read to its end.
	     */
	    public static BufferedImage getMosaic(Connection conn, ResultSet rset, boolean useSdoVis, int width, int height, double x1, double y1, double x2, double y2) throws SQLException {
	        String rasterFieldName = rset.getMetaData().getColumnName(1);
	        BufferedImage ecwImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

	        Graphics2D g = ecwImage.createGraphics();
	        // World units per output pixel; for example, a window 0..1000 wide drawn at width 500
	        // gives pvX = 2.
	        double pvX = (x2 - x1) / width;
	        double pvY = (y2 - y1) / height;
	        MemShapeFactory factory = null;
	        if (useSdoVis) {
	          factory = new MemShapeFactory_SDOVIS();
	        } else {
	          factory = new MemShapeFactory_SDOAPI(conn);
	        }

	        while (rset.next()) {
	            try {
	            
	                MemShape shape = factory.createShape(rset.getObject(2));
	                // Image rows grow downward, so the top-left corner takes the shape's ymax;
	                // each edge is then clipped to the window.
	                double dWorldTLX = shape.xmin, dWorldTLY = shape.ymax, dWorldBRX = shape.xmax, dWorldBRY = shape.ymin;
	                if (dWorldTLX < x1)  dWorldTLX = x1;
	                if (dWorldTLY > y2)  dWorldTLY = y2;
	                if (dWorldBRX > x2)  dWorldBRX = x2;
	                if (dWorldBRY < y1)  dWorldBRY = y1;	
	                
	                // With pvX = 2 and a clipped x range of 100..300 in a window starting at x1 =
	                // 0, the tile gets DestWidth 100 and DestX 50; DestY is measured down from y2.
	                int DestWidth = (int) ((dWorldBRX - dWorldTLX) / pvX);
	                int DestHeight = (int) ((dWorldTLY - dWorldBRY) / pvY);
	                int DestX = (int) ((dWorldTLX - x1) / pvX);
	                int DestY = (int) ((y2 - dWorldTLY) / pvY);
	            
	                // The clipped bottom is passed before the clipped top, so the reader's fields
	                // named worldTLY and worldBRY hold the lower and upper clipped edges.
	                geoRasterReader grr = new geoRasterReader(conn, rset, rasterFieldName, shape.xmin, shape.ymin, shape.xmax, shape.ymax, dWorldTLX, dWorldBRY, dWorldBRX, dWorldTLY, DestWidth);
	            
	                g.drawImage(grr.makeGeoRasterImage(), DestX, DestY, DestWidth, DestHeight, null);

	             } catch (Exception e) {
	                 e.printStackTrace();
	             }
	            
	        }
	        g.dispose();
	        return ecwImage;
	    }
}
