package ac.uk.susx.tag.communication;

import ac.uk.susx.tag.configuration.Configuration;
import ac.uk.susx.tag.fieldvalue.FieldValue;
import ac.uk.susx.tag.utils.PollingServiceException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.ConcurrentUpdateSolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;

/**
 * Polls the MySQL field-value tables for the given ids and sends atomic field updates to Solr.
 * Each id is removed from the shared set once it is indexed, so the ids still left at the end were
 * never matched.
 */
public class MySQLtoSolrDataImport {

  private static Logger logger = Logger.getLogger(MySQLtoSolrDataImport.class.getName());

  private final Set<String> ids;
  private Connection connection;
  private HttpSolrServer hss;
  /**
   * Used both as the commit interval in index() and as the queue size of the
   * ConcurrentUpdateSolrServer.
   */
  private static final int commit = 200;
  private ConcurrentUpdateSolrServer cuss;
  private final Configuration config;
  private HashMap<String, Integer> tableCounts;
  /**
   * For example, 4 processors give 12 chunk/table tasks polling at the same time.
   */
  private static final int NUM_THREADS = Runtime.getRuntime().availableProcessors() * 3;

  public MySQLtoSolrDataImport(HashSet<String> ids, Configuration config) {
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
	this.ids = Collections.synchronizedSet(ids);
	init();
  }

  private void init() {
	// Every field-value table starts at 0, so run() and getTableCounts find a key. A table not
	// listed in fieldValTables() has no entry.
	this.tableCounts = new HashMap<String, Integer>();
	for (String table : this.config.fieldValTables()) {
	  this.tableCounts.put(table, 0);
	}

	hss = config.newSolr();
	connection = config.newMySQL();
  }

  /**
   * Only rows whose key is still in ids are indexed. Returns the number of matched rows, including
   * those whose Solr add failed and whose id was put back.
   */
  public int index(ArrayList<FieldValue> fieldVal, ResultSet results) throws SQLException {

	int i = 0;
	ArrayList<String> addedDocs = new ArrayList<String>();

	while (results.next()) {
	  String id = results.getString(config.mysqlKeyField());
	  if (ids.contains(id)) {
		i = i + 1;
		logger.info("INFO: Indexing id " + id);
		// Remove id now so that it can be readded if indexing fails.
		ids.remove(id);
		addedDocs.add(id);
		try {
		  // Input document for the update.
		  SolrInputDocument inDoc = new SolrInputDocument();
		  // Add id field to the document.
		  inDoc.addField(config.solrKeyField(), id);
		  for (FieldValue fv : fieldVal) {
			HashMap<String, Object> fieldUpdater = new HashMap<String, Object>();
			// A "set" map makes an atomic update that replaces only this field on the existing
			// Solr document.
			fieldUpdater.put("set", fv.value());
			inDoc.addField(fv.field(), fieldUpdater);
		  }
		  this.cuss.add(inDoc);
		  // addedDocs is never cleared, so any failed commit in this call returns every id added
		  // so far to ids.
		  if (i % commit == 0) {
			commit(addedDocs);
		  }
		} catch (SolrServerException e) {
		  ids.add(id);
		  logger.debug(e.getMessage());
		} catch (IOException e) {
		  ids.add(id);
		  logger.debug(e.getMessage());
		}
	  }
	}
	// Commit last batch of documents.
	commit(addedDocs);

	results.close();
	return i;
  }

  /**
   * Returns true only when Solr reports status 0. Otherwise the pending updates are rolled back
   * and docIds go back into ids for the next poll.
   */
  public boolean commit(ArrayList<String> docIds) {
	// Returns true if batch added.
	try {
	  // waitFlush is true and waitSearcher is false.
	  UpdateResponse ur = this.cuss.commit(true, false);
	  if (ur.getStatus() == 0) {
		return true;
	  }
	  // Ensure that if data is not committed, ids are replaced and will be indexed next time around.
	  cuss.rollback();
	  ids.addAll(docIds);
	  return false;
	} catch (SolrServerException e) {
	  try {
		cuss.rollback();
		ids.addAll(docIds);
	  } catch (SolrServerException e1) {
		ids.addAll(docIds);
		e1.printStackTrace();
	  } catch (IOException e1) {
		ids.addAll(docIds);
		e1.printStackTrace();
	  }
	  return false;
	} catch (IOException e) {
	  try {
		cuss.rollback();
		ids.addAll(docIds);
		logger.info(e.getMessage());
	  } catch (SolrServerException e1) {
		ids.addAll(docIds);
		logger.info(e1.getMessage());
	  } catch (IOException e1) {
		ids.addAll(docIds);
		logger.info(e1.getMessage());
	  }
	  return false;
	}
  }

  public void poll() throws PollingServiceException {
	// Iterates over all ids in tranches of 200.

	// Array for indexing tranches of ids into SQL queries with.
	String[] idArr = ids.toArray(new String[ids.size()]);

	ExecutorService es = Executors.newFixedThreadPool(NUM_THREADS);
	// Futures of the submitted schedulers.
	ArrayList<Future<ScheduledFuture<?>>> futures = new ArrayList<Future<ScheduledFuture<?>>>();
	// A new update server is created on every poll, with a queue of 200 and 10 threads.
	cuss = new ConcurrentUpdateSolrServer(this.hss.getBaseURL(), commit, 10);

	int i = 0;
	if (ids.size() <= 200) {
	  for (String table : config.fieldValTables()) {
		futures.add(es.submit(new MySQLScheduler(ids.toArray(new String[ids.size()]), config.fieldValues(table), table)));
	  }
	} else {
	  while (i < ids.size()) {
		i += 200;
		for (String table : config.fieldValTables()) {
		  // For example, 450 ids and 2 tables give chunks [0,200), [200,400) and [400,450), which
		  // makes 6 tasks.
		  futures.add(es.submit(new MySQLScheduler(Arrays.copyOfRange(idArr, i - 200, Math.min(i, idArr.length)), config.fieldValues(table), table)));
		}
	  }
	}
	// No more tasks can be submitted to ExecutorService and it will shutdown when all tasks finish.
	es.shutdown();
	// This should be the length of the longest polling service.
	try {
	  es.awaitTermination(10, TimeUnit.HOURS);

	  // The ids still present here were not matched in any table, or were put back after a failed
	  // Solr update.
	  this.logUnindexedIds();

	  // Shut down the update server.
	  cuss.shutdown();
	  // Throw any exceptions reported by the threads.
	  for (Future<ScheduledFuture<?>> future : futures) {
		try {
		  // The outer get returns the periodic handle from call(). Its inner get throws
		  // CancellationException once the 180 s cancel fires, and that exception is ignored. Only
		  // ExecutionException is reported.
		  future.get().get();
		}
		catch (ExecutionException e) {
		  throw new PollingServiceException("An error occurred when attempting to poll MySQL and index documents into Solr. " + e.getMessage());
		} catch (CancellationException ce) {

		}
	  }
	  logger.info("INFO: Shutting down polling service.");
	} catch (InterruptedException e) {
	  logger.debug(e.getMessage());
	  throw new PollingServiceException("An error occurred when attempting to poll MySQL and index documents into Solr.");
	}

  }

  private void logUnindexedIds() {
	// Log ids not found in MySQL databases.
	String warn_1 = "WARNING: id: ";
	String warn_2 = " was not found in the MySQL tables provided.";
	StringBuilder sb = new StringBuilder();
	for (String id : ids.toArray(new String[ids.size()])) {
	  sb.setLength(0);
	  logger.warn("WARN: " + sb.append(warn_1).append(id).append(warn_2).toString() + "\n");
	}
  }


  /**
   * Runs one chunk's query against one table every 5 s until it is cancelled at 180 s, about 36
   * runs, on its own single-thread scheduler.
   */
  private class MySQLScheduler implements Callable<ScheduledFuture<?>> {

	private final String[] ids;
	private final ArrayList<FieldValue> fieldVal;
	private final ScheduledThreadPoolExecutor scheduler;
	private final String tableName;

	private static final long interval = 5;
	private static final long duration = 180;


	public MySQLScheduler(String[] ids, ArrayList<FieldValue> fieldVal, String tableName) {
	  this.ids = ids;
	  this.fieldVal = fieldVal;
	  this.scheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
	  // Without this, the shutdown() in call() would drop the periodic task before its first run.
	  // The delayed cancel task still runs after shutdown.
	  this.scheduler.setContinueExistingPeriodicTasksAfterShutdownPolicy(true);
	  this.tableName = tableName;
	}

	@Override
	public ScheduledFuture<?> call() throws InterruptedException {
	  PollMySQLRunnable runner = new PollMySQLRunnable(this.fieldVal, this.ids, this.tableName);
	  final ScheduledFuture<?> mySQLHandle = scheduler.scheduleAtFixedRate(runner, interval, interval, TimeUnit.SECONDS);
	  scheduler.schedule(new Runnable() {
		public void run() {
		  mySQLHandle.cancel(true);
		}
	  }, duration, TimeUnit.SECONDS);
	  scheduler.shutdown();
	  // Blocks this pool thread for about 180 s, until the cancel task ends the periodic run. At
	  // most NUM_THREADS chunk/table pairs therefore poll at once.
	  scheduler.awaitTermination(1000, TimeUnit.HOURS);
	  try {
		// The runs are over: closing the connection also closes its prepared statement.
		runner.connec.close();
	  } catch (SQLException e) {
		logger.fatal("FATAL: " + e.getMessage());
	  }
	  logger.info("INFO: shutting down scheduler.");
	  return mySQLHandle;
	}

	/**
	 * Builds "SELECT key FROM table WHERE (key) IN (?,...)" once. The same prepared statement and
	 * its own connection are reused on every run, and closed by call() once the runs end.
	 */
	private class PollMySQLRunnable implements Runnable {

	  private final String BEGIN = "SELECT " + config.mysqlKeyField() + " FROM ";
	  private final String MIDDLE = " WHERE (" + config.mysqlKeyField() + ") IN (";
	  private static final String END = ")";
	  private PreparedStatement prepS;
	  private Connection connec;
	  private final ArrayList<FieldValue> fieldVal;
	  private final String tableName;

	  private PollMySQLRunnable(ArrayList<FieldValue> fieldVal, String[] idSet, String tableName) {
		this.tableName = tableName;
		StringBuilder sb = new StringBuilder();
		this.fieldVal = fieldVal;
		sb.append(BEGIN).append(tableName).append(MIDDLE);
		// One placeholder per id.
		for (String id : ids) {
		  sb.append("?").append(",");
		}
		sb.replace(sb.length() - 1, sb.length(), END);
		try {
		  connec = config.newMySQL();
		  this.prepS = connec.prepareStatement(sb.toString());
		  for (int i = 0; i < ids.length; i++) {
			this.prepS.setString(i + 1, ids[i]);
		  }
		} catch (SQLException e) {
		  logger.fatal("FATAL: " + e.getMessage());
		}
	  }

	  @Override
	  public void run() {
		try {
		  int count = index(this.fieldVal, this.prepS.executeQuery());
		  // Adds this run's matches to the table's running total read by getTableCounts. Chunks of
		  // the same table run on other threads, so the update holds the map's lock.
		  synchronized (tableCounts) {
			tableCounts.put(this.tableName, tableCounts.get(this.tableName) + count);
		  }
		} catch (SQLException e) {
		  logger.fatal("FATAL: " + e.getMessage());
		}
	  }
	}
  }

  public int getTableCounts(String table) {
	return tableCounts.get(table);
  }

  public void shutdown() throws SQLException {
	connection.close();
	this.hss.shutdown();
  }
}
