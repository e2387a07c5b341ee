/*
 * Renders a raster image for a map window and sends it as JPEG bytes through sitreturn to
 * TheStream. The caller sets the public fields and then calls SelectJpgUnion. The call checks the
 * log and Type, orders the window corners and derives the pixel height from the aspect ratio. It
 * then builds a SELECT on the union table and branches on Type: a test pattern, an HTTP fetch of a
 * ready JPEG (CGR), a file list rendered by RMI or by local ECW/TIFF readers, or a GeoRaster
 * mosaic. At the end it JPEG-encodes the image unless finished bytes already exist.
 */
package DbMAP;

import DbMAP.db.spatialDbConnector;
import DbMAP.spatial_objects.exception.unsupportedEntityTypeException;
import DbMAP.spatial_tables.spatialResultset;
import DbMAP.utils.Srid;
import DbMAP.utils.georaster.geoRaster;
import DbMAP.utils.spatial.SpatialDatabaseInterface;
import DbMAP.utils.spatial.SpatialDatabaseTypes;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.Naming;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletOutputStream;

import sitEcwDwgRmi.EcwMosaic;
import sitEcwDwgRmi.TiffReader;
import sitEcwDwgRmi.theIntf;

/**
 *	Complex object, it does a lot of stuff. Depending
 * on call parameters it:<br><br>
 * <table cellpading=5 border=1>
 * <tr><td><b>TYPE</b></td><td><b>union_table</b></td><td><b>shape_field</b></td><td><b>ecw_ridfield</b></td><td><b>where_cond</b></td><td><b>ACTION</b></td></tr>
 * <tr><td>TST</td><td>-</td><td>-</td><td>-</td><td>-</td><td>a Color test pattern</td></tr>
 * <tr><td>CGR</td><td>URL prefix of a CGR server</td><td>-</td><td>-</td><td>-</td><td>Call CGR</td></tr>
 * <tr><td>ECW / GEOTIFF</td><td>NULL</td><td>-</td><td>File name (the path prefix is prepended) or '!' followed by the file list</td><td>-</td><td>Call ECW / TIFF with a single file name</td></tr>
 * <tr><td>ECW / GEOTIFF</td><td>A table name</td><td>Geometry field (null/blank -> processes all the records)</td><td>Field with the file name or with a file list ( '!/../.../')</td><td>'*' or blank -> process all records otherwise use as WHERE condition</td><td>Call ECW / TIFF with files listed in union table whose geometry is in the window and with the optional where_cond</td></tr>
 * <tr><td>GEORASTER</td><td>A table name</td><td>Geometry field</td><td>Field of a georaster type</td><td>-</td><td>A mosaic of all the rasters in the window</td></tr>
 * </table>
 */

public class sitselect_jpg_union {

	public long         LogID;
	public String       Type;
	public int          Width;
	/**
	 * Window corners in map units; SelectJpgUnion swaps them in place so that x1<=x2 and y1<=y2.
	 */
	public double       x1, y1, x2, y2;
	public spatialDbConnector Connector;
	public ServletOutputStream  TheStream;
	/**
	 * The default -1 is outside 0..1, so the encoder's own default quality is kept.
	 */
	public float        JPegQuality;
	
	
	/**
	 * Neutral defaults; the caller fills the fields before calling SelectJpgUnion, whose log check
	 * uses Connector and LogID.
	 */
	public sitselect_jpg_union() {
		LogID=0;
		Type="";
		Width=0;
		x1 = 0;
		y1 = 0;
		x2 = 0;
		y2 = 0;
		Connector=null;
		TheStream=null;
		JPegQuality=-1;
	}
	
	/**
	* Select call wrapper for sitselect_jpg_union 
	*/
	
	public String SelectJpgUnion( int spatialDatabaseType,
								  boolean useSdoVis,
								  Srid theSrid,
								  String RMICall,
								  String PathPrefix,
								  String  UnionTable, // Union table name, or the CGR server URL prefix
								  String  ShapeField, // to be used only for filtering union_table with records not whithin the desired window
								  String  EcwNameField,
								  String  WhereCond,
								  Color   ecwBackColor) {
	

		String errorMsg = "";
		
		BufferedImage ecwImage=null;
		// There are two output routes: finished JPEG bytes in TheJPegByteArray, or bytes written
		// through TheJPEGStream into JPEGBuffer.
		byte[] TheJPegByteArray = null;
		// Set to false when JPEGBuffer already holds a JPEG, so the final encoding step is
		// skipped.
		boolean CompressJPEG = true;
		ByteArrayOutputStream JPEGBuffer = new ByteArrayOutputStream();
		DataOutputStream TheJPEGStream = new DataOutputStream (JPEGBuffer);
		boolean AllRight=true;

		sitreturn Returner= new sitreturn();
		Returner.TheStream=TheStream;
	
		// CLD_BAD rejects the call; CLD_DOMAIN later limits rows to the session's area.
		int LogStatus = sitlogin.CheckLogAndDomain(Connector, LogID);
		if (LogStatus==sitlogin.CLD_BAD)
			return Returner.returnError(Returner.SIT_INVALID_CONNECTION_ERROR,Returner.IDS_SIT_INVALID_CONNECTION_ERROR);
	
		// Only these five types are accepted, case-insensitively.
		if ((!Type.equalsIgnoreCase("GEOTIFF")) &&
		(!Type.equalsIgnoreCase("ECW")) &&
		(!Type.equalsIgnoreCase("TST")) &&
		(!Type.equalsIgnoreCase("CGR")) &&
		(!Type.equalsIgnoreCase("GEORASTER"))) 
			return Returner.returnError(Returner.SIT_JAVA_UNSUPPORTED,Returner.IDS_SIT_JAVA_UNSUPPORTED);
				
		boolean useGeoRaster=false;
		if (Type.equalsIgnoreCase("GEORASTER"))
			useGeoRaster=true;

		
		//Order coordinates
		//=================
		if (x2 < x1) {
			// The swap changes the fields themselves, so the caller sees the ordered corners
			// afterwards.
			double Temp = x2;
			x2=x1;
			x1=Temp;
		}
	
		if (y2 < y1) {
			double Temp = y2;
			y2=y1;
			y1=Temp;
		}
	
		
		// Height keeps the window's aspect. Example: a 2000 by 1000 window with Width 800 gives
		// aspect 2 and Height 400, and pvX = 2000/800 = 2.5 map units per pixel.
		double dDestAspect =(x2-x1)/(y2-y1);
		if (dDestAspect < 0) dDestAspect=-dDestAspect;
		int Height=(int)(Width/dDestAspect);
	
		double pvX =(x2-x1)/Width;
		double pvY =(y2-y1)/Height;
	
		AllRight=true;
		//Creates an RGB image
		ecwImage=new BufferedImage(Width,Height, BufferedImage.TYPE_INT_RGB);
		int [] pRGBArray = new int[Width];
	
	
		String SelectStmt = "";
		boolean useSpatialResultset = false;
	
		// With no name field the union table is joined to FILE_PATHS on ID_PATH and yields
		// PATH||FILENAME. A window filter is applied on its SHAPE column, and ShapeField is reset
		// to that column so the domain filter below can use it.
		if (((UnionTable!=null) && ((EcwNameField==null) || (EcwNameField.equals(""))))) { //old standard
			SelectStmt="SELECT "+"PATH"+"||"+"FILENAME" + " FROM " + UnionTable + "," + "FILE_PATHS" +
			" WHERE " + UnionTable + "." + "ID_PATH" + " = " + "FILE_PATHS" + "." + "ID_PATH"  ;
			
			String InWindowWhere = "MDSYS.SDO_FILTER(" + UnionTable + ".SHAPE" +
			",MDSYS.SDO_GEOMETRY(2003," + "NULL" + ",NULL,MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,3),MDSYS.SDO_ORDINATE_ARRAY(" +
			Double.toString(x1) + "," + Double.toString(y1) + "," +
			Double.toString(x2) + "," + Double.toString(y2) + ")),'querytype=WINDOW')='TRUE'";
		
			SelectStmt += " AND " + InWindowWhere;
			ShapeField=UnionTable + ".SHAPE";
			
			// WhereCond must not be null here; "" or "*" means no extra condition.
			if (!((WhereCond.equals("")) || (WhereCond.equals("*"))))                
				SelectStmt +=" AND (" + WhereCond + ")";
				
		}
		else if (spatialDatabaseType == SpatialDatabaseTypes.SPATIAL_DATABASE_SDA) { //Carthografica
			// No SQL is built for SDA; the ECW/TIFF branch queries through spatialResultset
			// instead.
			useSpatialResultset =true;
		}
		else  if (UnionTable!=null) {  //Oracle spatial
			SpatialDatabaseInterface spatialinterface = SpatialDatabaseTypes.getSpatialInterface(spatialDatabaseType, Connector.getConnection());
			
			// For GeoRaster the shape is selected as a second column next to the raster field.
			SelectStmt = "SELECT " + EcwNameField + ((useGeoRaster) ? "," + ShapeField : "") + " FROM " + UnionTable;
			if ((ShapeField==null) || ShapeField.equalsIgnoreCase("")) { //The table contains only the files list and no shapefield
		
				if (!((WhereCond.equals("")) || (WhereCond.equals("*"))))
					SelectStmt +=" WHERE " + WhereCond;
			}
			else { //a shapefield is provided
			
				String InWindowWhere ="";
				
				
				
				try {
					// Without an interface, an Oracle SDO_FILTER is built with the column's SRID
					// token; element info 1,1003,3 describes a rectangle given by its two corners.
					if (spatialinterface == null) {
					
						//old code - works only with ORACLE
				 	
						InWindowWhere = "MDSYS.SDO_FILTER(" + ShapeField +
					                    ",MDSYS.SDO_GEOMETRY(2003," + theSrid.getSridToken(ShapeField) + ",NULL,MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,3),MDSYS.SDO_ORDINATE_ARRAY(" +
						                 				   Double.toString(x1) + "," + Double.toString(y1) + "," +
										                   Double.toString(x2) + "," + Double.toString(y2) + ")),'querytype=WINDOW')='TRUE'";
					}
					else {
						InWindowWhere = spatialinterface.buildWhereCondition(ShapeField, x1, y1, x2, y2);
					}
				}
				catch (Exception ex) {
					return Returner.returnError(Returner.SIT_DATABASE_ERROR,ex.getMessage());
				}
				
				// An empty filter from the interface means no window clause, so WhereCond alone
				// becomes the WHERE.
				if (!InWindowWhere.equals("")) {
			
					SelectStmt += " WHERE " + InWindowWhere;
					if (!((WhereCond.equals("")) || (WhereCond.equals("*"))))                
						SelectStmt +=" AND (" + WhereCond + ")";
				}
				else {
					if (!((WhereCond.equals("")) || (WhereCond.equals("*"))))
						SelectStmt +=" WHERE " + WhereCond;

				}
			}
	
		}
	
		
		
		// In domain mode only shapes touching the ACCESS_LOG shape of this LogID are kept; the
		// test is appended with AND to the statement built above.
		if (LogStatus==sitlogin.CLD_DOMAIN) {  //if only the intersected layers have to be considered
			String InWindowWhere = " mdsys.sdo_relate(" + ShapeField +
			",(SELECT SHAPE FROM ACCESS_LOG WHERE ID_LOG=" + Long.toString(LogID) + ")" +
			", 'mask=anyinteract querytype=window')='TRUE'";
		
			SelectStmt += " AND " + InWindowWhere;
		}
	
		String Request ="";
		if (Type.equalsIgnoreCase("TST")){ //-------- TEST IMAGE
		//===========================
		int J=0;
		for (J=0; J<Width; J++) {
		// Each pixel J of a row gets the int RGB value J*10, and every row repeats this gradient.
		pRGBArray [J]=J*10;
		}
		for (J=0; J<Height; J++) {
		ecwImage.setRGB(0, J, Width, 1,
		pRGBArray , 0, Width);
		}
		
		}//-------------------------------------
		else if (Type.equalsIgnoreCase("CGR")){ //-------------------------------
			// UnionTable is the URL prefix of a CGR catalog or another web server
			 
	    	Request = UnionTable + "getarea&L2|0|0|0|0|0|CONNECTION&";
	    	Request += Width;
	    	Request += "&";
	    	Request += Height;
	    	Request += "&";
	    	Request += (x2 + x1) / 2.0;
	    	Request += "&";
	    	Request += (y2 + y1) / 2.0;
	    	Request += "&";
	    	Request += 1.0 / pvX;
	    	Request += "&*";
	    	
	    	try {
			    URL name = new URL(Request);
			
			    URLConnection urlConn = name.openConnection(); 
		    	urlConn.connect();
		
				DataInputStream di = new DataInputStream(urlConn.getInputStream()); 
				boolean Again= true;
		
				// Bytes are copied one at a time until EOFException marks the end of the reply.
				while (Again) {
					try {
						byte ByteRead = di.readByte();
						TheJPEGStream.writeByte(ByteRead);
					}
					catch (EOFException e) {
						Again = false;
					}
				}
				di.close();
				CompressJPEG=false; //CGR replies with a jpeg byte array
				TheJPEGStream.flush();
	    	}
	    	catch	(MalformedURLException e) {
	    		// URL errors do not return at once; AllRight=false makes the final step report
	    		// errorMsg.
	    		AllRight=false;
			    errorMsg = e.getMessage();
			}
	    	catch (IOException e) {
			    AllRight=false;
			    errorMsg = e.getMessage();
			}
	    	
		}      
		else if ((Type.equalsIgnoreCase("ECW")) || (Type.equalsIgnoreCase("GEOTIFF"))) { //ECW or TIFF cases
			try {
			    // The extension is added only to names that do not start with "!".
			    String extension = ".ecw";
			    if (Type.equalsIgnoreCase("GEOTIFF"))
				extension = ".tif";
		
			    String FileList = "";
			    // With no table, EcwNameField is the file itself. A leading "!" means the rest is
			    // used as given; otherwise PathPrefix is prepended and the extension is added only
			    // if missing, ignoring case.
			    if (UnionTable==null) {
				String theName = EcwNameField;
		
				if (theName.startsWith("!"))
				    FileList  = theName.substring(1);
				else {
				    FileList += PathPrefix + theName;
				    if (!FileList.toLowerCase().endsWith(extension))
					FileList += extension;
				}
			    }
			    else if (!useSpatialResultset) {
				// Names from the rows are joined with "|", and the extension is always appended to
				// names without "!".
				String theName;
		
				Statement stmt = Connector.getConnection().createStatement(); 
				ResultSet rset = stmt.executeQuery(SelectStmt);	
				while (rset.next()) {
				    if (!FileList.equals(""))
						FileList += "|";
		
				    theName = rset.getString(1);
		
				    if (theName.startsWith("!"))
						FileList += theName.substring(1);
				    else
						FileList += PathPrefix + theName + extension;
				}
				rset.close();    //Close resultset
				stmt.close();
		
			    }
			    else
			    {
					spatialResultset rset;
		
					// The "null," placeholder keeps the file name in column 2 whether or not a
					// shape field is given; with a shape field, the window also filters the rows.
					if ((ShapeField==null) || ShapeField.equalsIgnoreCase("")) 
						rset = new spatialResultset(Connector.getConnection(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, UnionTable,"null," + EcwNameField,
								   ((WhereCond.equals("*") || WhereCond.equals(""))? null : WhereCond), 1, null);
					else 
		    			rset = new spatialResultset(Connector.getConnection(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, UnionTable,ShapeField + "," + EcwNameField,
		    					   ((WhereCond.equals("*") || WhereCond.equals(""))? null : WhereCond), 1, null,
		    					   x1, y1, x2, y2);

					String theName;
					while (rset.next()) {
					    if (!FileList.equals(""))
							FileList += "|";
		    	
					    theName = rset.getResultSet().getString(2);
		
					    if (theName.startsWith("!"))
							FileList += theName.substring(1);
					    else
							FileList += PathPrefix + theName + extension;
					}
					rset.close();
			    }
		
			    // An empty list means no files were found, so nothing is rendered.
			    if (!FileList.equals("")) {
				try {         
				    // For TIFF, the RMI service returns JPEG bytes directly; the local TiffReader
				    // returns an image that EcwMosaic then encodes.
				    if (extension.equals(".tif")) { 
					if (RMICall != null) { 
					    theIntf RmiClass = (theIntf)Naming.lookup(RMICall);
					    TheJPegByteArray = RmiClass.getTiffAreaAsJPegByteArray(FileList,Width, x1, y1, x2, y2, JPegQuality);
					} 
					else {
					    TiffReader tif = new TiffReader();
					    ecwImage=tif.colortiffArea(FileList, Width, x1, y1, x2, y2);
					    if (ecwImage != null)
						TheJPegByteArray = EcwMosaic.EcwMosaicToJPegByteArray(ecwImage, JPegQuality);                               
					}
				    }
				    else {
					if (RMICall != null) {
					    theIntf RmiClass = (theIntf)Naming.lookup(RMICall);
					    // The background colour is passed to the RMI service only when it is not
					    // black; black uses the overload without a colour.
					    if (ecwBackColor.getRGB() != Color.black.getRGB())
						TheJPegByteArray = RmiClass.getEcwMosaicAsJPegByteArray(FileList,Width, x1, y1, x2, y2, JPegQuality, ecwBackColor); 
					    else
						TheJPegByteArray = RmiClass.getEcwMosaicAsJPegByteArray(FileList,Width, x1, y1, x2, y2, JPegQuality); 
					}
					else{
					    ecwImage=EcwMosaic.GetEcwMosaic(FileList, Width, x1, y1, x2,  y2,ecwBackColor);
					    if (ecwImage != null)
						TheJPegByteArray = EcwMosaic.EcwMosaicToJPegByteArray(ecwImage, JPegQuality);    
					}
				    }
				} 
				catch (Exception e) {
					System.out.println("ECW ERROR:" + e.getMessage());
					e.printStackTrace();
					// Any rendering failure ends the call with SIT_JAVA_ERROR and the exception
					// message.
					return Returner.returnError(Returner.SIT_JAVA_ERROR,e.getMessage());
				}
			    }
			    else 
			    {
				// With no files, the blank image is filled with the background colour unless it is
				// black, which the new image already is; that image is encoded later.
				if (ecwBackColor.getRGB() != Color.black.getRGB()) {
				    Graphics g = ecwImage.createGraphics();
				    Color oldColor = g.getColor();
				    g.setColor(ecwBackColor);
				    g.fillRect(0, 0, Width, Height);
				    g.setColor(oldColor);
				}         
			    }
			}
			catch (SQLException e) {
				System.out.println("ECW ERROR:" + e.getMessage());
				return Returner.returnError(Returner.SIT_DATABASE_ERROR,e.getMessage());
			}
			catch (IOException e) {
				System.out.println("ECW ERROR:" + e.getMessage());
				return Returner.returnError(Returner.SIT_DATABASE_ERROR,e.getMessage());
			}
			catch (unsupportedEntityTypeException e) {
				System.out.println("ECW ERROR:" + e.getMessage());
				return Returner.returnError(Returner.SIT_DATABASE_ERROR,e.getMessage());
			}
		}
		else if (Type.equalsIgnoreCase("GEORASTER")) { //GeoRaster
		//====================================           
			try {
				Statement stmt = Connector.getConnection().createStatement();
				ResultSet rset = stmt.executeQuery(SelectStmt);	
				
				// getMosaic reads the raster and shape columns selected above and builds one Width
				// by Height image of the window.
				ecwImage = geoRaster.getMosaic(Connector.getConnection(), rset, useSdoVis, Width, Height, x1, y1, x2, y2);
				
				rset.close();
				stmt.close();
			} catch (SQLException e) {
				System.out.println("GEORASTER ERROR:" + e.getMessage());
				return Returner.returnError(Returner.SIT_DATABASE_ERROR,e.getMessage());

			}
		}    
	
	
		// CGR is excluded here because CompressJPEG is false; in other cases no bytes and no image
		// means "No image for the area".
		if (AllRight && CompressJPEG && (TheJPegByteArray ==null) && (ecwImage ==null)) {
			AllRight=false;
			errorMsg = "No image for the area";
		}
		// The image is encoded only when no finished JPEG bytes exist yet.
		if (AllRight && CompressJPEG && (TheJPegByteArray ==null)) {
			try {
				JPEGEncodeParam jparam = JPEGCodec.getDefaultJPEGEncodeParam(ecwImage);
		
				// Quality is applied only within 0..1, so the default -1 keeps the encoder's
				// setting.
				if ((JPegQuality>=0) && (JPegQuality<=1))
					jparam.setQuality(JPegQuality, false);
		
				JPEGImageEncoder Encoder = JPEGCodec.createJPEGEncoder(TheJPEGStream);
				Encoder.encode(ecwImage, jparam);
		
				TheJPEGStream.flush();
		
			}
			catch(IOException e) {
				AllRight=false;										  
				errorMsg = e.getMessage();
			}
		}//----- End of compression if ------
	
		if (!AllRight) { 
			Returner.returnError(Returner.SIT_JAVA_ERROR,errorMsg);
		}
		else {
			// Finished bytes from a renderer take precedence over the encoded buffer.
			if (TheJPegByteArray != null) Returner.returnData(TheJPegByteArray);
			else Returner.returnData(JPEGBuffer.toByteArray());
	    }
		return Returner.GetResultString();
	}
}
