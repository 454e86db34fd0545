/*
 * Runs a small end-to-end demo of the slave-transaction tracker on the local MariaDB. It first
 * runs the schema script over a connection with no default database, then points the same data
 * source at the slave_transactions database. It then takes the tracker from a Spring context
 * scanned from the transaction library, records two transactions under one type and prints them
 * back by type and by ref id.
 */
package com.telverix.common.example;

import com.telverix.common.io.PropertiesUtil;
import com.telverix.common.sql.SqlUtil;
import com.telverix.common.transactionlibrary.controller.api.SlaveTransactionTracker;
import com.telverix.common.transactionlibrary.entity.SlaveTransaction;

import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Example: records two transactions with the slave-transaction tracker on the local MariaDB
 * (settings in mariadb.properties) and reads them back by type and by ref id.
 */
public class SlaveTransactionExample {

	public static void main(String[] args) throws Exception {
		Properties mariadb = PropertiesUtil.loadPropertiesFromClasspath("mariadb.properties");
		// No database name follows the configured URL yet, so the script's statements run before
		// any default database exists; "?useSSL=false" is appended as the query string.
		DriverManagerDataSource dataSource = new DriverManagerDataSource(mariadb.getProperty("url") + "?useSSL=false",
				mariadb.getProperty("user"), mariadb.getProperty("password"));
		for (String statement : SqlUtil.getSqlStatementsFromResource("slave_transactions.sql")) {
			new JdbcTemplate(dataSource).execute(statement);
		}
		// The database name is concatenated straight onto the url property, so that property must
		// end where a database name can follow; later connections then default to
		// slave_transactions.
		dataSource.setUrl(mariadb.getProperty("url") + "slave_transactions?useSSL=false");

		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.telverix.common.transactionlibrary");
		try {
			SlaveTransactionTracker tracker = context.getBean(SlaveTransactionTracker.class);
			// The same data source is given for both arguments, so every call the tracker makes
			// goes to slave_transactions.
			tracker.setDataSources(dataSource, dataSource);

			// Seconds since the epoch modulo one million, so the id stays below 1000000 and
			// changes each second: 1700000123456 ms gives 1700000123 s, and then 123. Two runs in
			// the same second get the same ids.
			int refId = (int) (System.currentTimeMillis() / 1000 % 1000000);
			tracker.addSlaveTransaction(refId, 1, "points");
			tracker.addSlaveTransaction(refId + 1, 1, "points");

			for (SlaveTransaction transaction : tracker.getAllTransactionByType(1, "points")) {
				System.out.println("by type:   id " + transaction.getId() + ", ref " + transaction.getRefId() + ", at " + transaction.getLastUpdatedOn());
			}
			// Reads back only the first of the two recorded transactions, found by its ref id,
			// type 1 and "points".
			SlaveTransaction transaction = tracker.getTransaction(refId, 1, "points");
			System.out.println("by ref id: id " + transaction.getId() + ", ref " + transaction.getRefId() + ", type " + transaction.getTypeId());
		} finally {
			// Closing in finally shuts the context's beans down even when a tracker call throws.
			context.close();
		}
	}
}
