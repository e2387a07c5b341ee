package DbMAP;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * <p>Titre : TiffImage: Loads and keeps a TIFF image, and the associated data extracted from the TFW file.
 * </p>
 * <p>Description :
 * A class to hold TIFF image data and the associated parameters that locate it in the world coordinate system (WCS)</p>
 */

public class TiffImage {
  //The holder for the TIFF it self
  public BufferedImage TheImage=null;

  //The location of the instance variables holding the position of the image in the WCS
  //They are loaded from the associated file <image name>.tfw,
  //placed next to the TIFF image
  public double LeftX = 0;
  public double TopY = 0;
  public double PixValX = 0;
  public double PixValY = 0;
  public int Width = 0;
  public int Height = 0;

  /**
   * Empty constructor
   */
  public TiffImage() {
  }

  /**
   * Loads TheImage from a TIFF file from disk and scales it by the provided factor
   * @param nameImage: Name of the file to load, including the complete path
   * @param scale: scale factor applied to the loaded image; a value below 1 loads it at a lower resolution.
   * @param x1 pixel coordinate of starting corder (top-left)
   * @param y1 pixel coordinate of starting corner (top-left)
   * @param w width of the requested image, in pixels, to extract the TIFF
   * @param h height of the requested image, in pixels, to extract the TIFF
   **/
  public void LoadTiffImage( String nameImage, double scale, int x1, int y1, int w, int h ) {
    RenderedOp renderedImage, TheScaledImage;
    Rectangle portion = new Rectangle(x1, y1, w, h);
    int BorderX=0, BorderY=0;
    int BorderX2=0, BorderY2=0;
    if (x1 < 0) BorderX=-x1; // The left side of the window is to the left of the image's left border
    if (y1 < 0) BorderY=-y1; // The top side of the window is over the image's top border

    try {
      renderedImage = JAI.create("fileload", nameImage );
      ParameterBlock pb = new ParameterBlock();
      pb.addSource( renderedImage ); // The source image-
      pb.add( new Float(scale)); // x scale factor-
      pb.add( new Float(scale) ); // y scale factor.-
      pb.add( new Float(0.0F)); // x translate-
      pb.add( new Float(0.0F)); // y translate-
      TheScaledImage = JAI.create("scale", pb);
      if (w+x1 > TheScaledImage.getWidth()) BorderX2 = w+x1 - TheScaledImage.getWidth(); // The right side of the window is over the image's right border
      if (h+y1 > TheScaledImage.getHeight()) BorderY2 = h+y1 - TheScaledImage.getHeight(); // The bottom side of the window is below the image's bottom border
      if ((BorderX>0) || (BorderY>0) || (BorderX2 > 0) || (BorderY2 > 0)) {
        pb =  new ParameterBlock();
        pb.addSource( TheScaledImage );
        pb.add(BorderX);  //left edge of the border
        pb.add(BorderX2); //right edge of the border
        pb.add(BorderY);  //upper edge of the border
        pb.add(BorderY2); // bottom edge of the border
        TheScaledImage = JAI.create("border", pb);
      }
      if ((w>0) && (h>0)) TheImage = TheScaledImage.getAsBufferedImage(portion, null);
      else TheImage = TheScaledImage.getAsBufferedImage();
    }
    catch (Exception e) { TheImage = null; } // If an exception caught, the TIFF could not be loaded
  }

  /**
   * Reads the .TFW file associated to the TIFF, and keeps the geo parameters
   * @param nameImage: Name of the TIFF file read, to get the .TFW file
   */
  public void LoadGeoTiffData( String nameImage ) {
    String TFWFile = buildTfwName(nameImage);
    boolean readOk = readTfwFile(TFWFile);
    if (!readOk) {
      LeftX = 0;
      TopY = 0;
      PixValX = 0;
      PixValY = 0;
    }
  }


  /**
   * Constructs and return the name of the .TFW file associated to the TIFF image specified.
   * @param nameImage: Name of the image (including the path) of the image
   * @return the name of the associated .TFW file
   */
  private String buildTfwName(String nameImage) {
    String nameTFW;
    StringBuffer strFile = new StringBuffer(nameImage);
    int index = strFile.length()-1;

    char car = strFile.charAt(index);
    strFile.deleteCharAt(index);
    while (car != '.' && index > 0) {
      index--;
      car = strFile.charAt(index);
      strFile.deleteCharAt(index);
    }
    nameTFW = strFile.toString();
    nameTFW +=".tfw";
    return nameTFW;
  }

  /**
   * Read and stores the geo data contained in the .TFW file
   * @param TFWFile the name of the tfw file to read.
   * @return true is the tfw file was read, false otherwise.
   */
  private boolean readTfwFile(String TFWFile) {
    String line;
    RandomAccessFile FileTFW=null;
    try {
      FileTFW=new RandomAccessFile(TFWFile,"r");
      line = FileTFW.readLine();
      PixValX = Double.valueOf(line).doubleValue();
      line = FileTFW.readLine();
      line = FileTFW.readLine();
      line = FileTFW.readLine();
      PixValY = Double.valueOf(line).doubleValue();
      line = FileTFW.readLine();
      LeftX = Double.valueOf(line).doubleValue();
      line = FileTFW.readLine();
      TopY = Double.valueOf(line).doubleValue();
    }
    catch(FileNotFoundException e) {
      return false;
    }
    catch(Exception e) { // a read error, a missing line or a value that is not a number
      return false;
    }
    finally {
      try { if (FileTFW!=null) FileTFW.close(); } catch(IOException e) { }
    }
    return true;
  }

}
