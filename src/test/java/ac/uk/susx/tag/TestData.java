package ac.uk.susx.tag;

import ac.uk.susx.tag.configuration.Configuration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrInputDocument;

/**
 * Shared by the tests: the project's config file, and the real Solr and MySQL it names.
 */
public class TestData {

  public static final Configuration CONFIG = new Configuration().parseConfigFile("globalstudies-config.xml");

  /**
   * Empties Solr and both MySQL tables.
   */
  public static void reset() throws Exception {
	HttpSolrServer solr = CONFIG.newSolr();
	solr.deleteByQuery("*:*");
	solr.commit();
	solr.shutdown();
	sql("DELETE FROM parsed", "DELETE FROM sentences");
  }

  /**
   * Each document is given as id, then field name and value pairs.
   */
  public static void addDocs(List<Object[]> docs) throws Exception {
	HttpSolrServer solr = CONFIG.newSolr();
	for (Object[] d : docs) {
	  SolrInputDocument doc = new SolrInputDocument();
	  doc.addField("id", d[0]);
	  for (int i = 1; i < d.length; i += 2) {
		doc.addField((String) d[i], d[i + 1]);
	  }
	  solr.add(doc);
	}
	solr.commit();
	solr.shutdown();
  }

  public static void sql(String... statements) throws Exception {
	try (Connection c = CONFIG.newMySQL(); Statement st = c.createStatement()) {
	  for (String s : statements) {
		st.execute(s);
	  }
	}
  }

  /**
   * The first column of every row the query gives.
   */
  public static List<String> column(String query) throws Exception {
	List<String> values = new ArrayList<String>();
	try (Connection c = CONFIG.newMySQL(); ResultSet rs = c.createStatement().executeQuery(query)) {
	  while (rs.next()) {
		values.add(rs.getString(1));
	  }
	}
	return values;
  }
}
