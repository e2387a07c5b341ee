package DbMAP;

import DbMAP.db.spatialDbConnector;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class sitselect 
{
  public String SelectStmt = "";
  public long   NFields = 0;
  public long   LogID = 0;
  public spatialDbConnector Connector = null;

  public String Select() {
    sitreturn Returner = new sitreturn();

    // Checks for valid connection
    if(!sitlogin.CheckLog(Connector,LogID)) return (Returner.returnError (Returner.SIT_INVALID_CONNECTION_ERROR, Returner.IDS_SIT_INVALID_CONNECTION_ERROR));

    try {
      // Executes the select
      Statement stmt = Connector.getConnection().createStatement ();
      ResultSet rset = stmt.executeQuery (SelectStmt);

      // Return OK
      Returner.returnOK ();

      // While there are more data to get
      for(;rset.next();) {
        // Get all fields on the field list
        for(int i = 1; i <= NFields; i++) {
          String TheVal = rset.getString(i);
          if(rset.wasNull()) TheVal = "";
          Returner.returnValue (TheVal);
        }
      }
      rset.close();
      stmt.close();
    }
    catch (SQLException _e) { 
      return (Returner.returnError (Returner.SIT_DATABASE_ERROR, _e.getMessage()));
    }

    return (Returner.GetResultString ());
  }

  /**
   * Check if the datatype may be shown.
   * @param ColType the JDBC column type
   * @return true if this datatype may be shown
   */
  public static boolean TypeAllowed(int ColType)
  {
    if
    (
         ColType == Types.BIGINT
      || ColType == Types.BOOLEAN
      || ColType == Types.CHAR
      || ColType == Types.DATE
      || ColType == Types.DECIMAL
      || ColType == Types.DOUBLE
      || ColType == Types.FLOAT
      || ColType == Types.INTEGER
      || ColType == Types.LONGVARCHAR
      || ColType == Types.NUMERIC
      || ColType == Types.SMALLINT
      || ColType == Types.TIME
      || ColType == Types.TIMESTAMP
      || ColType == Types.VARCHAR
    ) return (true);

    return (false);
  }

}
