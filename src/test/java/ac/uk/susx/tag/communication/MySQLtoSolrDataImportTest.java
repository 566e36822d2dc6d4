/*
 * Runs one full poll against the real Solr and MySQL. There are three unparsed documents, and the
 * parsed table holds the ids of two of them. It checks that only those two gain the configured
 * value, that other fields survive the update, and that no MySQL connection is left open.
 */
package ac.uk.susx.tag.communication;

import static ac.uk.susx.tag.TestData.CONFIG;
import static org.junit.Assert.assertEquals;

import ac.uk.susx.tag.TestData;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocumentList;
import org.junit.Test;

public class MySQLtoSolrDataImportTest {

  /**
   * Reads MySQL's server-wide count of open client connections; any other client connecting during
   * the test also changes it.
   */
  private static final String CONNECTIONS = "SELECT VARIABLE_VALUE FROM information_schema.GLOBAL_STATUS WHERE VARIABLE_NAME = 'THREADS_CONNECTED'";

  /**
   * Takes about three minutes: the poll runs every 5 s for 180 s.
   */
  @Test
  public void pollSetsFieldValuesOnFoundIdsOnly() throws Exception {
	TestData.reset();
	TestData.addDocs(Arrays.asList(
	  new Object[] {"a", "content", "Content a", "lang", "en", "parsed", false},
	  new Object[] {"b", "content", "Content b", "lang", "en", "parsed", false},
	  new Object[] {"c", "content", "Content c", "lang", "en", "parsed", false}));
	TestData.sql("INSERT INTO parsed VALUES ('a'), ('b')");
	// The poll changes this set: ids found in a field-value table are removed, so only c is left
	// for the assertion below.
	HashSet<String> ids = new HashSet<String>(Arrays.asList("a", "b", "c"));
	List<String> connections = TestData.column(CONNECTIONS);

	MySQLtoSolrDataImport msdi = new MySQLtoSolrDataImport(ids, CONFIG);
	msdi.poll();
	msdi.shutdown();

	assertEquals(Collections.singleton("c"), ids);
	// Both rows inserted above were found in the parsed table.
	assertEquals(2, msdi.getTableCounts("parsed"));
	HttpSolrServer solr = CONFIG.newSolr();
	// Sorting by id puts a and b first, so index i below 2 must have parsed true and c must keep
	// false.
	SolrDocumentList docs = solr.query(new SolrQuery("*:*").setSortField("id", SolrQuery.ORDER.asc)).getResults();
	solr.shutdown();
	assertEquals(3, docs.size());
	for (int i = 0; i < 3; i++) {
	  assertEquals(i < 2, docs.get(i).getFieldValue("parsed"));
	  assertEquals("Content " + docs.get(i).getFieldValue("id"), docs.get(i).getFieldValue("content"));
	  assertEquals("en", docs.get(i).getFieldValue("lang"));
	}
	// Every connection the poll opened is closed again.
	assertEquals(connections, TestData.column(CONNECTIONS));
  }
}
