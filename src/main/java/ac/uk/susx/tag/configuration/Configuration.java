/*
 * Reads an XML settings file into fields once, then hands the other classes new Solr clients, new
 * MySQL connections and the input-table, column and field-value settings. Call parseConfigFile
 * before any other method: until then the strings are null and the collections empty. Tags are
 * found at any depth. Only the first solr and mysql elements count, and a file lacking either
 * fails with an IndexOutOfBoundsException from get(0).
 */
package ac.uk.susx.tag.configuration;

import ac.uk.susx.tag.fieldvalue.FieldValue;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Settings read from an XML file such as globalstudies-config.xml: a solr element (url, keyField),
 * a mysql element (url, user, password, keyField), inputTable elements (name), column elements
 * (MySQL name, Solr field), and fieldValueTable elements (name) holding fieldValue elements
 * (field, value).
 */
public class Configuration {

  private String solrUrl;
  private String solrKeyField;
  private String mysqlUrl;
  private String mysqlUser;
  private String mysqlPassword;
  private String mysqlKeyField;
  private final List<String> mysqlInputTables = new ArrayList<String>();
  /**
   * MySQL column to Solr field, in file order.
   */
  private final Map<String, String> columnFields = new LinkedHashMap<String, String>();
  /**
   * Field-value table name to its field and value pairs, in file order; a repeated table name
   * replaces the earlier list but keeps its first position.
   */
  private final Map<String, ArrayList<FieldValue>> fieldValues = new LinkedHashMap<String, ArrayList<FieldValue>>();

  /**
   * Returns this, so it can be chained after the constructor. XML and IO errors become an
   * unchecked IllegalArgumentException. A second call appends to the input-table list again rather
   * than starting over.
   */
  public Configuration parseConfigFile(String path) {
	try {
	  Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
	  Element solr = elements(root, "solr").get(0);
	  this.solrUrl = solr.getAttribute("url");
	  this.solrKeyField = solr.getAttribute("keyField");
	  Element mysql = elements(root, "mysql").get(0);
	  this.mysqlUrl = mysql.getAttribute("url");
	  this.mysqlUser = mysql.getAttribute("user");
	  this.mysqlPassword = mysql.getAttribute("password");
	  this.mysqlKeyField = mysql.getAttribute("keyField");
	  // Searches the whole document, so an inputTable nested anywhere is taken, and repeated names
	  // are kept twice.
	  for (Element table : elements(root, "inputTable")) {
		this.mysqlInputTables.add(table.getAttribute("name"));
	  }
	  for (Element column : elements(root, "column")) {
		// A repeated column name keeps its first position but takes the last field given.
		this.columnFields.put(column.getAttribute("name"), column.getAttribute("field"));
	  }
	  for (Element table : elements(root, "fieldValueTable")) {
		ArrayList<FieldValue> values = new ArrayList<FieldValue>();
		// Searches below this table element only, so each fieldValue goes to the table that
		// encloses it.
		for (Element fv : elements(table, "fieldValue")) {
		  values.add(new FieldValue(fv.getAttribute("field"), fv.getAttribute("value")));
		}
		this.fieldValues.put(table.getAttribute("name"), values);
	  }
	} catch (ParserConfigurationException | SAXException | IOException e) {
	  throw new IllegalArgumentException("Cannot read the configuration file " + path, e);
	}
	return this;
  }

  /**
   * Copies the live NodeList into a List in document order so callers can use for-each; the cast
   * holds because getElementsByTagName returns only elements.
   */
  private static List<Element> elements(Element parent, String tag) {
	NodeList nodes = parent.getElementsByTagName(tag);
	List<Element> list = new ArrayList<Element>();
	for (int i = 0; i < nodes.getLength(); i++) {
	  list.add((Element) nodes.item(i));
	}
	return list;
  }

  /**
   * Each call builds a new client, which the caller must shut down.
   */
  public HttpSolrServer newSolr() {
	return new HttpSolrServer(this.solrUrl);
  }

  /**
   * Each call opens a new connection, which the caller must close; a failure is rethrown unchecked
   * with the URL.
   */
  public Connection newMySQL() {
	try {
	  return DriverManager.getConnection(this.mysqlUrl, this.mysqlUser, this.mysqlPassword);
	} catch (SQLException e) {
	  throw new IllegalStateException("Cannot connect to MySQL at " + this.mysqlUrl, e);
	}
  }

  public String solrKeyField() {
	return this.solrKeyField;
  }

  public String mysqlKeyField() {
	return this.mysqlKeyField;
  }

  /**
   * Returns the internal list itself, so changes made by a caller alter this configuration.
   */
  public List<String> mysqlInputTables() {
	return this.mysqlInputTables;
  }

  public Map<String, String> columnFields() {
	return this.columnFields;
  }

  /**
   * A live view of the field-value map's keys, in file order.
   */
  public Set<String> fieldValTables() {
	return this.fieldValues.keySet();
  }

  /**
   * Gives null for a table name the file does not list.
   */
  public ArrayList<FieldValue> fieldValues(String table) {
	return this.fieldValues.get(table);
  }
}
