/*
 * Tests the data source wrapper over a c3p0 pool on the local MariaDB. Each query is logged by
 * QueryLogger, laid out one clause a line and followed by its arguments. Listeners passed in see
 * every query, and close shuts the underlying pool.
 */
package com.telverix.common.jdbc;

import static com.telverix.common.TestSupport.pool;
import static com.telverix.common.TestSupport.capture;
import static com.telverix.common.TestSupport.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.telverix.common.sql.QueryLogger;
import com.telverix.common.sql.QueryTimer;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Timer;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class CloseableLazyLoggingPooledDataSourceTest {

	@Test
	public void queriesAreLoggedFormatted() throws Exception {
		// TRACE lets both the SQL line and the DEBUG summary be captured.
		ListAppender<ILoggingEvent> log = capture(QueryLogger.class, Level.TRACE);
		CloseableLazyLoggingPooledDataSource dataSource = new CloseableLazyLoggingPooledDataSource(pool("mysql"));
		try {
			// The literal 'a  b' holds two spaces to show that quoted text keeps its spacing.
			assertEquals(Integer.valueOf(3), new JdbcTemplate(dataSource).queryForObject(
					"select count(*) from (select 1 union select 2 union select 3) t where 'a  b' = ?", Integer.class, "a  b"));
		} finally {
			dataSource.close();
		}
		// The log reads "SQL" plus the formatted statement. Clause words such as from, union and
		// where start indented lines, the select after "(" starts one too, and the bound argument
		// follows in brackets.
		assertEquals("TRACE SQL\n    select count(*)\n    from (\n    select 1\n    union\n    select 2\n    union\n"
				+ "    select 3) t\n    where 'a  b' = ?\n[a  b]", lines(log).get(0));
		// The second line reports a count of queries and a time in milliseconds.
		assertTrue(lines(log).get(1).matches("DEBUG 1 query\\(s\\) in \\d+ ms"));
	}

	@Test
	public void listenersTimeEachQueryAndCloseClosesThePool() throws Exception {
		Timer timer = Metrics.newTimer(getClass(), "queries", TimeUnit.MILLISECONDS, TimeUnit.SECONDS);
		ComboPooledDataSource pool = pool("mysql");
		CloseableLazyLoggingPooledDataSource dataSource = new CloseableLazyLoggingPooledDataSource(pool, new QueryTimer(timer));
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		jdbc.queryForObject("select 1", Integer.class);
		jdbc.queryForObject("select 2", Integer.class);
		// Two queries give a count of two, one timing per query.
		assertEquals(2, timer.count());

		// close must also close the pool, so getConnection on it throws SQLException; reaching the
		// line after the catch fails the test.
		dataSource.close();
		try {
			pool.getConnection();
		} catch (SQLException expected) {
			return;
		}
		throw new AssertionError("pool still open after close()");
	}
}
