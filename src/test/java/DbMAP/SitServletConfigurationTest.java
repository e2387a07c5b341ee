/*
 * Runs sitservlet in a copy of the webapp whose web.xml gets three extra servlet groups, and
 * checks how their init-params change the answers. servlet and mapping build the XML, which is
 * inserted before the gps servlet and its mapping. start brings up the RMI image server on a free
 * port, copies and starts the app, and writes the rasters and the test_oracle table that the tests
 * read. Each test sends HTTP requests to one of the three paths.
 */
package DbMAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * sitservlet under other init-params, in a copy of the webapp: [locked]DbMAP (a wrong password,
 * allowExecute, allowUpdates and allowShapefiles N, images through the RMI server replacement),
 * [oracle]DbMAP and [locator]DbMAP (Oracle backends on the PostgreSQL connection).
 */
public class SitServletConfigurationTest {
	/**
	 * Each path matches the url-pattern that mapping writes for its group.
	 */
	private static final String LOCKED = "/locked/DbMAPservlet", ORACLE = "/oracle/DbMAPservlet",
			LOCATOR = "/locator/DbMAPservlet";
	private static TestWebApp app;
	private static File rasters;

	/**
	 * Builds one servlet element named [group]DbMAP. params must hold name, value pairs, an even
	 * count, because the loop reads two entries at a time.
	 */
	private static String servlet(String group, String... params) {
		StringBuilder xml = new StringBuilder("  <servlet>\n    <servlet-name>[" + group
				+ "]DbMAP</servlet-name>\n    <servlet-class>DbMAP.sitservlet</servlet-class>\n");
		// The first six entries are the shared driver, URL and username. For four params, all
		// holds 10 strings, written as 5 init-params.
		String[] all = new String[params.length + 6];
		System.arraycopy(new String[] {"ConnectionDriver", "org.postgresql.Driver", "ConnectionURL", TestWebApp.DB_URL,
				"ConnectionUsername", "dbmap"}, 0, all, 0, 6);
		System.arraycopy(params, 0, all, 6, params.length);
		for (int i = 0; i < all.length; i += 2)
			xml.append("    <init-param><param-name>" + all[i] + "</param-name><param-value>" + all[i + 1]
					+ "</param-value></init-param>\n");
		return xml.append("  </servlet>\n").toString();
	}

	private static String mapping(String group) {
		return "  <servlet-mapping><servlet-name>[" + group + "]DbMAP</servlet-name><url-pattern>/" + group
				+ "/DbMAPservlet</url-pattern></servlet-mapping>\n";
	}

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// A ServerSocket on port 0 gets a free port from the system. Closing it at once leaves
		// that port for the RMI server to bind.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The RMI server is started with the port and the name dbmap, matching the rmi URL that
		// the [locked] group uses for TIF, ECW and DWG images.
		sitEcwDwgRmi.theServer.main(new String[] {String.valueOf(port), "dbmap"});
		String rmi = "rmi://localhost:" + port + "/dbmap";
		// ecwBackColor "0 255 0" is green, which imagesThroughTheRmiServer reads back in its ECW
		// image.
		String servlets = servlet("locked", "ConnectionPassword", "wrong", "spatialDatabaseType", "POSTGIS",
				"allowExecute", "N", "allowUpdates", "N", "allowShapefiles", "N", "RmiTifUrl", rmi, "RmiEcwUrl", rmi,
				"RmiDwgUrl", rmi, "ecwBackColor", "0 255 0", "tiffPath", "", "dwgPath", "", "ecwPath", "")
				+ servlet("oracle", "ConnectionPassword", "dbmap", "spatialDatabaseType", "ORACLE_SPATIAL",
						"allowUpdates", "Y")
				+ servlet("locator", "ConnectionPassword", "dbmap", "spatialDatabaseType", "ORACLE_LOCATOR",
						"useSdoVIS", "Y", "allowUpdates", "Y", "ecwBackColor", "0 0 255", "ecwPath", "");
		String mappings = mapping("locked") + mapping("oracle") + mapping("locator");
		// replace inserts the new elements only where the copied web.xml has these exact texts,
		// indentation included. If it has not, nothing changes and the three paths stay unmapped.
		app = new TestWebApp(TestWebApp.copyOfWebapp(xml -> xml.replace("  <servlet>\n    <servlet-name>gps",
				servlets + "  <servlet>\n    <servlet-name>gps").replace("  <servlet-mapping>\n    <servlet-name>gps",
				mappings + "  <servlet-mapping>\n    <servlet-name>gps")));
		rasters = Files.createTempDirectory("dbmap-rasters").toFile();
		// black covers x 0..100 and white x 100..200, both y 0..100, so a window from x 50 to 150
		// straddles the two.
		SitServletTest.raster(rasters, SitServletTest.filled(Color.black), "black", 0, 100);
		SitServletTest.raster(rasters, SitServletTest.filled(Color.white), "white", 100, 100);
		Files.write(new File(rasters, "plan.dwg").toPath(), new byte[1]);
		// test_oracle is a PostgreSQL table; the ORACLE_SPATIAL and ORACLE_LOCATOR groups query it
		// over the same PostgreSQL connection.
		TestWebApp.sql("DROP TABLE IF EXISTS test_oracle", "CREATE TABLE test_oracle (id integer, name varchar(20), geom geometry)",
				"INSERT INTO test_oracle VALUES (1, 'well', 'POINT(1 1)')");
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	@Test
	public void aWrongPasswordShowsTheConnectionError() throws Exception {
		String answer = app.getText(LOCKED, "function", "testConnection");
		// The answer must name the JDBC URL and carry PostgreSQL's password error, which shows the
		// wrong ConnectionPassword reached the server.
		assertTrue(answer, answer.startsWith("Connection TEST FAILED!!!<br>\nThe error is:<br>\n<pre>\n"
				+ "java.sql.SQLException during the connection of \"" + TestWebApp.DB_URL + "\"")
				&& answer.contains("password authentication failed for user \"dbmap\""));
	}

	@Test
	public void executeUpdatesAndShapefilesCanBeTurnedOff() throws Exception {
		// Each refused function gives its own message naming the parameter set to N. The statement
		// would drop test_oracle if it ran.
		assertEquals("SIT_RETCODE:-2001|The used servlet does not support execute.(Servlet configured with allowExecute='N')",
				app.getText(LOCKED, "function", "execute", "stmt", "DROP TABLE test_oracle"));
		assertEquals("The used servlet does not support updates.(Servlet configured with allowUpdates='N')\n",
				app.postText(LOCKED, "function", "updateext", "EDITING", "D", "TableName", "test_oracle"));
		// With allowShapefiles N the zip holds readme.txt and no other entry, which the final null
		// from getNextEntry confirms.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(app.get(LOCKED, "function", "select_shapefile",
				"shapefield", "geom", "stmt", "SELECT * FROM test_oracle")));
		ZipEntry readme = zip.getNextEntry();
		assertEquals("readme.txt", readme.getName());
		assertTrue(new String(zip.readAllBytes(), "ISO-8859-1").endsWith("allowShapefiles servlet configuration parameter is set to N"));
		assertEquals(null, zip.getNextEntry());
	}

	@Test
	public void imagesThroughTheRmiServer() throws Exception {
		// The window x 50..150 at width 100 is one unit a pixel. Column 25 falls on black.tif and
		// must take the requested opaque yellow, 0xFFFFFF00; column 75 lies past it and must have
		// alpha 0.
		BufferedImage tiff = SitServletTest.image(app.get(LOCKED, "function", "select_tiff_area", "filename",
				rasters + "/black.tif", "width", "100", "x1", "50", "y1", "0", "x2", "150", "y2", "100", "red", "255",
				"green", "255", "blue", "0"));
		assertEquals(0xFFFFFF00, tiff.getRGB(25, 50));
		assertEquals(0, tiff.getRGB(75, 50) >>> 24);
		// The '!' prefix and '|' separator name both files. Over x 50..150, column 25 falls on
		// black.tif and column 75 on white.tif, hence a dark pixel and then a light one.
		BufferedImage geotiff = SitServletTest.image(app.get(LOCKED, "function", "select_jpg_union", "logid", "0",
				"type", "GEOTIFF", "filenamefield", "!" + rasters + "/black.tif|" + rasters + "/white.tif", "width", "100",
				"x1", "50", "y1", "0", "x2", "150", "y2", "100"));
		assertTrue(new Color(geotiff.getRGB(25, 50)).getRed() < 50 && new Color(geotiff.getRGB(75, 50)).getRed() > 200);
		// A 100 by 50 window at width 50 gives height 25, keeping the aspect ratio. The green
		// pixel comes from ecwBackColor "0 255 0".
		BufferedImage ecw = SitServletTest.image(app.get(LOCKED, "function", "select_jpg_union", "logid", "0", "type",
				"ECW", "filenamefield", "area", "width", "50", "x1", "0", "y1", "0", "x2", "100", "y2", "50"));
		assertEquals(25, ecw.getHeight());
		assertTrue(new Color(ecw.getRGB(10, 10)).getGreen() > 200);
		// The DWG image keeps the same ratio: 50 pixels wide over 100 by 50 units gives height 25.
		assertEquals(25, SitServletTest.image(app.get(LOCKED, "function", "select_dwg_area", "filename",
				rasters + "/plan.dwg", "width", "50", "x1", "0", "y1", "0", "x2", "100", "y2", "50")).getHeight());
		// A drawing that does not exist gets SIT error -2002 instead of an image.
		assertEquals("SIT_RETCODE:-2002|File not found.", app.getText(LOCKED, "function", "select_dwg_area", "filename",
				rasters + "/none.dwg", "width", "50", "x1", "0", "y1", "0", "x2", "100", "y2", "50"));
	}

	@Test
	public void localEcwStandInUsesTheBackColour() throws Exception {
		// The [locator] group sets ecwBackColor "0 0 255", so the same request that gave green on
		// [locked] gives a blue pixel here.
		BufferedImage ecw = SitServletTest.image(app.get(LOCATOR, "function", "select_jpg_union", "logid", "0", "type",
				"ECW", "filenamefield", "area", "width", "50", "x1", "0", "y1", "0", "x2", "100", "y2", "50"));
		assertTrue(new Color(ecw.getRGB(10, 10)).getBlue() > 200);
	}

	@Test
	public void oracleBackendsAnswerSitErrorsOnAPostgresqlConnection() throws Exception {
		// Neither ORACLE_SPATIAL nor ORACLE_LOCATOR can run its queries on PostgreSQL. Each
		// function must still answer with a negative SIT_RETCODE, or with an ERROR: line for
		// update.
		for (String servlet : new String[] {ORACLE, LOCATOR}) {
			assertTrue(app.getText(servlet, "function", "select_displist", "logid", "0", "stmt",
					"SELECT name, geom FROM test_oracle", "shapefield", "geom").contains("SIT_RETCODE:-2002|"));
			assertTrue(app.getText(servlet, "function", "select_displist_zipped", "logid", "0", "stmt",
					"SELECT name, geom FROM test_oracle", "shapefield", "geom").contains("SIT_RETCODE:-2002|"));
			assertTrue(app.getText(servlet, "function", "select_extension", "logid", "0", "table", "test_oracle",
					"shapefield", "geom").startsWith("SIT_RETCODE:-1000|"));
			// Only the minus sign of the code is checked here, so any negative SIT_RETCODE passes.
			assertTrue(app.getText(servlet, "function", "select_displist_ext", "logid", "0", "table", "test_oracle",
					"shapefield", "geom", "attributes", "name", "zipped", "N", "x1", "0", "y1", "0", "x2", "10", "y2", "10")
					.startsWith("SIT_RETCODE:-"));
			// point(1, 2) from SitServletTest supplies the SDA string of a single point.
			assertTrue(app.postText(servlet, "function", "updateext", "EDITING", "I", "TableName", "test_oracle",
					"GeometryField", "geom", "SDAString", SitServletTest.point(1, 2).GetSDAString(), "returnhtml", "N")
					.startsWith("SIT_RETCODE:-1000|"));
			assertTrue(app.postText(servlet, "function", "update", "TableName", "test_oracle", "GeometryField", "geom",
					"Where", "id = 1", "SDAString", SitServletTest.point(1, 2).GetSDAString()).startsWith("ERROR: "));
			assertTrue(app.getText(servlet, "function", "select_jpg_union", "logid", "0", "type", "GEORASTER",
					"uniontable", "test_oracle", "shapefield", "geom", "filenamefield", "name", "width", "20", "x1", "0",
					"y1", "0", "x2", "10", "y2", "10").startsWith("SIT_RETCODE:-1000|"));
		}
	}
}
