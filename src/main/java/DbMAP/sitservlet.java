/*
 * Answers HTTP requests for a spatial map service, choosing a branch by the case-insensitive
 * "function" request parameter. Most branches read their own query parameters, fall back to
 * defaults when parsing fails, and pass them with the shared dbConfig to static methods of
 * sitservlet_implementations, which write the reply to the response stream. init must run before
 * any request, because it copies the servlet init parameters into fields and builds dbConfig.
 * Those fields are only written in init and only read in service. A few branches report the
 * version, the change list or the configuration, and an unknown function gets an error string
 * built by sitreturn.
 */
package DbMAP;

import DbMAP.db.spatialDbConfiguration;
import DbMAP.db.spatialDbConfigurationServlet;
import DbMAP.db.spatialDbConnector;

import java.awt.Color;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * A single instance handles all requests, so the fields below are shared across requests; service
 * only reads them, which keeps concurrent requests from seeing each other's values.
 */
public class sitservlet extends HttpServlet {
  /**
   * Set only by the HISTORY and readconfig branches; other branches either set an image or zip
   * type themselves or leave the content type unset.
   */
  private static final String HTML_CONTENT_TYPE = "text/html; charset=windows-1252";
   //servlet parameters:
   String testParam = "";
   String ORAurl = "";
   String ORAuser = "";
   String ORApassword = "";
   /**
    * Stays -1 when jpgQuality is not configured; select_jpg_union receives it as the default
    * unless the request carries its own quality.
    */
   float TheJpegQuality = -1;
   String TheECWPath = "";
   String TheRasterPath = "";
   String TheDrawingPath = "";
   /**
    * Replaced in init from the ecwBackColor parameter; passed to select_jpg_union and echoed by
    * readconfig.
    */
   java.awt.Color ecwBackColor = java.awt.Color.black;

   /**
    * null means the address is not configured; init turns an empty setting into null so both cases
    * look the same downstream.
    */
   String RmiDwgUrl = null;
   String RmiEcwUrl = null;
   String RmiTifUrl = null;

   spatialDbConfiguration dbConfig = null;

   /**
    * Each flag is true only when its init parameter equals "Y" in any letter case.
    */
   boolean allowUpdates= false;
   boolean allowExecute= false;
   boolean allowShapefiles= false;

  public void init(ServletConfig config) throws ServletException {
    super.init (config);
    testParam = this.getInitParameter("testParam");

    if (this.getInitParameter("jpgQuality") != null)
    {
      // A non-numeric value throws NumberFormatException out of init, so the servlet fails to
      // start instead of running with a default quality.
      TheJpegQuality = Float.parseFloat(this.getInitParameter("jpgQuality"));
    }
    if (this.getInitParameter("ecwBackColor") != null)
    {
      String ecwrgb = this.getInitParameter("ecwBackColor");
      // Expects at least three space-separated integers read as red, green and blue, e.g. "0 128
      // 255" gives Color(0,128,255); any tokens after the third are parsed but not used.
      StringTokenizer st = new StringTokenizer(ecwrgb, " ");
      int [] result = new int [st.countTokens()];
      for (int i = 0; i < result.length; ++i) {
        result [i] = Integer.parseInt( st.nextToken() );
      }
      ecwBackColor = new java.awt.Color(result[0],result[1],result[2]);
    }
    
    // Each path is null when its parameter is absent; the value is passed on unchanged, and
    // readconfig prints it as [null].
    TheECWPath = this.getInitParameter("ecwPath");
    TheRasterPath = this.getInitParameter("tiffPath");
    TheDrawingPath = this.getInitParameter("dwgPath");

    RmiDwgUrl = this.getInitParameter("RmiDwgUrl");
    RmiEcwUrl = this.getInitParameter("RmiEcwUrl");
    RmiTifUrl = this.getInitParameter("RmiTifUrl");

    // An empty string and a missing parameter both end as null, so the implementation methods only
    // ever receive null for "no address".
    if(RmiDwgUrl != null) if (RmiDwgUrl.equals("")) RmiDwgUrl=null;
    if(RmiEcwUrl != null) if (RmiEcwUrl.equals("")) RmiEcwUrl=null;
    if(RmiTifUrl != null) if (RmiTifUrl.equals("")) RmiTifUrl=null;

    // A missing parameter or any value other than y/Y, such as "yes" or "1", leaves the flag
    // false.
    if (this.getInitParameter("allowUpdates") != null)
    { if (this.getInitParameter("allowUpdates").equalsIgnoreCase("Y"))
      { allowUpdates= true; } else { allowUpdates= false; }
    } else { allowUpdates=false; }

    if (this.getInitParameter("allowShapefiles") != null)
    { if (this.getInitParameter("allowShapefiles").equalsIgnoreCase("Y"))
      { allowShapefiles= true; } else { allowShapefiles= false; }
    } else { allowShapefiles=false; }

    if (this.getInitParameter("allowExecute") != null)
    { if (this.getInitParameter("allowExecute").equalsIgnoreCase("Y"))
      { allowExecute= true; } else { allowExecute= false; }
    } else { allowExecute=false; }

    // Built last and from this servlet, so it exists before any request reaches service;
    // readconfig, testConnection and every data branch read it.
    dbConfig = new spatialDbConfigurationServlet(this);

  }

  public void destroy() {
  }

  /**
   * Overriding service rather than doGet/doPost sends GET, POST and any other HTTP method through
   * the same dispatch.
   */
  public void service (HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  { String Function = "";

    // Without a function parameter the reply is the servlet info plus a link to the readconfig
    // page.
    Function = request.getParameter("function");
    if (Function==null)
    { ServletOutputStream out = response.getOutputStream();
      out.println (this.getServletInfo());
      out.println("<br>");
      // getRequestURL gives the URL without its query string, so appending "?function=..." starts
      // a fresh query.
      out.println("<a href=\"" + HttpUtils.getRequestURL(request).toString() + "?function=readconfig\">View the configuration</a>");
    }
    else if (Function.equalsIgnoreCase("getversion"))
    { ServletOutputStream out = response.getOutputStream();
      // The version constant is written first; " - TRIAL" is appended only when the class
      // DbMAP.version cannot be loaded.
      out.print(version);
      Class c = null;
      // Class.forName throws when the class is missing; the exception is swallowed and c stays
      // null, which selects the TRIAL suffix.
      try
      { c = Class.forName("DbMAP.version");
      }catch (Exception e) {}
      if (c == null) out.print(" - " + "TRIAL");
    }
    else if (Function.equalsIgnoreCase("version"))
    { ServletOutputStream out = response.getOutputStream();
      // Same output as getversion without the class check, so no suffix is ever added.
      out.print(version);
    }
    else if (Function.equalsIgnoreCase("HISTORY"))
    { response.setContentType(HTML_CONTENT_TYPE);
      ServletOutputStream out = response.getOutputStream();
      out.println (this.getServletInfo());
      // Each change note becomes one HTML list item, in the order getServletHistory added it.
      Vector history = this.getServletHistory();
      out.println("<UL>");
      for (int i = 0; i < history.size(); i++)
      { out.println("<LI>");
        out.println( (String)history.elementAt(i) );
        out.println("</LI>");
      }
      out.println("</UL>");
    }
    else if (Function.equalsIgnoreCase("readconfig"))
    { response.setContentType(HTML_CONTENT_TYPE);
      ServletOutputStream out = response.getOutputStream();
      // Values are printed between brackets so an empty setting shows as [] and a missing one as
      // [null].
      out.println ("SERVER INFO:" + this.getServletContext().getServerInfo() + "<br>");
      out.println("<br>");
      out.println("Required params:<br>");
      out.println("<b>jpgQuality:</b>[" + TheJpegQuality + "]<br>");
      out.print("<b>ecwBackColor:</b>[");
      out.print(ecwBackColor.getRed()); out.print(" ");
      out.print(ecwBackColor.getGreen()); out.print(" ");
      out.print(ecwBackColor.getBlue()); out.println("]<br>");
      out.println("<b>ecwPath:</b>[" + TheECWPath + "]<br>");
      out.println("<b>tiffPath:</b>[" + TheRasterPath + "]<br>");
      out.println("<b>dwgPath:</b>[" + TheDrawingPath + "]<br>");
      out.println("<br>");
      out.println("The next configuration params (optionals) set the name of RMI class sitEcwDwgRmi:<br>");
      out.println("<b>RmiDwgUrl:</b>[" + RmiDwgUrl + "]<br>");
      out.println("<b>RmiEcwUrl:</b>[" + RmiEcwUrl + "]<br>");
      out.println("<b>RmiTifUrl:</b>[" + RmiTifUrl + "]<br>");
      out.println("<br>");
      out.println("<b>allowShapefiles [Y/N]:</b>[" + (allowShapefiles ? ("Y") : ("N")) + "]<br>");
      out.println("<b>allowUpdates [Y/N]:</b>[" + (allowUpdates ? ("Y") : ("N")) + "]<br>");
      out.println("<b>allowExecute [Y/N]:</b>[" + (allowExecute ? ("Y") : ("N")) + "]<br>");
      out.println("<br>");
      // dbConfig writes its own settings to the same stream, between the servlet settings and the
      // connection test link.
      this.dbConfig.printHtmlConfig(out);
      out.println("<br>");
      out.println("<a href=\"" + HttpUtils.getRequestURL(request).toString() + "?function=testConnection\">Connection TEST</a>");
    }
    else if  (Function.equalsIgnoreCase("testConnection"))
    { spatialDbConnector aConnector = new spatialDbConnector(dbConfig);
      try {
      ServletOutputStream out = response.getOutputStream();
      // A null connection marks failure, and getLastError supplies the text shown inside the pre
      // block.
      if(aConnector.getConnection()!=null)
      { out.println("Connection TEST completed successfully!<br>");
      }
      else
      { out.println("Connection TEST FAILED!!!<br>");
        out.println("The error is:<br>");
        out.println("<pre>");
        out.println(aConnector.getLastError());
        out.println("</pre>");
        out.println("<br>");
      }
      // The link says readConfig, which still reaches the readconfig branch because function names
      // are compared ignoring case.
      out.println("<a href=\"" + HttpUtils.getRequestURL(request).toString() + "?function=readConfig\">Return</a>");
      } finally {
      aConnector.FreeConnection();
      }
    }
    else if (Function.equalsIgnoreCase("getSpatialDatabaseType"))
    { ServletOutputStream out = response.getOutputStream();
      // Replies with the database type text only, with no HTML around it.
      out.print(this.dbConfig.getSpatialDatabaseTypeString());
    }
    else if (Function.equalsIgnoreCase("select_displist"))
    { ServletOutputStream out = response.getOutputStream();

      // All four values are read in one try block, so a failure stops at that line. For example, a
      // missing logid makes Long.valueOf throw NumberFormatException, and numofadditionalfields is
      // then never read and stays 0.
      long logid=0;
      String stmt="";
      String shapefield="";
      int NumOfAdditionalFields=0;
      try
      { stmt = request.getParameter("stmt");
        shapefield = request.getParameter("shapefield");
        logid = Long.valueOf(request.getParameter("logid")).longValue();
        NumOfAdditionalFields = (int)Long.valueOf(request.getParameter("numofadditionalfields")).longValue();
      }
      catch(Exception e){ }

      double scale = 0;
      //Unione quadro ver.
      double baseX = 0, baseY = 0;
      // If any of the three fails, only scale is reset to 0 and the others keep what was already
      // parsed. For example, scale=2, baseX=100 and no baseY give scale 0, baseX 100, baseY 0.
      try//Unione quadro ver.
      { scale = Double.valueOf(request.getParameter("scale")).doubleValue();
        baseX = Double.valueOf(request.getParameter("baseX")).doubleValue();
        baseY = Double.valueOf(request.getParameter("baseY")).doubleValue();
      }
      catch (Exception eee)
      { scale = 0;
      }
      sitservlet_implementations.select_displist(out, dbConfig, stmt, shapefield, NumOfAdditionalFields, scale,baseX, baseY);
    }
    else if  (Function.equalsIgnoreCase("select_displist_zipped"))
    { ServletOutputStream out = response.getOutputStream();
      // Unlike select_displist, numofadditionalfields is parsed in its own try below, so a missing
      // or bad logid no longer forces it to 0.
      long logid=0;
      String stmt="";
      String shapefield="";
      int NumOfAdditionalFields=0;
      try
      { stmt = request.getParameter("stmt");
        shapefield = request.getParameter("shapefield");
        logid = Long.valueOf(request.getParameter("logid")).longValue();
      } catch(Exception e){  e.printStackTrace(); }
      try{//Extensions
        NumOfAdditionalFields = (int)Long.valueOf(request.getParameter("numofadditionalfields")).longValue();
      } catch(Exception e){ }
      double scale = 0;
      double baseX = 0, baseY = 0;
      try//Unione quadro ver.
      { scale = Double.valueOf(request.getParameter("scale")).doubleValue();
        baseX = Double.valueOf(request.getParameter("baseX")).doubleValue();
        baseY = Double.valueOf(request.getParameter("baseY")).doubleValue();
      } catch (Exception eee) { scale = 0; }
      sitservlet_implementations.select_displist_zipped(out, dbConfig, stmt, shapefield, NumOfAdditionalFields, scale, baseX, baseY);
    }
    else if  (Function.equalsIgnoreCase("select_field"))
    { ServletOutputStream out = response.getOutputStream();
      // Unlike the other branches, any parse failure here is raised as a ServletException
      // ("Parameter error") instead of being replaced by defaults.
      long logId=0;
      String shapeField="";
      String fieldList="", tableName="", whereCond=null, bindValue=null;
      double x=0,y=0,distance=0;
      try
      { logId = Long.valueOf(request.getParameter("logid")).longValue();
        shapeField = request.getParameter("shapefield");
        fieldList = request.getParameter("fields");
        tableName = request.getParameter("table");
        whereCond = request.getParameter("where");
        bindValue = request.getParameter("bindvalue");
        // An empty where or "*" becomes null, so both reach select_field the same way as an absent
        // where.
        if (whereCond != null ) if ( (whereCond.equals("")) || (whereCond.equals("*")) ) whereCond = null;
        // x, y and distance are optional: when absent each stays 0, but a value that is present
        // and not numeric throws and ends the request through the catch.
        if ( request.getParameter("x") != null ) x= Double.valueOf(request.getParameter("x")).doubleValue();
        if ( request.getParameter("y") != null ) y= Double.valueOf(request.getParameter("y")).doubleValue();
        if ( request.getParameter("distance") != null ) distance= Double.valueOf(request.getParameter("distance")).doubleValue();
      } catch(Exception e){ throw new ServletException("Parameter error",e); }
      sitservlet_implementations.select_field(out, dbConfig, fieldList, tableName, whereCond, bindValue, shapeField, x,y,distance);
    }
		//Extensions
    else if  (Function.equalsIgnoreCase("select_displist_ext"))
    { ServletOutputStream out = response.getOutputStream();
      long logId = 0;
      String shapeField="";
      int numOfAdditionalFields=0;
      // Defaults to true. When zipped is missing, equalsIgnoreCase is called on null and throws,
      // so the flag stays true and logid on the next line is not parsed.
      boolean zippedDisplist=true;
      try
      { shapeField = request.getParameter("shapefield");
        zippedDisplist = request.getParameter("zipped").equalsIgnoreCase("Y");
        logId = Long.valueOf(request.getParameter("logid")).longValue();
      }catch(Exception e){  e.printStackTrace(); }
      try{ //Extensions
        numOfAdditionalFields = (int)Long.valueOf(request.getParameter("numofadditionalfields")).longValue();
      }catch(Exception e){ }
      // When attributes is absent, the fields list is used with a leading "shapefield," removed.
      // For example, shapefield GEOM and fields "GEOM,NAME,AREA" give "NAME,AREA". One of
      // attributes or fields must be present for this branch to continue.
      String attributeList = request.getParameter("attributes");
      if (attributeList == null) { //compatibility with old vers.
        String fieldList = request.getParameter("fields");
        if (fieldList.startsWith(shapeField+",")) fieldList = fieldList.substring(shapeField.length()+1);
        attributeList = fieldList;
      }
      String tableName = request.getParameter("table");
      String whereCond = request.getParameter("where");
      String bindValue = request.getParameter("bindvalue");
      if (whereCond != null ) { if (whereCond.equals("")) whereCond=null ; else if (whereCond.equals("*")) whereCond=null ; }

      double x1 =0, y1 =0, x2 =0, y2 =0;
      // Any failure resets all four corners to 0, unlike the scale block below, which resets only
      // scale.
      try{
        x1 = Double.valueOf(request.getParameter("x1")).doubleValue();
        y1 = Double.valueOf(request.getParameter("y1")).doubleValue();
        x2 = Double.valueOf(request.getParameter("x2")).doubleValue();
        y2 = Double.valueOf(request.getParameter("y2")).doubleValue();
      }catch (Exception e) { x1 =0;y1 =0;x2 =0;y2 =0; }
      double scale = 0;
      double baseX = 0, baseY = 0;
      try//Unione quadro ver.
      { scale = Double.valueOf(request.getParameter("scale")).doubleValue();
        baseX = Double.valueOf(request.getParameter("baseX")).doubleValue();
        baseY = Double.valueOf(request.getParameter("baseY")).doubleValue();
      }
      catch (Exception eee)
      { scale = 0;
      }
      sitservlet_implementations.select_displist_ext(out,dbConfig,attributeList, numOfAdditionalFields, zippedDisplist, tableName, whereCond, bindValue, shapeField, x1,y1,x2,y2, scale,baseX, baseY);
    }
		//Extensions
    else if  (Function.equalsIgnoreCase("select_extension"))
    { ServletOutputStream out = response.getOutputStream();
      // wherecond is passed as received, without the empty-or-"*" normalisation used by the
      // select_field and select_displist_ext branches.
      long logid=0;
      String table = "";
      String shapefield="";
      String wherecond = "";
      try
      { table = request.getParameter("table");
        shapefield = request.getParameter("shapefield");
        wherecond = request.getParameter("wherecond");
        logid = Long.valueOf(request.getParameter("logid")).longValue();
      } catch(Exception e){  e.printStackTrace(); }
      sitservlet_implementations.select_extension(out,dbConfig, table, shapefield, wherecond);
    }
    else if  (Function.equalsIgnoreCase("execute")) //Extensions
    { ServletOutputStream out = response.getOutputStream();
      // Runs the statement only when allowExecute was set to Y in init; otherwise it replies with
      // a sitreturn error string, the same format used for unknown functions.
      if (allowExecute)
      { String stmt = request.getParameter("stmt");
        sitservlet_implementations.execute(out,dbConfig, stmt);
      }
      else
      { sitreturn returner = new sitreturn();
        returner.returnError(returner.SIT_JAVA_UNSUPPORTED, "The used servlet does not support execute.(Servlet configured with allowExecute='N')");
        out.print (returner.GetResultString());
      }
    }
    else if  (Function.equalsIgnoreCase("select_tiff_area"))
    { ServletOutputStream out = response.getOutputStream();
      // Every value, including the colour, is parsed in one try. A failure leaves that value and
      // all later ones at 0; for example, a non-numeric width leaves the four coordinates and R,
      // G, B all at 0.
      String filename="";
			String uniontable="";
       String wherecond="";
      String shapefield="";
      String filenamefield="";
      int width=0;
      double x1,y1,x2,y2;
      x1=0;y1=0;x2=0;y2=0;
      int R,G,B;
      R=0;G=0;B=0;
      try
      { filename = request.getParameter("filename");
        uniontable = request.getParameter("uniontable");
        wherecond = request.getParameter("wherecond");
        shapefield = request.getParameter("shapefield");
        filenamefield = request.getParameter("filenamefield");
        width = (int)Long.valueOf(request.getParameter("width")).longValue();
        x1 = Double.valueOf(request.getParameter("x1")).doubleValue();
        y1 = Double.valueOf(request.getParameter("y1")).doubleValue();
        x2 = Double.valueOf(request.getParameter("x2")).doubleValue();
        y2 = Double.valueOf(request.getParameter("y2")).doubleValue();
        R = Integer.valueOf(request.getParameter("red")).intValue();
        G = Integer.valueOf(request.getParameter("green")).intValue();
        B = Integer.valueOf(request.getParameter("blue")).intValue();
      } catch(Exception e){  e.printStackTrace(); }
      // Raster requests use the tiffPath setting and the RmiTifUrl address.
      sitservlet_implementations.select_tiff_area(out, dbConfig, this.TheRasterPath, filename, filenamefield, uniontable, shapefield, wherecond, x1, y1, x2, y2, width, R, G, B, RmiTifUrl);
    }
    else if  (Function.equalsIgnoreCase("select_dwg_area"))
    { ServletOutputStream out = response.getOutputStream();
      String filename="";
			String uniontable="";
      String wherecond="";
      String shapefield="";
      String filenamefield="";
      int width=0;
      double x1=0, y1=0, x2=0, y2=0;
      try
      { filename = request.getParameter("filename");
        uniontable = request.getParameter("uniontable");
        wherecond = request.getParameter("wherecond");
        shapefield = request.getParameter("shapefield");
        filenamefield = request.getParameter("filenamefield");
        width = (int)Long.valueOf(request.getParameter("width")).longValue();
        x1 = Double.valueOf(request.getParameter("x1")).doubleValue();
        y1 = Double.valueOf(request.getParameter("y1")).doubleValue();
        x2 = Double.valueOf(request.getParameter("x2")).doubleValue();
        y2 = Double.valueOf(request.getParameter("y2")).doubleValue();
      } catch(Exception e){  e.printStackTrace(); }
      // The colour is optional here and stays -1 when missing. Parsing stops at the first failure,
      // so red=10 with no green gives R=10 and G=B=-1.
      int R=-1,G=-1,B=-1;
      try{//Optional
          R = Integer.valueOf(request.getParameter("red")).intValue();
          G = Integer.valueOf(request.getParameter("green")).intValue();
          B = Integer.valueOf(request.getParameter("blue")).intValue();
      }
      catch(Exception e){  /* optional colour: keep -1 when missing */ }
      // Drawing requests use the dwgPath setting and the RmiDwgUrl address.
      sitservlet_implementations.select_dwg_area(out, dbConfig, this.TheDrawingPath, filename, filenamefield, uniontable, shapefield, wherecond, x1, y1, x2, y2,width, R, G, B, RmiDwgUrl);
    }
    else if  (Function.equalsIgnoreCase("select_jpg_union"))
    { response.setContentType("image/jpeg");
      ServletOutputStream out = response.getOutputStream();
      long logid=0;
      String type="";
			String uniontable="";
      String wherecond="";
      int width=0;
      double x1=0, y1=0, x2=0, y2=0;
      // Starts from the configured jpgQuality and is overridden only when the request supplies
      // quality.
      float quality = TheJpegQuality;
      try
      { type = request.getParameter("type");
        uniontable = request.getParameter("uniontable");
				// An empty uniontable becomes null, the same value as when the parameter is
				// missing.
				if (uniontable!=null)
	        if (uniontable.equals("")) { uniontable= null;}
        wherecond = request.getParameter("wherecond");
        width = (int)Long.valueOf(request.getParameter("width")).longValue();
        x1 = Double.valueOf(request.getParameter("x1")).doubleValue();
        y1 = Double.valueOf(request.getParameter("y1")).doubleValue();
        x2 = Double.valueOf(request.getParameter("x2")).doubleValue();
        y2 = Double.valueOf(request.getParameter("y2")).doubleValue();
        if (request.getParameter("quality") != null) quality = Float.valueOf(request.getParameter("quality")).floatValue();
        // logid is parsed last, so a missing logid does not stop the earlier parameters from being
        // read.
        logid = Long.valueOf(request.getParameter("logid")).longValue();
      } catch(Exception e){  e.printStackTrace(); }

      String shapefield = null;
      String filenamefield = null;
      // getParameter returns null rather than throwing for a missing name, so both values are
      // simply null when absent.
      try{//Optional
          shapefield = request.getParameter("shapefield");
      }
      catch(Exception e){ }
      try{//Optional
          filenamefield = request.getParameter("filenamefield");
      }
      catch(Exception e){ }

      // Receives both the TIFF and the ECW paths and addresses, the configured background colour
      // and the chosen quality.
      sitservlet_implementations.select_jpg_union(out, dbConfig, type, width, x1, y1, x2, y2, quality, RmiTifUrl, RmiEcwUrl, this.TheRasterPath, this.TheECWPath, uniontable, shapefield, filenamefield, wherecond, ecwBackColor);
    }
    else if ((Function.equalsIgnoreCase("update")) || (Function.equalsIgnoreCase("updateext")) || (Function.equalsIgnoreCase("updateext_batch")))  {
      if (allowUpdates)
      { sitservlet_implementations.updateext(dbConfig, Function, request,response);
      }
      else
      { ServletOutputStream out = response.getOutputStream();
				// The refusal is plain text, not a sitreturn error string.
				out.println("The used servlet does not support updates.(Servlet configured with allowUpdates='N')");
      }
    }
    else if (  (Function.equalsIgnoreCase("select_shapefile")) && (!allowShapefiles) )
    { response.setContentType("application/zip");
      ServletOutputStream out = response.getOutputStream();
      ZipOutputStream retZip = new ZipOutputStream(out);
      // Level 9 is the strongest Deflater compression.
      retZip.setLevel(9);
      retZip.putNextEntry(new ZipEntry("readme.txt"));
      String readme = "The servlet you are connecting does not allow to download shapefiles.\r\nallowShapefiles servlet configuration parameter is set to N";
      // getBytes uses the platform default charset.
      retZip.write(readme.getBytes());
      // finish writes the zip trailer without closing the servlet output stream.
      retZip.finish();
    }
    else if (Function.equalsIgnoreCase("select_shapefile"))
    { response.setContentType("application/zip");
      ServletOutputStream out = response.getOutputStream();
      String  shapeField = request.getParameter("shapefield");
      String stmt = request.getParameter("stmt");
      try
      {
        // Any exception is rethrown as a ServletException with the same message and the original
        // as its cause.
        sitservlet_implementations.select_shapefile(out,this.dbConfig, stmt, shapeField);
      }catch (Exception ex)
      {
      throw new ServletException(ex.getMessage(),ex);
      }
    }
    else if (Function.equalsIgnoreCase("getrecords"))
    { ServletOutputStream out = response.getOutputStream();
      String stmt = request.getParameter("stmt");
      // The request is passed along so getrecords can read parameters beyond stmt itself.
      sitservlet_implementations.getrecords(out, request, this.dbConfig,stmt);
    }else
    { ServletOutputStream out = response.getOutputStream();
      // The unknown function name is appended in parentheses to the standard unsupported-function
      // message.
      sitreturn returner=new sitreturn();
      returner.returnError(returner.SIT_JAVA_UNSUPPORTED,returner.IDS_SIT_JAVA_UNSUPPORTED + "(" + Function + ")");
      out.print (returner.GetResultString());
    }
  }

  /**
   * Printed by the getversion and version functions.
   */
  public static final String version = "20050708";
  /**
   * Printed at the top of the default page and of the HISTORY page.
   */
  public String getServletInfo() {
    return "DbMAP.sitservlet - (c) 2002-2005 ABACO s.r.l. - DbMAP asj Servlet - v.20050708";
  }
  /**
   * Builds a new Vector on each call, holding the change notes in insertion order; the HISTORY
   * branch casts each element to String.
   */
  public Vector getServletHistory() {
  	Vector	retVal = new Vector();
  	retVal.addElement( new String("20030924 - added support for Oracle Spatial 'SIMPLE POINT'"));
  	retVal.addElement( new String("20030929 - added history function"));
  	retVal.addElement( new String("20031016 - function=execute with statements delimided by ;"));
  	retVal.addElement( new String("20031030 - removed _e.printStackTrace() in sitselectDisplistSO.SelectDisplist as in sitselect_displist2.SelectDisplist (no error on server side for wrong displist requests)"));
  	retVal.addElement( new String("20031202 - replaced SDOVIS with SDOAPI"));
  	retVal.addElement( new String("20031204 - Connection TEST and link to config from main"));
  	retVal.addElement( new String("20031211 - SDO_FILTER now uses the SDO_SRID of the entities"));
  	retVal.addElement( new String("20040120 - function=execute REMOVED (in future it will be enabled by configuration)"));
  	retVal.addElement( new String("20040216 - new configuration parameter: useOracleSpatialSRID (values: null, exoplicit, *=auto)"));
  	retVal.addElement( new String("20040216 - dwg/TIF con quadro unione"));
  	retVal.addElement( new String("20040216 - MakeDoubleLittleEndian used >>> and not >> (negative number problem)"));
  	retVal.addElement( new String("20040224 - added allowUpdates configuration parameter"));
  	retVal.addElement( new String("20040227 - configuration for SDOVIS/SDOAPI"));
  	retVal.addElement( new String("20040301 - Now MultiLine are supported (SDOAPI)"));
  	retVal.addElement( new String("20040302 - 'rounded' Displists when required"));
  	retVal.addElement( new String("20040312 - 'rounded' Displists optimization"));
  	retVal.addElement( new String("20040416 - added allowExecute configuration parameter"));

  	retVal.addElement( new String("20040609 - added updateext function"));
  	retVal.addElement( new String("20040416 - added allowShapefiles configuration parameter"));
  	retVal.addElement( new String("20040618 - added select_shapefile function"));

  	retVal.addElement( new String("20040624 - DbMAPinfo and updateext for delete operation"));

  	retVal.addElement( new String("20040629 - GEORaster support (optional)"));
  	retVal.addElement( new String("20040928 - update and updateext - patched the problem of too many vtxs in oracle spatial"));
  	retVal.addElement( new String("20041117 - added getrecords function"));
  	retVal.addElement( new String("20041202 - useOracleSpatial now supports LOCATOR (does not use SDO_AGGR_MBR)"));
  	retVal.addElement( new String("20041214 - select_displist_ext with bindvalue parameter (import for edit)"));

  	retVal.addElement( new String("20050114 - DbMAPinfo whit stmt parameter"));
  	retVal.addElement( new String("20050204 - getrecords request with optional ID specification"));
  	retVal.addElement( new String("20050210 - internal restyling"));
  	retVal.addElement( new String("20050309 - update of a DATE field first try with timestamp (ORACLE compatibility)"));
  	retVal.addElement( new String("20050317 - updateext_batch"));
  	retVal.addElement( new String("20050321 - getSpatialDatabaseType"));
  	retVal.addElement( new String("20050322 - SRID bug resolved (SRID ignored in some circumstance)"));
  	retVal.addElement( new String("20050404 - Solved Statement leak on 'no data' zipped displist"));
  	retVal.addElement( new String("20050406 - getversion"));
  	retVal.addElement( new String("20050523 - ecwBackColor parameter"));
  	retVal.addElement( new String("20050706 - select_jpg_union: added optional quality parameter"));
  	retVal.addElement( new String("20050708 - MemShape GetSDOString() holes/multipolygon/orientation 100% compatibility"));
  	retVal.addElement( new String("20050713 - RMI addresses considered null when \"\""));
  	return retVal;
  }
}
