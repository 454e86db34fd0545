package com.telverix.common;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.telverix.common.io.PropertiesUtil;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The local MariaDB and log capture, for the tests.
 */
public final class TestSupport {

	/**
	 * Loaded when the class initialises. A failed load becomes unchecked, so the first use of this
	 * class fails.
	 */
	public static final Properties MARIADB = load("mariadb.properties");

	private TestSupport() {
	}

	private static Properties load(String resource) {
		try {
			return PropertiesUtil.loadPropertiesFromClasspath(resource);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * @return a data source on the local MariaDB with the given default database
	 */
	public static DriverManagerDataSource dataSource(String database) {
		// The url setting is joined straight to the database name. Passing "" leaves no default
		// database.
		return new DriverManagerDataSource(MARIADB.getProperty("url") + database + "?useSSL=false",
				MARIADB.getProperty("user"), MARIADB.getProperty("password"));
	}

	/**
	 * @return a c3p0 pool on the local MariaDB with the given default database
	 */
	public static ComboPooledDataSource pool(String database) {
		ComboPooledDataSource pool = new ComboPooledDataSource();
		pool.setJdbcUrl(MARIADB.getProperty("url") + database + "?useSSL=false");
		pool.setUser(MARIADB.getProperty("user"));
		pool.setPassword(MARIADB.getProperty("password"));
		return pool;
	}

	/**
	 * Runs the statements on the local MariaDB
	 */
	public static JdbcTemplate execute(String... statements) {
		// No default database is selected, so statements must qualify their tables.
		// DriverManagerDataSource opens a fresh connection for each statement, so session settings
		// do not carry over to the next one.
		JdbcTemplate jdbc = new JdbcTemplate(dataSource(""));
		for (String statement : statements) {
			jdbc.execute(statement);
		}
		return jdbc;
	}

	/**
	 * Sets the level of the logger of the class and captures what it logs
	 */
	public static ListAppender<ILoggingEvent> capture(Class<?> loggerClass, Level level) {
		Logger logger = (Logger) LoggerFactory.getLogger(loggerClass);
		logger.setLevel(level);
		// Detaching earlier appenders and turning additivity off means a repeated capture replaces
		// the last one. Only the new list receives events.
		logger.detachAndStopAllAppenders();
		ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
		// A ListAppender that has not been started ignores the events given to it.
		appender.start();
		logger.setAdditive(false);
		logger.addAppender(appender);
		return appender;
	}

	/**
	 * @return the level and message of each captured line, as {@code "LEVEL message"}
	 */
	public static List<String> lines(ListAppender<ILoggingEvent> appender) {
		List<String> lines = Lists.newArrayList();
		for (ILoggingEvent event : appender.list) {
			// The formatted message has its arguments filled in. The level prints as its name,
			// e.g. "INFO".
			lines.add(event.getLevel() + " " + event.getFormattedMessage());
		}
		return lines;
	}
}
