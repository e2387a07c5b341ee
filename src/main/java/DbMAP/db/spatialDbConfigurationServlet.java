/*
 * Fills the inherited connection and spatial settings from servlet init parameters in one
 * constructor pass. The driver keeps its inherited default unless ConnectionDriver is given.
 * spatialDatabaseType takes precedence over the older useOracleSpatial, which also sets the
 * deprecation flag. With neither, Oracle Spatial is used. The SRID string is read last and wrapped
 * in a Srid.
 */
package DbMAP.db;

import DbMAP.utils.Srid;
import DbMAP.utils.spatial.SpatialDatabaseTypes;

import javax.servlet.ServletConfig;

/**
* Extend the default configuration used by all the servlet, with servlet-specific configurations parameters.
*/
public class spatialDbConfigurationServlet extends spatialDbConfiguration
{
   /**
   * Read the servlet configuration parameters.
   *
   * @param servlet to read for configuration.
   */
   public spatialDbConfigurationServlet(ServletConfig servlet)
   {
        /**
         * Connection Parameters
         */
        this.TheContainerDataSource = servlet.getInitParameter("dataSource");
        // A missing ConnectionDriver keeps the default driver name, while the URL and credentials
        // below become null when absent.
        String tempConnectionDriver= servlet.getInitParameter("ConnectionDriver");
        if(tempConnectionDriver!= null)
        {
            this.TheConnectionDriver= tempConnectionDriver;
        }

        this.TheConnectionURL = servlet.getInitParameter("ConnectionURL");
        this.TheConnectionUsername = servlet.getInitParameter("ConnectionUsername");
        this.TheConnectionPassword = servlet.getInitParameter("ConnectionPassword");

        /**
         * Spatial Database type (0 = Oracle Spatial, 1 = Oracle Locator, 2 = SDA).
         */
        this.spatialDatabaseType= SpatialDatabaseTypes.SPATIAL_DATABASE_ORASPATIAL;
        this.deprecatedSpatialTypeConfig= false;
        // When both parameters are given, useOracleSpatial is never read and the deprecation flag
        // stays false.
        if(servlet.getInitParameter("spatialDatabaseType") != null)
        {
            String setting= servlet.getInitParameter("spatialDatabaseType");

            this.spatialDatabaseType= SpatialDatabaseTypes.getDatabaseTypeFromName(setting);
        }
        else if(servlet.getInitParameter("useOracleSpatial") != null)
        {
            this.deprecatedSpatialTypeConfig= true;
            String setting= servlet.getInitParameter("useOracleSpatial");
            // Matching ignores case: "n" gives SDA, "locator" gives Oracle Locator, and any other
            // value, such as "Y", gives Oracle Spatial.
            if(setting.equalsIgnoreCase("N"))
            {
                this.spatialDatabaseType= SpatialDatabaseTypes.SPATIAL_DATABASE_SDA;
            }
            else if(setting.equalsIgnoreCase("LOCATOR"))
            {
                this.spatialDatabaseType= SpatialDatabaseTypes.SPATIAL_DATABASE_ORALOCATOR;
            }
            else
            {
                this.spatialDatabaseType= SpatialDatabaseTypes.SPATIAL_DATABASE_ORASPATIAL;
            }
        }

        /**
         * Visualization
         */
        if(servlet.getInitParameter("useSdoVIS") != null)
        {
            // Only "Y", in either case, enables VIS; "yes" leaves it false.
            this.useSdoVIS = (servlet.getInitParameter("useSdoVIS").equalsIgnoreCase("Y"));
        }
        else
        {
            this.useSdoVIS = false;
        }

        /**
         * Default SRID
         */
        this.theSrid= null;
        this.useOracleSpatialSRID= null;
        this.useOracleSpatialSRID = servlet.getInitParameter("useOracleSpatialSRID");
        // The Srid is built even when the parameter is absent, so it then receives null.
        this.theSrid= new Srid(useOracleSpatialSRID);
   }
}
