package DbMAP.updaters;

import DbMAP.SDA.SDAStringToBinary;
import DbMAP.sitreturn;
import DbMAP.spatial_objects.SpatialObject;
import DbMAP.spatial_objects.exception.unsupportedEntityTypeException;
import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeFromSpatialObjects;
import DbMAP.utils.spatial.SpatialDatabaseInterface;
import DbMAP.utils.spatial.SpatialDatabaseTypes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A class to handle an in-place database update from a user edition request of
 * a client application (most probably an applet). Three main types of operations
 * are handled: INSERT, UPDATE and DELETE.
 * This code will handle all the details of the SQL statement formation and directly
 * updates the database.
 */
public class DbUpdater
{
    private static final String CONTENT_TYPE = "text/html; charset=windows-1252";

    /**
     * Constructs an in-place update request for a whole row of attributes
     * (possibly including geometry), for insert, update and delete operations.
    * @param SRID The spatial reference id used when building the geometry.
     * @param request The request from the calling client application.
     * @param response The response to give to the calling client application.
     * @param conn A connection to the database where the geometry has to be updated.
     * @param spatialDatabaseType Type of spatial database (Oracle, MySQL, PostGIS, SQLServer etc)
     * @throws IOException stream I/O error
     * @throws ServletException Servlet communication error
     */
    public static void UpdateDatabaseExt(String SRID, HttpServletRequest request, HttpServletResponse response, Connection conn, int spatialDatabaseType) throws IOException, ServletException
    {
        response.setContentType(CONTENT_TYPE);

        boolean useHtml = ! "N".equalsIgnoreCase(request.getParameter("returnhtml"));
        boolean useBatch = "updateext_batch".equalsIgnoreCase(request.getParameter("function"));

        ServletOutputStream out = response.getOutputStream();

        PreparedStatement ps = null;
        String errorString = null;
        String SQLstmt = "";
        String lastEdit = "";
        try {
    	   	boolean oldAutoCommit = conn.getAutoCommit();
    	   	// In batch mode every edit's parameters are prefixed with its sequence number (1, 2, ...)
 			String paramPrefix = "";
			if(useBatch) {
				conn.setAutoCommit(false);
				paramPrefix = "1";
			}

 			String Editing = request.getParameter(paramPrefix + "EDITING");

    	   	while(Editing!=null) {
				lastEdit = Editing;

				String TableName = request.getParameter(paramPrefix + "TableName");

				String whereClause = "";
				String IdentField = null, IdentValue = null;
				if(Editing.equalsIgnoreCase("U") || Editing.equalsIgnoreCase("D")) {
					IdentField = request.getParameter(paramPrefix + "IdentField");
					IdentValue = request.getParameter(paramPrefix + "ElemId");

					// The identifier value is bound last, after the fields and the geometry
					whereClause = " WHERE " + IdentField + "=?";
				}


				Vector fieldNames = new Vector();
				Vector fieldValues = new Vector();

				Vector fieldBindStrings = new Vector();
				Vector fieldBindColumns = new Vector();
				Enumeration pn = request.getParameterNames();
				while(pn.hasMoreElements()) {
					String fieldName = (String) pn.nextElement();
					if(fieldName.startsWith(paramPrefix + "field_")) {
						String fieldVal = request.getParameter(fieldName);
						fieldName = fieldName.substring(6+paramPrefix.length());
						fieldNames.addElement(fieldName);
						if(fieldVal.equals(""))
							fieldValues.addElement("NULL");
						else {
							fieldValues.addElement("?");
							fieldBindStrings.addElement(fieldVal);
							fieldBindColumns.addElement(fieldName);
						}
					}
				}

		        String SDAString = request.getParameter(paramPrefix + "SDAString");
		        String GeomField = request.getParameter(paramPrefix + "GeometryField");
		        byte[] binaryToBind = null;
				SDOBind SDObinder = null;
		        SpatialDatabaseInterface spatialinterface = SpatialDatabaseTypes.getSpatialInterface(spatialDatabaseType,conn);
                int numOfSpatialInterfaceBind = 0;
				if(GeomField!=null) {
		            fieldNames.addElement(GeomField);
 					if((SDAString!=null)&&(!SDAString.trim().equals(""))) {
                        if(spatialDatabaseType!=SpatialDatabaseTypes.SPATIAL_DATABASE_SDA) {
                            SpatialObject so=SpatialObject.readSpatialObject(SDAString);
                            MemShape MemEntity=MemShapeFromSpatialObjects.fromSpatialObject(so);
                            if(spatialinterface!=null) {
                                spatialinterface.setMemShape(MemEntity);
	                    		fieldValues.addElement(spatialinterface.getCurrentShapeLiteral());
                                numOfSpatialInterfaceBind = spatialinterface.numOfParametersRequired();
                            }
                            else {
				                String SDOString=MemEntity.GetSDOString(SRID);
		        	            SDObinder = new SDOBind(SDOString,conn);
		            	    	fieldValues.addElement(SDObinder.getStringToUse());
                            }
                        }
                        else {
		        		    binaryToBind=SDAStringToBinary.Convert(SDAString);
		                	fieldValues.addElement("?");
                        }
	                }
		            else
		            	fieldValues.addElement("NULL");
			    }

				if(Editing.equalsIgnoreCase("D")) {
					SQLstmt = "DELETE FROM " + TableName + "  " + whereClause;

					fieldBindStrings = new Vector();
					fieldBindColumns = new Vector();
				}
				else if(Editing.equalsIgnoreCase("U")) {
					String fieldSetList = "";
					for(int i = 0;i<fieldNames.size();i++) {
						if(i>0)
							fieldSetList = fieldSetList + ",";
						fieldSetList = fieldSetList + fieldNames.elementAt(i) + "=" + fieldValues.elementAt(i);
					}

					SQLstmt = "UPDATE " + TableName + " SET " + fieldSetList + " " + whereClause;
				}
				else {
					String fieldNameList = "";
					String fieldValueList = "";

 					for(int i = 0;i<fieldNames.size();i++) {
						if(i>0) {
							fieldNameList = fieldNameList + ",";
							fieldValueList = fieldValueList + ",";
						}
						fieldNameList = fieldNameList + fieldNames.elementAt(i);
						fieldValueList = fieldValueList + fieldValues.elementAt(i);
					}

					SQLstmt = "INSERT INTO " + TableName + " (" + fieldNameList + ") VALUES (" + fieldValueList + ")";
				}

	 			ps = conn.prepareStatement(SQLstmt);

	            for(int ip = 0;ip<fieldBindStrings.size();ip++) {
		        	String valBind = (String) fieldBindStrings.elementAt(ip);
					bindColumnString(ps,TableName,(String) fieldBindColumns.elementAt(ip),valBind,ip+1);
				}

		        if(binaryToBind!=null) {
		           ps.setBinaryStream(fieldBindStrings.size()+1,new ByteArrayInputStream(binaryToBind),binaryToBind.length);
				}

		        if(SDObinder!=null)
		        	SDObinder.doBind(ps,fieldBindStrings.size()+1);

                if(numOfSpatialInterfaceBind>0)
                    spatialinterface.setCurrentShapeValue(ps,fieldBindStrings.size()+1);

				if(IdentField!=null)
					bindColumnString(ps,TableName,IdentField,IdentValue,ps.getParameterMetaData().getParameterCount());

 				ps.execute();
				ps.close();

                Editing = null;
			    if(useBatch) {
					paramPrefix = Long.valueOf(paramPrefix).longValue()+1 + "";
	 				Editing = request.getParameter(paramPrefix + "EDITING");
				}
        	}

            if(!conn.getAutoCommit())
                conn.commit();

	        if(useHtml) {
	            out.println("<p>Row successfully " + (lastEdit.equalsIgnoreCase("U")?"UPDATED":(lastEdit.equalsIgnoreCase("D"))?"DELETED":"INSERTED") + "</p>");

		        // The applet is named by a plain script path (document.map, document.applets[0])
		        if((request.getParameter("applet")!=null) && request.getParameter("applet").matches("[\\w$.\\[\\]]+")) {
		            out.println("<script language=\"javascript\">");
		            out.println(request.getParameter("applet") + ".saved();");
		            out.println("</script>");
			    }
			} else {
       			sitreturn returner = new sitreturn();
				returner.TheStream = out;
				returner.returnOK();
			}

			if(useBatch) {
				conn.setAutoCommit(oldAutoCommit);
			}
     	}
        catch (SQLException e) {
			errorString = e.getMessage();
			if(errorString==null)
				errorString = e.getClass().getName();
        }
        catch (unsupportedEntityTypeException e) {
			errorString = e.getMessage();
			if(errorString==null)
				errorString = e.getClass().getName();
		}
		catch (Exception e) {
			errorString = e.getMessage();
			if(errorString==null)
				errorString = e.getClass().getName();
		}

		if(errorString!=null) {
			if(useHtml) {
				out.println("<p>Error " + (lastEdit.equalsIgnoreCase("U")?"UPDATING":(lastEdit.equalsIgnoreCase("D"))?"DELETING":"INSERTING") + " row:</p>");

            	out.println("<p><b>" + escapeHtml(errorString) + "</b></p>");

           		out.println("<form METHOD=\"POST\" action=\"" + escapeHtml(request.getParameter("callerPage")) + "\">");
				out.println("<p>" + escapeHtml(SQLstmt) + "</p>");

				Enumeration params = request.getParameterNames();
	            while(params.hasMoreElements()) {
	                String paramName = (String) params.nextElement();
	                String paramValue = request.getParameter(paramName);

	                if((paramName!=null)&&(paramValue!=null))
	               		out.println("<input type=\"HIDDEN\" name=\"" + escapeHtml(paramName) + "\" value=\"" + escapeHtml(paramValue) + "\">");
	            }
	            out.println("<INPUT TYPE=\"SUBMIT\" value=\"<-\">");
	            out.println("</form>");
			}
			else {
       			sitreturn returner = new sitreturn();
				returner.TheStream = out;
				returner.returnError(returner.SIT_DATABASE_ERROR,errorString);
			}

         	try {
				conn.rollback();
			}
         	catch(SQLException e) {}
		}

		try {
			if(ps!=null)
				ps.close();
        }
		catch(Exception e) {
		}
    }

	/**
	 * Constructs and execute a statement for updating the geometry
	 * of a row.
	 * @param SRID The spatial reference id used when building the geometry.
	 * @param request The request from the calling client application.
	 * @param response The response to give to the calling client application.
	 * @param conn The Connection to the database.
	 * @param spatialDatabaseType Type of spatial database (Oracle, MySQL, PostGIS, SQLServer etc)
	 */
	public static void UpdateDatabase(String SRID,HttpServletRequest request, HttpServletResponse response, Connection conn, int spatialDatabaseType)
	{
		String Query="";
		PrintWriter out=null;

        String SDAString=request.getParameter("SDAString");
        String TableName=request.getParameter("TableName");
        String Where=request.getParameter("Where");
        String GeomField=request.getParameter("GeometryField");
        String IdentField=request.getParameter("IdentField");
        String IdentValue=request.getParameter("IdentValue");

		try {
	    	out=response.getWriter();
		}
		catch(IOException ex) {
			ex.printStackTrace();
		}

	    if(spatialDatabaseType!=SpatialDatabaseTypes.SPATIAL_DATABASE_SDA) {
			try {
		        SpatialDatabaseInterface spatialinterface = SpatialDatabaseTypes.getSpatialInterface(spatialDatabaseType,conn);
                int numOfSpatialInterfaceBind = 0;

				PreparedStatement updateGeom=null;
                String SDOString;
				SDOBind SDObinder=null;
			    if((SDAString!=null)&&(!SDAString.trim().equals(""))) {
		  	        SpatialObject so=SpatialObject.readSpatialObject(SDAString);
		    	   	MemShape MemEntity=MemShapeFromSpatialObjects.fromSpatialObject(so);
		    	   	if(spatialinterface!=null) {
		      	        spatialinterface.setMemShape(MemEntity);
		   				SDOString=spatialinterface.getCurrentShapeLiteral();
                        numOfSpatialInterfaceBind = spatialinterface.numOfParametersRequired();
		   			}
			   		else {
	   					SDOString = MemEntity.GetSDOString(SRID);
	    				SDObinder = new SDOBind(SDOString,conn);
	    				SDOString = SDObinder.getStringToUse();
	    			}
	    		}
		   		else
	    			SDOString = "NULL";

			    if((Where!=null)&&(!Where.trim().equals(""))) {
		    		Query = "UPDATE " + TableName + " SET " + GeomField + " = " + SDOString + " WHERE " + Where;
			    	updateGeom = conn.prepareStatement(Query);
			    }
			    else if(IsStringColumn(conn,TableName,IdentField)) {
		            Query = "UPDATE " + TableName + " SET " + GeomField + " = " + SDOString + " WHERE " + IdentField + " = " + "'" + escapeSqlString(IdentValue) + "'";
		    		updateGeom = conn.prepareStatement(Query);
	    		}
	    		else {
	            	Query = "UPDATE " + TableName + " SET " + GeomField + " = " + SDOString + " WHERE " + IdentField + " = ?";
	    			updateGeom = conn.prepareStatement(Query);
	    			bindColumnString(updateGeom,TableName,IdentField,IdentValue,updateGeom.getParameterMetaData().getParameterCount());
	    		}

                if(numOfSpatialInterfaceBind>0)
                    spatialinterface.setCurrentShapeValue(updateGeom,1);

    	    	if(SDObinder!=null)
			    	SDObinder.doBind(updateGeom,1);

	    		updateGeom.executeUpdate();
		    	updateGeom.close();

	    		if(out!=null)
				    out.println("OK");
			}
		    catch (Exception ex) {
				System.out.println(ex.getMessage());
		    	System.out.println(Query);
		    	if(out!=null)
		    		out.println("ERROR: " + ex.getMessage());
		    }
	    }
	    else {
			try {
				PreparedStatement updateGeom=null;

			    if((Where!=null)&&(!Where.trim().equals(""))) {
		    		Query = "UPDATE " + TableName + " SET " + GeomField + " = ? WHERE " + Where;
			    	updateGeom = conn.prepareStatement(Query);
			    }
			    else if(IsStringColumn(conn,TableName,IdentField)) {
		            Query = "UPDATE " + TableName + " SET " + GeomField + " = ? WHERE " + IdentField + " = " + "'" + escapeSqlString(IdentValue) + "'";
		    		updateGeom = conn.prepareStatement(Query);
	    		}
	    		else {
	            	Query = "UPDATE " + TableName + " SET " + GeomField + " = ? WHERE " + IdentField + " = ?";
	    			updateGeom = conn.prepareStatement(Query);
	    			bindColumnString(updateGeom,TableName,IdentField,IdentValue,2);
	    		}

	    		if((SDAString!=null)&&(!SDAString.trim().equals(""))) {
				    byte[] NewFieldValue=SDAStringToBinary.Convert(SDAString);
		           	updateGeom.setBinaryStream(1,new ByteArrayInputStream(NewFieldValue),NewFieldValue.length);
	    		}
	    		else
	    			updateGeom.setBytes(1,new byte[0]);

	    		updateGeom.executeUpdate();
		    	updateGeom.close();

	    		if(out!=null)
				    out.println("OK");
			}
		    catch (Exception ex) {
				System.out.println(ex.getMessage());
		    	System.out.println(Query);
		    	if(out!=null)
		    		out.println("ERROR: " + ex.getMessage());
		    }
	    }

	}

	/**
	 * Determines if a column is of String type (String, Date, Char...)
	 * @param conn The connection to the database.
	 * @param TableName The name of the table where the column is.
	 * @param IdentField The column identifier.
	 * @return true if the column is a string-type, false otherwise
	 * @throws SQLException On error.
	 */
	public static boolean IsStringColumn(Connection conn, String TableName, String IdentField) throws SQLException
	{
		Statement PsTemp=null;
	    ResultSet RsTemp=null;
	    ResultSetMetaData RsMdTemp=null;
	    String SQLTemp=null;

	    SQLTemp="SELECT " + IdentField + " FROM " + TableName;

   		PsTemp=conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	    RsTemp=PsTemp.executeQuery(SQLTemp);
	    RsMdTemp=RsTemp.getMetaData();

	    boolean StringColumn;

	    switch(RsMdTemp.getColumnType(1)) {
    		case Types.LONGVARCHAR:
    		case Types.CHAR:
    		case Types.VARCHAR:
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
    			StringColumn = true;
    			break;
    		default:
    			StringColumn = false;
    	}

	    RsTemp.close();
		PsTemp.close();

	    if(StringColumn)
	    	return true;
	    else
	   		return false;
	}

	/**
	 * Gets the type of a specific column
	 * @param conn The connection to the database.
	 * @param TableName The name of the table where the column is.
	 * @param Field The name of the column.
	 * @return The column type (see java.sql.Types).
	 * @throws SQLException On error.
	 */
	public static int GetColumnType(Connection conn, String TableName, String Field) throws SQLException
	{
		Statement PsTemp=null;
	   	ResultSet RsTemp=null;
	    ResultSetMetaData RsMdTemp=null;
	    String SQLTemp=null;

	    SQLTemp="SELECT " + Field + " FROM " + TableName;

   		PsTemp=conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	    RsTemp=PsTemp.executeQuery(SQLTemp);
	    RsMdTemp=RsTemp.getMetaData();

     	int RetValue =RsMdTemp.getColumnType(1);
	    RsTemp.close();
		PsTemp.close();

	    return RetValue;

	}

	/**
	  * Binds a string value to a precompiled statement for a given column, taking
	  * into account the column type (numeric, boolean, date/time or string)
	  * @param ps The prepared statement.
	  * @param tableName The name of the table.
	  * @param columnName The name of the column.
	  * @param value The string-value to use.
	  * @param parameterIndex The index of the parameter to bound.
	  * @throws Exception On any general exception
	  * @throws SQLException On any database error
	  */
	public static void bindColumnString(PreparedStatement ps, String tableName, String columnName, String value, int parameterIndex) throws Exception, SQLException
	{
		switch(GetColumnType(ps.getConnection(),tableName,columnName)) {
   			case Types.BIGINT:
    			ps.setLong(parameterIndex,Long.parseLong(value));
    			break;
    		case Types.NUMERIC:
    		case Types.DECIMAL:
    			ps.setBigDecimal(parameterIndex,new BigDecimal(value));
    			break;
   			case Types.INTEGER:
    			ps.setInt(parameterIndex,Integer.parseInt(value));
    			break;
    		case Types.SMALLINT:
    			ps.setShort(parameterIndex,Short.parseShort(value));
    			break;
    		case Types.FLOAT:
			case Types.DOUBLE:
    			ps.setDouble(parameterIndex,Double.parseDouble(value));
    			break;
		   	case Types.BOOLEAN:
    			ps.setBoolean(parameterIndex,Boolean.parseBoolean(value));
    			break;
 		    case Types.DATE:
    			// A DATE value may also carry a time part; fall back to a plain date otherwise
    			boolean onlyDate=false;
    			try {
    				ps.setTimestamp(parameterIndex,Timestamp.valueOf(value));
    			}
    			catch(Exception e) {
    				onlyDate = true;
    			}
    			if(onlyDate)
    				ps.setDate(parameterIndex,Date.valueOf(value));
    			break;
    		case Types.TIME:
    	    		ps.setTime(parameterIndex,Time.valueOf(value));
    	    		break;
    		case Types.TIMESTAMP:
    	    		ps.setTimestamp(parameterIndex,Timestamp.valueOf(value));
    	    		break;
    		default:
    			ps.setString(parameterIndex,value);
    	}

	}

	/**
	 * Doubles single quotes so the value can be placed inside an SQL string literal.
	 */
	private static String escapeSqlString(String value)
	{
		if(value==null)
			return null;
		return value.replace("'", "''");
	}

	/**
	 * Escapes the HTML special characters of a text written into the page.
	 */
	public static String escapeHtml(String text)
	{
		if(text==null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

}
