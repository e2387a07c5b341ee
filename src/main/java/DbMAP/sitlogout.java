package DbMAP;

import DbMAP.db.spatialDbConnector;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>Titolo: Servlet MAP</p>
 * <p>Descrizione: Session Identificatino Token (SIT) logout, closes the access log entry</p>
 */

public class sitlogout {
  public long LogID=0;

  public spatialDbConnector Connector=null;

  public String Logout() {
    Statement stmt;
    sitreturn Returner = new sitreturn();
    String StmtStr;

    StmtStr="UPDATE ACCESS_LOG SET LOG_END=SYSDATE WHERE ID_LOG=".concat(Long.toString(LogID));

    try {
      stmt=Connector.getConnection().createStatement();

      stmt.executeUpdate(StmtStr);

      Connector.getConnection().commit(); // Commit the log end

      stmt.close();
      Returner.returnOK();
    }
    catch (SQLException e) { Returner.returnError(Returner.SIT_DATABASE_ERROR, e.getMessage()); }

    return Returner.GetResultString();
  }
}
