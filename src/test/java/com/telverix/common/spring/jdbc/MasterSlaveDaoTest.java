/*
 * Tests that DAOs built on the master/slave, read/write and sharded base classes send each call to
 * the expected database, checked by asking MySQL for the current database name. The static master
 * and slave pools are opened once for the class and closed after all tests. Each test wraps a
 * target DAO in an AspectJ subclass proxy and, where nested calls matter, stores that proxy in the
 * target's self field so an inner call passes through the advice again. The sharded test instead
 * builds a Spring context whose factories name databases by prefix plus org id, and sets org_id in
 * the MDC before each pair of calls.
 */
package com.telverix.common.spring.jdbc;

import static com.telverix.common.TestSupport.execute;
import static com.telverix.common.TestSupport.pool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telverix.common.jdbc.CloseableDataSource;
import com.telverix.common.jdbc.CloseableLazyLoggingPooledDataSource;
import com.telverix.common.jdbc.sharding.DatabaseNameFormatter;
import com.telverix.common.jdbc.sharding.ShardedDataSourceFactory;
import com.telverix.common.jdbc.sharding.ShardedDataSourceFactoryTest;
import com.telverix.common.spring.transaction.ProxyTransactionInterceptor;

import java.lang.reflect.UndeclaredThrowableException;

import org.aopalliance.aop.Advice;
import org.aspectj.lang.ProceedingJoinPoint;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.MDC;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionInterceptor;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class MasterSlaveDaoTest {

	/**
	 * Master points at telverix_org1 and slave at telverix_org2, so the name SELECT DATABASE()
	 * returns shows which source served a call.
	 */
	private static CloseableDataSource master, slave;

	/** Methods whose name starts with "read" use the slave */
	private static final DataSourceChoosingStrategy BY_NAME = new DataSourceChoosingStrategy() {
		@Override
		public boolean shouldUseSlave(ProceedingJoinPoint pjp) {
			// Only the name of the intercepted method counts, so writeDatabase goes to master even
			// though its body calls readDatabase.
			return pjp.getSignature().getName().startsWith("read");
		}
	};

	@BeforeClass
	public static void createDatabases() {
		ShardedDataSourceFactoryTest.createOrgDatabases();
		// The sharded test's slave factory needs telverix_slave1 for org 1; telverix_slave2 is
		// created in that test itself.
		execute("CREATE DATABASE IF NOT EXISTS telverix_slave1");
		master = new CloseableLazyLoggingPooledDataSource(pool("telverix_org1"));
		slave = new CloseableLazyLoggingPooledDataSource(pool("telverix_org2"));
	}

	@AfterClass
	public static void close() throws Exception {
		master.close();
		slave.close();
		// Clears the org_id the sharded test left in the MDC so it cannot leak into later tests on
		// the same thread.
		MDC.clear();
	}

	public static class MasterSlaveDao extends MasterSlaveBaseDaoImpl<Object> {
		/**
		 * Holds the proxy; calls made through it run the aspect again, while calls on this do not.
		 */
		private MasterSlaveDao self;

		public MasterSlaveDao init() {
			setMasterDataSource(master);
			setSlaveDataSource(slave);
			// Each interceptor binds its transaction manager to one pool, and
			// AnnotationTransactionAttributeSource reads the @Transactional flags of the methods.
			setMasterTransactionInterceptor(new TransactionInterceptor(new DataSourceTransactionManager(master), new AnnotationTransactionAttributeSource()));
			setSlaveTransactionInterceptor(new TransactionInterceptor(new DataSourceTransactionManager(slave), new AnnotationTransactionAttributeSource()));
			setDataSourceChoosingStrategy(BY_NAME);
			return this;
		}

		public String readDatabase() {
			return jdbc().getJdbcOperations().queryForObject("SELECT DATABASE()", String.class);
		}

		public String writeDatabase() {
			// The inner call is made on this, so no advice runs for it and the master chosen for
			// writeDatabase stays in force.
			return readDatabase();
		}

		public String readNested() {
			// The outer call picks the slave by name; the test expects telverix_org2 here, so the
			// nested writeDatabase keeps the outer choice instead of switching to master.
			return self.writeDatabase();
		}

		@Transactional
		public boolean writeInTransaction() {
			// True only when a transaction on master has bound its connection to the current
			// thread.
			return TransactionSynchronizationManager.hasResource(master);
		}

		@Transactional(readOnly = true)
		public boolean readInTransaction() {
			return TransactionSynchronizationManager.hasResource(slave);
		}
	}

	/**
	 * The class-level readOnly flag is the default for methods that carry no annotation of their
	 * own, such as classDefault.
	 */
	@Transactional(readOnly = true)
	public static class ReadWriteDao extends ReadWriteBaseDaoImpl<Object> {
		private ReadWriteDao self;

		public String classDefault() {
			return jdbc().getJdbcOperations().queryForObject("SELECT DATABASE()", String.class);
		}

		@Transactional
		public String write() {
			return classDefault();
		}

		@Transactional(readOnly = false)
		public String writeNested() {
			// classDefault is read-only by its class default, yet the test expects telverix_org1,
			// so the nested call keeps the outer write choice.
			return self.classDefault();
		}
	}

	/**
	 * With no annotation anywhere, the choice follows setWriteDefault: false gives the read
	 * source, true the write source.
	 */
	public static class UnannotatedDao extends ReadWriteBaseDaoImpl<Object> {
		public String database() {
			return jdbc().getJdbcOperations().queryForObject("SELECT DATABASE()", String.class);
		}
	}

	public static class ShardedDao extends ShardedMasterSlaveBaseDaoImpl<Object> {
		public String readDatabase() {
			return jdbc().getJdbcOperations().queryForObject("SELECT DATABASE()", String.class);
		}

		public String writeDatabase() {
			return readDatabase();
		}
	}

	@Configuration
	@EnableAspectJAutoProxy(proxyTargetClass = true)
	public static class ShardedConfig {
		private static ShardedDataSourceFactory factory(final String prefix) {
			ShardedDataSourceFactory factory = new ShardedDataSourceFactory(prefix, null, "unused");
			factory.setDatasourceProperties(ShardedDataSourceFactoryTest.POOL);
			// Names the database as prefix plus org id, e.g. "telverix_slave" and org 2 give
			// telverix_slave2.
			factory.setDatabaseNameFormatter(new DatabaseNameFormatter() {
				@Override
				public String getDatabaseName(int orgId) {
					return prefix + orgId;
				}
			});
			return factory;
		}

		@Bean
		public ShardedDataSourceFactory masterFactory() {
			return factory("telverix_org");
		}

		@Bean
		public ShardedDataSourceFactory slaveFactory() {
			return factory("telverix_slave");
		}

		@Bean
		public ShardedMasterSlaveBaseDaoImpl.ShardedMasterSlaveBaseDaoAspect aspect() {
			return new ShardedMasterSlaveBaseDaoImpl.ShardedMasterSlaveBaseDaoAspect();
		}

		@Bean
		public ShardedDao shardedDao() {
			ShardedDao dao = new ShardedDao();
			// Inside a @Configuration class these calls return the factory beans Spring already
			// manages, not new factories.
			dao.setMasterDataSourceManger(masterFactory());
			dao.setSlaveDataSourceManager(slaveFactory());
			dao.setDataSourceChoosingStrategy(BY_NAME);
			return dao;
		}
	}

	/**
	 * Builds a subclass proxy of the target with the aspect's advisors added first and the extra
	 * advices after them.
	 */
	private static <T> T proxy(T target, Class<?> aspect, Advice... advices) {
		AspectJProxyFactory factory = new AspectJProxyFactory(target);
		factory.setProxyTargetClass(true);
		factory.addAspect(aspect);
		for (Advice advice : advices) {
			factory.addAdvice(advice);
		}
		return factory.getProxy();
	}

	@Test
	public void theStrategyChoosesMasterOrSlaveAndNestedCallsKeepIt() {
		MasterSlaveDao target = new MasterSlaveDao().init();
		MasterSlaveDao dao = proxy(target, MasterSlaveBaseDaoImpl.MasterSlaveBaseDaoAspect.class, new ProxyTransactionInterceptor());
		// Set after proxying, because the proxy only exists once the target is wrapped.
		target.self = dao;
		assertEquals("telverix_org2", dao.readDatabase());
		assertEquals("telverix_org1", dao.writeDatabase());
		assertEquals("telverix_org2", dao.readNested());
		// The write method runs in a master transaction and the read-only one in a slave
		// transaction, so each reaches its own interceptor.
		assertTrue(dao.writeInTransaction());
		assertTrue(dao.readInTransaction());
	}

	@Test
	public void theTransactionalFlagChoosesReadOrWrite() {
		ReadWriteDao target = new ReadWriteDao();
		target.setReadDataSource(slave);
		target.setWriteDataSource(master);
		ReadWriteDao dao = proxy(target, ReadWriteBaseDaoImpl.ReadWriteBaseDaoAspect.class);
		target.self = dao;
		assertEquals("telverix_org2", dao.classDefault());
		assertEquals("telverix_org1", dao.write());
		assertEquals("telverix_org1", dao.writeNested());

		UnannotatedDao unannotated = new UnannotatedDao();
		unannotated.setReadDataSource(slave);
		unannotated.setWriteDataSource(master);
		UnannotatedDao proxy = proxy(unannotated, ReadWriteBaseDaoImpl.ReadWriteBaseDaoAspect.class);
		assertEquals("telverix_org2", proxy.database());
		// The proxy delegates to this same target, so the changed default is seen by the very next
		// call.
		unannotated.setWriteDefault(true);
		assertEquals("telverix_org1", proxy.database());
	}

	@Test
	public void theOrgAndTheStrategyChooseTheShardedDataSource() {
		execute("CREATE DATABASE IF NOT EXISTS telverix_slave2");
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ShardedConfig.class);
		try {
			ShardedDao dao = context.getBean(ShardedDao.class);
			// Org 1 maps writes to telverix_org1 and reads to telverix_slave1; changing the MDC
			// value alone switches both to org 2.
			MDC.put("org_id", "1");
			assertEquals("telverix_org1", dao.writeDatabase());
			assertEquals("telverix_slave1", dao.readDatabase());
			MDC.put("org_id", "2");
			assertEquals("telverix_org2", dao.writeDatabase());
			assertEquals("telverix_slave2", dao.readDatabase());
		} finally {
			context.close();
		}
	}

	public static class Plain {
		@Transactional
		public boolean inTransaction() {
			return TransactionSynchronizationManager.isActualTransactionActive();
		}
	}

	@Test
	public void proxyTransactionInterceptorFallsBackToTheDefaultOrRefuses() {
		ProxyFactory factory = new ProxyFactory(new Plain());
		factory.setProxyTargetClass(true);
		// With a default interceptor and no master/slave aspect, the call runs in a transaction on
		// master.
		factory.addAdvice(new ProxyTransactionInterceptor().setDefaultTransactionInterceptor(
				new TransactionInterceptor(new DataSourceTransactionManager(master), new AnnotationTransactionAttributeSource())));
		assertTrue(((Plain) factory.getProxy()).inTransaction());

		factory = new ProxyFactory(new Plain());
		factory.setProxyTargetClass(true);
		// Without a default, the interceptor throws the checked IllegalAccessException; as
		// inTransaction declares none, the proxy wraps it in UndeclaredThrowableException.
		factory.addAdvice(new ProxyTransactionInterceptor());
		try {
			((Plain) factory.getProxy()).inTransaction();
		} catch (UndeclaredThrowableException expected) {
			assertTrue(expected.getCause() instanceof IllegalAccessException);
			// Returning here leaves the AssertionError below for the case where no exception was
			// thrown.
			return;
		}
		throw new AssertionError("no interceptor, yet the call went through");
	}
}
