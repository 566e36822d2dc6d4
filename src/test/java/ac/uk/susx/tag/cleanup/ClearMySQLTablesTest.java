/*
 * Checks against the real MySQL that clear() empties both the parsed and sentences tables. It also
 * checks that the same instance cannot clear twice: its second call must throw
 * PollingServiceException.
 */
package ac.uk.susx.tag.cleanup;

import static ac.uk.susx.tag.TestData.CONFIG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ac.uk.susx.tag.TestData;
import ac.uk.susx.tag.utils.PollingServiceException;

import org.junit.Test;

public class ClearMySQLTablesTest {

  @Test
  public void clearEmptiesTablesAndASecondClearNeedsInit() throws Exception {
	TestData.reset();
	TestData.sql("INSERT INTO sentences VALUES ('a', 'A.'), ('b', 'B.')", "INSERT INTO parsed VALUES ('a')");

	ClearMySQLTables cmt = new ClearMySQLTables(CONFIG);
	cmt.clear();

	assertEquals(0, TestData.column("SELECT id FROM parsed").size());
	assertEquals(0, TestData.column("SELECT id FROM sentences").size());
	// The failure message marks a second clear that succeeds as wrong.
	try {
	  cmt.clear();
	  fail("clear() closed its connection");
	} catch (PollingServiceException e) {
	  // expected
	}
  }
}
