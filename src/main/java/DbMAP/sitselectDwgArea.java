package DbMAP;

import javax.servlet.ServletOutputStream;

/**
 * This class selects an area from a DWG drawing and returns it as a PNG image.
 */
public class sitselectDwgArea
{
  static void select_dwg_area(String FileName, int Width,
                              double x1, double y1, double x2, double y2,
                              ServletOutputStream TheStream, String RMICall,int R, int G, int B
  )
  {
    sitreturn Returner = new sitreturn();
    // Set the output stream on the return class
    Returner.TheStream = TheStream;

    String errorMsg = "";
    boolean AllRight = true;

    byte [] TheByteArray = null;

    // A swap trick. If x1 is greater than x2, exchange them and the same for y's.
    if(x2 < x1)
    {
      double Temp = x2; x2 = x1; x1 = Temp;
    }
    if(y2 < y1)
    {
      double Temp = y2; y2 = y1; y1 = Temp;
    }

    //Specified dest width over desired area aspect ratio...
    double dDestAspect = (x2 - x1) / (y2 - y1);
    if(dDestAspect < 0) dDestAspect = -dDestAspect;
    int Height = (int) (Width / dDestAspect) ;


    try
    {
      if(RMICall == null)
      {
        java.awt.image.BufferedImage TheDwgBmp = sitEcwDwgRmi.DwgToBmp.GetDwgArea(FileName,Width,Height,
                                                                                x1,y1,x2,y2,R,G,B);
        if(TheDwgBmp == null)
        {
          AllRight = false;
          errorMsg = "File not found.";
        }
        else
          TheByteArray =
            sitEcwDwgRmi.DwgToBmp.DwgAreaToPngByteArray(TheDwgBmp,
                                               new java.awt.Color(R,G,B));
      }
      else
      {
        sitEcwDwgRmi.theIntf RmiClass = (sitEcwDwgRmi.theIntf) // Distributed RMI
                       java.rmi.Naming.lookup(RMICall);
  
        TheByteArray = RmiClass.getDwgAreaAsPngByteArray(FileName,Width,Height,
                                                x1,y1,x2,y2,R,G,B);
        if(TheByteArray == null)
        {
          AllRight = false;
          errorMsg = "File not found.";
        }
      }
    }
    catch (Exception e)
    {
      AllRight = false;
      errorMsg = e.getMessage();
e.printStackTrace();
    }

    // Now return the result
    if(!AllRight)
      Returner.returnError(Returner.SIT_JAVA_ERROR,errorMsg);
    else
    {
      Returner.returnData(TheByteArray);
    }
  }
}
