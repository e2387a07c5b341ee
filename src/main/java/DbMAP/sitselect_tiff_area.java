/*
 * Reads an area of a monochrome TIFF and sends it as PNG bytes to the servlet stream through
 * sitreturn. The work is done either locally by TiffReader or by the RMI service named by RMICall,
 * which receives ForeColor as separate red, green and blue values.
 */
package DbMAP;

import java.awt.Color;
import java.rmi.Naming;

import javax.servlet.ServletOutputStream;

import sitEcwDwgRmi.TiffReader;
import sitEcwDwgRmi.theIntf;

/**
 *	sit_select_tiff_area.
 * <br><br>
 * Returns a monocrome TIFF area.
 * <br><br>
 */
public class sitselect_tiff_area {

	/**
	* Select call wrapper for sitselect_tiff_area 
	* called without log
	*/
	
	static void select_tiff_area(String FileName, int Width, double x1, double y1, double x2, double y2, 
								 ServletOutputStream TheStream, Color ForeColor, String RMICall) {

		sitreturn Returner = new sitreturn();
		Returner.TheStream=TheStream;
	
		byte[] retBytes=null;
		
		try {
			// A null RMICall selects local reading.
			if (RMICall==null) {
				TiffReader tr = new TiffReader();
		                retBytes = tr.monotiffAreaToPngStream(FileName, Width, x1, y1, x2, y2, ForeColor);
			} 
			else { 
				theIntf RmiClass = (theIntf)Naming.lookup(RMICall);
				retBytes = RmiClass.getTiffAreaAsPngByteArray(FileName, Width, x1, y1, x2, y2, ForeColor.getRed(), ForeColor.getGreen(), ForeColor.getBlue());
			}
			// A null result counts as a read error and is reported through Returner.
			if (retBytes==null) Returner.returnError(Returner.SIT_JAVA_ERROR,"Error reading TIFF file:" + FileName);
		} catch (Exception e) {
			e.printStackTrace();
			Returner.returnError(Returner.SIT_JAVA_ERROR,e.getMessage());			
		}

		// A failed read is also printed to both standard error and standard output; only data that
		// was read is sent.
		if (retBytes==null) {
			System.err.println ("Error reading TIFF file:" + FileName);
			System.out.println ("Error reading TIFF file:" + FileName);
		}
		else
			Returner.returnData(retBytes);
	}
}
