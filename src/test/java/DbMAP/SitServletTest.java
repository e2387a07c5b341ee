/*
 * Exercises sitservlet over HTTP through TestWebApp, on the shipped web.xml. It uses a PostGIS
 * table test_pg and an SDA table test_sda that hold entities of the same names, plus test_tiles
 * for raster unions. start builds those tables, converting MemShapes to SDA bytes with
 * SDAStringToBinary. It also writes georeferenced TIFFs to a temporary folder and then starts the
 * app. The static helpers build shapes and rasters and are shared with
 * SitServletConfigurationTest; displist, Displists, unzip and shapeRecords decode the answers.
 * Tests that edit data create their own tables, so the rows loaded here stay unchanged.
 */
package DbMAP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import DbMAP.SDA.SDAStringToBinary;
import DbMAP.utils.MemShape;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The functions of DbMAP.sitservlet, over HTTP, on the [demo]DbMAP (PostGIS) and [sda]DbMAP (SDA)
 * servlets of the shipped web.xml.
 */
public class SitServletTest {
	private static final String PG = "/demo/DbMAPservlet", SDA = "/sda/DbMAPservlet";
	private static TestWebApp app;
	private static File rasters;

	@BeforeClass
	public static void start() throws Exception {
		// far sits at 500,500, outside the 0..100 windows used below, so window tests get four
		// rows and unfiltered ones five. The test_pg road runs to 100,50, while the SDA road from
		// line() stays within 0..10.
		TestWebApp.sql("DROP TABLE IF EXISTS test_pg, test_sda, test_tiles",
				"CREATE TABLE test_pg (id integer PRIMARY KEY, name varchar(40), geom geometry)",
				"INSERT INTO test_pg VALUES (1, 'well', 'POINT(10 10)'), (2, 'road', 'LINESTRING(0 0, 50 50, 100 50)'),"
						+ " (3, 'park', 'POLYGON((20 20, 40 20, 40 40, 20 40, 20 20),(25 25, 30 25, 30 30, 25 30, 25 25))'),"
						+ " (4, 'trees', 'MULTIPOINT(60 60, 61 61)'), (5, 'far', 'POINT(500 500)')",
				"CREATE TABLE test_sda (id integer PRIMARY KEY, name varchar(40), shape bytea)",
				"CREATE TABLE test_tiles (name varchar(200), geom geometry, shape bytea)");
		try (Connection conn = TestWebApp.connect();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO test_sda VALUES (?, ?, ?)")) {
			// Row 6 stores a NULL shape. spatialResultset.next keeps such a row without a window
			// and skips it inside one.
			Object[][] rows = {{1, "well", point(10, 10)}, {2, "road", line()}, {3, "park", polygonWithHole()},
					{4, "trees", multipoint()}, {5, "far", point(500, 500)}, {6, "nothing", null}};
			for (Object[] row : rows) {
				ps.setInt(1, (Integer) row[0]);
				ps.setString(2, (String) row[1]);
				// Each MemShape goes through GetSDAString and SDAStringToBinary, giving the layout
				// that SpatialObject.readSpatialObject parses.
				ps.setBytes(3, row[2] == null ? null : SDAStringToBinary.Convert(((MemShape) row[2]).GetSDAString()));
				ps.execute();
			}
		}
		rasters = Files.createTempDirectory("dbmap-rasters").toFile();
		// mono is a 1-bit image, white with a black 50 by 50 square at its top-left. Placed at
		// 1000, 2000 it covers x 1000..1100 and y 1900..2000, the black square being x 1000..1050
		// and y 1950..2000.
		BufferedImage mono = new BufferedImage(100, 100, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = mono.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 100, 100);
		g.setColor(Color.black);
		g.fillRect(0, 0, 50, 50);
		raster(rasters, mono, "mono", 1000, 2000);
		// red covers x 1000..1100 and blue x 1100..1200, both y 1900..2000, so they lie side by
		// side.
		raster(rasters, filled(Color.red), "red", 1000, 2000);
		raster(rasters, filled(Color.blue), "blue", 1100, 2000);
		raster(rasters, filled(Color.green), "broken", 1000, 2000);
		// The full world file that raster wrote for broken is overwritten with only three of its
		// six lines, so the raster's position cannot be read.
		Files.write(new File(rasters, "broken.tfw").toPath(), "1.0\n0\n0\n".getBytes());
		try (Connection conn = TestWebApp.connect();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO test_tiles VALUES (?, ST_MakeEnvelope(?, 1900, ?, 2000), ?)")) {
			// Two tiles, each 100 units wide: x 1000 named red and x 1100 named blue.
			for (int x = 1000; x <= 1100; x += 100) {
				ps.setString(1, x == 1000 ? "red" : "blue");
				ps.setInt(2, x);
				ps.setInt(3, x + 100);
				ps.setBytes(4, SDAStringToBinary.Convert(MemShape.CreateRect(x, 1900, x + 100, 2000).GetSDAString()));
				ps.execute();
			}
		}
		Files.write(new File(rasters, "plan.dwg").toPath(), new byte[1]);
		app = TestWebApp.shipped();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	static BufferedImage filled(Color color) {
		// A 100 by 100 RGB image of one colour.
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 100, 100);
		return image;
	}

	/** A 100 x 100 TIFF of one world unit per pixel, its top-left corner at left, top. */
	static void raster(File folder, BufferedImage image, String name, int left, int top) throws IOException {
		ImageIO.write(image, "tiff", new File(folder, name + ".tif"));
		try (PrintWriter tfw = new PrintWriter(new File(folder, name + ".tfw"))) {
			// The world file lines are pixel width 1, two rotations of 0, pixel height -1 (rows go
			// downward), then the world x and y of the top-left pixel.
			tfw.println("1.0\n0\n0\n-1.0\n" + left + "\n" + top);
		}
	}

	static MemShape point(double x, double y) {
		MemShape shape = new MemShape(MemShape.MEM_SHAPE_TYPE_POINT, 1);
		shape.SetX(0, x);
		shape.SetY(0, y);
		return shape;
	}

	/**
	 * Builds a MemShape from x,y pairs, so coords.length / 2 is the number of points. subParts
	 * holds the index of the first point of each part: {0, 2, 5} over 7 points gives parts of 2, 3
	 * and 2 points.
	 */
	static MemShape shape(int type, int[] subParts, double... coords) {
		MemShape shape = new MemShape(type, coords.length / 2);
		shape.Coords = coords;
		shape.NumOfSubParts = subParts.length;
		shape.SubPartOffset = subParts;
		return shape;
	}

	/** A line of three parts: 2, 3 and 2 points. */
	static MemShape line() {
		return shape(MemShape.MEM_SHAPE_TYPE_ARC, new int[] {0, 2, 5}, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 10, 10);
	}

	static MemShape polygonWithHole() {
		return shape(MemShape.MEM_SHAPE_TYPE_POLYGON, new int[] {0, 5}, 20, 20, 40, 20, 40, 40, 20, 40, 20, 20, 25, 25, 30, 25, 30, 30, 25, 30, 25, 25);
	}

	static MemShape multipoint() {
		// A multipoint is a MEM_SHAPE_TYPE_POINT shape with two points in a single part.
		return shape(MemShape.MEM_SHAPE_TYPE_POINT, new int[] {0}, 60, 60, 61, 61);
	}

	private List<MemShape> displist(String servlet, String shapeField, String... more) throws IOException {
		// Requests select_displist_ext on the given servlet's table, labelled by name, and appends
		// the extra name, value pairs in more.
		String[] params = {"function", "select_displist_ext", "logid", "0", "table",
				servlet == PG ? "test_pg" : "test_sda", "shapefield", shapeField, "attributes", "name"};
		String[] all = Arrays.copyOf(params, params.length + more.length);
		System.arraycopy(more, 0, all, params.length, more.length);
		return Displists.read(app.get(servlet, all));
	}

	@Test
	public void infoVersionHistoryConfigurationAndUnknownFunction() throws Exception {
		// Without a function parameter the servlet answers an info page that links to readconfig.
		String info = app.getText(PG);
		assertTrue(info, info.startsWith("DbMAP.sitservlet") && info.contains(PG + "?function=readconfig"));
		assertEquals("20050708", app.getText(PG, "function", "getversion"));
		assertEquals("20050708", app.getText(PG, "function", "version"));
		assertTrue(app.getText(PG, "function", "HISTORY").contains("<LI>\n20050317 - updateext_batch\n</LI>"));
		String config = app.getText(SDA, "function", "readconfig");
		// readconfig must show ConnectionPassword as ******** rather than its value.
		assertTrue(config, config.contains("spatialDatabaseType [ SDA / POSTGIS / ORACLE_LOCATOR / ORACLE_SPATIAL ]:</b>[SDA]")
				&& config.contains("<b>ConnectionPassword:</b>[********]") && config.contains("allowUpdates [Y/N]:</b>[Y]"));
		assertEquals("POSTGIS", app.getText(PG, "function", "getSpatialDatabaseType"));
		assertEquals("SDA", app.getText(SDA, "function", "getSpatialDatabaseType"));
		// An unknown function name is echoed in parentheses after the -2001 message.
		assertEquals("SIT_RETCODE:-2001|Function not supported by server(nothing)", app.getText(PG, "function", "nothing"));
	}

	@Test
	public void testConnectionSucceeds() throws Exception {
		assertTrue(app.getText(PG, "function", "testConnection").startsWith("Connection TEST completed successfully!"));
	}

	@Test
	public void postgisDisplistOfAWindowPlainZippedAndWithABindValue() throws Exception {
		// In the 0..100 window far is left out, and the four other labels come back in id order.
		List<MemShape> shapes = displist(PG, "geom", "zipped", "N", "x1", "0", "y1", "0", "x2", "100", "y2", "100");
		assertEquals(Arrays.asList("well", "road", "park", "trees"), Displists.labels(shapes));
		MemShape park = shapes.get(2);
		// park keeps its hole: two subparts, the second starting at point 5 after the closed
		// five-point outer ring.
		assertEquals(MemShape.MEM_SHAPE_TYPE_POLYGON, park.Type);
		assertEquals(2, park.NumOfSubParts);
		assertEquals(5, park.SubPartOffset[1]);
		MemShape trees = shapes.get(3);
		// The PostGIS MULTIPOINT comes back as a point shape of two points, each its own subpart
		// with offsets 0 and 1.
		assertEquals(MemShape.MEM_SHAPE_TYPE_POINT, trees.Type);
		assertEquals(2, trees.NumOfPoints);
		assertArrayEquals(new int[] {0, 1}, trees.SubPartOffset);
		assertEquals(61.0, trees.GetY(1), 0);
		List<MemShape> zipped = displist(PG, "geom", "zipped", "Y", "x1", "0", "y1", "0", "x2", "100", "y2", "100");
		assertEquals(Displists.labels(shapes), Displists.labels(zipped));
		// The where condition's '?' takes bindvalue 5, so only far comes back, with no window
		// given.
		List<MemShape> bound = displist(PG, "geom", "zipped", "N", "where", "id = ?", "bindvalue", "5");
		assertEquals(Arrays.asList("far"), Displists.labels(bound));
	}

	@Test
	public void sdaDisplistReadsTheStoredEntitiesOfAWindow() throws Exception {
		List<MemShape> shapes = displist(SDA, "shape", "zipped", "N", "x1", "0", "y1", "0", "x2", "100", "y2", "100");
		assertEquals(Arrays.asList("well", "road", "park", "trees"), Displists.labels(shapes));
		MemShape road = shapes.get(1);
		assertEquals(MemShape.MEM_SHAPE_TYPE_ARC, road.Type);
		// The road keeps its three parts and its first 14 ordinates, the seven x,y pairs of
		// line(), unchanged through SDA.
		assertArrayEquals(new int[] {0, 2, 5}, road.SubPartOffset);
		assertArrayEquals(line().Coords, Arrays.copyOf(road.Coords, 14), 0);
		assertEquals(10, shapes.get(2).NumOfPoints);
		assertArrayEquals(new int[] {0, 5}, shapes.get(2).SubPartOffset);
		assertEquals(2, shapes.get(3).NumOfPoints);
		// Without a window every stored entity comes back, far included. Row 6, with its NULL
		// shape, adds no shape.
		List<MemShape> all = displist(SDA, "shape", "zipped", "Y");
		assertEquals(Arrays.asList("well", "road", "park", "trees", "far"), Displists.labels(all));
		assertEquals(Arrays.asList("park"), Displists.labels(displist(SDA, "shape", "zipped", "Y", "where", "id = ?",
				"bindvalue", "3")));
		// No row has id 99, so the answer holds the header alone and Displists.read returns an
		// empty list.
		assertEquals(0, displist(SDA, "shape", "zipped", "Y", "where", "id = ?", "bindvalue", "99").size());
	}

	@Test
	public void selectFieldPicksTheEntitiesNearAPoint() throws Exception {
		// 35,21 is 1 unit from park's outer edge at y 20, within distance 2, and more than 2 from
		// every other entity. 300,300 is farther than 2 from all of them.
		for (String servlet : new String[] {PG, SDA}) {
			String table = servlet == PG ? "test_pg" : "test_sda", field = servlet == PG ? "geom" : "shape";
			assertEquals(servlet, "park\n", app.getText(servlet, "function", "select_field", "logid", "0", "table", table,
					"shapefield", field, "fields", "name", "x", "35", "y", "21", "distance", "2"));
			assertEquals(servlet, "", app.getText(servlet, "function", "select_field", "logid", "0", "table", table,
					"shapefield", field, "fields", "name", "x", "300", "y", "300", "distance", "2"));
		}
		// inside the park's hole: no polygon is picked
		assertEquals("", app.getText(SDA, "function", "select_field", "logid", "0", "table", "test_sda",
				"shapefield", "shape", "fields", "name", "x", "27", "y", "27", "distance", "0.5"));
	}

	@Test
	public void selectExtensionGivesTheMbrOfTheSelectedRows() throws Exception {
		// Over all five rows the extent runs from road's start at 0,0 to far at 500,500.
		assertEquals("SIT_RETCODE:0|*|0.0|0.0|500.0|500.0", app.getText(PG, "function", "select_extension", "logid", "0",
				"table", "test_pg", "shapefield", "geom"));
		// id < 4 keeps well, road and park. road spans 0,0 to 100,50, and the other two fall
		// inside that extent.
		assertEquals("SIT_RETCODE:0|*|0.0|0.0|100.0|50.0", app.getText(PG, "function", "select_extension", "logid", "0",
				"table", "test_pg", "shapefield", "geom", "wherecond", "id < 4"));
		// With no matching row the answer is all zero, like the empty result of selectMBR.
		assertEquals("SIT_RETCODE:0|*|0.0|0.0|0.0|0.0", app.getText(PG, "function", "select_extension", "logid", "0",
				"table", "test_pg", "shapefield", "geom", "wherecond", "id = 99"));
		// SDA gives the same 0..500 extent; row 6, with no entity, does not change it.
		assertEquals("SIT_RETCODE:0|*|0.0|0.0|500.0|500.0", app.getText(SDA, "function", "select_extension", "logid", "0",
				"table", "test_sda", "shapefield", "shape"));
		// id = 3 is park, whose outer ring gives 20,20 to 40,40.
		assertEquals("SIT_RETCODE:0|*|20.0|20.0|40.0|40.0", app.getText(SDA, "function", "select_extension", "logid", "0",
				"table", "test_sda", "shapefield", "shape", "wherecond", "id = 3"));
	}

	@Test
	public void executeRunsStatementsAndRollsBackOnError() throws Exception {
		// Several statements go in one stmt, separated by ';'.
		assertEquals("SIT_RETCODE:0|*", app.getText(PG, "function", "execute", "stmt",
				"DROP TABLE IF EXISTS test_exec;CREATE TABLE test_exec (a integer);INSERT INTO test_exec VALUES (1)"));
		String failed = app.getText(PG, "function", "execute", "stmt",
				"INSERT INTO test_exec VALUES (2);INSERT INTO test_nothere VALUES (3)");
		assertTrue(failed, failed.startsWith("SIT_RETCODE:-1000|ERROR: relation \"test_nothere\" does not exist"));
		// getrecords answers the column count, then the column names, then the values, one per
		// line. Only the 1 from the first call remains, because the failed call's insert of 2 was
		// rolled back.
		assertEquals("1\na\n1\n", app.getText(PG, "function", "getrecords", "stmt", "SELECT a FROM test_exec"));
	}

	@Test
	public void getrecordsListsColumnsAndRowsWithOptionalIds() throws Exception {
		assertEquals("2\nid\nname\n1\nwell\n2\nroad\n", app.getText(PG, "function", "getrecords", "stmt",
				"SELECT id, name FROM test_pg WHERE id < 3 ORDER BY id"));
		// With id0, id1 the statement runs once per value bound to '?'. The first column is headed
		// <ID> and carries that value: 3 with park, 5 with far.
		assertEquals("2\n<ID>\nname\n3\npark\n5\nfar\n", app.getText(PG, "function", "getrecords", "stmt",
				"SELECT name FROM test_pg WHERE id = ?", "id0", "3", "id1", "5"));
		// The bytea shape column of row 6 comes back as <unsupported>.
		assertEquals("2\nid\nshape\n6\n<unsupported>\n", app.getText(SDA, "function", "getrecords", "stmt",
				"SELECT id, shape FROM test_sda WHERE id = 6"));
		// Three failing queries in a row must not leave connections open, so the pg_stat_activity
		// count must match before and after. The error reaches the test as an IOException carrying
		// the HTML-escaped message.
		int before = connections();
		for (int i = 0; i < 3; i++)
			try {
				app.getText(PG, "function", "getrecords", "stmt", "SELECT nothing FROM test_pg");
				throw new AssertionError("no error");
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("column &quot;nothing&quot; does not exist"));
			}
		assertEquals(before, connections());
	}

	/** The open connections to the test database, this one left out. */
	static int connections() throws Exception {
		try (Connection conn = TestWebApp.connect(); ResultSet rs = conn.createStatement().executeQuery(
				"SELECT count(*) - 1 FROM pg_stat_activity WHERE datname = current_database()")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	private static String geometryText(String sql) throws Exception {
		// Writes the first column of every row followed by ';', so a whole result can be compared
		// in one assertion.
		try (Connection conn = TestWebApp.connect(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			StringBuilder text = new StringBuilder();
			while (rs.next())
				text.append(rs.getString(1)).append(';');
			return text.toString();
		}
	}

	@Test
	public void postgisUpdatesFromSdaStrings() throws Exception {
		TestWebApp.sql("DROP TABLE IF EXISTS test_edit", "CREATE TABLE test_edit (id integer PRIMARY KEY, name varchar(20), geom geometry)");
		// returnhtml N gives a SIT_RETCODE answer; the next insert, without it, answers with an
		// HTML paragraph.
		assertEquals("SIT_RETCODE:0|*", app.postText(PG, "function", "updateext", "EDITING", "I", "TableName", "test_edit",
				"GeometryField", "geom", "field_id", "1", "field_name", "road", "SDAString", line().GetSDAString(),
				"returnhtml", "N"));
		assertEquals("<p>Row successfully INSERTED</p>\n", app.postText(PG, "function", "updateext", "EDITING", "I",
				"TableName", "test_edit", "GeometryField", "geom", "field_id", "2", "SDAString",
				polygonWithHole().GetSDAString()));
		// In updateext_batch each parameter is prefixed with the number of its operation.
		// Operation 1 inserts id 3, 2 renames id 2 to park, and 3 deletes id 1, the road, all in
		// one request.
		assertEquals("SIT_RETCODE:0|*", app.postText(PG, "function", "updateext_batch", "returnhtml", "N",
				"1EDITING", "I", "1TableName", "test_edit", "1GeometryField", "geom", "1field_id", "3", "1SDAString",
				multipoint().GetSDAString(), "2EDITING", "U", "2TableName", "test_edit", "2IdentField", "id", "2ElemId", "2",
				"2field_name", "park", "3EDITING", "D", "3TableName", "test_edit", "3IdentField", "id", "3ElemId", "1"));
		// update selects the row by IdentField and IdentValue and replaces id 3's multipoint with
		// point 7,8.
		assertEquals("OK\n", app.postText(PG, "function", "update", "TableName", "test_edit", "GeometryField", "geom",
				"IdentField", "id", "IdentValue", "3", "SDAString", point(7, 8).GetSDAString()));
		// Three rings: an outer one over 0..100, a hole over 10..90, and an island over 40..60
		// inside the hole.
		MemShape islandInALake = shape(MemShape.MEM_SHAPE_TYPE_POLYGON, new int[] {0, 5, 10}, 0, 0, 100, 0, 100, 100, 0, 100, 0, 0,
				10, 10, 90, 10, 90, 90, 10, 90, 10, 10, 40, 40, 60, 40, 60, 60, 40, 60, 40, 40);
		assertEquals("SIT_RETCODE:0|*", app.postText(PG, "function", "updateext", "EDITING", "I", "TableName", "test_edit",
				"GeometryField", "geom", "field_id", "4", "SDAString", islandInALake.GetSDAString(), "returnhtml", "N"));
		// The expected text shows id 1 deleted, id 2 renamed with its hole kept, and id 3 moved to
		// POINT(7 8). id 4 is split into a polygon with a hole plus the island as a second
		// polygon, and every polygon comes back as MULTIPOLYGON.
		assertEquals("2 park MULTIPOLYGON(((20 20,40 20,40 40,20 40,20 20),(25 25,30 25,30 30,25 30,25 25)));"
				+ "3 null POINT(7 8);4 null MULTIPOLYGON(((0 0,100 0,100 100,0 100,0 0),(10 10,90 10,90 90,10 90,10 10)),"
				+ "((40 40,60 40,60 60,40 60,40 40)));", geometryText("SELECT id || ' ' || coalesce(name, 'null') || ' ' || ST_AsText(geom)"
				+ " FROM test_edit ORDER BY id"));
		// Inserting id 2 again breaks the primary key. Without returnhtml the error page holds a
		// form that posts back to callerPage.
		String duplicate = app.postText(PG, "function", "updateext", "EDITING", "I", "TableName", "test_edit",
				"field_id", "2", "callerPage", "edit.html");
		assertTrue(duplicate, duplicate.startsWith("<p>Error INSERTING row:</p>")
				&& duplicate.contains("<form METHOD=\"POST\" action=\"edit.html\">"));
	}

	@Test
	public void sdaUpdatesStoreEntitiesThatReadBack() throws Exception {
		TestWebApp.sql("DROP TABLE IF EXISTS test_sda_edit", "CREATE TABLE test_sda_edit (id integer PRIMARY KEY, name varchar(20), shape bytea)");
		// Two inserts in one batch on an SDA table: the road with three parts and the park with a
		// hole.
		assertEquals("SIT_RETCODE:0|*", app.postText(SDA, "function", "updateext_batch", "returnhtml", "N",
				"1EDITING", "I", "1TableName", "test_sda_edit", "1GeometryField", "shape", "1field_id", "1", "1field_name",
				"road", "1SDAString", line().GetSDAString(), "2EDITING", "I", "2TableName", "test_sda_edit",
				"2GeometryField", "shape", "2field_id", "2", "2field_name", "park", "2SDAString",
				polygonWithHole().GetSDAString()));
		// On the SDA servlet this update selects the row with Where instead of IdentField, and
		// turns park's geometry into a point.
		assertEquals("OK\n", app.postText(SDA, "function", "update", "TableName", "test_sda_edit", "GeometryField", "shape",
				"Where", "id = 2", "SDAString", point(7, 8).GetSDAString()));
		// An update without an SDAString changes only the name, so the stored road must keep its
		// parts.
		assertEquals("SIT_RETCODE:0|*", app.postText(SDA, "function", "updateext", "EDITING", "U", "TableName",
				"test_sda_edit", "IdentField", "id", "ElemId", "1", "field_name", "street", "returnhtml", "N"));
		List<MemShape> shapes = Displists.read(app.get(SDA, "function", "select_displist_ext", "logid", "0", "table",
				"test_sda_edit", "shapefield", "shape", "attributes", "name", "zipped", "N"));
		MemShape street = shapes.get(Displists.labels(shapes).indexOf("street"));
		// street is the renamed road, and its parts must still start at points 0, 2 and 5.
		assertArrayEquals(new int[] {0, 2, 5}, street.SubPartOffset);
		MemShape park = shapes.get(Displists.labels(shapes).indexOf("park"));
		assertEquals(MemShape.MEM_SHAPE_TYPE_POINT, park.Type);
		assertEquals(8.0, park.GetY(0), 0);
		// The SDA string declares MBR 0,0,1,1, type 7 and 2 dimensions. 7 is none of types 1, 3, 5
		// and 8, and the expected text is the message unsupportedEntityTypeException builds for
		// it.
		String unsupportedOnPostgis = app.postText(PG, "function", "updateext", "EDITING", "I", "TableName",
				"test_pg", "GeometryField", "geom", "field_id", "9", "SDAString", "#0|#0|#1|#1|&7|&2|#0|#0", "returnhtml", "N");
		assertEquals("SIT_RETCODE:-1000|Unsupported entity type: 7", unsupportedOnPostgis);
	}

	private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
		// Maps each zip entry name to its bytes.
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
			files.put(entry.getName(), in.readAllBytes());
		return files;
	}

	/** The file's shape type, then each record's shape type and number of parts (points for type 8). */
	private static String shapeRecords(byte[] shp) {
		ByteBuffer buf = ByteBuffer.wrap(shp);
		// A shapefile header starts with file code 9994 and keeps the file length in 16-bit words
		// at byte 24, both big-endian. The shape type at byte 32 is little-endian.
		assertEquals(9994, buf.getInt(0));
		assertEquals(shp.length, buf.getInt(24) * 2);
		StringBuilder records = new StringBuilder("type " + buf.order(ByteOrder.LITTLE_ENDIAN).getInt(32) + ":");
		// Records start at byte 100. Each has an 8-byte big-endian header whose second int is the
		// content length in 16-bit words.
		for (int pos = 100; pos < shp.length; ) {
			int length = buf.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4) * 2;
			int type = buf.order(ByteOrder.LITTLE_ENDIAN).getInt(pos + 8);
			// For types other than 0 and 1, byte 44 of the record holds the part count: 8 header
			// bytes, 4 type bytes and a 32-byte bounding box come before it.
			records.append(' ').append(type).append('/').append(type == 0 ? 0 : type == 1 ? 1 : buf.getInt(pos + 44));
			pos += 8 + length;
		}
		return records.toString();
	}

	@Test
	public void shapefilesOfPostgisAndSdaRows() throws Exception {
		// Ordered by id, the road comes first and the file gets shape type 3. park, a polygon, is
		// then skipped, and the readme reports it as row 2.
		Map<String, byte[]> pg = unzip(app.post(PG, "function", "select_shapefile", "shapefield", "geom", "stmt",
				"SELECT id, name, geom FROM test_pg WHERE id IN (3, 2) ORDER BY id"));
		// The PostGIS road is one linestring, so its record has a single part.
		assertEquals("type 3: 3/1", shapeRecords(pg.get("dbmapasj.shp")));
		String readme = new String(pg.get("readme.txt"), "ISO-8859-1");
		assertTrue(readme, readme.contains("Row 2 skipped: shape type 5 in a file of shape type 3") && readme.contains("1 of 2 rows exported"));
		byte[] dbf = pg.get("dbmapasj.dbf");
		// The dbf header keeps its record count at byte 4, little-endian; only the road row was
		// exported.
		assertEquals(1, ByteBuffer.wrap(dbf).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
		assertTrue(new String(dbf, "ISO-8859-1").contains("road"));
		// The index is a 100-byte header plus one 8-byte entry, one for each exported record.
		assertEquals(pg.get("dbmapasj.shx").length, 108);

		Map<String, byte[]> sda = unzip(app.post(SDA, "function", "select_shapefile", "shapefield", "shape", "stmt",
				"SELECT * FROM test_sda WHERE id IN (2, 6, 4) ORDER BY id"));
		// The three SDA rows give two records: a type 3 record with the road's 3 parts, and a null
		// shape of type 0.
		assertEquals("type 3: 3/3 0/0", shapeRecords(sda.get("dbmapasj.shp")));
		Map<String, byte[]> polygons = unzip(app.post(SDA, "function", "select_shapefile", "shapefield", "shape", "stmt",
				"SELECT * FROM test_sda WHERE id = 3"));
		assertEquals("type 5: 5/2", shapeRecords(polygons.get("dbmapasj.shp")));

		// A shapefield that names no column makes the export fail, and readme.txt reports it as
		// **ERROR**.
		Map<String, byte[]> missing = unzip(app.post(SDA, "function", "select_shapefile", "shapefield", "geometry",
				"stmt", "SELECT * FROM test_sda"));
		assertTrue(new String(missing.get("readme.txt"), "ISO-8859-1").contains("**ERROR**"));
	}

	static BufferedImage image(byte[] bytes) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
		// ImageIO.read returns null for bytes that hold no image. The first 200 bytes become the
		// assertion message, so a SIT error answer shows up there.
		assertNotNull(new String(bytes, 0, Math.min(bytes.length, 200), "ISO-8859-1"), image);
		return image;
	}

	@Test
	public void monochromeTiffAreaByFileAndByUnionTable() throws Exception {
		// The window is 120 units wide at width 240, so 2 pixels a unit, and mono covers
		// 1000..1100 by 1900..2000. Pixel 30,30 maps to 1005,1995, in the black square, which
		// takes the requested red. 150,150 maps to 1065,1935 on white and 5,5 to 992.5,2007.5
		// outside the raster, and both come out transparent.
		BufferedImage area = image(app.get(PG, "function", "select_tiff_area", "filename", rasters + "/mono.tif", "width",
				"240", "x1", "990", "y1", "1890", "x2", "1110", "y2", "2010", "red", "255", "green", "0", "blue", "0"));
		assertEquals(240, area.getHeight());
		assertEquals(0xFFFF0000, area.getRGB(30, 30));
		assertEquals(0, area.getRGB(150, 150) >>> 24);
		assertEquals(0, area.getRGB(5, 5) >>> 24);
		for (String servlet : new String[] {PG, SDA}) {
			// wherecond keeps only the red tile, and filenamefield is an SQL string literal naming
			// mono. At width 100 over 1000..1100 one pixel is one unit, so 25,25 falls in the
			// black square and 75,75 on white.
			BufferedImage union = image(app.get(servlet, "function", "select_tiff_area", "uniontable", "test_tiles",
					"shapefield", servlet == PG ? "geom" : "shape", "filenamefield", "'" + rasters + "/mono'",
					"wherecond", "name = 'red'", "width", "100", "x1", "1000", "y1", "1900", "x2", "1100", "y2", "2000",
					"red", "0", "green", "0", "blue", "255"));
			assertEquals(0xFF0000FF, union.getRGB(25, 25));
			assertEquals(0, union.getRGB(75, 75) >>> 24);
		}
	}

	@Test
	public void jpegUnionOfTestPatternGeotiffsEcwAndCgr() throws Exception {
		// Type TST needs no file; a 100 by 50 window at width 200 gives height 100.
		assertEquals(100, image(app.get(PG, "function", "select_jpg_union", "logid", "0", "type", "TST", "width", "200",
				"x1", "0", "y1", "0", "x2", "100", "y2", "50")).getHeight());
		// Over 1050..1150 at 2 pixels a unit, pixel 50 maps to x 1075 on red.tif and pixel 150 to
		// x 1125 on blue.tif.
		BufferedImage list = image(app.get(PG, "function", "select_jpg_union", "logid", "0", "type", "GEOTIFF",
				"filenamefield", "!" + rasters + "/red.tif|" + rasters + "/blue.tif", "width", "200", "x1", "1050",
				"y1", "1900", "x2", "1150", "y2", "2000", "quality", "1"));
		assertTrue(Integer.toHexString(list.getRGB(50, 50)), new Color(list.getRGB(50, 50)).getRed() > 200);
		assertTrue(new Color(list.getRGB(150, 50)).getBlue() > 200);
		// broken.tif's short world file cannot place it, and the pixel at 50,50 comes out red, not
		// green.
		BufferedImage brokenWorldFile = image(app.get(PG, "function", "select_jpg_union", "logid", "0", "type", "GEOTIFF",
				"filenamefield", "!" + rasters + "/broken.tif|" + rasters + "/red.tif", "width", "100", "x1", "1000",
				"y1", "1900", "x2", "1100", "y2", "2000"));
		assertTrue(new Color(brokenWorldFile.getRGB(50, 50)).getRed() > 200);
		// A file that does not exist leaves no image for the area and gives SIT error -2002.
		assertEquals("SIT_RETCODE:-2002|No image for the area", app.getText(PG, "function", "select_jpg_union", "logid",
				"0", "type", "GEOTIFF", "filenamefield", rasters + "/none", "width", "100", "x1", "1000", "y1", "1900",
				"x2", "1100", "y2", "2000"));
		for (String servlet : new String[] {PG, SDA}) {
			// The filenamefield expression names each tile's raster after its name column. Over
			// 1120..1220 at 2 pixels a unit, pixel 10 maps to x 1125 on the blue tile. Pixel 190
			// maps to x 1215, past both tiles, so it is not blue.
			BufferedImage union = image(app.get(servlet, "function", "select_jpg_union", "logid", "0", "type", "GEOTIFF",
					"uniontable", "test_tiles", "shapefield", servlet == PG ? "geom" : "shape", "filenamefield",
					"'" + rasters + "/' || name", "width", "200", "x1", "1120", "y1", "1900", "x2", "1220", "y2", "2000"));
			assertTrue(new Color(union.getRGB(10, 50)).getBlue() > 200);
			assertTrue(new Color(union.getRGB(190, 50)).getBlue() < 50);
		}
		BufferedImage ecw = image(app.get(PG, "function", "select_jpg_union", "logid", "0", "type", "ECW",
				"filenamefield", "area", "width", "100", "x1", "0", "y1", "0", "x2", "100", "y2", "100"));
		assertEquals(100, ecw.getHeight());

		// The CGR request goes to a one-request HTTP server on the loopback address, which stores
		// the request line and answers with this TST JPEG.
		byte[] jpeg = app.get(PG, "function", "select_jpg_union", "logid", "0", "type", "TST", "width", "20", "x1", "0",
				"y1", "0", "x2", "10", "y2", "10");
		try (ServerSocket cgr = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String[] asked = new String[1];
			Thread server = new Thread(() -> {
				try (Socket client = cgr.accept()) {
					asked[0] = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
					client.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
					client.getOutputStream().write(jpeg);
				} catch (IOException e) {
					asked[0] = e.toString();
				}
			});
			server.start();
			assertArrayEquals(jpeg, app.get(PG, "function", "select_jpg_union", "logid", "0", "type", "CGR", "uniontable",
					"http://127.0.0.1:" + cgr.getLocalPort() + "/cgr?", "width", "200", "x1", "0", "y1", "0",
					"x2", "100", "y2", "50"));
			// join makes sure the server thread has stored the request line before it is compared.
			server.join();
			// The request line carries 200 and 100, the image size for a 100 by 50 window at width
			// 200, then 50.0 and 25.0, the window's centre.
			assertEquals("GET /cgr?getarea&L2|0|0|0|0|0|CONNECTION&200&100&50.0&25.0&2.0&* HTTP/1.1", asked[0]);
		}
		// PNG is not a union type the servlet handles.
		assertEquals("SIT_RETCODE:-2001|Function not supported by server", app.getText(PG, "function",
				"select_jpg_union", "logid", "0", "type", "PNG", "width", "20", "x1", "0", "y1", "0", "x2", "10", "y2", "10"));
	}

	@Test
	public void dwgAreaOfAnExistingAndOfAMissingDrawing() throws Exception {
		// A 100 by 50 window at width 200 gives height 100; plan.dwg only has to exist.
		BufferedImage drawing = image(app.get(PG, "function", "select_dwg_area", "filename", rasters + "/plan.dwg",
				"width", "200", "x1", "0", "y1", "0", "x2", "100", "y2", "50", "red", "0", "green", "0", "blue", "0"));
		assertEquals(100, drawing.getHeight());
		assertEquals("SIT_RETCODE:-2002|File not found.", app.getText(PG, "function", "select_dwg_area", "filename",
				rasters + "/none.dwg", "width", "200", "x1", "0", "y1", "0", "x2", "100", "y2", "50", "red", "0", "green",
				"0", "blue", "0"));
	}
}
