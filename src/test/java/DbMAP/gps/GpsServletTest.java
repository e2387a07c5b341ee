/*
 * Starts the shipped webapp and drives the /gps servlet over HTTP: setPosition stores a position
 * per id, getPositions lists them, and a request without a function answers with the servlet's
 * info line. The server is stopped in finally, so its port is released even when an assertion
 * fails.
 */
package DbMAP.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import DbMAP.TestWebApp;

import java.io.IOException;

import org.junit.Test;

public class GpsServletTest {
	@Test
	public void setPositionKeepsTheLastPositionOfEachId() throws Exception {
		TestWebApp app = TestWebApp.shipped();
		try {
			assertEquals("", app.getText("/gps", "function", "getPositions"));
			try {
				app.getText("/gps", "function", "setPosition", "x", "0", "y", "0");
				throw new AssertionError("a position without an id was taken");
			} catch (IOException e) {
				// A missing id makes the servlet answer with an HTTP error, which TestWebApp.read
				// turns into an IOException carrying the HTML-escaped error page.
				assertTrue(e.getMessage(), e.getMessage().contains("Parameter &quot;id&quot; not supplied!"));
			}
			app.getText("/gps", "function", "setPosition", "id", "car", "x", "1", "y", "2");
			app.getText("/gps", "function", "setPosition", "id", "bus", "x", "5", "y", "6");
			app.getText("/gps", "function", "setPosition", "id", "car", "x", "3.5", "y", "2");
			// car was set twice: only its last position 3.5, 2 is listed, still ahead of bus, and
			// every number comes back as a double, so 2 reads 2.0.
			assertEquals("car|3.5|2.0|bus|5.0|6.0|", app.getText("/gps", "function", "getPositions"));
			assertEquals(new gpsServlet().getServletInfo() + "\n", app.getText("/gps"));
		} finally {
			app.stop();
		}
	}
}
