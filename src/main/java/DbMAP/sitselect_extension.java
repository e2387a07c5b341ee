/*
 * Computes the bounding rectangle (xmin, ymin, xmax, ymax) of the geometries in a table,
 * optionally filtered by a WHERE condition, and returns it as a sitreturn result string. It checks
 * the log id first. For types other than SDA it builds a SELECT, reads each row's MBR through a
 * SpatialDatabaseInterface or a MemShapeMBR decoder, and merges the MBRs in a loop. For SDA it
 * hands the whole job to selectMBR.getMBR. Failures become sitreturn error strings, not thrown
 * exceptions.
 */
package DbMAP;

import DbMAP.db.spatialDbConnector;
import DbMAP.spatial_index.utils.spatial_area;
import DbMAP.spatial_objects.exception.unsupportedEntityTypeException;
import DbMAP.spatial_tables.selectMBR;
import DbMAP.utils.MemShapeMBR;
import DbMAP.utils.SDOAPI.MemShapeMBR_SDOAPI;
import DbMAP.utils.SDOVIS.MemShapeMBR_SDOVIS;
import DbMAP.utils.spatial.SpatialDatabaseInterface;
import DbMAP.utils.spatial.SpatialDatabaseTypes;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 *	sit_select_extension.
 * <br><br>
 * Returns the MBR for a geometry table.
 * <br><br>
 */
public class sitselect_extension {

  
  /**
  * Select call wrapper for sitselect_extension 
  */
  
  public static String SelectExtension  (spatialDbConnector Connector,
                                         int     spatialDatabaseType,
                                         boolean useSdoVIS,
                                         long    LogID,
                                         String  Table,
                                         String  ShapeField,
                                         String  WhereCond) {
    
    // Returner collects the status and values; GetResultString at the end turns them into the
    // reply.
    sitreturn Returner= new sitreturn();

    // Null and empty conditions become "*", which later means no WHERE clause; the SDA branch
    // turns "*" back into null.
    if (WhereCond==null)
      WhereCond="*";
    else if (WhereCond.equals(""))
      WhereCond="*";

    //Checks the log status
    //=====================
    
    boolean validLog = sitlogin.CheckLog(Connector, LogID);
    // An invalid log id stops the call before any query runs.
    if (validLog==false)
      return Returner.returnError(Returner.SIT_INVALID_CONNECTION_ERROR,Returner.IDS_SIT_INVALID_CONNECTION_ERROR);
    
    
    // Extents start at zero, so if no row yields an MBR the result is 0,0,0,0.
    double xmin=0.0;
    double ymin=0.0;
    double xmax=0.0;
    double ymax=0.0;
    
    
    // With an interface, the interface supplies the MBR expression; otherwise non-ORASPATIAL types
    // aggregate with SDO_AGGR_MBR, and ORASPATIAL reads the raw geometry, one row per shape.
    if (spatialDatabaseType != SpatialDatabaseTypes.SPATIAL_DATABASE_SDA) {
    	// All database types but carthografica -> to be done all server side
       	
    	SpatialDatabaseInterface spatialinterface = SpatialDatabaseTypes.getSpatialInterface(spatialDatabaseType, Connector.getConnection());
    	
    	try {
	    	String StmtStr ="";
	    	if (spatialinterface != null)
		    	StmtStr = "SELECT " + spatialinterface.getGeometryExprForSelectMBR(ShapeField) +
		                  		" FROM " + Table;

	    	else if (spatialDatabaseType != SpatialDatabaseTypes.SPATIAL_DATABASE_ORASPATIAL)
	      		StmtStr = "SELECT SDO_AGGR_MBR(" + ShapeField + ") FROM " + Table;
	    	else
	      		StmtStr = "SELECT " + ShapeField +
	              			" FROM " + Table;

	    	// The condition is appended exactly as given.
	    	if (!WhereCond.equals("*"))
	      		StmtStr += " WHERE " + WhereCond; 
	    
	    	Statement stmt = Connector.getConnection().createStatement();
      	
                // initStatement runs before executeQuery so the interface can set up the statement
                // first.
                if (spatialinterface != null)
                    spatialinterface.initStatement(stmt);
      	
	    	ResultSet rset = stmt.executeQuery(StmtStr);		
	    	
	    	// Number of MBRs merged so far
	    	long LoopNumber=0;
	    	Object origSdoGeom = null;
                MemShapeMBR sdo = null;
               
                // The geometry decoder is created only for ORASPATIAL and ORALOCATOR; useSdoVIS
                // picks the SDOVIS decoder over the SDOAPI one.
                if ((spatialDatabaseType == SpatialDatabaseTypes.SPATIAL_DATABASE_ORASPATIAL) || (spatialDatabaseType == SpatialDatabaseTypes.SPATIAL_DATABASE_ORALOCATOR)) {
                    if (useSdoVIS)
                        sdo = new MemShapeMBR_SDOVIS();
                    else
                    	sdo = new MemShapeMBR_SDOAPI(Connector.getConnection());
		}

	    	while (rset.next()) {
	    		
                        double[] mbr = null;
                            
	    		// The MBR always comes from column 1, whichever statement form was built.
	    		if (spatialinterface != null)
                            mbr = spatialinterface.getRecordMBR(rset, 1);
	    		else {
                            origSdoGeom = rset.getObject(1);
                            if (origSdoGeom != null)
                                mbr = sdo.getMBR(origSdoGeom);
	    		}

			// mbr holds [xmin, ymin, xmax, ymax]; the LoopNumber==0 test makes the first MBR
			// replace the zero starting values. Example: rows (5,6,7,8) then (1,9,3,10) give
			// 5,6,7,8 after the first row and 1,6,7,10 after the second.
			if (mbr != null) {
				double Temp = mbr[0];
				if ((Temp < xmin) || (LoopNumber==0)) xmin=Temp;
					    				
                                Temp = mbr[1];
                                if ((Temp < ymin) || (LoopNumber==0)) ymin=Temp;
				    			
                                Temp = mbr[2];
                                if ((Temp > xmax) || (LoopNumber==0)) xmax=Temp;
				    			
                                Temp = mbr[3];
                                if ((Temp > ymax) || (LoopNumber==0)) ymax=Temp;
				// Only rows that yield a non-null MBR are counted, so the first-MBR rule still
				// works when earlier rows had null geometry.
				LoopNumber++;
			}
	    	}
	    
	    	rset.close();    //Close resultset   
	    	stmt.close(); 
    	}
    	catch (SQLException e) {
      	   // The database message becomes the error text, with SIT_DATABASE_ERROR as the code.
      	   return Returner.returnError(Returner.SIT_DATABASE_ERROR,e.getMessage());
        }
    	catch (Exception e) {
       	   return Returner.returnError(Returner.SIT_DATABASE_ERROR,e.getMessage());
        }    
    	
    }
    else {   
    	//Carthografica extents can be calculated on server side
	
		try {
			// "*" is passed as null so selectMBR applies no filter.
			spatial_area theArea = selectMBR.getMBR(Connector.getConnection(), Table, ShapeField, ((WhereCond.equals("*")) ? null : WhereCond));
			
			xmin = theArea.x1;
			ymin = theArea.y1;
			xmax = theArea.x2;
			ymax = theArea.y2;
		} 
		catch (SQLException e) {
			return Returner.returnError(Returner.SIT_DATABASE_ERROR,e.getMessage());
		} 
		catch (unsupportedEntityTypeException e) {
			return Returner.returnError(Returner.SIT_DATABASE_ERROR,e.getMessage());
		} 
		catch (IOException e) {
			return Returner.returnError(Returner.SIT_DATABASE_ERROR,e.getMessage());
		}
    }
 
    // Values follow the OK status in the order xmin, ymin, xmax, ymax.
    Returner.returnOK();
    Returner.returnValue(xmin);
    Returner.returnValue(ymin);
    Returner.returnValue(xmax);
    Returner.returnValue(ymax);
    return Returner.GetResultString();
  }
}
