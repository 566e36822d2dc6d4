/*
 * Checks that SolrQuerytoCSV pages through the matches of parsed:false. Each kept document gives
 * one CSV line (id, content, lang, parsed) and one id line in the record file, both in ascending
 * id order.
 */
package ac.uk.susx.tag.communication;

import static org.junit.Assert.assertEquals;

import ac.uk.susx.tag.TestData;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SolrQuerytoCSVTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void pagesThroughUnparsedEnglishSentences() throws Exception {
	TestData.reset();
	List<Object[]> docs = new ArrayList<Object[]>();
	List<String> csv = new ArrayList<String>();
	List<String> ids = new ArrayList<String>();
	// 205 matching documents, two pages of 200, added out of id order.
	for (int i = 204; i >= 0; i--) {
	  // Zero padding makes string order match number order, so e009 sorts before e010.
	  String id = String.format("e%03d", i);
	  docs.add(new Object[] {id, "content", "Content " + i, "lang", "en", "parsed", false, "sentence", "S."});
	  csv.add(0, id + ",Content " + i + ",en,false");
	  ids.add(0, id);
	}
	// These three are expected in neither file: French, already parsed, and with the sentence
	// "null".
	docs.add(new Object[] {"fr", "content", "Contenu", "lang", "fr", "parsed", false, "sentence", "S."});
	docs.add(new Object[] {"done", "content", "Done", "lang", "en", "parsed", true, "sentence", "S."});
	docs.add(new Object[] {"nil", "content", "Nil", "lang", "en", "parsed", false, "sentence", "null"});
	TestData.addDocs(docs);

	SolrQuerytoCSV sqc = new SolrQuerytoCSV(null, folder.getRoot().getPath());
	sqc.query("parsed:false");

	assertEquals(csv, Files.readAllLines(Paths.get(sqc.getCSVName())));
	assertEquals(ids, Files.readAllLines(Paths.get(sqc.getRecordName())));
  }
}
