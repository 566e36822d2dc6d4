/*
 * Runs a Solr query restricted by two filter queries and pages through its results. Each
 * document's id, content, lang and parsed fields are appended as a CSV record to output.csv, and
 * its id as a line to ids.txt, both in the output directory. The constructor calls init(), which
 * opens both files and the Solr client. query() then writes every page and closes the writers in
 * its finally block, so init() must run again before a second query.
 */
package ac.uk.susx.tag.communication;

import ac.uk.susx.tag.configuration.Configuration;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.internal.csv.writer.CSVConfig;
import org.apache.solr.internal.csv.writer.CSVField;
import org.apache.solr.internal.csv.writer.CSVWriter;

public class SolrQuerytoCSV {

  private static Logger logger = Logger.getLogger(SolrQuerytoCSV.class.getName());

  private static final String DEFAULT_QUERY = "parsed:false";
  private static final String FQ_1 = "lang:en";
  private static final String FQ_2 = "-sentence:null";

  private HttpSolrServer hss;
  private final String outputDir;
  private static final int rows = 200;
  private BufferedWriter idWriter;
  private String recordname;
  private String csvname;
  private String[] fields;
  private CSVWriter writer;
  private BufferedWriter fwriter;
  private Configuration config;
  private FileWriter fileWriter;

  public SolrQuerytoCSV(Configuration config, String outputDir) {

	try {
	  Class.forName("com.mysql.jdbc.Driver").newInstance();
	} catch (InstantiationException e) {
	  e.printStackTrace();
	} catch (IllegalAccessException e) {
	  e.printStackTrace();
	} catch (ClassNotFoundException e) {
	  e.printStackTrace();
	}
	// These four names set both the fields Solr returns and the CSV columns, and init() reads
	// them, so they must be set before init() is called.
	this.fields = new String [] {"id", "content", "lang", "parsed"};
	this.config = config;
	this.outputDir = outputDir;
	init();
  }


  public void query(String query) {
	SolrQuery q = new SolrQuery(query).setFilterQueries(FQ_1, FQ_2)
	  .setRows(rows)
	  .setSortField("id", SolrQuery.ORDER.asc)
	  .setStart(0)
	  .setFields(fields);

	// A first request at start 0 only gives the hit count, and the loop then requests each page
	// again. For example, 450 hits gives pages at start 0, 200 and 400, and the last page holds 50
	// documents.
	int i = 0;
	try {
	  long numFound = hss.query(q).getResults().getNumFound();
	  System.out.println(numFound);
	  while (i < numFound) {
		QueryResponse rsp = hss.query(q);
		for (SolrDocument doc : rsp.getResults()) {
		  writer.writeRecord(doc.getFieldValueMap());
		  // ids.txt gets the id of each document written as a CSV record, one per line.
		  idWriter.write(doc.getFirstValue("id") + "\n");
		}
		i += rows;
		q.setStart(i);
	  }
	} catch (SolrServerException e1) {
	  logger.debug(e1.getMessage());
	  e1.printStackTrace();
	} catch (IOException e) {
	  logger.debug(e.getMessage());
	  e.printStackTrace();
	} finally {
	  // Closed also after an error, so the records written before it are flushed.
	  try {
		fwriter.close();
		fileWriter.close();
		idWriter.close();
	  } catch (IOException e) {
		logger.debug(e.getMessage());
		e.printStackTrace();
	  }
	}
  }

  public void init() {
	try {
	  CSVConfig csvConfig = new CSVConfig();
	  csvConfig.setDelimiter(',');
	  csvConfig.setEndTrimmed(true);
	  csvConfig.setFill(1);

	  CSVField[] csvFields = new CSVField[fields.length];
	  for (int i=0;i<fields.length;i++){
		csvFields[i] = new CSVField(fields[i]);
	  }
	  csvConfig.setFields(csvFields);
	  csvConfig.setFieldHeader(true);
	  this.csvname = outputDir+"/output.csv";
	  this.writer = new CSVWriter(csvConfig);
	  // The file is opened in append mode, so repeated runs add to an existing output.csv, and
	  // likewise to ids.txt below, rather than replacing it.
	  fileWriter = new FileWriter(csvname,true);
	  this.fwriter = new BufferedWriter(fileWriter);
	  writer.setWriter(fwriter);
	  this.recordname = outputDir+"/ids.txt";
	  this.idWriter = new BufferedWriter(new FileWriter(recordname, true));
	  hss = new HttpSolrServer("http://localhost:8983/solr");
	} catch (IOException e) {
	  logger.debug(e.getMessage());
	  e.printStackTrace();
	}
  }

  public String getRecordName() {
	return this.recordname;
  }

  public String getCSVName() {
	return this.csvname;
  }


  public static void main(String[] args) {

	String query = DEFAULT_QUERY;
	// The first argument, when present, replaces the default output directory.
	SolrQuerytoCSV dbq = new SolrQuerytoCSV(null, args.length > 0 ? args[0] : "/Volumes/LocalDataHD/exampleuser/Documents/Projects/training-set-global");
	dbq.query(query);
  }
}
