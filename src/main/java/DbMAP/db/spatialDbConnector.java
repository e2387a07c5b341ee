package DbMAP.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class spatialDbConnector
{
    private Connection connection = null;

    private String lastError= "";
    private boolean previousAutoCommit= false;

    public Connection getConnection()
    {
        return(this.connection);
    }

    public String getLastError()
    {
        return(this.lastError);
    }

    /**
    * Connect
    * <p>
    *
    *@param config The configuration object, its attribute will be used at running time.
    */
    public spatialDbConnector(spatialDbConfiguration config)
    {
        if(config.TheContainerDataSource != null)
            connect(config.TheContainerDataSource);
        else
            connect(config.TheConnectionDriver,
                    config.TheConnectionURL,
                    config.TheConnectionUsername,
                    config.TheConnectionPassword);
        /**
         * Save current autocommit status for later restore.
         */
        if(this.connection != null)
        {
            try
            {
                this.previousAutoCommit= this.connection.getAutoCommit();

                /**
                * Switch off autocommit for transations rollback in case of errors.
                */
                this.connection.setAutoCommit(false);
            }
            catch(SQLException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public void FreeConnection()
    {
        if(this.connection != null)
        {
            try
            {
                /**
                * Restore previous autocommit status.
                */
                this.connection.setAutoCommit(this.previousAutoCommit);
            }
            catch(SQLException e)
            {
            }
            try
            {
                this.connection.close();
            }
            catch(SQLException e)
            {
            }
            this.connection = null;
        }
    }

    /**
    * Connect to a Container-managed Connection.
    * Is better to use a container-managed JDBC Connecion (jndi)
    * This connection can be managed by the servlet container
    * <p>
    *@param dataSource The JNDI name of the DataSource
    *@return true or false depending if the conection with the database has succeeded
    */
    private boolean connect(String dataSource)
    {
        if(this.connection!= null)
            return(true);

        boolean RetVal = true;

        try
        {
            InitialContext ctx = new InitialContext();
            DataSource ds = (DataSource)ctx.lookup(dataSource);

            this.connection = ds.getConnection();

            if(this.connection== null)
            {
                System.out.println("Conn ["+dataSource+"] not available");
                this.lastError= new StringBuffer("The connection \"").append(dataSource)
                    .append("\" is not available.").toString();
            }
        }
        catch(NamingException _e)
        {
            System.out.println(_e.getMessage());

            this.lastError= new StringBuffer("javax.naming.NamingException during the lookup of \"").
                append(dataSource).append("\"\n").toString();
            this.lastError += _e.getMessage();

            RetVal = false;
        }
        catch(SQLException _e)
        {
            System.out.println(_e.getMessage());

            this.lastError= new StringBuffer("java.sql.SQLException during the connection of \"").
                append(dataSource).append("\"\n").toString();
            this.lastError += _e.getMessage();

            RetVal = false;
        }

        return(RetVal);
    }

    /**
    * Connect through a JDBC driver.
    * Using this method to connect is not the best way to manage a user
    * connection because anybody who looks at servlet configuration can read
    * the connection username and the connection password.
    * Better to use <a href="#connect(java.lang.String)">connect(String dataSource)</a>
    * <p>
    *@param jdbcDriver              The class name of the JDBC driver
    *@param url                     The URL to be used by the JDBC driver to connect to the database
    *@param userName                The user that must be used to connect to the database
    *@param password                The password of the user
    *@return true or false depending if the conection with the database has succeeded
    */
    private boolean connect(String jdbcDriver, String url, String userName, String password)
    {
        if(this.connection!= null)
            return(true);

        boolean RetVal = true;

        try
        {
            Class.forName(jdbcDriver);
        }
        catch(ClassNotFoundException e)
        {
             this.lastError= new StringBuffer("The class \"").append(jdbcDriver).
                append("\" is not available.\n").toString();
             this.lastError += "Please check that the requested JDBC is available in the CLASSPATH.\n";
             this.lastError += "Try by placing the JDBC JAR in the lib folder of the servlet application.\n";
             this.lastError += e.getMessage();
             e.printStackTrace();

             RetVal = false;
             return(RetVal);
        }

        try
        {
            this.connection = DriverManager.getConnection(url, userName, password);
        }
        catch(SQLException _e)
        {
            this.lastError= new StringBuffer("java.sql.SQLException during the connection of \"").
                append(url).append("\"\n").toString();
            this.lastError += _e.getMessage();

            System.out.println(_e.getMessage());
             
            RetVal = false;
        }

        return(RetVal);
    }
}
