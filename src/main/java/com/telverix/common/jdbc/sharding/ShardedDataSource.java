/*
 * A data source for one shard, where every connection from the shared root pool is switched to the
 * current org's database. The current org comes from the resolver and its shard from the lookup. A
 * connection is handed out only if that shard matches this source's shard. Closing closes the root
 * data source.
 */
package com.telverix.common.jdbc.sharding;

import com.telverix.common.jdbc.CloseableDataSource;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DelegatingDataSource;
import org.springframework.jdbc.support.JdbcUtils;

public class ShardedDataSource extends DelegatingDataSource implements CloseableDataSource {
	private static final Logger LOGGER = LoggerFactory.getLogger(ShardedDataSource.class);

	private final CloseableDataSource rootDataSource;
	private final String shardName;
	private final DatabaseNameFormatter databaseNameFormatter;
	private final CurrentOrgIdResolver currentOrgIdResolver;
	/**
	 * Maps an org id to the name of the shard that holds it.
	 */
	private final Lookup<Integer, String> orgShardNameLookup;

	public ShardedDataSource(String shardName, CloseableDataSource rootDataSource,
			DatabaseNameFormatter databaseNameFormatter, CurrentOrgIdResolver currentOrgIdResolver,
			Lookup<Integer, String> orgShardNameLookup) {
		this.shardName = shardName;
		this.rootDataSource = rootDataSource;
		this.databaseNameFormatter = databaseNameFormatter;
		this.currentOrgIdResolver = currentOrgIdResolver;
		this.orgShardNameLookup = orgShardNameLookup;
		
		// The root data source is the delegate, so connections come straight from the shard's pool
		// and are then switched per org.
		setTargetDataSource(rootDataSource);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return decorateConnection(super.getConnection());
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return decorateConnection(super.getConnection(username, password));
	}

	// switches the pooled connection to the current org's database after checking it belongs to this shard;
	// closes it when either fails
	private Connection decorateConnection(final Connection connection) throws SQLException {
		try {

			int orgId = currentOrgIdResolver.getCurrentOrgId();
			LOGGER.trace("Getting connection for org: {} shard: {}", orgId, shardName);
			String orgShardName = orgShardNameLookup.get(orgId);
			// For example, if the lookup gives shard-b for org 42 while this source is shard-a,
			// this throws IllegalStateException and the connection is closed.
			Preconditions.checkState(orgShardName.equals(shardName),
					"Shard for org %s %s does not match datasource shard %s", orgId, orgShardName, shardName);

			Statement statement = connection.createStatement();
			try {
				// The database name is concatenated into the statement as it is, and only the
				// formatter determines what it contains.
				statement.execute("use " + databaseNameFormatter.getDatabaseName(orgId));
			} finally {
				// The statement is closed even when the use command fails, before the connection
				// itself is closed below.
				statement.close();

			}
			return connection;
		} catch (SQLException | RuntimeException e) {
			JdbcUtils.closeConnection(connection);
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		// This closes the whole root data source, which may also be used by other
		// ShardedDataSource instances.
		rootDataSource.close();
	}
}
