/*
 * Runs the management servlet and saveDbMAPGroup.jsp on a temporary copy of the webapp. The first
 * server lists and edits groups, checks the form's rejections, then adds, edits, deletes and
 * removes groups. These edits stay pending, marked in the list, until saveAllChanges writes
 * web.xml. The test then reads the written file and starts a second server on the same folder to
 * check that saved groups are served and deleted ones are gone.
 */
package DbMAP.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import DbMAP.TestWebApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The management pages on a copy of the webapp, whose web.xml saveAllChanges rewrites.
 */
public class ManagementServletTest {
	private static final String MANAGE = "/admin/DbMAPManagement", SAVE = "/admin/saveDbMAPGroup.jsp";

	/**
	 * Posts a NEW group whose three URLs are all "/" plus the id, connected to the test database;
	 * password2 is the confirmation, so any value but "dbmap" fails the match.
	 */
	private static String newGroup(TestWebApp app, String id, String password2) throws IOException {
		return app.postText(SAVE, "operation", "NEW", "serviceID", id, "serverURL", "/" + id, "catalogURL", "/" + id,
				"infoURL", "/" + id, "spatialDatabaseType", "POSTGIS", "connectionDriver", "org.postgresql.Driver", "connectionURL", TestWebApp.DB_URL,
				"connectionUsername", "dbmap", "connectionPassword", "dbmap", "connectionPassword2", password2);
	}

	@Test
	public void groupsAreListedEditedSavedToWebXmlAndServedAfterARestart() throws Exception {
		// The identity edit leaves web.xml as shipped; only the copying matters here.
		File webapp = TestWebApp.copyOfWebapp(xml -> xml);
		TestWebApp app = new TestWebApp(webapp);
		String list;
		try {
			list = app.getText(MANAGE, "function", "listDbMAPServlets");
			assertTrue(list, list.contains("<td>demo</td>\n<td>/demo/DbMAPservlet</td>")
					&& list.contains(MANAGE + "?function=editDbMAPGroup&amp;groupID=sda"));
			// Without a groupID the edit page opens as a blank form for a new group.
			assertTrue(app.getText(MANAGE, "function", "editDbMAPGroup").contains("<h1>New DbMAP group</h1>"));
			String sda = app.getText(MANAGE, "function", "editDbMAPGroup", "groupID", "sda");
			assertTrue(sda, sda.contains("name=\"serverURL\" value=\"/sda/DbMAPservlet\"")
					&& sda.contains("name=\"spatialDatabaseType\" value=\"SDA\""));

			// A rejected form answers with a page rather than a redirect, so the check looks for
			// the message in its text.
			assertTrue(newGroup(app, "new group", "dbmap").contains("The service ID cannot contain spaces!"));
			assertTrue(newGroup(app, "grp", "other").contains("Connection password doesn't match password confirmation"));
			String redirect = "REDIRECT " + app.base + MANAGE + "?function=listDbMAPServlets";
			// A save that succeeds redirects to the list, which read reports as REDIRECT plus the
			// absolute Location; the same post repeated is then refused because grp is already
			// pending.
			assertEquals(redirect, newGroup(app, "grp", "dbmap"));
			assertTrue(newGroup(app, "grp", "dbmap").contains("Group grp already exists!"));
			// grp2 has a new ID, but its serverURL /grp becomes /grp/DbMAPservlet, the URL grp
			// already holds.
			assertTrue(app.postText(SAVE, "operation", "NEW", "serviceID", "grp2", "serverURL", "/grp", "spatialDatabaseType",
					"POSTGIS", "connectionPassword", "dbmap", "connectionPassword2", "dbmap").contains(
					"URL /grp/DbMAPservlet already mapped to another servlet!"));
			assertEquals(redirect, app.postText(SAVE, "operation", "EDIT", "serviceID", "sda", "spatialDatabaseType", "SDA"));
			// scratch is added only to be removed before the save.
			assertEquals(redirect, newGroup(app, "scratch", "dbmap"));
			assertEquals(redirect, app.postText(SAVE, "operation", "EDIT", "serviceID", "sda", "serverURL",
					"/sda/DbMAPservlet", "spatialDatabaseType", "SDA", "tiffPath", "/data/tiff/", "allowUpdates", "Y"));
			// Groups are deleted two ways, by a DELETE post on the save page and by
			// removeDbMAPGroup on the servlet; both redirect to the list.
			assertEquals(redirect, app.postText(SAVE, "operation", "DELETE", "serviceID", "demo", "spatialDatabaseType", "POSTGIS"));
			assertEquals(redirect, app.getText(MANAGE, "function", "removeDbMAPGroup", "groupID", "scratch"));
			list = app.getText(MANAGE, "function", "listDbMAPServlets");
			// Deleted groups stay listed with a mark until the save, and grp, though new, shows as
			// changed.
			assertTrue(list, list.contains("<td>demo (deleted)</td>") && list.contains("<td>grp (changed)</td>")
					&& list.contains("<td>scratch (deleted)</td>") && list.contains("<td>sda (changed)</td>"));
			assertTrue(app.getText(MANAGE, "function", "bogus").contains("Function \"bogus\" is not supported!"));

			// Only this call writes web.xml; the server is stopped before the file is read.
			assertEquals(redirect, app.getText(MANAGE, "function", "saveAllChanges"));
		} finally {
			app.stop();
		}
		String xml = new String(Files.readAllBytes(new File(webapp, "WEB-INF/web.xml").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\""
				+ " \"http://java.sun.com/dtd/web-app_2_3.dtd\">"));
		// No servlet name of a deleted group remains in the file.
		assertFalse(xml.contains("[demo]DbMAP") || xml.contains("[scratch]DbMAP"));

		// A new server on the same folder reads the saved web.xml, so each group answers only if
		// the save wrote its servlets.
		TestWebApp restarted = new TestWebApp(webapp);
		try {
			assertEquals("POSTGIS", restarted.getText("/grp/DbMAPservlet", "function", "getSpatialDatabaseType"));
			// The tiffPath from the EDIT post has survived the save and the restart.
			assertTrue(restarted.getText("/sda/DbMAPservlet", "function", "readconfig").contains("<b>tiffPath:</b>[/data/tiff/]"));
			assertTrue(restarted.getText("/grp/DbMAPservletCAT").contains("[[grp]DbMAP_CAT]"));
			// The row holds a name that needs HTML escaping and a bytea value, which the info page
			// shows as unsupported.
			TestWebApp.sql("DROP TABLE IF EXISTS info_rows", "CREATE TABLE info_rows (id integer, name varchar(20), g bytea)",
					"INSERT INTO info_rows VALUES (1, 'a<b', '\\x00')");
			String info = restarted.getText("/grp/DbMAPinfo", "stmt", "SELECT id, name, g FROM info_rows");
			assertTrue(info, info.contains("<th>id</th>\n<th>name</th>\n<th>g</th>")
					&& info.contains("<td>1</td>\n<td>a&lt;b</td>\n<td>&lt;unsupported&gt;</td>"));
			// A missing stmt or a bad column gives a message in the page, not an HTTP error.
			assertTrue(restarted.getText("/grp/DbMAPinfo").contains("<p>No query"));
			assertTrue(restarted.getText("/grp/DbMAPinfo", "stmt", "SELECT nothing FROM info_rows").contains("<p>SQL error: "));
			assertTrue(restarted.getText("/grp/DbMAPgetPrj.jsp").contains("DbMAP project service mock-up at /grp/DbMAPgetPrj.jsp"));
			list = restarted.getText(MANAGE, "function", "listDbMAPServlets");
			// After the restart the marks are gone: grp is listed plainly and demo not at all.
			assertTrue(list, list.contains("<td>grp</td>") && !list.contains("<td>demo"));
		} finally {
			restarted.stop();
		}
	}
}
