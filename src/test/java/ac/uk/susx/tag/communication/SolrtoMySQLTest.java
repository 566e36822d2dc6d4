/*
 * Fills Solr with 450 sentence documents and copies them into the sentences table through
 * SolrtoMySQL. It then checks the ids it records, both with an empty table and with rows already
 * present.
 */
package ac.uk.susx.tag.communication;

import static ac.uk.susx.tag.TestData.CONFIG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ac.uk.susx.tag.TestData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SolrtoMySQLTest {

  @Before
  public void setUp() throws Exception {
	TestData.reset();
	// 450 documents: a full page of 400, then an end page of 50.
	List<Object[]> docs = new ArrayList<Object[]>();
	for (int i = 0; i < 450; i++) {
	  // Ids d000 to d449, padded so that their string order matches their number order.
	  docs.add(new Object[] {String.format("d%03d", i), "sentence", "Sentence " + i + "."});
	}
	TestData.addDocs(docs);
  }

  @Test
  public void copiesEveryPageAndRecordsIds() throws Exception {
	SolrtoMySQL smc = new SolrtoMySQL(CONFIG);
	smc.query("-sentence:null", null);
	smc.shutdown();

	assertEquals(450, smc.getIds().size());
	assertEquals(450, TestData.column("SELECT id FROM sentences").size());
	assertEquals("Sentence 449.", TestData.column("SELECT sentence FROM sentences WHERE id='d449'").get(0));
  }

  @Test
  public void rowsRefusedInFullAndEndPagesAreNotRecorded() throws Exception {
	// One existing id falls in the first 400 and one in the last 50, so a refused insert is tested
	// in both kinds of page.
	TestData.sql("INSERT INTO sentences VALUES ('d005', 'already there'), ('d420', 'already there')");

	SolrtoMySQL smc = new SolrtoMySQL(CONFIG);
	smc.query("-sentence:null", null);
	smc.shutdown();

	// 450 minus the two refused ids gives 448. The old rows keep their text, and the table holds
	// 448 new rows plus 2 old, which is 450.
	assertEquals(448, smc.getIds().size());
	assertFalse(smc.getIds().contains("d005"));
	assertFalse(smc.getIds().contains("d420"));
	assertEquals("already there", TestData.column("SELECT sentence FROM sentences WHERE id='d005'").get(0));
	assertEquals(450, TestData.column("SELECT id FROM sentences").size());
  }
}
