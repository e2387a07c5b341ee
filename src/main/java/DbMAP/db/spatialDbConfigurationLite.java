package DbMAP.db;

/**
 * A simplified configuration class, for applications that need to know only the Spatial Database type and VIS usage.
 */
public class spatialDbConfigurationLite extends spatialDbConfiguration
{
    public spatialDbConfigurationLite(int spatialDatabaseType, boolean useSdoVIS)
    {
        this.spatialDatabaseType= spatialDatabaseType;
        this.useSdoVIS= useSdoVIS;
    }
}
