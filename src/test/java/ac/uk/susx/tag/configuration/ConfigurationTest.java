/*
 * Reads the project's config file and checks that the tables, the column names and their Solr
 * fields come back in file order. The keys and values are compared as ordered lists, which the
 * linked maps in Configuration keep.
 */
package ac.uk.susx.tag.configuration;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ConfigurationTest {

  @Test
  public void readsTablesInFileOrder() {
	Configuration config = new Configuration().parseConfigFile("globalstudies-config.xml");

	assertEquals(Arrays.asList("sentences"), config.mysqlInputTables());
	assertEquals(Arrays.asList("id", "sentence"), Arrays.asList(config.columnFields().keySet().toArray()));
	assertEquals(Arrays.asList("id", "sentence"), Arrays.asList(config.columnFields().values().toArray()));
	assertEquals(Arrays.asList("parsed"), Arrays.asList(config.fieldValTables().toArray()));
	// The parsed table's first pair sets field parsed to the string "true".
	assertEquals("parsed", config.fieldValues("parsed").get(0).field());
	assertEquals("true", config.fieldValues("parsed").get(0).value());
  }
}
