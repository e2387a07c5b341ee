/*
 * Builds an Oracle Spatial SELECT for a window, a point, a distance or a whole table, or takes a
 * ready one, then streams each row's geometry as a display-list record. A constructor fixes the
 * statement text and the optional bind value. SelectDisplist adds the login's domain restriction
 * when it applies, runs the query and turns each geometry object into a MemShape through the
 * SDOVIS or SDOAPI factory. It writes those shapes through sitreturn raw or zipped, or prints just
 * the text field.
 */
package DbMAP;

import DbMAP.db.spatialDbConnector;
import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeFactory;
import DbMAP.utils.SDOAPI.MemShapeFactory_SDOAPI;
import DbMAP.utils.SDOVIS.MemShapeFactory_SDOVIS;
import DbMAP.utils.Srid;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletOutputStream;

/**
 * This class returns a query that returns a shape and a number of fields.
 */
public class sitselect_displist2 
{
  private long logId;
  /**
   * Built once by a constructor and extended in place by SelectDisplist under a domain
   * restriction, so each such call appends the restriction again.
   */
  private String selectStmt;
  private String shapeField;
  /**
   * Left null by the ready-statement constructor, so that path always runs as a plain Statement.
   */
  private String bindValue;
  private spatialDbConnector connector;
  private ServletOutputStream stream;
  private int numOfAdditionalFields;

  /**
   * Constructor with a ready select statement.
   */
  public sitselect_displist2(long aLogID, String aSelectStmt, String aShapeField, 
                             spatialDbConnector aConnector,
                             ServletOutputStream aStream, int aNumOfAdditionalFields  )
  {
    // inits vars with given values
    logId = aLogID;
    // Used as given; its column order must match the geomIsFirst flag and the additional-field
    // positions expected by SelectDisplist.
    selectStmt = aSelectStmt;
    shapeField = aShapeField;
    connector = aConnector;
    stream = aStream;
    numOfAdditionalFields = aNumOfAdditionalFields;
  }

  /**
   * Window or point constructor.
   */
  public sitselect_displist2(Srid theSrid, long aLogID, 
                             String fieldList, String tableName, 
                             String whereCond, String bindValue,
                             String aShapeField,
                             double x1,double y1,double x2,double y2, 
                             spatialDbConnector aConnector,
                             ServletOutputStream aStream, 
                             int aNumOfAdditionalFields)
  {
    // inits vars with given values
    logId = aLogID;
    shapeField = aShapeField;
    connector = aConnector;
    stream = aStream;
    numOfAdditionalFields = aNumOfAdditionalFields;
    this.bindValue = bindValue;

    // fieldList must place the geometry and the text field in the first two columns in the order
    // that geomIsFirst will state, with any additional fields from column 3.
    selectStmt = "SELECT " + fieldList + " FROM " + tableName;

    // Chosen by x1 against x2 alone. If x1 != x2, the window from (x1,y1) to (x2,y2) goes to
    // SDO_FILTER. If all four are zero, there is no spatial condition. Otherwise it is a point
    // query at (x1,y1) with ANYINTERACT, ignoring y2; for example x1=x2=10, y1=20, y2=30 queries
    // the point 10,20.
    String spatialWhereCond = 
      (x1 != x2) ?
      "mdsys.SDO_FILTER(" + aShapeField + 
      ",mdsys.sdo_geometry(2003," + theSrid.getSridToken(aShapeField) + 
      ",NULL,mdsys.sdo_elem_info_array(1,1003,3),mdsys.sdo_ordinate_array(" + Double.toString(x1) + 
      "," + Double.toString(y1) + 
      "," + Double.toString(x2) + 
      "," + Double.toString(y2) + 
      ")),'querytype=WINDOW')='TRUE'" :
 (( x1 == 0 && y1 == 0 && x2 == 0 && y2 == 0) ? null :
      "mdsys.SDO_RELATE(" + aShapeField + 
      ",mdsys.sdo_geometry(2001," + theSrid.getSridToken(aShapeField) + 
      ",NULL,mdsys.sdo_elem_info_array(1,1,1),mdsys.sdo_ordinate_array(" + Double.toString(x1) + 
      "," + Double.toString(y1) + 
      ")),'mask=ANYINTERACT querytype=WINDOW')='TRUE'" );

    //Make the WHERE
    if(spatialWhereCond != null && whereCond != null)
      selectStmt += " WHERE (" + whereCond + ") AND " + spatialWhereCond;
    else if(spatialWhereCond != null)
      selectStmt += " WHERE " + spatialWhereCond;
    else if(whereCond != null)
      selectStmt += " WHERE (" + whereCond + ")";
  }

  public sitselect_displist2(Srid theSrid, long aLogID, 
                             String fieldList, String tableName, 
                             String whereCond, String bindValue,
                             String aShapeField,
                             double x, double y, double distance,
                             spatialDbConnector aConnector,
                             ServletOutputStream aStream, 
                             int aNumOfAdditionalFields)
  {
    // inits vars with given values
    logId = aLogID;
    shapeField = aShapeField;
    connector = aConnector;
    stream = aStream;
    numOfAdditionalFields = aNumOfAdditionalFields;
    this.bindValue = bindValue;

    selectStmt = "SELECT " + fieldList + " FROM " + tableName;

    // A distance of zero or less gives no spatial condition, so only whereCond limits the rows.
    // The distance value is put into the parameter string in Java's default double text.
    String spatialWhereCond = 

     (distance > 0) ? 
      "mdsys.SDO_WITHIN_DISTANCE(" + aShapeField + 
      ", mdsys.sdo_geometry(2001," + theSrid.getSridToken(aShapeField) + 
      ",NULL,mdsys.sdo_elem_info_array(1,1,1),mdsys.sdo_ordinate_array(" + Double.toString (x) +
      "," + Double.toString (y) +
      ")), 'distance = " + distance + "') = 'TRUE'" : null;

    //Make the WHERE
    if(spatialWhereCond != null && whereCond != null)
      selectStmt += " WHERE (" + whereCond + ") AND " + spatialWhereCond;
    else if(spatialWhereCond != null)
      selectStmt += " WHERE " + spatialWhereCond;
    else if(whereCond != null)
      selectStmt += " WHERE (" + whereCond + ")";
  }

  /**
   * Only a CLD_BAD login status stops the call. A CLD_DOMAIN status narrows the query to shapes
   * touching the login's ACCESS_LOG shape before it runs.
   */
  public String SelectDisplist(boolean useSdoVIS,
                               boolean Zipped,boolean geomIsFirst, 
                               double scale,double baseX,double  baseY,
                               boolean OnlyTheField
                               )
  {
    sitreturn Returner = new sitreturn();
    Returner.TheStream = stream;

    // Checks for valid connection, and if valid 
    // it checks the domain restriction for that connection.
    int LogStatus = sitlogin.CheckLogAndDomain(connector,logId);

    if(LogStatus == sitlogin.CLD_BAD) return (Returner.returnError (Returner.SIT_INVALID_CONNECTION_ERROR, Returner.IDS_SIT_INVALID_CONNECTION_ERROR));

    // Restrict the query to the restriction window of the log
    if(LogStatus == sitlogin.CLD_DOMAIN)
    {
      // An upper-cased search for WHERE anywhere in the statement decides between AND and WHERE.
      // The appended condition therefore joins whatever condition is already last in the text.
      if(selectStmt.toUpperCase().indexOf("WHERE") >= 0)
        selectStmt += " AND ";
      else
        selectStmt += " WHERE ";

      //Typically, if the shape table differs from ACCESS_LOG... must be changed
      String SelectStmtWhereLog = " mdsys.sdo_relate(" + shapeField + 
                                  ",(SELECT SHAPE FROM ACCESS_LOG WHERE ID_LOG=" + Long.toString (logId) + 
                                  "), 'mask=anyinteract querytype=window')='TRUE'";

      selectStmt += SelectStmtWhereLog;
    }

    try {
      MemShapeFactory sdo = null;

      // Both factories take the object from getObject and return a MemShape, or null when they
      // produce none.
      if(useSdoVIS)
        sdo = new MemShapeFactory_SDOVIS();
      else
        sdo = new MemShapeFactory_SDOAPI(connector.getConnection());

      Statement stmt = null;
      ResultSet rset = null;
      PreparedStatement ps = null;

      // A non-null bindValue requires the statement to contain a placeholder for parameter 1.
      if(bindValue == null) {
        // Executes the select
        stmt = connector.getConnection().createStatement ();
        rset = stmt.executeQuery (selectStmt); 
      }
      else {
        ps = connector.getConnection ().prepareStatement(selectStmt);
        ps.setString(1,bindValue);
        rset = ps.executeQuery();
      }

      Object origSdoGeom = null;
      // Prepare the returner object to return the data
      if(OnlyTheField == false)
      {
        // The header and binary mode come before any shape data; with OnlyTheField they are
        // skipped and only text lines are printed.
        Returner.returnOK ();
        Returner.PrepareForBinaryData();
      }
      //Get all records
      while (rset.next ()) {
        if(OnlyTheField == true) // Return only the non geometry field
        {
           // The text field sits in whichever of the first two columns is not the geometry.
           stream.println(rset.getString(geomIsFirst ? 2 : 1));
        }
        else
        {
          // With geomIsFirst the geometry is column 1, otherwise column 2. A NULL geometry is
          // skipped without output.
          origSdoGeom = rset.getObject(geomIsFirst ? 1 : 2);
          if(origSdoGeom != null) // Avoid resultant empty geometry
          {
            // transform the entity to a memshape
            MemShape mshape2 = sdo.createShape(origSdoGeom);

            if(mshape2 != null) //Avoid resultant empty memshapes
            {
  
              // Get from the DB the additional fields and add them to memshape
              String TempString = rset.getString(geomIsFirst ? 2 : 1);
              if(TempString == null) TempString = "";
              mshape2.AddFieldValue(TempString);
              // Additional fields always start at column 3, whatever geomIsFirst says, and SQL
              // NULL becomes an empty string.
              for(int i = 0; i < numOfAdditionalFields; i++)
              {
                TempString = rset.getString(3 + i);
                if(TempString == null) TempString = "";
                mshape2.AddFieldValue(TempString);
              }
  
              //Return the data for this shape
              if(Zipped == false)
                 Returner.returnData(mshape2.GetData(scale,baseX,baseY));
              else
                 Returner.returnZipData(mshape2.GetData(scale,baseX,baseY));
            }
          }
        }
      } 

      // The statements are closed before the zip stream is finished.
      if(rset != null) rset.close();
      if(stmt != null) stmt.close();
      if(ps != null) ps.close();

      //Finished the zipped return?
      if(Zipped == true)
        Returner.returnZipDataEnd();
    }
    catch (SQLException _e) { 
      // Rows already sent stay on the stream, and with Zipped the zip end is not written on this
      // path.
      return (Returner.returnError (Returner.SIT_DATABASE_ERROR, _e.getMessage()));
    }
    catch (Exception _e) {
      return (Returner.returnError (Returner.SIT_JAVA_ERROR, _e.getMessage()));
    }

    // Return the string result
    return (Returner.GetResultString ());
  }

}
