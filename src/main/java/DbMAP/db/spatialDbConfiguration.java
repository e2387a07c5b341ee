package DbMAP.db;

import DbMAP.utils.Srid;
import DbMAP.utils.spatial.SpatialDatabaseTypes;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class spatialDbConfiguration
{
    /**
     * Connection class name in case of direct connection.
     */
    protected String TheConnectionDriver = "oracle.jdbc.OracleDriver";

    /**
     * Connection URL in case of direct connection.
     */
    protected String TheConnectionURL = "";

    /**
     * Container-managed DataSource (JNDI) name.
     */
    protected String TheContainerDataSource;

    /**
     * Connection Username in case of direct connection.
     */
    protected String TheConnectionUsername = "";

    /**
     * Connection Password in case of direct connection.
     */
    protected String TheConnectionPassword = "";

    /**
     * The Oracle JDBC driver class name.
     */
    protected static final String OracleConnectionDriver = "oracle.jdbc.OracleDriver";

    /**
     * The Spatial Database Type.
     */
    protected int spatialDatabaseType = SpatialDatabaseTypes.SPATIAL_DATABASE_ORASPATIAL;

    /**
     * TRUE if the deprecated Spatial Database Type (useOracleSpatial) was specifed.
     */
    protected boolean deprecatedSpatialTypeConfig= false;
    /**
     * TRUE if VIS was enabled.
     */
    protected boolean useSdoVIS= false;

    /**
     * The SRID to use.
     */
    protected Srid theSrid = null;

    /**
     * The SRID to use, or null if it was not specified (so default must be assumed).
     */
    protected String useOracleSpatialSRID = null;

    /**
     * Default & Protected Constructor.
     *
     */
    protected spatialDbConfiguration()
    {
    }

    /**
     *
     * @return String         the name of the configured spatial database type.
     */
    public String getSpatialDatabaseTypeString()
    {
        String retval = "UNKNOWN";

        switch(this.spatialDatabaseType)
        {
            case SpatialDatabaseTypes.SPATIAL_DATABASE_ORASPATIAL:
            {
                retval = "ORACLE_SPATIAL";
                break;
            }
            case SpatialDatabaseTypes.SPATIAL_DATABASE_ORALOCATOR:
            {
                retval = "ORACLE_LOCATOR";
                break;
            }
            case SpatialDatabaseTypes.SPATIAL_DATABASE_SDA:
            {
                retval = "SDA";
                break;
            }
            case SpatialDatabaseTypes.SPATIAL_DATABASE_POSTGIS:
            {
                retval = "POSTGIS";
                break;
            }
            default:
            {
                break;
            }
        }

        return(retval);
    }

    /**
     * Prints the servlet configuration parameters on an html page.
     *
     * @param out ServletOutputStream the output stream.
     * @throws IOException On any I/O related problem.
     */
    public void printHtmlConfig(ServletOutputStream out) throws IOException
    {
        out.println("<b>Database Connection Configuration Parameters</b><br>");

        out.println("The next configuration param set the name of the connection " +
                        "to be asked to the container:<br>");
        out.println(new StringBuffer("<b>dataSource:</b>[").append(this.TheContainerDataSource)
            .append("]<br>").toString());

        out.println("<br>");
        out.println("else the servlet can connect himself by specifying the connection parameters:<br>");

        out.println(new StringBuffer("<b>ConnectionDriver:</b>[").append(this.TheConnectionDriver)
            .append("]<br>").toString());
        out.println(new StringBuffer("<b>ConnectionURL:</b>[").append(this.TheConnectionURL)
            .append("]<br>").toString());

        out.println(new StringBuffer("<b>ConnectionUsername:</b>[").append(
            this.TheConnectionUsername).append("]<br>").toString());
        if(this.TheConnectionPassword == null)
        {
            out.println(new StringBuffer("<b>ConnectionPassword:</b>[").append(
                this.TheConnectionPassword).append("]<br>").toString());

        }
        else
        {
            out.println("<b>ConnectionPassword:</b>[********]<br>");
        }

        //------------------------
        // Print Oracle Configuration Parameters
        //------------------------
        out.println("<br>");

        if(this.deprecatedSpatialTypeConfig)
        {
            out.println("<b><u>WARNING!!</u></b><br>");
            out.println("<b><u>The servlet's spatial database type is configured using the obsolete parameter [useOracleSpatial]</u></b><br>");
            out.println("<b><u>Please reconfigure the servlet by using the [spatialDatabaseType] parameter as soon as possible.</u></b><br>");
            out.println("<br>");
        }
        out.print("<b>spatialDatabaseType [ SDA / POSTGIS / ORACLE_LOCATOR / ORACLE_SPATIAL ]:</b>[");
        out.print(this.getSpatialDatabaseTypeString());

        out.println("]<br>");

        //------------------------
        // Print VIS/SRID specific parameters (Oracle Locator or Oracle Spatial only).
        //------------------------
        if(this.spatialDatabaseType == SpatialDatabaseTypes.SPATIAL_DATABASE_ORALOCATOR
            || this.spatialDatabaseType == SpatialDatabaseTypes.SPATIAL_DATABASE_ORASPATIAL)
        {
            out.println(new StringBuffer("<b>useSdoVIS [Y/N]:</b>[").append(
                this.useSdoVIS? "Y": "N").append("]<br>").toString());
            out.println(new StringBuffer("<b>useOracleSpatialSRID:</b>[").
                append(this.useOracleSpatialSRID).append("]<br>").toString());
        }

        //------------------------
        // If the spatial database type is an Oracle one but the JDBC Driver
        // is not the Oracle one, then print a warning
        //------------------------
        if((this.spatialDatabaseType == SpatialDatabaseTypes.SPATIAL_DATABASE_ORALOCATOR
            || this.spatialDatabaseType == SpatialDatabaseTypes.SPATIAL_DATABASE_ORASPATIAL)
            &&
            this.TheConnectionDriver.compareTo(OracleConnectionDriver) != 0)
        {
            out.println("<br>");
            out.println("<b><u>WARNING!!</u></b><br>");
            out.println("<b><u>useOracleSpatial is set to Y or LOCATOR but the driver is different from</u></b><br>");
            out.println("<b><u>oracle.jdbc.OracleDriver</u></b><br>");
            out.println("<b><u>useOracleSpatial requires an ORACLE connection.</u></b><br>");
        }

        out.println("<br>");
    }

    /**
     *
     * @return boolean        TRUE if VIS was enabled.
     */
    public boolean getUseSdoVIS()
    {
        return(this.useSdoVIS);
    }

    /**
    *
    * @return int            the configured spatial database type.
    */
    public int getSpatialDatabaseType()
    {
       return(this.spatialDatabaseType);
    }

    /**
     *
     * @return              a reference to the SRID extended class.
     */
    public Srid getSrid()
    {
        return(this.theSrid);
    }
}
