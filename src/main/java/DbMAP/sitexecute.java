package DbMAP;

import DbMAP.db.spatialDbConnector;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * <p>Titolo: Servlet MAP</p>
 * <p>Descrizione: Utility class to execute simple updates requests</p>
 */

public class sitexecute {
  public String SelectStmt = "";
  public long LogID = 0;

  public spatialDbConnector Connector=null;

  /**
   * Simple utility routine to execute any number (one or more) of SQL statements provided, separated by a ";".
   * Uses the provided Connector to get an existing connection, that has already been opened.
   * Returns the result string, in SIT format (with return code)
   */
  public static String execStatements(spatialDbConnector Connector, String Statement1) {
    Statement stmt;

    sitreturn Returner = new sitreturn();

    Connection conn=Connector.getConnection();
    boolean oldAutoCommit;
    try {
      oldAutoCommit = conn.getAutoCommit(); //Save the old status
      conn.setAutoCommit(false);
    } catch (Exception e) {
        Returner.returnError(Returner.SIT_DATABASE_ERROR, e.getMessage());
        return Returner.GetResultString();
    }

    StringTokenizer stmts = new StringTokenizer(Statement1,";");
    String SingleStmt;
    boolean Failed=false;

    while (stmts.hasMoreTokens() && (!Failed)) {
      SingleStmt = stmts.nextToken();
      try {
        stmt=conn.createStatement();
        stmt.executeUpdate(SingleStmt);
        stmt.close();
      }
      catch (SQLException e) {
        Failed=true;
        Returner.returnError(Returner.SIT_DATABASE_ERROR, e.getMessage());
      }
    }

    if (!Failed) {
      try {
        conn.commit(); // Commit all the insert done befor
        Returner.returnOK();
      }
      catch (SQLException e) {
        Returner.returnError(Returner.SIT_DATABASE_ERROR, e.getMessage());
      }
    }
    else {
      try {
        conn.rollback();
      } catch (Exception e) {
        e.printStackTrace();  // If there is a problem it's too late to handle it,
                              // we are already returning an error
      }
    } // RollBack the connection
    try {
      conn.setAutoCommit(oldAutoCommit);
    } catch (SQLException ex) {
      ex.printStackTrace();
    }

    return Returner.GetResultString();

  } // execStatements

}
