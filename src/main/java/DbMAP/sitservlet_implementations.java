/*
 * Static entry points that serve spatial database requests by writing their results straight to a
 * servlet output stream. Most methods open a spatialDbConnector from the given configuration, pass
 * the request to a worker class, print or stream that worker's result, then free the connection.
 * The display-list methods choose a worker by database type: Oracle locator and Oracle spatial go
 * to sitselect_displist2 with the configured SRID, and any other type goes to sitselectDisplistSO.
 * The raster and drawing methods first resolve file names, either from a directory prefix or by
 * querying a table, and report lookup failures as a database error result. Calls share no state.
 */
package DbMAP;

import DbMAP.db.spatialDbConfiguration;
import DbMAP.db.spatialDbConnector;
import DbMAP.spatial_objects.exception.unsupportedEntityTypeException;
import DbMAP.updaters.DbUpdater;
import DbMAP.utils.FileListFromTable;
import DbMAP.utils.spatial.SpatialDatabaseTypes;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;

import shapeexport.exporter;

public class sitservlet_implementations {
	/**
	 * Runs a full display-list statement and streams an unzipped display list. It differs from
	 * select_displist_zipped only in the second flag passed to SelectDisplist.
	 */
	public static void select_displist(ServletOutputStream out, spatialDbConfiguration dbConfig, String stmt, String shapefield, int NumOfAdditionalFields, double scale, double baseX, double baseY) {
		spatialDbConnector aConnector=new spatialDbConnector(dbConfig);
		sitselect_displist2 displist=new sitselect_displist2(0,stmt,shapefield,aConnector,out,NumOfAdditionalFields);
		
		displist.SelectDisplist(dbConfig.getUseSdoVIS(),false,false,scale,baseX,baseY,false);
		
		aConnector.FreeConnection();
	}
	
	/**
	 * Identical to select_displist except that true is passed as the second SelectDisplist flag,
	 * which produces the zipped output.
	 */
	public static void select_displist_zipped(ServletOutputStream out, spatialDbConfiguration dbConfig, String stmt, String shapefield, int NumOfAdditionalFields, double scale, double baseX, double baseY) {
		spatialDbConnector aConnector=new spatialDbConnector(dbConfig);
		sitselect_displist2 displist=new sitselect_displist2(0,stmt,shapefield,aConnector,out,NumOfAdditionalFields);
		
		displist.SelectDisplist(dbConfig.getUseSdoVIS(),true,false,scale,baseX,baseY,false);
		
		aConnector.FreeConnection();
	}

	/**
	 * Selects the features found within distance of the point (x, y). Only Oracle locator and
	 * Oracle spatial use sitselect_displist2, which also receives the configured SRID. Every other
	 * database type uses sitselectDisplistSO.
	 */
	public static void select_field(ServletOutputStream out, spatialDbConfiguration dbConfig, String fieldList, String tableName, String whereCond, String bindValue, String shapeField, double x, double y, double distance) {
		spatialDbConnector aConnector=new spatialDbConnector(dbConfig);
		
		if((dbConfig.getSpatialDatabaseType()!=SpatialDatabaseTypes.SPATIAL_DATABASE_ORALOCATOR) && (dbConfig.getSpatialDatabaseType()!=SpatialDatabaseTypes.SPATIAL_DATABASE_ORASPATIAL)) {
			sitselectDisplistSO displist=new sitselectDisplistSO(0,dbConfig.getSpatialDatabaseType(),fieldList,tableName,whereCond,bindValue,shapeField,x,y,distance,aConnector,out,0);
			
			// Scale and base coordinates are zero here, and the last flag is true, unlike the
			// flags used by the plain display-list methods.
			displist.SelectDisplist(false,0,0,0,true);
		} else {
			sitselect_displist2 displist=new sitselect_displist2(
				dbConfig.getSrid(),
				0,fieldList,tableName,whereCond,bindValue,shapeField,x,y,distance,aConnector,out,0);
		
			displist.SelectDisplist(dbConfig.getUseSdoVIS(),false,false,0,0,0,true);
		}
		
		aConnector.FreeConnection();
	}
	
	/**
	 * Box query over (x1,y1)-(x2,y2). The caller picks zipped output, and scale and base shift the
	 * coordinates of the result.
	 */
	public static void select_displist_ext(ServletOutputStream out, spatialDbConfiguration dbConfig, String attributeList, int numOfAdditionalFields, boolean zippedDisplist, String tableName, String whereCond, String bindValue, String shapeField, double x1, double y1, double x2, double y2, double scale, double baseX, double baseY) {
		spatialDbConnector aConnector=new spatialDbConnector(dbConfig);
		
		if((dbConfig.getSpatialDatabaseType()!=SpatialDatabaseTypes.SPATIAL_DATABASE_ORALOCATOR) && (dbConfig.getSpatialDatabaseType()!=SpatialDatabaseTypes.SPATIAL_DATABASE_ORASPATIAL)) {
			sitselectDisplistSO displist=new sitselectDisplistSO(0,dbConfig.getSpatialDatabaseType(),attributeList,tableName,whereCond,bindValue,shapeField,x1,y1,x2,y2,aConnector,out,numOfAdditionalFields);
			displist.SelectDisplist(zippedDisplist,scale,baseX,baseY,false);
		} else {
			// The Oracle branch puts the shape column in front of the selected fields. For
			// example, shapeField "GEOM" and attributeList "ID,NAME" become "GEOM,ID,NAME". The
			// other branch passes attributeList alone and the shape field separately.
			sitselect_displist2 displist=new sitselect_displist2(dbConfig.getSrid(),0,shapeField+","+attributeList,tableName,whereCond,bindValue,shapeField,x1,y1,x2,y2,aConnector,out,numOfAdditionalFields);
			displist.SelectDisplist(dbConfig.getUseSdoVIS(),zippedDisplist,true,scale,baseX,baseY,false);
		}
		
		aConnector.FreeConnection();
	}

	public static void select_extension(ServletOutputStream out, spatialDbConfiguration dbConfig, String table, String shapefield, String wherecond) throws IOException {
		spatialDbConnector aConnector=new spatialDbConnector(dbConfig);
		
		// SelectExtension returns the whole response as a String, which is printed unchanged.
		out.print(sitselect_extension.SelectExtension(aConnector,dbConfig.getSpatialDatabaseType(),dbConfig.getUseSdoVIS(),0,table,shapefield,wherecond));
		
		aConnector.FreeConnection();
	}
	
	public static void execute(ServletOutputStream out, spatialDbConfiguration dbConfig, String stmt) throws IOException {
		spatialDbConnector aConnector=new spatialDbConnector(dbConfig);
		
		// The text result of execStatements is the entire response body.
		out.print(sitexecute.execStatements(aConnector,stmt));
		aConnector.FreeConnection();
	}
	
	public static void select_tiff_area(ServletOutputStream out, spatialDbConfiguration dbConfig, String TheRasterPath, String filename, String filenamefield, String uniontable, String shapefield, String wherecond, double x1, double y1, double x2, double y2, int width, int R, int G, int B, String RmiTifUrl) throws IOException {
		String theError=null;
		
		// A given filename is only concatenated, so the path needs its own trailing separator.
		// "/data/" + "a.tif" gives "/data/a.tif", but "/data" gives "/dataa.tif".
		if(filename!=null)
			filename=TheRasterPath+filename;
		
		else {
			spatialDbConnector aConnector=new spatialDbConnector(dbConfig);
			
			try {
				// Without a filename, the .tif files are looked up in uniontable for the box, and
				// a null where condition is sent as an empty string. A connector is opened only on
				// this path.
				filename=FileListFromTable.getList(aConnector,dbConfig.getSpatialDatabaseType(),dbConfig.getSrid(),filenamefield,uniontable,shapefield,wherecond!=null ? wherecond : "",x1,y1,x2,y2,TheRasterPath,".tif");
			} catch (java.sql.SQLException e) {
				// Each of the three failures keeps only its message, and filename keeps its
				// earlier value.
				theError=e.getMessage();
				e.printStackTrace();
			} catch (unsupportedEntityTypeException e) {
				theError=e.getMessage();
				e.printStackTrace();
			} catch (java.io.IOException e) {
				theError=e.getMessage();
				e.printStackTrace();
			}
			
			aConnector.FreeConnection();
		}
		
		// Renders the area only when the lookup recorded no error, using R, G and B as a Color.
		// Otherwise a sitreturn database-error result is printed in place of an image.
		if(theError==null)
			sitselect_tiff_area.select_tiff_area(filename,width,x1,y1,x2,y2,out,new Color(R,G,B),RmiTifUrl);
		else {
			sitreturn returner=new sitreturn();
			
			returner.returnError(returner.SIT_DATABASE_ERROR,theError);
			out.print(returner.GetResultString());
		}
	}
	
	/**
	 * Follows the same flow as select_tiff_area, but uses the drawing path, the .dwg extension,
	 * and passes the colour as three separate ints.
	 */
	public static void select_dwg_area(ServletOutputStream out, spatialDbConfiguration dbConfig, String TheDrawingPath, String filename, String filenamefield, String uniontable, String shapefield, String wherecond, double x1, double y1, double x2, double y2, int width, int R, int G, int B, String RmiDwgUrl) throws IOException {
		String theError=null;
		
		if(filename!=null)
			filename=TheDrawingPath+filename;
		
		else {
			spatialDbConnector aConnector=new spatialDbConnector(dbConfig);
			
			try {
				filename=FileListFromTable.getList(aConnector,dbConfig.getSpatialDatabaseType(),dbConfig.getSrid(),filenamefield,uniontable,shapefield,wherecond!=null ? wherecond : "",x1,y1,x2,y2,TheDrawingPath,".dwg");
			} catch (java.sql.SQLException e) {
				theError=e.getMessage();
				e.printStackTrace();
			} catch (unsupportedEntityTypeException e) {
				theError=e.getMessage();
				e.printStackTrace();
			} catch (java.io.IOException e) {
				theError=e.getMessage();
				e.printStackTrace();
			}
			
			aConnector.FreeConnection();
		}
		
		if(theError==null)
			sitselectDwgArea.select_dwg_area(filename,width,x1,y1,x2,y2,out,RmiDwgUrl,R,G,B);
		else {
			sitreturn returner=new sitreturn();
			
			returner.returnError(returner.SIT_DATABASE_ERROR,theError);
			out.print(returner.GetResultString());
		}
	}

	/**
	 * Convenience overload that uses black as the ECW background colour.
	 */
	public static void select_jpg_union(ServletOutputStream out, spatialDbConfiguration dbConfig, String type, int width, double x1, double y1, double x2, double y2, float TheJpegQuality, String RmiTifUrl, String RmiEcwUrl, String TheRasterPath, String TheECWPath, String uniontable, String shapefield, String filenamefield, String wherecond) {
		select_jpg_union(out,dbConfig,type,width,x1,y1,x2,y2,TheJpegQuality,RmiTifUrl,RmiEcwUrl,TheRasterPath,TheECWPath,uniontable,shapefield,filenamefield,wherecond,Color.black);
	}
	
	/**
	 * sitselect_jpg_union is configured through its public fields, which must all be set before
	 * SelectJpgUnion runs.
	 */
	public static void select_jpg_union(ServletOutputStream out, spatialDbConfiguration dbConfig, String type, int width, double x1, double y1, double x2, double y2, float TheJpegQuality, String RmiTifUrl, String RmiEcwUrl, String TheRasterPath, String TheECWPath, String uniontable, String shapefield, String filenamefield, String wherecond, Color ecwBackColor) {
		spatialDbConnector aConnector=new spatialDbConnector(dbConfig);
		
		sitselect_jpg_union jpgUnion=new sitselect_jpg_union();
		
		jpgUnion.Connector=aConnector;
		
		jpgUnion.LogID=0;
		jpgUnion.Type=type;
		jpgUnion.Width=width;
		jpgUnion.x1=x1;					
		jpgUnion.y1=y1;					
		jpgUnion.x2=x2;					
		jpgUnion.y2=y2;					
		jpgUnion.JPegQuality=TheJpegQuality;
		jpgUnion.TheStream=out;
		
		// The type must equal "GEOTIFF" exactly, case included, to select the TIFF RMI URL and
		// raster path. Any other type, including "geotiff", uses the ECW URL and path.
		jpgUnion.SelectJpgUnion(dbConfig.getSpatialDatabaseType(),dbConfig.getUseSdoVIS(),dbConfig.getSrid(),type.equals("GEOTIFF") ? RmiTifUrl : RmiEcwUrl,type.equals("GEOTIFF") ? TheRasterPath : TheECWPath,uniontable,shapefield,filenamefield,wherecond!=null ? wherecond : "",ecwBackColor);
		
		// jpgUnion.Connector holds the same object as aConnector, so this frees the connection
		// opened above.
		jpgUnion.Connector.FreeConnection();
	}
        
        /**
         * A Function of "update", in any letter case, calls UpdateDatabase. Any other value calls
         * UpdateDatabaseExt. Both receive the SRID update token and the raw request and response.
         */
        public static void updateext(spatialDbConfiguration dbConfig, String Function, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException {
            spatialDbConnector aConnector=new spatialDbConnector(dbConfig);

            try {
            if(Function.equalsIgnoreCase("update"))
                DbUpdater.UpdateDatabase(dbConfig.getSrid().getSridTokenForUpdate(),request,response,aConnector.getConnection(),dbConfig.getSpatialDatabaseType());
            else
                DbUpdater.UpdateDatabaseExt(dbConfig.getSrid().getSridTokenForUpdate(),request,response,aConnector.getConnection(),dbConfig.getSpatialDatabaseType());
            } finally {
            // Sits in finally, so the connection is freed even when the updater throws.
            aConnector.FreeConnection();
            }
        }
        
        /**
         * Runs one prepared statement once for each request parameter id0, id1, id2 and so on,
         * binding each value to the first placeholder. The loop stops at the first missing index,
         * so a gap such as id0 and id2 without id1 ends after id0.
         */
        public static void getrecords(ServletOutputStream out, javax.servlet.http.HttpServletRequest request, spatialDbConfiguration dbConfig, String stmt) throws java.io.IOException, javax.servlet.ServletException {
            spatialDbConnector aConnector=new spatialDbConnector(dbConfig);

            try {
                PreparedStatement ps=aConnector.getConnection().prepareStatement(stmt);
                ResultSetMetaData rsmd=null;

                int idprogr=0;
                String idname="id"+idprogr;
                String idvalue=request.getParameter(idname);
                boolean exportID=true;

                // Without id0, the empty value lets the loop run once with no parameter bound and
                // no ID column in the output.
                if(idvalue==null) {
                    idvalue="";
                    exportID=false;
                }

                while(idvalue!=null) {
                    ResultSet rs=null;

                    if(exportID)
                        ps.setString(1,idvalue);

                    rs=ps.executeQuery();

                    // The header is written only once, after the first execution: the column
                    // count, plus one when IDs are exported, then "<ID>", then each column name on
                    // its own line. For example, two columns with IDs give "3", "<ID>", "A", "B".
                    if(rsmd==null) {
                        rsmd=ps.getMetaData();
                        out.println(rsmd.getColumnCount()+(exportID ? 1 : 0));

                        if(exportID)
                            out.println("<ID>");

                        for(int i=1;i<=rsmd.getColumnCount();i++)
                            out.println(rsmd.getColumnName(i));
                    }

                    // Each row starts with its ID value when IDs are exported. It then prints
                    // every column as a string, or "<unsupported>" when sitselect.TypeAllowed
                    // rejects the column's SQL type.
                    while(rs.next()) {
                        if(exportID)
                            out.println(idvalue);

                        for(int i=1;i<=rsmd.getColumnCount();i++) {
                            if(sitselect.TypeAllowed(rsmd.getColumnType(i)))
                                out.println(rs.getString(i));

                            else
                                out.println("<unsupported>");
                        }
                    }

                    rs.close();

                    idprogr++;
                    idname="id"+idprogr;
                    idvalue=request.getParameter(idname);
                }				

                ps.close();
            } catch (java.sql.SQLException ex) {
                // SQL failures are rethrown as ServletException with the original as the cause,
                // and the finally block still frees the connection.
                throw new javax.servlet.ServletException(ex.getMessage(),ex);
            } finally {
                aConnector.FreeConnection();
            }
	}
	
        /**
         * Exports the query result as a zip archive holding shapefile .shp, .shx and .dbf parts
         * plus a readme. The readme contains the statement and any error text.
         */
        public static void select_shapefile(ServletOutputStream out, spatialDbConfiguration dbConfig, String stmt, String shapeField) throws Exception {
            Exception raisedException=null;
            spatialDbConnector aConnector=new spatialDbConnector(dbConfig);

            java.io.File tempNameShp=java.io.File.createTempFile("asj",".shp");
            java.io.File tempNameShx=java.io.File.createTempFile("asj",".shx");
            java.io.File tempNameDbf=java.io.File.createTempFile("asj",".dbf");
            java.io.File tempNameTxt=java.io.File.createTempFile("asj",".txt");

            // Backs up the explicit deletes further down in case the JVM keeps running past a
            // failed delete.
            tempNameShp.deleteOnExit();
            tempNameShx.deleteOnExit();
            tempNameDbf.deleteOnExit();
            tempNameTxt.deleteOnExit();

            try {
                // The readme always starts with the statement and a blank line, whether or not the
                // statement runs.
                java.io.PrintStream ps=new java.io.PrintStream(new java.io.FileOutputStream(tempNameTxt));

                ps.println(stmt);
                ps.println("");

                // The check is not trimmed, so " select ..." with a leading space is refused.
                // Refused statements only add a note, and the three shape files are still zipped
                // empty.
                if(!stmt.toUpperCase().startsWith("SELECT"))
                    ps.println("Only SELECT statements are allowed!");

                else {
                    Statement st=aConnector.getConnection().createStatement();
                    ResultSet rs=st.executeQuery(stmt);
                    java.io.RandomAccessFile fileShp=new java.io.RandomAccessFile(tempNameShp,"rw");
                    java.io.RandomAccessFile fileShx=new java.io.RandomAccessFile(tempNameShx,"rw");
                    java.io.RandomAccessFile fileDbf=new java.io.RandomAccessFile(tempNameDbf,"rw");

                    try {
                        // The exporter writes geometry and attributes into the three random-access
                        // files and sends its messages to the readme stream.
                        exporter shp=new exporter(ps,rs.getMetaData(),shapeField,fileShp,fileShx,fileDbf);

                        shp.export(aConnector.getConnection(),rs,dbConfig,null);

                        shp.close();
                    } catch(shapeexport.exporterFieldNotFoundException e) {
                        // On a missing field, the files are closed and the error is written to the
                        // readme. The zip is still sent, so the client sees the error in
                        // readme.txt.
                        fileShp.close(); fileShx.close(); fileDbf.close();
                        ps.println("**ERROR**");
                        ps.println(e.getMessage());
                    }

                    rs.close();
                    st.close();
                }
                ps.close();

                // A 256-byte buffer is reused to copy each temporary file into its own zip entry.
                byte[] buffer=new byte[256];
                ZipOutputStream retZip=new ZipOutputStream(out);

                // Level 9 is the strongest Deflater compression.
                retZip.setLevel(9);

                // Entry names are fixed, so every archive contains the same four file names
                // whatever the query was.
                retZip.putNextEntry(new ZipEntry("dbmapasj.shp"));
                FileInputStream fileIn=new FileInputStream(tempNameShp);

                for(int c=fileIn.read(buffer);c>=0;c=fileIn.read(buffer))
                    retZip.write(buffer,0,c);

                fileIn.close();

                retZip.putNextEntry(new ZipEntry("dbmapasj.shx"));
                fileIn=new FileInputStream(tempNameShx);

                for(int c=fileIn.read(buffer);c>=0;c=fileIn.read(buffer))
                    retZip.write(buffer,0,c);

                fileIn.close();

                retZip.putNextEntry(new ZipEntry("dbmapasj.dbf"));
                fileIn=new FileInputStream(tempNameDbf);

                for(int c=fileIn.read(buffer);c>=0;c=fileIn.read(buffer))
                    retZip.write(buffer,0,c);

                fileIn.close();

                retZip.putNextEntry(new ZipEntry("readme.txt"));
                fileIn=new FileInputStream(tempNameTxt);

                for(int c=fileIn.read(buffer);c>=0;c=fileIn.read(buffer))
                    retZip.write(buffer,0,c);

                fileIn.close();

                // finish completes the archive without closing the servlet stream.
                retZip.finish();
            } catch(Exception e) {
                // Any failure is held back so that the temporary files are deleted and the
                // connection is freed before the exception is rethrown.
                raisedException=e;
            }

            try {
                tempNameShp.delete();
                tempNameShx.delete();
                tempNameDbf.delete();
                tempNameTxt.delete();
            } catch(Exception e) {
                // doesn't matter if this fails
            }

            aConnector.FreeConnection();

            // Rethrows the held exception only after cleanup.
            if(raisedException!=null)
                throw raisedException;
        }
}
