/*
 * Implements SpatialDatabaseInterface for Oracle Locator. It builds SDO_FILTER and
 * SDO_WITHIN_DISTANCE predicates with the configured SRID token, and it decodes SDO geometries
 * through the SDOVIS or SDOAPI factories chosen from the configuration. To write a shape,
 * setMemShape turns its SDO literal into SQL text with '?' placeholders and Oracle ARRAY bind
 * values. Callers then use getCurrentShapeLiteral for the text, numOfParametersRequired for the
 * count and setCurrentShapeValue for the binding. These calls share the state that each
 * setMemShape replaces.
 */
package DbMAP.utils.spatial;

import DbMAP.db.spatialDbConfiguration;
import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeFactory;
import DbMAP.utils.MemShapeMBR;
import DbMAP.utils.SDOAPI.MemShapeFactory_SDOAPI;
import DbMAP.utils.SDOAPI.MemShapeMBR_SDOAPI;
import DbMAP.utils.SDOVIS.MemShapeFactory_SDOVIS;
import DbMAP.utils.SDOVIS.MemShapeMBR_SDOVIS;
import DbMAP.utils.Srid;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class OraLocatorDatabase implements SpatialDatabaseInterface {

	/**
	 * Both factories are chosen once in the constructor and are used for every record read.
	 */
	MemShapeMBR sdoMBR  = null;
	MemShapeFactory sdoShape = null;
	Connection connection;
	/**
	 * The shape literal for the last setMemShape call; it becomes "NULL" for a null shape.
	 */
	String SDOString = "";
	/**
	 * Each array is non-null only when its part of the literal was replaced by '?'.
	 */
	Array BindArrayOrdinate = null;
	Array BindArrayElemInfo = null;
	Srid theSrid = null;
	public OraLocatorDatabase(Connection conn, spatialDbConfiguration config) {
		connection = conn;
		theSrid = config.getSrid();
		if ( config.getUseSdoVIS()){
			sdoMBR = new MemShapeMBR_SDOVIS();
			sdoShape = new MemShapeFactory_SDOVIS();
		}
		else{
			sdoMBR = new MemShapeMBR_SDOAPI(conn);
			sdoShape = new MemShapeFactory_SDOAPI(conn);
		}
	}
    
	/**
	 * Element info (1,1003,3) is an Oracle optimized rectangle, so the four ordinates are the
	 * lower-left corner (x1,y1) and the upper-right corner (x2,y2).
	 */
	public String buildWhereCondition(  String shapeFieldName, double x1, double y1, double x2, double y2 ) throws Exception {
		return new StringBuffer("mdsys.SDO_FILTER(").append(shapeFieldName)
			.append(",mdsys.sdo_geometry(2003,")
			.append(theSrid.getSridToken(shapeFieldName))
			.append(",NULL,mdsys.sdo_elem_info_array(1,1003,3),mdsys.sdo_ordinate_array(")
			.append(Double.toString( x1 )).append(",")
			.append(Double.toString( y1 )).append(",")
			.append(Double.toString( x2 )).append(",")
			.append(Double.toString( y2 ))
			.append(")),'querytype=WINDOW')='TRUE'").toString();
			
	}
	

	//Costruisce la parte in formato SDO per la distanza i punti centrali dei due shape
	public String buildWhereCondition(  String shapeFieldName, double x1, double y1, double distance ) throws Exception {
		// Builds a point geometry (type 2001, element info 1,1,1) at (x1,y1) and compares against
		// it with the given distance.
		return new StringBuffer("mdsys.SDO_WITHIN_DISTANCE(").append(shapeFieldName)
				  .append(", mdsys.sdo_geometry(2001,").append(theSrid.getSridToken(shapeFieldName)).append(",NULL,mdsys.sdo_elem_info_array(1,1,1),mdsys.sdo_ordinate_array(")
				  .append(Double.toString( x1 )).append(",").append(Double.toString( y1 )).append(")), 'distance = ").append(distance).append("') = 'TRUE'")
				  .toString();
		
	}

	public void setMemShape(MemShape aShape) throws Exception {
		// Cleared first, so arrays from an earlier shape are never bound with this one.
		BindArrayOrdinate = null;
		BindArrayElemInfo = null;
		if(aShape == null){
			SDOString = "NULL";
			return;
		}
		SDOString = aShape.GetSDOString( theSrid.getSridTokenForUpdate() );
		// Upper-casing lets the indexOf searches match the MDSYS names whatever case the literal
		// uses.
		SDOString = SDOString.toUpperCase();
		int ElemInfoIndex = SDOString.indexOf("MDSYS.SDO_ELEM_INFO_ARRAY");
		if( ElemInfoIndex >=0){
			//Trovo l'end
			int indexEnd = -1;
			// 25 is the length of "MDSYS.SDO_ELEM_INFO_ARRAY". The scan finds the first ')' after
			// it, and indexEnd++ takes that ')' into the replaced span. A literal must have a ')'
			// after the name, or the substring fails.
			for(int i=ElemInfoIndex + 25;(i<SDOString.length() && indexEnd<0);i++)
			if(SDOString.substring(i,i+1).equals(")"))indexEnd = i;
			indexEnd++;
			String ArrayString = SDOString.substring(ElemInfoIndex + 25,indexEnd);
			// Example: "...,MDSYS.SDO_ELEM_INFO_ARRAY(1,2,1),MDSYS.SDO_ORDINATE_ARRAY(...)"
			// becomes "...,?,MDSYS.SDO_ORDINATE_ARRAY(...)" with the values {1,2,1}.
			String NewVal = SDOString.substring(0,ElemInfoIndex) + "?" + SDOString.substring(indexEnd);
			while( ArrayString.startsWith("(") || ArrayString.startsWith(" ") )ArrayString = ArrayString.substring(1);
			while( ArrayString.endsWith(")") || ArrayString.endsWith(" ") )ArrayString = ArrayString.substring(0, ArrayString.length() - 1);
			StringTokenizer coordsTkr = new StringTokenizer( ArrayString, "," );
			int tkNum = coordsTkr.countTokens();
			long arrayValues[] = new long[tkNum];
			String aToken;
			int tkCount = 0;
			while( coordsTkr.hasMoreTokens() ){
				aToken = coordsTkr.nextToken();
				if(tkCount < tkNum)
					arrayValues[tkCount] = Long.valueOf(aToken).longValue();
				tkCount++;
			}
			try
			{
				// If the ARRAY can't be built, the message is printed, SDOString keeps its inline
				// element info and no parameter is counted for it.
				oracle.sql.ArrayDescriptor arrayDesc = oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY",connection);
				BindArrayElemInfo = new oracle.sql.ARRAY(arrayDesc, connection, arrayValues);
				SDOString = NewVal;
			}
			catch(SQLException _e)
			{ 	 
				System.out.println(_e.getMessage());
			}	
		}		
		// 24 is the length of "MDSYS.SDO_ORDINATE_ARRAY". Everything after it is taken as the
		// ordinates, and the trailing ')' and spaces are stripped, which removes the SDO_GEOMETRY
		// close as well.
		int OrdinateIndex = SDOString.indexOf("MDSYS.SDO_ORDINATE_ARRAY");
		if( OrdinateIndex < 0) return;
		
		// "?)" restores the SDO_GEOMETRY close. For example,
		// "...,?,MDSYS.SDO_ORDINATE_ARRAY(10,20))" becomes "...,?,?)" with the values {10,20}.
		String NewVal = SDOString.substring(0,OrdinateIndex);
		NewVal += "?";
		NewVal += ")";
		String ArrayString = SDOString.substring(OrdinateIndex + 24);
		while( ArrayString.startsWith("(") || ArrayString.startsWith(" ") )ArrayString = ArrayString.substring(1);
		while( ArrayString.endsWith(")") || ArrayString.endsWith(" ") )ArrayString = ArrayString.substring(0, ArrayString.length() - 1);
		StringTokenizer coordsTkr = new StringTokenizer( ArrayString, "," );
		int tkNum = coordsTkr.countTokens();
		double arrayValues[] = new double[tkNum];
		String aToken;
		int tkCount = 0;
		while( coordsTkr.hasMoreTokens() ){
			aToken = coordsTkr.nextToken();
			if(tkCount < tkNum)
				arrayValues[tkCount] = Double.valueOf(aToken).doubleValue();
			tkCount++;
		}
		try
		{
			oracle.sql.ArrayDescriptor arrayDesc = oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY",connection);
			BindArrayOrdinate = new oracle.sql.ARRAY(arrayDesc, connection, arrayValues);
			SDOString = NewVal;
		}
		catch(SQLException _e)
		{ 	 
			System.out.println(_e.getMessage());	 
		}
	}
    
	/**
	 * Returns 0, 1 or 2, matching the '?' marks left in getCurrentShapeLiteral.
	 */
	public int numOfParametersRequired() throws Exception {
		int retVal = 0;
		if(BindArrayElemInfo != null)retVal++;
		if(BindArrayOrdinate != null)retVal++;
		return retVal;
	}
    
	public String getCurrentShapeLiteral() throws Exception {
		return SDOString;
	}
    
	/**
	 * Element info is bound before the ordinates because its '?' comes first in the literal. The
	 * advanced index is not returned, so callers move past the parameters using
	 * numOfParametersRequired.
	 */
	public void setCurrentShapeValue( PreparedStatement pstmt, int parameterIndex) throws Exception {
		if( BindArrayElemInfo != null) {
			pstmt.setArray(parameterIndex,  BindArrayElemInfo);
			parameterIndex++;
		}
		if( BindArrayOrdinate != null) {
			pstmt.setArray(parameterIndex, BindArrayOrdinate);
			parameterIndex++;
		}
	}
    
	/**
	 * A NULL column returns null without calling the factory.
	 */
	public double[] getRecordMBR( ResultSet rset, String columnName) throws Exception {
		double[] mbr = null;
		Object origSdoGeom = rset.getObject(columnName); 
		if (origSdoGeom != null)
			mbr = sdoMBR.getMBR( origSdoGeom );
		return mbr;
	}
    
	public double[] getRecordMBR( ResultSet rset, int columnIndex) throws Exception {
		double[] mbr = null;
		Object origSdoGeom = rset.getObject(columnIndex); 
		if (origSdoGeom != null)
			mbr = sdoMBR.getMBR( origSdoGeom );
		return mbr;
	}
    
	public MemShape getRecordMemShape( ResultSet rset, String columnName) throws Exception {
		MemShape retVal = null;
		Object origSdoGeom = null;
		origSdoGeom = rset.getObject(columnName);
		if (origSdoGeom != null)
			retVal = sdoShape.createShape(origSdoGeom);
		return retVal;
	}

	public MemShape getRecordMemShape( ResultSet rset, int columnIndex) throws Exception {
		MemShape retVal = null;
		Object origSdoGeom = null;
		origSdoGeom = rset.getObject(columnIndex);
		if (origSdoGeom != null)
			retVal = sdoShape.createShape(origSdoGeom);
		return retVal;
	}
    
	/**
	 * The SDO object is selected as it stands, because the factories decode it.
	 */
	public String getGeometryExprForSelect(String columnName) throws Exception {
		return columnName;
	}

	public String getGeometryExprForSelectMBR(String columnName) throws Exception {
	    return columnName;
	}

	
	/**
	 * Needs no statement setup.
	 */
	public void initStatement(Statement stmt) throws Exception {
		
	}
}
