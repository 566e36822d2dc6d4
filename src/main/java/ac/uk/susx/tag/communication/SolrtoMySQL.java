/*
 * Copies documents matched by a Solr query into every configured MySQL input table, and records
 * the Solr key of each document it inserts. query() reads pages of 400 sorted by the key field and
 * fetches only the Solr fields that columnFields() maps to MySQL columns. addBatch() inserts each
 * page with one batched INSERT per table. When a batch throws an SQLException that is not a
 * BatchUpdateException, it falls back to individualCommit(), which inserts one row at a time. The
 * recorded ids live in a static set that init() replaces, and shutdown() closes the MySQL
 * connection and the Solr client.
 */
package ac.uk.susx.tag.communication;

import ac.uk.susx.tag.configuration.Configuration;
import ac.uk.susx.tag.utils.PollingServiceException;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;

public class SolrtoMySQL {

  private static Logger logger = Logger.getLogger(SolrtoMySQL.class.getName());

  private Connection connection;
  private static final String ERROR_MESS = "An error occured when attempting to import data from Solr to MySQL.";
  private HttpSolrServer hss;
  private static final int rows = 400;
  /**
   * This set is static, so every instance shares it, and each constructor call replaces it with an
   * empty set through init().
   */
  private static HashSet<String> ids;

  private final Configuration config;

  public SolrtoMySQL(Configuration config) {
	try {
	  Class.forName("com.mysql.jdbc.Driver").newInstance();
	} catch (InstantiationException e) {
	  e.printStackTrace();
	} catch (IllegalAccessException e) {
	  e.printStackTrace();
	} catch (ClassNotFoundException e) {
	  e.printStackTrace();
	}
	this.config = config;

	init();
  }

  public void init() {
	ids = new HashSet<String>();
	hss = config.newSolr();
	connection = config.newMySQL();
  }

  public void query(String query, String[] fqs) throws PollingServiceException {

	String key = this.config.solrKeyField();

	SolrQuery q = new SolrQuery(query);
	if (fqs !=null && fqs.length > 0) {
	  for (String qu : fqs) {
		q.addFilterQuery(qu);
	  }
	}

		// The requested fields are the Solr names in columnFields' values. Its keys are the MySQL
		// columns those values fill.
		q.setRows(rows)
			.setSortField(key, SolrQuery.ORDER.asc)
			.setStart(0)
			.setFields(this.config.columnFields().values().toArray(
			  new String[this.config.columnFields().size()]));

		long i = 0;
		long numFound;
		try {
		  // This first request only gives the hit count. The loop then repeats the start-0 request
		  // to fetch the first page.
		  numFound = hss.query(q).getResults().getNumFound();
		} catch (SolrServerException e1) {
		  logger.debug(e1.getMessage());
		  throw new PollingServiceException(ERROR_MESS);
		}
		while (i < numFound) {
		  QueryResponse rsp;
		  try {
			rsp = hss.query(q);
		  } catch (SolrServerException e) {
			logger.debug(e.getMessage());
			throw new PollingServiceException("FATAL: " + ERROR_MESS);
		  }
		  // The page whose start lies within rows of numFound is the last. With 1000 hits, starts
		  // 0 and 400 go to addBatch, and start 800, which is at least 600, takes the delayed
		  // path.
		  if (i >= numFound || i >= numFound - rows) {
			// The final batch is added after a short delay, and its failure is thrown here.
			EndBatchRunnable endBatch = new EndBatchRunnable(rsp, 3000);
			(new Thread(endBatch)).run();
			// run() was called directly, so the sleep and the insert have already finished on this
			// thread when error is read here.
			if (endBatch.error != null) {
			  throw endBatch.error;
			}
		  } else {
			addBatch(rsp);
		  }
		  i += rows;
		  q.setStart((int) i);
		}
  }

  /**
   * A failure to prepare or bind throws at once, which skips the remaining tables for this page.
   */
  private void addBatch(QueryResponse rsp) throws PollingServiceException {
		PreparedStatement prepStatement = null;

	ArrayList<String> addedIds = new ArrayList<>();

	for (String table : config.mysqlInputTables()) {
	  // buildStatement and the binding loop iterate the same key set, so placeholder i receives
	  // the Solr value for column i.
	  Set<String> columns = this.config.columnFields().keySet();
			  try {
				prepStatement = connection.prepareStatement(this.buildStatement(table, columns));
			  } catch (SQLException e) {
				logger.warn("FATAL: " + e.getMessage());
				throw new PollingServiceException(ERROR_MESS);
			  }
			  for (SolrDocument doc : rsp.getResults()) {

				// Ids are collected before the batch runs and pruned on failure, so only documents
				// that were inserted reach ids.
				addedIds.add((String) doc.getFieldValue(this.config.solrKeyField()));

				int i = 1;
				for (String column : columns) {
				  try {
					prepStatement.setObject(i, doc.getFieldValue(this.config.columnFields().get(column)));
					i++;
				  } catch (SQLException e) {
					logger.fatal("FATAL: " + e.getMessage());
					throw new PollingServiceException(ERROR_MESS);
				  }
				}
				try {
				  prepStatement.addBatch();
				} catch (SQLException e) {
				  logger.fatal("FATAL: " + e.getMessage());
				  throw new PollingServiceException(ERROR_MESS);
				}
			  }
			  try {
				prepStatement.executeBatch();
			  } catch (SQLException e) {
				if (e instanceof BatchUpdateException) {
				  // Failed rows are matched to documents by position. A driver that stops at the first
				  // failing row gives fewer update counts than rows, and the rows past them failed too.
				  int[] updateCounts = ((BatchUpdateException) e).getUpdateCounts();
				  for (int i = 0; i < rsp.getResults().size(); i++) {
					if (i >= updateCounts.length || updateCounts[i] == Statement.EXECUTE_FAILED) {
					  addedIds.remove(rsp.getResults().get(i).getFieldValue(this.config.solrKeyField()));
					  logger.warn("Execute failed on document with id: " + rsp.getResults().get(i).getFieldValue(this.config.solrKeyField()));
					}
				  }
				} else {
				  // Any other SQL error retries each document alone in this table. individualCommit
				  // records its own successes, so the batch ids are dropped.
				  addedIds.clear();
				  this.individualCommit(rsp, Collections.singletonList(table));
				}
			  }
			  try {
				prepStatement.close();
			  } catch (SQLException e) {
				logger.warn("WARN: " + e.getMessage());
			  }
			  // Record the ids of the documents that were committed.
			  ids.addAll(addedIds);
			  // Cleared so that the next table starts with an empty list, since ids already holds
			  // these entries.
			  addedIds.clear();
			}
  }

  /**
   * One INSERT per document per given table. A failing document is logged and skipped, and only
   * the ids that were inserted are recorded.
   */
  private void individualCommit(QueryResponse rsp, List<String> tables) throws PollingServiceException {
	for (String table : tables) {
	  Set<String> columns = this.config.columnFields().keySet();
	  for (SolrDocument doc : rsp.getResults()) {
		// Each document gets its own statement, and the statement is closed after its insert
		// whether or not the insert succeeded.
		PreparedStatement prepStatement = null;
		try {
		  prepStatement = connection.prepareStatement(this.buildStatement(table, columns));
		} catch (SQLException e) {
		  logger.warn("WARN: " + e.getMessage());
		  throw new PollingServiceException(ERROR_MESS);
		}

		int i = 1;
		for (String column : columns) {
		  try {
			prepStatement.setObject(i, doc.getFieldValue(this.config.columnFields().get(column)));
			i++;
		  } catch (SQLException e) {
			e.printStackTrace();
			logger.warn("WARN: MySQL threw an error when trying to commit document with id = " + doc.getFieldValue(this.config.solrKeyField()));
		  }
		}
		try {
		  prepStatement.execute();
		  // The id is recorded only once execute returns without an exception.
		  ids.add((String) doc.getFieldValue(this.config.solrKeyField()));
		} catch (SQLException e) {
		  System.out.println(doc.getFieldValue(this.config.solrKeyField()));
		  e.printStackTrace();
		  logger.warn("WARN: MySQL threw an error when trying to commit document with id = " + doc.getFieldValue(this.config.solrKeyField()));
		}
		try {
		  prepStatement.close();
		} catch (SQLException e) {
		  logger.warn("WARN: " + e.getMessage());
		}
	  }
	}
  }

  public String buildStatement(String table, Set<String> columns){
	// For table docs with columns title and body, this builds INSERT INTO docs SET title=?,body=?
	// once the trailing comma is trimmed.
	StringBuilder statement = new StringBuilder().append("INSERT INTO ").append(table).append(" SET ");
	for (String column : columns) {
	  statement.append(column).append("=?,");
	}
	// remove last comma
	statement.replace(statement.length() - 1, statement.length(), "");
	return statement.toString();
  }


  /**
   * Returns the shared static set itself. It holds keys gathered from every table, so a document
   * inserted into two tables appears once.
   */
  public HashSet<String> getIds() {
	return ids;
  }

  /**
   * Sleeps slp milliseconds and then runs addBatch. run() cannot throw a checked exception, so a
   * PollingServiceException is logged and kept in error for the caller. An interrupted sleep is
   * only logged, and the batch still runs.
   */
  private class EndBatchRunnable implements Runnable {
	private final QueryResponse qr;
	private final long slp;
	private PollingServiceException error;

	private EndBatchRunnable(QueryResponse qr, long slp) {
	  this.qr = qr;
	  this.slp = slp;
	}

	@Override
	public void run() {
	  try {
		try {
		  Thread.sleep(this.slp);
		} catch (InterruptedException e) {
		  logger.debug(e.getMessage());
		}
		addBatch(this.qr);
	  } catch (PollingServiceException e) {
		logger.fatal("FATAL: " + e.getMessage());
		this.error = e;
	  }
	}
  }

  /**
   * The Solr client is shut down only when the connection closes without error, because the
   * exception leaves before that line.
   */
  public void shutdown() throws PollingServiceException {
	try {
	  connection.close();
	} catch (SQLException e) {
	  logger.info("INFO: " + e.getMessage());
	  throw new PollingServiceException("WARNING: Failed to close connection with MySQL.");
	}
	hss.shutdown();
  }

  public static void main(String[] args) {

	// Null filter queries are accepted, because query() skips them when fqs is null or empty.
	SolrtoMySQL smc = new SolrtoMySQL(new Configuration().parseConfigFile("globalstudies-config.xml"));
	try {
	  // Do not filter by parsed status.
	  smc.query("-sentence:null", null);
	} catch (PollingServiceException e) {
	  e.printStackTrace();
	}
  }
}
