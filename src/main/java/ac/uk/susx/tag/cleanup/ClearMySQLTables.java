package ac.uk.susx.tag.cleanup;

import ac.uk.susx.tag.configuration.Configuration;
import ac.uk.susx.tag.utils.PollingServiceException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Deletes every row from the field-value tables, then from the MySQL input tables, over one
 * connection. clear() closes that connection, also when it fails, so a second call needs init()
 * first.
 */
public class ClearMySQLTables {

  private static Logger logger = Logger.getLogger(ClearMySQLTables.class.getName());
  private static final String ERROR_MESSAGE = "The polling service failed when attempting to clear the MySQL tables of records.";

  private Connection connection;
  private static final String STMNT = "DELETE FROM ";
  private final Configuration config;

  public ClearMySQLTables(Configuration config) {
	this.config = config;
	try {
	  init();
	} catch (SQLException e) {
	  logger.debug(e.getMessage());
	  e.printStackTrace();
	}
  }

  public void clear() throws PollingServiceException {

	// Clear fieldvalue tables first.
	try {
	  // Each DELETE is committed on its own, so a failure partway leaves the tables already
	  // processed empty.
	  for (String table : config.fieldValTables()) {
		String strStmnt = STMNT + table;
		Statement st = this.connection.createStatement();
		st.execute(strStmnt);
		st.close();
		this.connection.commit();
	  }
	  // Then clear original.

	  for (String table : config.mysqlInputTables()) {
		String strStmnt = STMNT + table;
		Statement st = this.connection.createStatement();
		st.execute(strStmnt);
		st.close();
		this.connection.commit();
	  }
	  this.connection.close();
	} catch (SQLException e) {
	  logger.debug(e.getMessage());
	  try {
		this.connection.close();
	  } catch (SQLException e1) {
		logger.debug(e1.getMessage());
	  }
	  throw new PollingServiceException(ERROR_MESSAGE);
	}
  }

  public void init() throws SQLException {
	this.connection = config.newMySQL();
  }
}
