/*
 * Wraps a c3p0 pool so that every query passes through datasource-proxy listeners, with
 * QueryLogger always first. Calls then travel from this delegator through a
 * LazyConnectionDataSourceProxy and a ProxyDataSource to the pool. The pool is also kept directly,
 * so close can shut it down past the wrapper chain.
 */
package com.telverix.common.jdbc;

import com.telverix.common.sql.QueryLogger;
import com.mchange.v2.c3p0.PooledDataSource;

import java.io.IOException;
import java.sql.SQLException;

import net.ttddyy.dsproxy.listener.ChainListener;
import net.ttddyy.dsproxy.listener.QueryExecutionListener;
import net.ttddyy.dsproxy.support.ProxyDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DelegatingDataSource;
import org.springframework.jdbc.datasource.LazyConnectionDataSourceProxy;

public class CloseableLazyLoggingPooledDataSource extends DelegatingDataSource implements CloseableDataSource {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(CloseableLazyLoggingPooledDataSource.class);

	/**
	 * This is kept separately because the delegate chain gives no access to the pool's close or
	 * its name.
	 */
	private final PooledDataSource rootDataSource;

	public CloseableLazyLoggingPooledDataSource(PooledDataSource rootDataSource) {
		LOGGER.debug("Creating datasource: {}",
				rootDataSource.getDataSourceName());
		this.rootDataSource = rootDataSource;

		ProxyDataSource proxyDataSource = new ProxyDataSource();
		proxyDataSource.setDataSource(rootDataSource);
		proxyDataSource.setListener(new QueryLogger());
		// The lazy proxy is outermost, so a pooled connection is taken, and seen by the listeners,
		// only when a statement actually needs it.
		setTargetDataSource(new LazyConnectionDataSourceProxy(proxyDataSource));
	}

	public CloseableLazyLoggingPooledDataSource(PooledDataSource rootDataSource,
			QueryExecutionListener... queryExecutionListeners) {
		LOGGER.debug("Creating datasource: {}",
				rootDataSource.getDataSourceName());
		this.rootDataSource = rootDataSource;

		ProxyDataSource proxyDataSource = new ProxyDataSource();
		proxyDataSource.setDataSource(rootDataSource);
		// Listeners run in chain order: QueryLogger first, then the extra listeners in argument
		// order. An empty varargs array leaves QueryLogger alone.
		ChainListener chainListener = new ChainListener();
		chainListener.addListener(new QueryLogger());
		for (QueryExecutionListener listener : queryExecutionListeners)
			chainListener.addListener(listener);
		proxyDataSource.setListener(chainListener);
		setTargetDataSource(new LazyConnectionDataSourceProxy(proxyDataSource));
	}

	@Override
	public void close() throws IOException {
		try {
			rootDataSource.close();
			LOGGER.debug("Closed datasource: {}",
					rootDataSource.getDataSourceName());
		} catch (SQLException e) {
			// Closeable.close can only throw IOException, so the SQLException from the pool is
			// wrapped in one.
			throw new IOException(e);
		}
	}
}
