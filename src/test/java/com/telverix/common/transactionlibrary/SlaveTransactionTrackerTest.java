/*
 * Runs slave_transactions.sql against MySQL, empties both tables, then starts a Spring context
 * over the transactionlibrary package to get the tracker and its DAO. Four transactions are added
 * and then looked up by type, date, reference id and latest entry. Last, a duplicate type row is
 * inserted to check that adding a transaction refuses an ambiguous type name.
 */
package com.telverix.common.transactionlibrary;

import static com.telverix.common.TestSupport.dataSource;
import static com.telverix.common.TestSupport.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telverix.common.sql.SqlUtil;
import com.telverix.common.transactionlibrary.controller.api.SlaveTransactionTracker;
import com.telverix.common.transactionlibrary.dao.api.SlaveTransactionDao;
import com.telverix.common.transactionlibrary.entity.SlaveTransaction;

import java.util.List;

import javax.sql.DataSource;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class SlaveTransactionTrackerTest {

	@Test
	public void recordsAndFindsTransactions() {
		JdbcTemplate jdbc = execute(SqlUtil.getSqlStatementsFromResource("slave_transactions.sql"));
		jdbc.execute("DELETE FROM slave_transactions.slave_trackers");
		jdbc.execute("DELETE FROM slave_transactions.transaction_types");
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.telverix.common.transactionlibrary");
		try {
			SlaveTransactionTracker tracker = context.getBean(SlaveTransactionTracker.class);
			DataSource dataSource = dataSource("slave_transactions");
			// One data source serves both roles, so reads see the rows just written.
			tracker.setDataSources(dataSource, dataSource);

			// The first call stores "points" as a type row; later calls reuse it, and the
			// five-argument form adds none, so the count below is 1.
			Long first = tracker.addSlaveTransaction(101, 1, "points");
			tracker.addSlaveTransaction(102, 1, "points");
			tracker.addSlaveTransaction(103, 1, 99, 5, "by id");
			tracker.addSlaveTransaction(104, 2, "points");

			assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT count(*) FROM slave_transactions.transaction_types", Integer.class));
			List<SlaveTransaction> points = tracker.getAllTransactionByType(1, "points");
			assertEquals(2, points.size());
			assertEquals(first.intValue(), points.get(0).getId());
			// The three-argument form stores -1 as the client id.
			assertEquals(-1, points.get(0).getClientId());
			// A time at 13:00 today still finds all three rows added today with 1, while yesterday
			// finds none.
			assertEquals(3, tracker.getAllTransactionByDate(1, LocalDate.now().toDateTimeAtStartOfDay().plusHours(13).toDate()).size());
			assertEquals(0, tracker.getAllTransactionByDate(1, LocalDate.now().minusDays(1).toDate()).size());
			SlaveTransaction second = tracker.getTransaction(102, 1, "points");
			assertEquals(102, second.getRefId());
			assertTrue(second.getLastUpdatedOn() != null);
			assertNull(tracker.getTransaction(102, 2, "points"));
			assertTrue(tracker.getAllTransactionByType(1, "unknown").isEmpty());
			SlaveTransactionDao dao = context.getBean(SlaveTransactionDao.class);
			// The latest transaction for 2 is 104; for 3, where nothing was added, the result is
			// null.
			assertEquals(104, dao.findLatestTransaction(2, points.get(0).getTypeId()).getRefId());
			assertNull(dao.findLatestTransaction(3, points.get(0).getTypeId()));

			// A second "points" row makes the name ambiguous; adding then throws
			// IllegalArgumentException and inserts no further type row.
			jdbc.execute("INSERT INTO slave_transactions.transaction_types (transaction_type) VALUES ('points')");
			try {
				tracker.addSlaveTransaction(105, 1, "points");
				fail("a type stored twice was taken for a new one");
			} catch (IllegalArgumentException expected) {
				assertEquals(Integer.valueOf(2), jdbc.queryForObject("SELECT count(*) FROM slave_transactions.transaction_types", Integer.class));
			}
			// Removes the duplicate type row, leaving only the first one.
			jdbc.execute("DELETE FROM slave_transactions.transaction_types WHERE id > " + points.get(0).getTypeId());
		} finally {
			context.close();
		}
	}
}
