/*
 * Tests the sharded and single data source factories on the local MariaDB, which holds two org
 * databases with one info row each. The org id in the SLF4J MDC picks the shard and the database.
 * A system property giving shard1 another address makes the factory build a new pool there and
 * close the old one. After each test, the MDC and that property are cleared.
 */
package com.telverix.common.jdbc.sharding;

import static com.telverix.common.TestSupport.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.MDC;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DelegatingDataSource;

public class ShardedDataSourceFactoryTest {

	/** c3p0 pool settings, and a JDBC parameter */
	public static final Map<String, String> POOL = ImmutableMap.<String, String> builder().put("minPoolSize", "1")
			.put("maxPoolSize", "3").put("acquireIncrement", "1").put("idleConnectionTestPeriod", "60")
			.put("numHelperThreads", "2").put("maxStatements", "0").put("maxAdministrativeTaskTime", "0")
			.put("maxConnectionAge", "600").put("unreturnedConnectionTimeout", "0").put("preferredTestQuery", "SELECT 1")
			.put("jdbc.useSSL", "false").build();

	/**
	 * Spring configuration with one sharded factory bean whose formatter maps an org id to a
	 * database name: 1 gives telverix_org1.
	 */
	@Configuration
	public static class Config {
		@Bean
		public ShardedDataSourceFactory orders() {
			ShardedDataSourceFactory factory = new ShardedDataSourceFactory("orders", null, "unused");
			factory.setDatasourceProperties(POOL);
			factory.setDatabaseNameFormatter(new DatabaseNameFormatter() {
				@Override
				public String getDatabaseName(int orgId) {
					return "telverix_org" + orgId;
				}
			});
			return factory;
		}
	}

	/**
	 * Each org database's info table is dropped and recreated, so each run starts with one row
	 * named org1 or org2.
	 */
	@BeforeClass
	public static void createOrgDatabases() {
		for (int org = 1; org <= 2; org++) {
			execute("CREATE DATABASE IF NOT EXISTS telverix_org" + org, "DROP TABLE IF EXISTS telverix_org" + org + ".info",
					"CREATE TABLE telverix_org" + org + ".info (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), qty INT)",
					"INSERT INTO telverix_org" + org + ".info (name, qty) VALUES ('org" + org + "', " + org + ")");
		}
	}

	@After
	public void clear() {
		MDC.clear();
		// Clearing the address keeps a moved shard1 from leaking into later tests.
		System.clearProperty("INTOUCH_DB_MYSQL_MASTER.shard1.address");
	}

	/**
	 * Reads the single row, so the name shows which org database a source reaches.
	 */
	private static String name(DataSource dataSource) {
		return new JdbcTemplate(dataSource).queryForObject("SELECT name FROM info", String.class);
	}

	/**
	 * Unwraps two DelegatingDataSource layers to reach the c3p0 pool; the casts fail if the
	 * factory wraps its pools differently.
	 */
	private static ComboPooledDataSource pool(DataSource dataSource) {
		DelegatingDataSource shard = (DelegatingDataSource) ((DelegatingDataSource) dataSource).getTargetDataSource();
		return (ComboPooledDataSource) shard.getTargetDataSource();
	}

	private static String jdbcUrl(DataSource dataSource) {
		return pool(dataSource).getJdbcUrl();
	}

	@Test
	public void theMdcOrgChoosesItsShardAndDatabase() throws Exception {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class);
		try {
			DataSourceFactory factory = context.getBean(DataSourceFactory.class);
			MDC.put("org_id", "1");
			DataSource org1 = factory.getDataSource();
			assertEquals("org1", name(org1));
			assertEquals("telverix_org1", factory.getSchemaName());
			// Org 1 is on shard1, reached at 127.0.0.1.
			assertEquals("jdbc:mysql://127.0.0.1:3306/telverix_org1?useSSL=false", jdbcUrl(org1));

			MDC.put("org_id", "2");
			DataSource org2 = factory.getDataSource();
			assertEquals("org2", name(org2));
			assertEquals("telverix_org2", factory.getSchemaName());
			// Org 2's shard is reached at localhost.
			assertTrue(jdbcUrl(org2).startsWith("jdbc:mysql://localhost:3306/"));
			// Four attempts, one more than maxPoolSize 3, must each be refused while the MDC names
			// org 2; the 3-second checkout timeout bounds any wait should the pool run out.
			pool(org1).setCheckoutTimeout(3000);
			for (int i = 0; i <= pool(org1).getMaxPoolSize(); i++) {
				try {
					org1.getConnection();
					fail("org 2 given a connection of org 1's shard");
				} catch (IllegalStateException expected) {
					// The message names org 2's shard2 and the pool's shard1.
					assertEquals("Shard for org 2 shard2 does not match datasource shard shard1", expected.getMessage());
				}
			}

			MDC.put("org_id", "1");
			// Unchanged settings return the same cached data source.
			assertSame(org1, factory.getDataSource());
			System.setProperty("INTOUCH_DB_MYSQL_MASTER.shard1.address", "127.0.0.2");
			DataSource moved = factory.getDataSource();
			assertNotSame(org1, moved);
			assertEquals("jdbc:mysql://127.0.0.2:3306/telverix_org1?useSSL=false", jdbcUrl(moved));
			assertEquals("org1", name(moved));
			try {
				org1.getConnection();
				fail("the old pool of shard1 is still open");
			} catch (SQLException expected) {
			}
		} finally {
			context.close();
		}
	}

	@Test
	public void aSingleFactoryServesAnUnshardedService() {
		// Without a Spring context, init is called by hand before use and close after. The extra
		// jdbc.connectTimeout setting shows up as a parameter after "?" in the URL.
		SingleC3p0DataSourceFactory factory = new SingleC3p0DataSourceFactory("INTOUCH_META_DB_MYSQL", "telverix_org2");
		factory.setDatasourceProperties(ImmutableMap.<String, String> builder().putAll(POOL).put("jdbc.connectTimeout", "3000").build());
		factory.init();
		try {
			assertEquals("org2", name(factory.getDataSource()));
			assertEquals("telverix_org2", factory.getSchemaName());
			assertTrue(jdbcUrl(factory.getDataSource()).startsWith("jdbc:mysql://127.0.0.1:3306/telverix_org2?"));
		} finally {
			factory.close();
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void anUnknownServiceIsRefused() {
		// An unknown service name is refused at construction with IllegalArgumentException.
		new SingleC3p0DataSourceFactory("NO_SUCH_SERVICE", "x");
	}
}
