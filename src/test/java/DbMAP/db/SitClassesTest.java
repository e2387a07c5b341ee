/*
 * Tests sitselect and sitlogin directly against the test database, each on a spatialDbConnector
 * from connector(), which points a PostGIS configuration at TestWebApp.DB_URL. Each test first
 * drops and recreates its table with TestWebApp.sql, so it starts from known rows whatever an
 * earlier run left. It then compares the SIT_RETCODE strings that come back and frees the
 * connection at the end.
 */
package DbMAP.db;

import static org.junit.Assert.assertEquals;

import DbMAP.TestWebApp;
import DbMAP.sitlogin;
import DbMAP.sitselect;
import DbMAP.utils.spatial.SpatialDatabaseTypes;

import org.junit.Test;

/**
 * The public classes that no servlet function calls, on the test database.
 */
public class SitClassesTest {
	/**
	 * Uses the same URL, user and password as TestWebApp.connect, so these classes read the tables
	 * the SQL setup just wrote; the assertion checks that the lite configuration names its type
	 * POSTGIS.
	 */
	public static spatialDbConnector connector() {
		spatialDbConfiguration config = new spatialDbConfigurationLite(SpatialDatabaseTypes.SPATIAL_DATABASE_POSTGIS, false);
		config.TheConnectionDriver = "org.postgresql.Driver";
		config.TheConnectionURL = TestWebApp.DB_URL;
		config.TheConnectionUsername = "dbmap";
		config.TheConnectionPassword = "dbmap";
		assertEquals("POSTGIS", config.getSpatialDatabaseTypeString());
		return new spatialDbConnector(config);
	}

	@Test
	public void selectReturnsEveryFieldOfEveryRow() throws Exception {
		TestWebApp.sql("DROP TABLE IF EXISTS test_select", "CREATE TABLE test_select (a integer, b varchar(5))",
				"INSERT INTO test_select VALUES (1, 'x'), (2, NULL)");
		sitselect select = new sitselect();
		select.Connector = connector();
		select.SelectStmt = "SELECT a, b FROM test_select ORDER BY a";
		select.NFields = 2;
		// Return code 0, then |*|, then the rows in order of a: row 1 adds 1|x| and row 2, whose b
		// is NULL, adds only 2|.
		assertEquals("SIT_RETCODE:0|*|1|x|2|", select.Select());
		select.Connector.FreeConnection();
	}

	/**
	 * The timeout ends the test if a login call hangs on the database.
	 */
	@Test(timeout = 60000)
	public void loginChecksUserAndPassword() throws Exception {
		TestWebApp.sql("DROP TABLE IF EXISTS users", "CREATE TABLE users (username varchar(20), password varchar(20), account_enabled varchar(1))",
				"INSERT INTO users VALUES ('ANNA', 'SECRET', '1'), ('BOB', 'PW', '0'), ('CARL', 'PW', NULL)");
		sitlogin login = new sitlogin();
		login.Connector = connector();
		login.Username = "nobody";
		assertEquals("SIT_RETCODE:-2|Invalid user", login.Login(null));
		login.Username = "anna";
		login.Password = "wrong";
		assertEquals("SIT_RETCODE:-3|Wrong password", login.Login(null));
		// The stored name is upper case, yet the lower-case name is found while the lower-case
		// password is refused, so the name match ignores case and the password match does not.
		login.Password = "secret";
		assertEquals("SIT_RETCODE:-3|Wrong password", login.Login(null));
		login.Username = "bob";
		login.Password = "PW";
		// A matching password with account_enabled '0' gives -4, and the NULL flag of the next
		// user gives the same.
		assertEquals("SIT_RETCODE:-4|User account disabled", login.Login(null));
		login.Username = "carl";
		assertEquals("SIT_RETCODE:-4|User account disabled", login.Login(null));
		// A repeated call with unchanged fields gives the same answer, so a refused login leaves
		// nothing on the object that changes the next result.
		assertEquals("SIT_RETCODE:-4|User account disabled", login.Login(null));
		login.Connector.FreeConnection();
	}
}
