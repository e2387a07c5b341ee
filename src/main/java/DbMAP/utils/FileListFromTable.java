/*
 * Builds a "|"-separated list of file paths, each made of pathPrefix, a name column value and
 * fileExt, for the rows of a table that fall in a rectangular window and meet an optional where
 * condition. For the SDA database type, rows are read through spatialResultset, which is given the
 * window and condition directly. For other types, a SELECT string is built and run on a plain JDBC
 * statement. Its window condition comes from the database's spatial interface when one exists,
 * otherwise from an SDO_FILTER expression whose SRID token comes from theSrid.
 */
package DbMAP.utils;

import DbMAP.db.spatialDbConnector;
import DbMAP.spatial_objects.exception.unsupportedEntityTypeException;
import DbMAP.spatial_tables.spatialResultset;
import DbMAP.utils.spatial.SpatialDatabaseInterface;
import DbMAP.utils.spatial.SpatialDatabaseTypes;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Get a list of file names from the given table
 */
public class FileListFromTable {
	/**
	 * Returns an empty string when no row matches. A whereCond of null, "" or "*" adds no filter
	 * in any branch.
	 */
	public static String getList(spatialDbConnector Connector,int spatialDatabaseType,
			Srid theSrid,
			String nameField,String unionTable,String shapeField,
			String whereCond,double x1,double y1,double x2,double y2,
			String pathPrefix,String fileExt) throws unsupportedEntityTypeException,
	IOException, java.sql.SQLException {
		/* order the window coordinates */
		double Temp = x1;
		// The corners may arrive in any order; swapping makes x1<=x2 and y1<=y2 (x1=10, x2=5
		// becomes 5, 10), which the rectangle ordinates below rely on.
		if (x2 < x1) {
			x1 = x2;
			x2 = Temp;
		}
		Temp = y1;
		if (y2 < y1) {
			y1 = y2;
			y2 = Temp;
		}
		String SelectStmt="";
		boolean useSpatialResultset=false;

		// For SDA, no SQL is built here; the window and condition are handed to spatialResultset
		// further down.
		if(spatialDatabaseType == SpatialDatabaseTypes.SPATIAL_DATABASE_SDA){
			useSpatialResultset = true;
		}else{
			/* get spatial interface */
			SpatialDatabaseInterface spatialinterface=SpatialDatabaseTypes.
	    		getSpatialInterface(spatialDatabaseType, Connector.getConnection());
			/* select statement to select spatial objects */
			SelectStmt="SELECT "+nameField+" FROM "+unionTable;
			/* add where conditions */
			if(shapeField != null && !shapeField.equalsIgnoreCase("")){
				String InWindowWhere = null;
	    		if(spatialinterface != null){
	    			try {
						InWindowWhere = spatialinterface.buildWhereCondition(shapeField,x1,y1,x2,y2);
					} catch (Exception e) {
						// Any failure from the spatial interface surfaces as an SQLException that
						// keeps the original as its cause.
						throw new SQLException(e.getMessage(), e);
					}
	    		}else{
	    			// Fallback window: a 2D polygon (2003) with element info (1,1003,3), an
	    			// optimized rectangle given by its lower-left and upper-right corners, hence
	    			// the corner ordering above.
	    			InWindowWhere = "MDSYS.SDO_FILTER("+
	    			shapeField+
	    			",MDSYS.SDO_GEOMETRY(2003,"+
	    			theSrid.getSridToken(shapeField)+
	    			",NULL,MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,3)"+
	    			",MDSYS.SDO_ORDINATE_ARRAY("+
	    			Double.toString(x1)+","+
	    			Double.toString(y1)+","+
	    			Double.toString(x2)+","+
	    			Double.toString(y2)+
	    			")),'querytype=WINDOW')='TRUE'";
	    		}

	    		// If the interface yields an empty window condition, the where condition alone
	    		// becomes the WHERE clause.
	    		if(! InWindowWhere.equals("")){
	    			SelectStmt+=" WHERE "+InWindowWhere;
	    			/* add where condition */
	    			if(whereCond != null && !whereCond.equals("") && !whereCond.equals("*")){
	    				SelectStmt+=" AND ("+whereCond+")";
	    			}
	    		}else{
	    			/* add where condition */
	    			if(whereCond != null && !whereCond.equals("") && !whereCond.equals("*")){
	    				SelectStmt+=" WHERE "+whereCond;
	    			}
	    		}
			}else{
    			/* add where condition */
    			if(whereCond != null && !whereCond.equals("") && !whereCond.equals("*")){
    				SelectStmt+=" WHERE "+whereCond;
    			}
    		}
		}
		/* initialize the list of files */
		String FileList = "";
		if(! useSpatialResultset){
			/* get the SDO entities */
			Statement stmt = Connector.getConnection().createStatement();
			/* execute the statement */
			ResultSet rset = stmt.executeQuery(SelectStmt);

			/* go throug the resultset */
			while (rset.next()){
				// The delimiter goes only between entries: prefix "/maps/", extension ".tif" and
				// names a, b give "/maps/a.tif|/maps/b.tif".
				if(!FileList.equals(""))
					FileList+="|";
				/* get name */
				String theName = rset.getString(1);
				// String concatenation turns a null name into the text "null".
				FileList+=pathPrefix+theName+fileExt;
			}
			/* close result set */
			rset.close();
			/* close the statement */
			stmt.close();
		}else{
			// The shape column is listed first, so the name is read from column 2 below; without a
			// shape field, the literal null fills column 1 and the resultset is built without a
			// window.
			spatialResultset rset;
			if(shapeField != null && !shapeField.equalsIgnoreCase("")){
				/* build resultset */
				rset = new spatialResultset(Connector.getConnection(),
						ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY,unionTable,
						shapeField+","+nameField,
						(whereCond != null && ! whereCond.equals("*") && ! whereCond.equals(""))?whereCond:null,
								1,
								null,
								x1,y1,x2,y2);
			}else{
				/* build resultset */
				rset = new spatialResultset(Connector.getConnection(),
						ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY,unionTable,
						"null,"+nameField,
						(whereCond != null && ! whereCond.equals("*") && ! whereCond.equals(""))?whereCond:null,
								1,
								null);
			}
			/* go throug the result set */
			while(rset.next()){
				/* add delimiter */
				if(!FileList.equals(""))
					FileList+="|";
				/* get name field */
				String theName = rset.getResultSet().getString(2);
				FileList+=pathPrefix+theName+fileExt;
			}
			/* close result set */
			rset.close();
		}
		return FileList;
	}
}
