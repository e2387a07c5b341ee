/*
 * Checks that sitlock.Unlock succeeds only for a session id whose access_log row has a NULL
 * log_end. The three tables are dropped and rebuilt before the calls.
 */
package DbMAP;

import static org.junit.Assert.assertEquals;

import DbMAP.db.SitClassesTest;

import org.junit.Test;

/**
 * sitlock on the test database: only an open access session may take or drop locks.
 */
public class SitLockTest {
	@Test
	public void unlockTakesOnlyAnOpenSession() throws Exception {
		TestWebApp.sql("DROP TABLE IF EXISTS access_log, locks, locks_tables",
				"CREATE TABLE access_log (id_log integer, username varchar(20), log_end timestamp)",
				"CREATE TABLE locks (username varchar(20))", "CREATE TABLE locks_tables (username varchar(20))",
				"INSERT INTO access_log VALUES (1, 'ANNA', NULL), (2, 'BOB', now())");
		sitlock lock = new sitlock();
		lock.Connector = SitClassesTest.connector();
		// Row 2 has a log_end, so its session is closed; id 3 has no row at all. Both give the
		// same -5 answer.
		assertEquals("SIT_RETCODE:-5|Invalid connection", lock.Unlock(2));
		assertEquals("SIT_RETCODE:-5|Invalid connection", lock.Unlock(3));
		assertEquals("SIT_RETCODE:0|*", lock.Unlock(1));
		lock.Connector.FreeConnection();
	}
}
