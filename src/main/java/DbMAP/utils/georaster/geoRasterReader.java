/*
 * Reads the GeoRaster of the current result set row and turns the part inside a clipped world
 * window into an image of fullWidth×fullHeight pixels. The constructor stores the shape extent and
 * the clipped window, and it loads the raster STRUCT. makeGeoRasterImage then works in a fixed
 * order: it reads the pyramid depth, picks a level from it, computes the pixel crop at that
 * level's size, fetches that rectangle through JGeoRaster, and scales it with JAI. Any failure is
 * printed, and the method returns null.
 */
package DbMAP.utils.georaster;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.media.jai.InterpolationNearest;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.sql.STRUCT;

/**
 *  <p>
 *    geoRaster reader classe base
 *    <strong/>
 *  </p>
 *
 */


public class geoRasterReader {
	  /**
	   * Null when the raster column of the row is SQL NULL; makeGeoRasterImage then returns a
	   * blank image.
	   */
	  private STRUCT raster;
	  private Connection connection;
	  private ResultSet resultSet;
	  /**
	   * Stays 0 until makeGeoRasterImage sets it; pyramidLevelFor reads it as its loop bound.
	   */
	  private int maxPyramidLevel;
	  /**
	   * Left pixel column and lower pixel row of the crop at the chosen level; the crop runs
	   * upward cropHeight rows from startPixY.
	   */
	  private int startPixX;
	  private int startPixY;

	  // auxiliary fields
	  private double shapeXmin, shapeYmin, shapeXmax, shapeYmax;
	  private double worldTLX, worldTLY, worldBRX, worldBRY;
	  private String fieldName = "";

	  private int fullWidth, fullHeight, cropWidth, cropHeight;

	  public geoRasterReader(Connection conn, ResultSet r, String fieldName, double x1, double y1, double x2, double y2, double x1w, double y1w, double x2w, double y2w, int w) throws SQLException {
	    this.connection = conn;
	    this.resultSet = r;
	    this.fieldName = fieldName;
	    this.shapeXmin = x1;
	    this.shapeYmin = y1;
	    this.shapeXmax = x2;
	    this.shapeYmax = y2;
	    this.worldTLX = x1w;
	    this.worldTLY = y1w;
	    this.worldBRX = x2w;
	    this.worldBRY = y2w;
	    this.fullWidth = w;
	    // Keeps the clipped window's aspect ratio; for example, a window 200×100 world units with
	    // w = 100 gives fullHeight 50.
	    this.fullHeight = (int)(( Math.abs(worldTLY - worldBRY) / Math.abs(worldTLX - worldBRX) ) * fullWidth);
	    cropWidth = 0;
	    cropHeight = 0;
	    loadRaster();
	  }
	 
	  /**
	   * Loads the GeoRaster object from the resultset object and into a STRUCT object.
	   *
	   **/
	  private void loadRaster() throws SQLException {
	    // geoRaster passes the name of result set column 1, so the raster is read from that column
	    // of the current row.
	    this.raster = (STRUCT) this.resultSet.getObject(fieldName.trim());
	  }

	  /**
	   * Computes the pixel rectangle to read from a raster of the given size.
	   *
	   **/
	  private void computeCrop(int w, int h) {
	    // Maps world offsets to pixels of a raster w×h. Example: shape x 0..1000, window 250..750,
	    // w = 400 gives startPixX 100 and cropWidth 200.
	    startPixX = (int)( (Math.abs(shapeXmin - worldTLX) * w) / Math.abs(shapeXmin - shapeXmax) );
	    // Example: shape y 0..1000, window 250..750, h = 400. The lower edge is 100 rows above the
	    // bottom, so startPixY = 300; cropHeight is 200, so the crop covers rows 100..300.
	    startPixY = (int) (h - (Math.abs(shapeYmin - worldTLY) * h) / Math.abs(shapeYmin - shapeYmax) );
	    cropWidth = (int) ( Math.abs(worldTLX - worldBRX) * w / Math.abs(shapeXmin - shapeXmax) );
	    cropHeight = (int)(( Math.abs(worldTLY - worldBRY) * h) / Math.abs(shapeYmin - shapeYmax) );
	  }

	  /**
	   * Determines which level of the Pyramid will be requested from the database server based on the width needed for the whole shape.
	   *
	   **/
	  private int pyramidLevelFor(int w) {
	    int i=0;
	    boolean found = false;
	    int wAct = 0;
	    // This is the pixel width the whole shape would have at output scale; a shape 1000 wide, a
	    // window 500 wide and fullWidth 100 give 200.
	    int targetWidth = (int) ( (Math.abs(shapeXmin - shapeXmax) * fullWidth) / Math.abs(worldTLX - worldBRX) );               
	    // Each level halves w. The loop stops at the first level narrower than the target and
	    // steps back one level. Example: w = 1600 and target 200 give levels 1600, 800, 400, 200
	    // and then 100, so it returns level 3. If no level is narrower, i ends at maxPyramidLevel.
	    while ( (i<maxPyramidLevel) &&(!found) ) {
	      wAct = (int) (w / (int) Math.pow(2, i) );//(2 ** i)
	      if( targetWidth > wAct ) {
	        found = true;
	        if (i > 0)  { --i; }
	      }
	      else {
	        ++i;
	      }
	    }
	    return i;
	  }

	  /**
	   * Makes the methods calls for the access to the GeoRaster object in the database and returns the image.
	   *
	   **/
	  public Image makeGeoRasterImage() throws IOException, GeoRasterException, SQLException {
	    int blockSizeX = 0, blockSizeY = 0;
	    int curDimX=0, curDimY=0;
	    int pyrLev = 0;

	    try {

	      JGeoRaster jgeor = null;
	      if(raster != null) {
	        jgeor = JGeoRaster.load(raster);
	        jgeor.setViewerUse (true);   // viewer specific optimization

	        // This must be set before pyramidLevelFor runs, because it bounds that method's
	        // search.
	        this.maxPyramidLevel = jgeor.getMaxPyramidLevel();
	        curDimX = (int)jgeor.getGeometricDimension().getWidth();
	        pyrLev = this.pyramidLevelFor(curDimX);
	      }

	      Image javaImage;

	      int pyramidScale;
	      // Level 3 gives scale 8, so the raster's dimensions are divided by 8 before the crop is
	      // computed in that level's pixels.
	      pyramidScale = (int) Math.pow(2, pyrLev) ;
	      if( jgeor != null ) {
	        blockSizeY = jgeor.getRowBlockSize(pyrLev);
	        blockSizeX = jgeor.getColumnBlockSize(pyrLev);

	        curDimX = (int)jgeor.getGeometricDimension().getWidth() / pyramidScale;
	        curDimY = (int)jgeor.getGeometricDimension().getHeight() / pyramidScale;
	        computeCrop(curDimX, curDimY);
	      }

	      if(jgeor != null) {
	        // Fetches the pixel rectangle from (startPixX, startPixY - cropHeight) to (startPixX +
	        // cropWidth, startPixY) at level pyrLev.
	        javaImage = (Image) jgeor.getRasterImage(connection, pyrLev, startPixX, (startPixY - cropHeight), (startPixX + cropWidth), startPixY);
	      }
	      else {
	        // A 1×1 black image with a crop of 1 keeps the scale factors finite, so a null raster
	        // gives a black image of full size.
	        javaImage = new BufferedImage (1, 1, BufferedImage.TYPE_INT_RGB);
	        cropWidth = 1;
	        cropHeight = 1;
	      }

	      ParameterBlock params = new ParameterBlock();
	      params.addSource(javaImage);  // source image
	      // The factors stretch the crop to the full size; a crop 200 wide with fullWidth 100
	      // gives 0.5. Both translations are zero, and nearest-neighbour sampling is used.
	      params.add( (float)this.fullWidth / (float)this.cropWidth );
	      params.add( (float) this.fullHeight / (float) this.cropHeight );
	      params.add( (float)0.0 );
	      params.add( (float)0.0 );
	      params.add(new InterpolationNearest());
	      RenderedOp result = JAI.create("scale", params);
	      javaImage = result.getAsBufferedImage();

	      return javaImage;

	    } catch (Exception exception) {
	      exception.printStackTrace();
	      String errorMsg = "Error occurred while retrieving GeoRaster data.";
	      if (exception instanceof GeoRasterException) {
	        StringTokenizer st = new StringTokenizer(exception.getMessage(), ";");
	        if (st.countTokens() == 2) {
	          st.nextToken();
	          errorMsg = st.nextToken();
	        }
	      }
	      System.out.println("Error occurred: " + errorMsg);
	      return null;
	    }

	  }

	  /**
	   * Rounds a value up to the next integer, returning 0 for infinity.
	   *
	   **/
	  private static int roundUp(double d) {
	    // Takes the digits before '.' in the decimal text. Example: 2.3 gives j = 2 and returns 3,
	    // while 4.0 returns 4.
	    String s = Double.toString(d);
	    if (s.startsWith("Infinity")) {
	      return 0;
	    }
	    int i;
	    for (i = 0; i < s.length() && s.charAt(i) != '.'; i++) {}
	    int j = Integer.parseInt(s.substring(0, i));
	    if (d - j == 0.0) {
	      return j;
	    }
	    return j + 1;
	  }

	}
