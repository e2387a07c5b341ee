/*
 * Runs a spatial query on one table and streams each matching shape, with its attribute values, as
 * binary display-list data through a sitreturn writer bound to the servlet stream. One constructor
 * stores a query window and the other a centre point and pick distance; both look up a
 * SpatialDatabaseInterface for the database type. SelectDisplist builds the SQL through that
 * interface or, when there is none, lets spatialResultset do the spatial filtering. In both cases
 * column 1 holds the geometry, column 2 the first attribute and the columns after it the
 * additional fields.
 */
package DbMAP;

import DbMAP.db.spatialDbConnector;
import DbMAP.spatial_objects.SpatialObject;
import DbMAP.spatial_objects.exception.unsupportedEntityTypeException;
import DbMAP.spatial_tables.spatialResultset;
import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeFromSpatialObjects;
import DbMAP.utils.spatial.SpatialDatabaseInterface;
import DbMAP.utils.spatial.SpatialDatabaseTypes;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletOutputStream;

/**
 * This class returns a query that returns a shape and a number of fields.
 */
public class sitselectDisplistSO 
{
  private long LogID;
  private String ShapeField;
  private spatialDbConnector Connector;
  private ServletOutputStream Stream;
  private int NumOfAdditionalFields;
  private String TableName, AttributeList, WhereCond, BindValue;
  /**
   * Window corners, or the pick centre in X1/Y1 with X2 and Y2 at zero. All four at zero together
   * with a zero Distance means the whole table is read.
   */
  private double X1,Y1,X2,Y2;
  /**
   * A value above zero selects the within-distance query. The window constructor sets it to 0.0,
   * so the window and whole-table branches are chosen by the corners alone.
   */
  private double Distance;
  /**
   * When this is null, SelectDisplist falls back to spatialResultset and converts geometries with
   * MemShapeFromSpatialObjects. When it is set, the interface builds the geometry select
   * expression and the spatial condition and reads the shape.
   */
  private SpatialDatabaseInterface spatialInterface = null;

  /**
   * Window constructor.
   */
  public sitselectDisplistSO(long aLogID, int spatialDatabaseType,
                             String AttributeList, String TableName,
                             String WhereCond, String BindValue,
                             String aShapeField,
                             double X1,double Y1,double X2,double Y2, 
                             spatialDbConnector aConnector,
                             ServletOutputStream aStream, 
                             int aNumOfAdditionalFields  )
  {
    // inits vars with given values
    LogID = aLogID;
    ShapeField = aShapeField;
    Connector = aConnector;
    Stream = aStream;
    NumOfAdditionalFields = aNumOfAdditionalFields;
    this.BindValue = BindValue;
    this.TableName = TableName;
    this.AttributeList = AttributeList;
    this.WhereCond = WhereCond;
    this.X1 = X1;
    this.Y1 = Y1;
    this.X2 = X2;
    this.Y2 = Y2;
    // Keeps every window call out of the Distance > 0 branches in SelectDisplist.
    Distance = 0.0;

    // Takes the connection from the connector now, so the connector must already hold an open
    // connection when the object is built.
    spatialInterface = SpatialDatabaseTypes.getSpatialInterface(spatialDatabaseType,
                                                                aConnector.getConnection());
  }

  /**
   * Distance constructor.
   */
  public sitselectDisplistSO(long aLogID, int spatialDatabaseType,
                             String AttributeList, String TableName,
                             String WhereCond, String BindValue,
                             String aShapeField,
                             double X,double Y,double Distance,
                             spatialDbConnector aConnector,
                             ServletOutputStream aStream, 
                             int aNumOfAdditionalFields  )
  {
    // inits vars with given values
    LogID = aLogID;
    ShapeField = aShapeField;
    Connector = aConnector;
    Stream = aStream;
    NumOfAdditionalFields = aNumOfAdditionalFields;
    this.BindValue = BindValue;
    this.TableName = TableName;
    this.AttributeList = AttributeList;
    this.WhereCond = WhereCond;
    this.X1 = X;
    this.Y1 = Y;
    // Zero corners leave the non-distance checks inert. With X=0, Y=0 and Distance 0 the object
    // behaves as a whole-table query.
    this.X2 = 0.0;
    this.Y2 = 0.0;
    this.Distance = Distance;

    spatialInterface = SpatialDatabaseTypes.getSpatialInterface(spatialDatabaseType,
                                                                aConnector.getConnection());
  }

  /**
   * Writes the header and then one binary record per shape, raw or zipped, with coordinates passed
   * through scale, baseX and baseY into MemShape.GetData. With OnlyTheField it instead prints
   * column 2 of each row as a text line and writes no header. Errors come back as the sitreturn
   * error string rather than as exceptions.
   */
  public String SelectDisplist(boolean Zipped, double scale,double baseX,double  baseY,
                               boolean OnlyTheField)
  {
    String TempString;
    sitreturn Returner = new sitreturn();
    Returner.TheStream = Stream;

    // Checks for valid connection, and if valid 
    // it checks the domain restriction for that connection.
    int LogStatus = sitlogin.CheckLogAndDomain(Connector,LogID);

    // Only CLD_BAD stops the call here; any other status carries on to the query unchanged.
    if(LogStatus == sitlogin.CLD_BAD) return (Returner.returnError (Returner.SIT_INVALID_CONNECTION_ERROR, Returner.IDS_SIT_INVALID_CONNECTION_ERROR));

    try {
      ResultSet resultset = null;
      PreparedStatement prepstatement = null;
      ResultSet dataset;
      boolean again;
      spatialResultset spatialset = null;

      // Fallback path: the spatial filter and the SQL are produced by spatialResultset, which
      // receives the shape column in front of AttributeList.
      if(spatialInterface == null)
      {
        // The distance case asks for the bounding square around the centre. For example X1=100,
        // Y1=50, Distance=5 gives the window 95,45 to 105,55; shapes in the corners are dropped
        // later by IsPickedEntity.
        if(Distance > 0) // Within distance
          spatialset = new spatialResultset(Connector.getConnection(),
                                            ResultSet.TYPE_FORWARD_ONLY,
                                            ResultSet.CONCUR_READ_ONLY,
                                            TableName, ShapeField+","+AttributeList, 
                                            WhereCond,
                                            1,BindValue,
                                            X1-Distance, Y1-Distance, 
                                            X1+Distance, Y1+Distance);
        else if(X1 == 0 && Y1 == 0 && X2 == 0 && Y2 == 0) // Whole drawing
          spatialset = new spatialResultset(Connector.getConnection(),
                                            ResultSet.TYPE_FORWARD_ONLY,
                                            ResultSet.CONCUR_READ_ONLY,
                                            TableName, ShapeField+","+AttributeList, 
                                            WhereCond,
                                            1,BindValue);
        else // Window query
          spatialset = new spatialResultset(Connector.getConnection(),
                                            ResultSet.TYPE_FORWARD_ONLY,
                                            ResultSet.CONCUR_READ_ONLY,
                                            TableName, ShapeField+","+AttributeList, 
                                            WhereCond,
                                            1,BindValue,
                                            X1,Y1,X2,Y2);
      }
      else // Use the spatial interface for the query
      {
        // Column 1 is the interface's geometry expression, so getRecordMemShape later reads column
        // 1 of this result set.
        String theStmtString = "SELECT " + 
                               spatialInterface.getGeometryExprForSelect(ShapeField) + "," +
                               AttributeList +
                               " FROM " + 
                               TableName;

        if(WhereCond != null)  // Conditions are given...
        {
          theStmtString = theStmtString + " WHERE (" + WhereCond + ")";
        }

        // A negative Distance still enters here but fails Distance > 0, so it becomes a window
        // query with X2 and Y2 at zero.
        if(X1 != 0 || Y1 != 0 || X2 != 0 || Y2 != 0 || Distance != 0) // Spatial...
        {
          if( WhereCond != null)
            theStmtString = theStmtString + " AND "; // Conditions are given...
          else
            theStmtString = theStmtString + " WHERE ";

          // The attribute condition is wrapped in its own parentheses, so an OR inside WhereCond
          // cannot escape the spatial AND.
          if(Distance > 0) // Within distance
            theStmtString = theStmtString +
                            "(" + 
                            spatialInterface.buildWhereCondition(ShapeField, X1, Y1, Distance) +
                            ")";
          else // Window query
            theStmtString = theStmtString +
                            "(" + 
                            spatialInterface.buildWhereCondition(ShapeField, X1, Y1, X2, Y2) +
                            ")";
        }

        // The forward-only, read-only cursor matches the single pass made by the loop below.
        prepstatement = Connector.getConnection().prepareStatement(theStmtString,
                                                                   ResultSet.TYPE_FORWARD_ONLY,
                                                                   ResultSet.CONCUR_READ_ONLY);

        // BindValue fills parameter 1, so WhereCond must then hold the statement's first
        // placeholder; if BindValue is null, nothing is bound.
        if(BindValue != null)
          prepstatement.setString(1,BindValue);

        // Called after binding and before executeQuery, so the interface can adjust the prepared
        // statement before it runs.
        spatialInterface.initStatement(prepstatement);
        resultset = prepstatement.executeQuery();
      }

      // Prepare the returner object to return the data
      if(OnlyTheField == false)
      {
        // The OK header and the switch to binary mode must come before the first returnData or
        // returnZipData call.
        Returner.returnOK();
        Returner.PrepareForBinaryData();
      }

      //Get first entity, if any
      if(spatialset != null)
      {
        // In the distance case, rows whose shape is null or is not picked within Distance of X1,Y1
        // are skipped. again ends true only on a row that passed the test, or false once rows run
        // out.
        again = spatialset.next();

        // If not within distance then it may get the first without checking
        boolean doTest = true;
        // An entity type that MemShapeFromSpatialObjects cannot handle is not caught inside this
        // loop, so it ends the whole call through the outer catch.
        while(Distance > 0 && again && doTest) // Only get first from inside the distance
        {
          //check whether the entity is really picked within the distance
          SpatialObject so = spatialset.getSpatialObject();
          if(so != null)
          {
            MemShape mshape2 = MemShapeFromSpatialObjects.fromSpatialObject(so);
            if(mshape2.IsPickedEntity(X1, Y1, Distance)) doTest = false;
          }

          if(doTest) again = spatialset.next(); // Go to next
        }
      }
      else
        again = resultset.next();
      //Get all entities
      while(again)
      {
        //If there is spatialset then get values from there
        dataset = spatialset != null ? spatialset.getResultSet() : resultset;

        // The header is not written in this mode, so the stream receives only these text lines.
        if(OnlyTheField == true) // Return only field 2
        {
           //if there is spatial resultset then it returns a jdbc resultset, so read current
           Stream.println(dataset.getString(2));
        }
        else
        {
          MemShape mshape2 = null;
          //If interface to spatial db exists...
          if(spatialInterface != null)
          {
            // Reads the shape from resultset directly; in this branch spatialset is null, so
            // dataset is the same result set.
            mshape2 = spatialInterface.getRecordMemShape(resultset, 1);
          }
          else //No interface, get from java algorithms...
          {
            // A row with no spatial object, or one of an unsupported type, yields a null mshape2.
            // The row is then skipped, and the type error is only printed.
            SpatialObject so = spatialset.getSpatialObject();
            if(so != null)
            {
              try
              {
                mshape2 = MemShapeFromSpatialObjects.fromSpatialObject(so);
              }
              catch (unsupportedEntityTypeException _e) { System.out.println(_e.getMessage()); }
            }
          }

          // Rows without a shape write nothing, so the number of records can be less than the
          // number of rows.
          if(mshape2 != null)
          {
            TempString = dataset.getString(2);
            if(TempString == null) TempString = "";
            mshape2.AddFieldValue(TempString);
            // The additional fields are read from columns 3 onward. With NumOfAdditionalFields=2
            // the shape gets columns 2, 3 and 4, in that order, with SQL NULL stored as an empty
            // string.
            for(int i = 0; i < NumOfAdditionalFields; i++)
            {
              TempString = dataset.getString(3 + i);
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


        //Get next entity, if any
        if(spatialset != null)
        {
          // The same distance filtering as before the loop, so every row that reaches the body has
          // passed the pick test.
          again = spatialset.next();

          // If not within distance then it may get the first without checking
          boolean doTest = true;
          while(Distance > 0 && again && doTest) // Only get first from inside the distance
          {
            //check whether the entity is really picked within the distance
            SpatialObject so = spatialset.getSpatialObject();
            if(so != null)
            {
              MemShape mshape2 = MemShapeFromSpatialObjects.fromSpatialObject(so);
              if(mshape2.IsPickedEntity(X1, Y1, Distance)) doTest = false;
            }

            if(doTest) again = spatialset.next(); // Go to next
          }
        }
        else
          again = resultset.next(); // Go to next
      }

      //Finished the zipped return?
      if(Zipped == true)
        Returner.returnZipDataEnd();

      // Only the result set that this call opened is non-null; the other path's variable stays
      // null.
      if(resultset != null) resultset.close();
      if(spatialset != null) spatialset.close();

      if(prepstatement != null) prepstatement.close();
    }
    catch (SQLException _e) { 
      return ( Returner.returnError (Returner.SIT_DATABASE_ERROR, _e.getMessage()));
    }
    catch (IOException _e) { 
      // Return the exception
      return (Returner.returnError (Returner.SIT_DATABASE_ERROR, _e.getMessage()));
    }
    catch (Exception _e) {
      // Any exception not caught above, including a failure from the interface or shape
      // conversion, is reported as SIT_JAVA_ERROR. Output already written to the stream stays
      // there.
      return (Returner.returnError (Returner.SIT_JAVA_ERROR, _e.getMessage()));
    }

    // Return the string result
    return (Returner.GetResultString ());
  }

}
