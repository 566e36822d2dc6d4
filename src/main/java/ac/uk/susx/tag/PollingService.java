package ac.uk.susx.tag;

import ac.uk.susx.tag.cleanup.ClearMySQLTables;
import ac.uk.susx.tag.communication.MySQLtoSolrDataImport;
import ac.uk.susx.tag.communication.SolrtoMySQL;
import ac.uk.susx.tag.configuration.Configuration;
import ac.uk.susx.tag.utils.PollingServiceException;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * The polling service: imports the Solr documents matching a query into the MySQL input tables,
 * polls the field-value tables to index their field values back into Solr, then clears the MySQL
 * tables. Arguments: the config file, the Solr query, then any filter queries.
 */
public class PollingService {

  public static void main(String[] args) throws PollingServiceException, SQLException {
	Configuration config = new Configuration().parseConfigFile(args[0]);
	SolrtoMySQL smc = new SolrtoMySQL(config);
	smc.query(args[1], Arrays.copyOfRange(args, 2, args.length));
	MySQLtoSolrDataImport msdi = new MySQLtoSolrDataImport(smc.getIds(), config);
	msdi.poll();
	smc.shutdown();
	msdi.shutdown();
	new ClearMySQLTables(config).clear();
  }
}
