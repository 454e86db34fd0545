/*
 * Gives subclass DAOs Spring JDBC helpers that send each statement to one shard, which the manager
 * picks from a sharding key and a master-or-slave flag. As in the unsharded base, each call builds
 * a fresh JdbcTemplate carrying the manager's query timeout. That template is wrapped in a
 * named-parameter template or an insert, update or delete builder, with false as the default flag.
 * queryOnAllShards instead runs one query over every data source the manager lists and
 * concatenates the rows. The single-row queryForObject variants return null on no rows and throw
 * on more than one.
 */
package com.telverix.common.nononsense.jdbc.dao;

import com.telverix.common.nononsense.jdbc.ShardedDataSourceManager;
import com.telverix.common.spring.jdbc.SimpleJdbcDelete;
import com.telverix.common.spring.jdbc.SimpleJdbcUpdate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;

@Repository
public abstract class BaseShardedDao {

	/**
	 * Supplies the manager that maps a sharding key to a data source and also provides the full
	 * shard list and the query timeout.
	 */
	protected abstract ShardedDataSourceManager getDataSourceManager();

	private DataSource getDataSource(long shardingKey, Boolean useSlave) {
		return getDataSourceManager().getDataSource(shardingKey, useSlave);
	}

	protected NamedParameterJdbcOperations jdbc(long shardingKey, Boolean useSlave) {
		return new NamedParameterJdbcTemplate(getJdbcTemplate(shardingKey, useSlave));
	}

	protected NamedParameterJdbcOperations jdbc(long shardingKey) {
		return new NamedParameterJdbcTemplate(getJdbcTemplate(shardingKey, false));
	}

	protected SimpleJdbcInsert insert(long shardingKey, Boolean useSlave) {
		return new SimpleJdbcInsert(getJdbcTemplate(shardingKey, useSlave));
	}

	protected SimpleJdbcInsert insert(long shardingKey) {
		return new SimpleJdbcInsert(getJdbcTemplate(shardingKey, false));
	}

	protected SimpleJdbcUpdate update(long shardingKey, Boolean useSlave) {
		return new SimpleJdbcUpdate(getJdbcTemplate(shardingKey, useSlave));
	}

	protected SimpleJdbcUpdate update(long shardingKey) {
		return new SimpleJdbcUpdate(getJdbcTemplate(shardingKey, false));
	}

	protected SimpleJdbcDelete delete(long shardingKey, Boolean useSlave) {
		return new SimpleJdbcDelete(getJdbcTemplate(shardingKey, useSlave));
	}

	protected SimpleJdbcDelete delete(long shardingKey) {
		return new SimpleJdbcDelete(getJdbcTemplate(shardingKey, false));
	}

	/**
	 * Runs plain SQL with no parameter binding on the master of the shard chosen by shardingKey.
	 */
	protected void executeSql(long shardingKey, String sql) {
		jdbc(shardingKey, false).getJdbcOperations().execute(sql);
	}

	protected void executeSql(long shardingKey, String sql, Boolean useSlave) {
		jdbc(shardingKey, useSlave).getJdbcOperations().execute(sql);
	}

	/**
	 * Runs the same query on each data source in the order getAllDataSources returns them, with no
	 * master or slave choice, and appends each shard's rows. For example, shards yielding 2 and 3
	 * rows give a 5-element list. An exception from any shard ends the loop and discards rows
	 * already gathered, and an empty shard list gives an empty result.
	 */
	protected <U> List<U> queryOnAllShards(String sql, Map<String, ?> paramMap, RowMapper<U> rowMapper) {
		final List<DataSource> allDataSources = getDataSourceManager().getAllDataSources();
		final List<U> results = new ArrayList<>();
		for (DataSource dataSource : allDataSources) {
			JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
			// The timeout is read for each shard, and a value of zero or less leaves that shard's
			// template on the driver default.
			final int queryTimeout = getDataSourceManager().getQueryTimeout();
			if (queryTimeout > 0)
				jdbcTemplate.setQueryTimeout(queryTimeout);
			NamedParameterJdbcOperations jdbcTemplateForShard = new NamedParameterJdbcTemplate(jdbcTemplate);
			results.addAll(jdbcTemplateForShard.query(sql, paramMap, rowMapper));
		}
		return results;
	}

	/**
	 * Queries only the master of the shard for shardingKey; two or more rows throw
	 * IllegalArgumentException.
	 */
	protected <U> U queryForObject(long shardingKey, String sql, Map<String, ?> paramMap, RowMapper<U> rowMapper) {
		List<U> result = jdbc(shardingKey, false).query(sql, paramMap, rowMapper);
		if (result.isEmpty())
			return null;
		if (result.size() == 1)
			return result.get(0);
		throw new IllegalArgumentException("More that one results found for query");
	}

	protected <U> U queryForObject(long shardingKey, String sql, Map<String, ?> paramMap, RowMapper<U> rowMapper, Boolean useSlave) {
		List<U> result = jdbc(shardingKey, useSlave).query(sql, paramMap, rowMapper);
		if (result.isEmpty())
			return null;
		if (result.size() == 1)
			return result.get(0);
		throw new IllegalArgumentException("More that one results found for query");
	}

	/**
	 * Needs a single-column result, which queryForList converts to resultClass.
	 */
	protected <U> U queryForObject(long shardingKey, String sql, Map<String, ?> paramMap, Class<U> resultClass) {
		List<U> result = jdbc(shardingKey, false).queryForList(sql, paramMap, resultClass);
		if (result.isEmpty())
			return null;
		if (result.size() == 1)
			return result.get(0);
		throw new IllegalArgumentException("More that one results found for query");
	}

	protected <U> U queryForObject(long shardingKey, String sql, Map<String, ?> paramMap, Class<U> resultClass, Boolean useSlave) {
		List<U> result = jdbc(shardingKey, useSlave).queryForList(sql, paramMap, resultClass);
		if (result.isEmpty())
			return null;
		if (result.size() == 1)
			return result.get(0);
		throw new IllegalArgumentException("More that one results found for query");
	}

	/**
	 * Uses the caller's timeout instead of the manager's and always goes to the master; zero or
	 * less sets no timeout. A call such as jdbc(key, 5) picks this overload, while jdbc(key, true)
	 * picks the Boolean one.
	 */
	protected NamedParameterJdbcOperations jdbc(long shardingKey, int timeOutInSeconds) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSource(shardingKey, false));
		if (timeOutInSeconds > 0)
			jdbcTemplate.setQueryTimeout(timeOutInSeconds);
		return new NamedParameterJdbcTemplate(jdbcTemplate);
	}

	/**
	 * Both the data source and the timeout come from the manager on each call, so no template is
	 * shared between calls.
	 */
	private JdbcTemplate getJdbcTemplate(long shardingKey, Boolean useSlave) {
		final JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSource(shardingKey, useSlave));
		final int queryTimeout = getDataSourceManager().getQueryTimeout();
		if (queryTimeout > 0)
			jdbcTemplate.setQueryTimeout(queryTimeout);
		return jdbcTemplate;
	}

}
