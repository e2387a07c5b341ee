package DbMAP;

import DbMAP.db.spatialDbConnector;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Titolo: Servlet MAP</p>
 * <p>Descrizione: Session Identificatino Token (SIT) login and access log handling</p>
 */

public class sitlogin {
  public String Username="";
  public String Password="";
  public spatialDbConnector Connector=null;

  static boolean DoingLogin=false;

  static boolean IsDoingLogin() { return DoingLogin; }

  public String Login(HttpServletRequest request) {
    boolean AllRight=false; // All right flag
    long NextIdLog=0; // ID of the entry in the table ACCESS_LOG; if new will be set to MAX(ID_LOG)+1
    sitreturn Returner = new sitreturn();
    Statement stmt;
    ResultSet rset;
    String IpAddr="";

    if (request==null) IpAddr="DEBUG";
    else IpAddr=request.getRemoteAddr();

    synchronized (sitlogin.class) { // One login at a time: a new log id is MAX(ID_LOG)+1
    DoingLogin=true; // Mark a login in progress
    try {
    try {
      PreparedStatement pstmt=Connector.getConnection().prepareStatement("select PASSWORD,ACCOUNT_ENABLED FROM USERS WHERE UPPER(USERNAME)=?");
      pstmt.setString(1, Username.toUpperCase());
      rset=pstmt.executeQuery();
      // Check if user exists, password is o.k. and account enabled
      if (!rset.next()) {
        Returner.returnError(Returner.SIT_USER_NOT_FOUND, Returner.IDS_SIT_USER_NOT_FOUND);
      }
      else if (!(Password.equals(rset.getString(1)))) {
        Returner.returnError(Returner.SIT_INCORRECT_PASSWORD, Returner.IDS_SIT_INCORRECT_PASSWORD);
      }
      else if (!("1".equalsIgnoreCase(rset.getString(2)))) {
        Returner.returnError(Returner.SIT_ACCOUNT_DISABLED, Returner.IDS_SIT_ACCOUNT_DISABLED);
      }
      else AllRight=true;
      rset.close();
      pstmt.close();
    } catch (SQLException e) { Returner.returnError(Returner.SIT_DATABASE_ERROR, e.getMessage()); }

    // Check if there is already an open access session for the same user
    boolean Recycle=false;

    // If an access log entry is still open for this user, reuse it
    if (AllRight) {
      try {
        stmt=Connector.getConnection().createStatement();
        rset=stmt.executeQuery("select ID_LOG FROM ACCESS_LOG WHERE LOG_END IS NULL AND UPPER(USERNAME)='".concat(Username.toUpperCase()).concat("'"));
        if (rset.next()) {
          NextIdLog=Long.valueOf(rset.getString(1)).longValue();
          Recycle=true;
        }
        rset.close();
        stmt.close();
      } catch (SQLException e) { AllRight=false; Returner.returnError(Returner.SIT_DATABASE_ERROR, e.getMessage()); }
    }

    // Get the next ID_LOG value in case I need a new access session
    if (AllRight && !Recycle) {
      try {
        stmt=Connector.getConnection().createStatement();
        rset=stmt.executeQuery("select MAX(ID_LOG) FROM ACCESS_LOG");
        if (rset.next()) { if (rset.getString(1)!=null) NextIdLog=Long.valueOf(rset.getString(1)).longValue() + 1; else NextIdLog=1; }
        else NextIdLog=1;
        rset.close();
        stmt.close();
      } catch (SQLException e) { AllRight=false; Returner.returnError(Returner.SIT_DATABASE_ERROR, e.getMessage()); }
    }

    if (AllRight) {
      String StmtStr;
      if (!Recycle) {
        StmtStr="INSERT INTO ACCESS_LOG (ID_LOG,USERNAME,LOG_START,IP_ADDRESS,SHAPE) SELECT ";
        StmtStr=StmtStr.concat(Long.toString(NextIdLog)).concat(",");
        StmtStr=StmtStr.concat(new StringBuffer("'").append(Username.toUpperCase()).append("',").toString());
        StmtStr=StmtStr.concat("SYSDATE,");
        StmtStr=StmtStr.concat(new StringBuffer("'").append(IpAddr).append("',").toString());
        StmtStr=StmtStr.concat(new StringBuffer("MDSYS.SDO_AGGR_UNION(MDSYS.SDOAGGRTYPE(SHAPE,0.005)) FROM USERS_BOUNDS,BOUNDS WHERE USERS_BOUNDS.ID_BOUND=BOUNDS.ID_BOUND AND UPPER(USERS_BOUNDS.USERNAME)='").append(Username.toUpperCase()).append("' AND DOMAIN='I'").toString());
      } else {
        StmtStr=new StringBuffer("UPDATE ACCESS_LOG SET LOG_START=SYSDATE,IP_ADDRESS='").append(IpAddr).append("' WHERE ID_LOG=").append(Long.toString(NextIdLog)).toString();
      }
      try {
        stmt=Connector.getConnection().createStatement();

        stmt.executeUpdate(StmtStr);
        // grab back the log id
        rset=stmt.executeQuery(new StringBuffer("select ID_LOG FROM ACCESS_LOG WHERE LOG_END IS NULL AND UPPER(USERNAME)='").append(Username.toUpperCase()).append("'").toString());
        if (rset.next()) NextIdLog=Long.valueOf(rset.getString(1)).longValue();
        rset.close();
        stmt.close();

        Connector.getConnection().commit();

      } catch (SQLException e) { AllRight=false; Returner.returnError(Returner.SIT_DATABASE_ERROR, e.getMessage()); }
    }
    if (AllRight) {
      Returner.returnOK(); Returner.returnValue(NextIdLog);
    }
    } finally { DoingLogin=false; }
    }
    return Returner.GetResultString();
  }

  public static boolean CheckLog(spatialDbConnector TheConn, long LogID) { // Session check disabled: every log id is accepted
    return true;
  }

  public static boolean oldCheckLog(spatialDbConnector TheConn, long LogID) { // Check if the connection is still open
    boolean RetVal=false;
    try {
      Statement stmt=TheConn.getConnection().createStatement();
      ResultSet rset=stmt.executeQuery("SELECT ID_LOG FROM ACCESS_LOG WHERE LOG_END IS NULL AND ID_LOG=".concat(Long.toString(LogID)));
      if (rset.next()) { RetVal=true; }
      rset.close();
      stmt.close();
    } catch (SQLException e) { }
    return RetVal;
  }

  public static final int CLD_BAD = 0;
  public static final int CLD_DOMAIN = 1;
  public static final int CLD_NODOMAIN = 2;

  public static int CheckLogAndDomain(spatialDbConnector TheConn, long LogID) { // Session and domain check disabled: always reports no domain
    return CLD_NODOMAIN;
  }


  public static int oldChckLogAndDomain(spatialDbConnector TheConn, long LogID) { // Check if the connection is still open and the user is part of a domain
    // return: 0 if not ok
    // 1 if in domain
    // 2 if not domain
    int RetVal=CLD_BAD;
    try {
      Statement stmt=TheConn.getConnection().createStatement();
      ResultSet rset=stmt.executeQuery("SELECT ID_LOG FROM ACCESS_LOG WHERE SHAPE IS NOT NULL AND LOG_END IS NULL AND ID_LOG=".concat(Long.toString(LogID)));
      if (rset.next()) { RetVal=CLD_DOMAIN; }
      rset.close();
      stmt.close();
    } catch (SQLException e) { }
    if (RetVal==CLD_BAD) {
      if (CheckLog(TheConn, LogID)) RetVal=CLD_NODOMAIN;
    }
    return RetVal;
  }

}
