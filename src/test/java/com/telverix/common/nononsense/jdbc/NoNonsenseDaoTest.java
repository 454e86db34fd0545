/*
 * Runs the unsharded and sharded MySQL data source managers and the DAOs built on them against a
 * local MySQL server. The managers get their settings through service discovery, and system
 * properties override those settings in some tests. Every data source is built through create,
 * which bumps the shared CREATED counter, so tests can show that warmed-up managers reuse what
 * they built. The tests cover CRUD and a query timeout, routing by org shard and querying all
 * shards, slave routing, a race on first creation, and a one-connection pool whose failed database
 * switch must return its connection.
 */
package com.telverix.common.nononsense.jdbc;

import static com.telverix.common.TestSupport.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telverix.common.TestSupport;
import com.telverix.common.jdbc.sharding.ShardedDataSourceFactoryTest;
import com.telverix.common.nononsense.jdbc.dao.BaseDao;
import com.telverix.common.nononsense.jdbc.dao.BaseShardedDao;
import com.telverix.servicediscovery.model.KnownService;
import com.telverix.servicediscovery.services.MySQLDBService;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Uninterruptibles;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class NoNonsenseDaoTest {

	/**
	 * Static and shared by all tests, so each test compares its own before and after values rather
	 * than an absolute count.
	 */
	private static final AtomicInteger CREATED = new AtomicInteger();

	private static DataSource create(MySQLDBService service) {
		CREATED.incrementAndGet();
		// The URL names no database, so choosing one is left to the manager's wrapping. The
		// unwrapping in url() shows that wrapping is a DecoratedDataSource.
		return new DriverManagerDataSource("jdbc:mysql://" + service.getAddress() + ":" + service.getPort() + "/?useSSL=false",
				service.getUserName(), service.getPassword());
	}

	private static class MetaManager extends UnShardedDatasourceManager {
		MetaManager() {
			super(KnownService.INTOUCH_META_DB_MYSQL, "telverix_org1");
		}

		@Override
		protected DataSource createDataSource(MySQLDBService dbService) {
			return create(dbService);
		}
	}

	private static class OrgManager extends ShardedDataSourceManager {
		OrgManager() {
			super(KnownService.INTOUCH_DB_MYSQL_MASTER, "telverix_org2");
		}

		@Override
		protected DataSource createDataSource(MySQLDBService dbService) {
			return create(dbService);
		}
	}

	private static class InfoDao extends BaseDao {
		private final MetaManager manager = new MetaManager();

		@Override
		protected UnShardedDatasourceManager getDataSourceManager() {
			return manager;
		}

		Number add(String name, int qty) {
			return insert().withTableName("info").usingGeneratedKeyColumns("id").executeAndReturnKey(ImmutableMap.<String, Object> of("name", name, "qty", qty));
		}

		void setQty(Number id, int qty) {
			update().withTableName("info").withIdColumn("id").execute(ImmutableMap.of("id", id, "qty", qty));
		}

		void remove(Number id) {
			delete().withTableName("info").withIdColumn("id").execute(ImmutableMap.of("id", id));
		}

		Integer qty(String name, boolean useSlave) {
			// useSlave picks the slave data source. When no row matches, the result is null, which
			// the assertion after the delete relies on.
			return queryForObject("SELECT qty FROM info WHERE name = :name", ImmutableMap.of("name", name), Integer.class, useSlave);
		}

		Integer sleep() {
			// SLEEP(3) runs for three seconds, long enough to exceed a one-second query timeout.
			return queryForObject("SELECT SLEEP(3)", Collections.<String, Object> emptyMap(), new SingleColumnRowMapper<Integer>());
		}
	}

	private static class OrgInfoDao extends BaseShardedDao {
		private final OrgManager manager = new OrgManager();

		@Override
		protected ShardedDataSourceManager getDataSourceManager() {
			return manager;
		}

		String name(int orgId) {
			// orgId selects the shard. The query has no filter, and for org 2 it returns "org2".
			return queryForObject(orgId, "SELECT name FROM info", Collections.<String, Object> emptyMap(), String.class);
		}

		List<String> allNames() {
			// Runs the same query on every shard and joins the rows; the test expects three names
			// in all.
			return queryOnAllShards("SELECT name FROM info", Collections.<String, Object> emptyMap(), new SingleColumnRowMapper<String>());
		}
	}

	@BeforeClass
	public static void createOrgDatabases() {
		ShardedDataSourceFactoryTest.createOrgDatabases();
	}

	@Test
	public void anUnshardedDaoWritesAndReadsItsDatabase() {
		InfoDao dao = new InfoDao();
		dao.manager.warmup();
		Number id = dao.add("new", 4);
		dao.setQty(id, 5);
		assertEquals(Integer.valueOf(5), dao.qty("new", false));
		dao.remove(id);
		// After the delete, a read through the slave path sees no row.
		assertNull(dao.qty("new", true));

		// The one-second timeout cancels the three-second sleep. The driver's message must mention
		// the timeout, and the early return is the only way to pass.
		dao.manager.setQueryTimeout(1);
		try {
			dao.sleep();
		} catch (DataAccessException expected) {
			assertTrue(expected.getMessage().contains("cancelled due to timeout"));
			return;
		}
		throw new AssertionError("query timeout not applied");
	}

	@Test
	public void aShardedDaoReachesAnOrgsShardAndAllShards() {
		OrgInfoDao dao = new OrgInfoDao();
		dao.manager.warmup();
		// The snapshot is taken after warmup, so the routing and all-shard calls below must not
		// build any further data sources.
		int created = CREATED.get();
		assertEquals("org2", dao.name(2));
		// Org 2 has no slave service, so master and slave requests give the same data source.
		assertSame(dao.manager.getDataSource(2, false), dao.manager.getDataSource(2, true));
		assertEquals(3, dao.allNames().size());
		assertEquals(created, CREATED.get());
	}

	private static String url(DataSource dataSource) {
		// Unwraps the decorated data source to read the JDBC URL it was built with.
		return ((DriverManagerDataSource) ((DecoratedDataSource) dataSource).getTargetDataSource()).getUrl();
	}

	@Test
	public void slaveReadsGoToTheSlaveService() {
		// The second service is the slave, so master reads use the meta service and slave reads
		// use the sharded master service.
		UnShardedDatasourceManager meta = new UnShardedDatasourceManager(KnownService.INTOUCH_META_DB_MYSQL, KnownService.INTOUCH_DB_MYSQL_MASTER, "telverix_org1") {
			@Override
			protected DataSource createDataSource(MySQLDBService dbService) {
				return create(dbService);
			}
		};
		OrgManager orgs = new OrgManager();
		orgs.slaveService = KnownService.INTOUCH_META_DB_MYSQL;
		System.setProperty("INTOUCH_DB_MYSQL_MASTER.shard1.address", "127.0.0.2");
		try {
			assertTrue(url(meta.getDataSource(false)).startsWith("jdbc:mysql://127.0.0.1:"));
			assertTrue(url(meta.getDataSource(true)).startsWith("jdbc:mysql://127.0.0.2:"));
		} finally {
			System.clearProperty("INTOUCH_DB_MYSQL_MASTER.shard1.address");
		}
		// Once the property is cleared, the org's master resolves to localhost and its slave, the
		// meta service, to 127.0.0.1.
		assertTrue(url(orgs.getDataSource(2, false)).startsWith("jdbc:mysql://localhost:"));
		assertTrue(url(orgs.getDataSource(2, true)).startsWith("jdbc:mysql://127.0.0.1:"));
	}

	@Test
	public void concurrentFirstRequestsShareOneDataSource() throws Exception {
		final CountDownLatch creating = new CountDownLatch(2);
		final UnShardedDatasourceManager meta = new UnShardedDatasourceManager(KnownService.INTOUCH_META_DB_MYSQL, "telverix_org1") {
			@Override
			protected DataSource createDataSource(MySQLDBService dbService) {
				// Same handshake as in the Mongo race: each creator waits up to 500 ms for a
				// second creator. A serialized manager lets only one through, and the other thread
				// gets the cached data source.
				creating.countDown();
				Uninterruptibles.awaitUninterruptibly(creating, 500, TimeUnit.MILLISECONDS);
				return create(dbService);
			}
		};
		final AtomicReference<DataSource> other = new AtomicReference<DataSource>();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				other.set(meta.getDataSource(false));
			}
		});
		System.setProperty("INTOUCH_META_DB_MYSQL.meta.port", "3399");
		try {
			thread.start();
			DataSource dataSource = meta.getDataSource(false);
			thread.join();
			assertSame(dataSource, other.get());
		} finally {
			System.clearProperty("INTOUCH_META_DB_MYSQL.meta.port");
		}
	}

	@Test
	public void aFailedDatabaseSwitchGivesTheConnectionBack() throws SQLException {
		// A pool of exactly one connection with a three-second checkout timeout. If the first
		// failed switch kept the connection, the second getConnection would time out with a
		// message that lacks the database name, and the assertion would fail.
		ComboPooledDataSource pool = TestSupport.pool("");
		pool.setMinPoolSize(1);
		pool.setMaxPoolSize(1);
		pool.setCheckoutTimeout(3000);
		DecoratedDataSource dataSource = new DecoratedDataSource(pool);
		try {
			dataSource.setDbForThread("telverix_no_such_db");
			for (int i = 0; i < 2; i++) {
				try {
					dataSource.getConnection();
					fail("switched to a database that does not exist");
				} catch (SQLException expected) {
					assertTrue(expected.getMessage(), expected.getMessage().contains("telverix_no_such_db"));
				}
			}
		} finally {
			pool.close();
		}
	}
}
