/*
 * Places and removes per-user locks for a session identified by a log id. Lock and Unlock both
 * confirm the log entry is open through sitlogin.oldCheckLog, read the owning username from
 * ACCESS_LOG, and delete that user's rows from LOCKS_TABLES and LOCKS. Lock then inserts one LOCKS
 * row for the given shape and one LOCKS_TABLES row per listed table. Each step runs only while
 * AllRight is still true, so the first failure decides the error text. No commit or rollback is
 * issued here, so whether the statements persist depends on the connection's auto-commit mode.
 */
package DbMAP;

import DbMAP.db.spatialDbConnector;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * <p>Titolo: Servlet MAP</p>
 * <p>Descrizione: Session Identificatino Token (SIT) locking routines</p>
 * <p>Associate to record inserted in the tables:
 * LOCKS and LOCKS_TABLES</p>
 */

class sitlock {

  /**
   * Must be set to an open connector before Lock or Unlock is called; every query goes through its
   * connection.
   */
  public spatialDbConnector Connector=null;

  public String Lock(long LogID, String Polygon, String TableList) {
    boolean AllRight=true;
    Statement stmt;
    ResultSet rset;
    sitreturn Returner;

    Returner = new sitreturn();
    // A closed or unknown log id returns the error string at once, before any database change.
    if (!sitlogin.oldCheckLog(Connector,LogID)) return Returner.returnError( Returner.SIT_INVALID_CONNECTION_ERROR, Returner.IDS_SIT_INVALID_CONNECTION_ERROR);

    // Get the user name
    String Username="";
    try {
      stmt=Connector.getConnection().createStatement();
      rset=stmt.executeQuery("SELECT USERNAME FROM ACCESS_LOG WHERE ID_LOG=".concat(Long.toString(LogID)));
      if (rset.next()) {
        Username=rset.getString(1);
      }
      rset.close();
      stmt.close();
    } catch (SQLException e) { AllRight=false; Returner.returnError(Returner.SIT_DATABASE_ERROR, e.getMessage()); }

    // When ACCESS_LOG has no row for the id, Username stays empty and this is reported as an
    // invalid connection.
    if (AllRight && Username.equals(""))  { AllRight=false; Returner.returnError(Returner.SIT_INVALID_CONNECTION_ERROR, Returner.IDS_SIT_INVALID_CONNECTION_ERROR); }

    if (AllRight) {
      try {
        stmt=Connector.getConnection().createStatement();
        // Clearing the user's previous rows first makes the new lock replace any lock the user
        // already held instead of adding to it.
        stmt.executeUpdate(new StringBuffer("DELETE FROM LOCKS_TABLES WHERE USERNAME='").append(Username).append("'").toString());
        stmt.executeUpdate(new StringBuffer("DELETE FROM LOCKS WHERE USERNAME='").append(Username).append("'").toString());
        stmt.close();
      } catch (SQLException e) { AllRight=false; Returner.returnError(Returner.SIT_DATABASE_ERROR, e.getMessage()); }
    }

    if (AllRight) {
      try {
        stmt=Connector.getConnection().createStatement();

        // Polygon is inserted unquoted, so it must already be a SQL expression that yields the
        // SHAPE value.
        stmt.executeUpdate(new StringBuffer("INSERT INTO LOCKS (SHAPE,USERNAME,LOCK_START,TIMEOUT_START)").append(" VALUES (").append(Polygon).append(",'").append(Username).append("',SYSDATE,SYSDATE)").toString());
        //parse the table specs in the list
        StringTokenizer TabTokenizer = new StringTokenizer(TableList,",");
        String CurTab;
        while (TabTokenizer.hasMoreTokens()) {
          CurTab = TabTokenizer.nextToken();
          CurTab = CurTab.trim();
          stmt.executeUpdate(new StringBuffer("INSERT INTO LOCKS_TABLES (USERNAME,TABLENAME)").append(" VALUES ('").append(Username).append("','").append(CurTab).append("')").toString());
        }

        stmt.close();

      } catch (SQLException e) { AllRight=false; Returner.returnError(Returner.SIT_DATABASE_ERROR, e.getMessage()); }
    }
    // On success the result is "SIT_RETCODE:0|*|1".
    if (AllRight) { Returner.returnOK(); Returner.returnValue(1L); }
    return Returner.GetResultString();
  }

  public String Unlock(long LogID) {
    Statement stmt;
    ResultSet rset;
    boolean AllRight=true;
    sitreturn Returner = new sitreturn();
    if (!sitlogin.oldCheckLog(Connector,LogID)) return Returner.returnError( Returner.SIT_INVALID_CONNECTION_ERROR, Returner.IDS_SIT_INVALID_CONNECTION_ERROR);

    // Get the user name
    String Username="";
    try {
      stmt=Connector.getConnection().createStatement();
      rset=stmt.executeQuery("SELECT USERNAME FROM ACCESS_LOG WHERE ID_LOG=".concat(Long.toString(LogID)));
      if (rset.next()) {
        Username=rset.getString(1);
      }
      rset.close();
      stmt.close();
    } catch (SQLException e) { AllRight=false; Returner.returnError(Returner.SIT_DATABASE_ERROR, e.getMessage()); }

    if (AllRight && Username.equals("")) { AllRight=false; Returner.returnError(Returner.SIT_INVALID_CONNECTION_ERROR, Returner.IDS_SIT_INVALID_CONNECTION_ERROR); }

    if (AllRight) {
      try {
        stmt=Connector.getConnection().createStatement();
        stmt.executeUpdate(new StringBuffer("DELETE FROM LOCKS_TABLES WHERE USERNAME='").append(Username).append("'").toString());
        stmt.executeUpdate(new StringBuffer("DELETE FROM LOCKS WHERE USERNAME='").append(Username).append("'").toString());
        stmt.close();
      } catch (SQLException e) { AllRight=false; Returner.returnError(Returner.SIT_DATABASE_ERROR, e.getMessage()); }
    }
    // Unlock reports success with no value: "SIT_RETCODE:0|*".
    if (AllRight) { Returner.returnOK(); }
    return Returner.GetResultString();
  }

}
