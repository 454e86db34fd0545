/*
 * Gives subclass DAOs Spring JDBC helpers bound to a data source picked by the subclass's
 * unsharded data source manager. Every helper builds a fresh JdbcTemplate through getJdbcTemplate.
 * That method asks the manager for the master or slave data source and copies the manager's query
 * timeout. The template is then wrapped in a named-parameter template or an insert, update or
 * delete builder. Overloads without a useSlave flag pass false. All queryForObject variants share
 * one rule: no rows gives null, one row gives that row, and more rows throw.
 */
package com.telverix.common.nononsense.jdbc.dao;

import com.telverix.common.nononsense.jdbc.UnShardedDatasourceManager;
import com.telverix.common.spring.jdbc.SimpleJdbcDelete;
import com.telverix.common.spring.jdbc.SimpleJdbcUpdate;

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
public abstract class BaseDao {

	/**
	 * Supplies the manager that each helper asks for the data source and the query timeout; it is
	 * called again on every helper call, not cached.
	 */
	protected abstract UnShardedDatasourceManager getDataSourceManager();

	private DataSource getDataSource(Boolean useSlave) {
		return getDataSourceManager().getDataSource(useSlave);
	}

	protected NamedParameterJdbcOperations jdbc() {
		return new NamedParameterJdbcTemplate(getJdbcTemplate(false));
	}

	protected NamedParameterJdbcOperations jdbc(Boolean useSlave) {
		return new NamedParameterJdbcTemplate(getJdbcTemplate(useSlave));
	}

	protected SimpleJdbcInsert insert() {
		return new SimpleJdbcInsert(getJdbcTemplate(false));
	}

	protected SimpleJdbcInsert insert(Boolean useSlave) {
		return new SimpleJdbcInsert(getJdbcTemplate(useSlave));
	}

	protected SimpleJdbcUpdate update() {
		return new SimpleJdbcUpdate(getJdbcTemplate(false));
	}

	protected SimpleJdbcUpdate update(Boolean useSlave) {
		return new SimpleJdbcUpdate(getJdbcTemplate(useSlave));
	}

	protected SimpleJdbcDelete delete() {
		return new SimpleJdbcDelete(getJdbcTemplate(false));
	}

	protected SimpleJdbcDelete delete(Boolean useSlave) {
		return new SimpleJdbcDelete(getJdbcTemplate(useSlave));
	}

	/**
	 * Runs the statement as plain SQL on the master with no parameter binding, so named
	 * placeholders are not substituted.
	 */
	protected void executeSql(String sql) {
		jdbc().getJdbcOperations().execute(sql);
	}

	protected void executeSql(String sql, Boolean useSlave) {
		jdbc(useSlave).getJdbcOperations().execute(sql);
	}

	/**
	 * Unlike Spring's own queryForObject, an empty result returns null instead of throwing; two
	 * matching rows throw IllegalArgumentException.
	 */
	protected <U> U queryForObject(String sql, Map<String, ?> paramMap, RowMapper<U> rowMapper) {
		List<U> result = jdbc().query(sql, paramMap, rowMapper);
		if (result.isEmpty())
			return null;
		if (result.size() == 1)
			return result.get(0);
		throw new IllegalArgumentException("More that one results found for query");
	}

	protected <U> U queryForObject(String sql, Map<String, ?> paramMap, RowMapper<U> rowMapper, Boolean useSlave) {
		List<U> result = jdbc(useSlave).query(sql, paramMap, rowMapper);
		if (result.isEmpty())
			return null;
		if (result.size() == 1)
			return result.get(0);
		throw new IllegalArgumentException("More that one results found for query");
	}

	/**
	 * Converts a single-column result to resultClass through queryForList, so the query must
	 * select exactly one column.
	 */
	protected <U> U queryForObject(String sql, Map<String, ?> paramMap, Class<U> resultClass) {
		List<U> result = jdbc().queryForList(sql, paramMap, resultClass);
		if (result.isEmpty())
			return null;
		if (result.size() == 1)
			return result.get(0);
		throw new IllegalArgumentException("More that one results found for query");
	}

	protected <U> U queryForObject(String sql, Map<String, ?> paramMap, Class<U> resultClass, Boolean useSlave) {
		List<U> result = jdbc(useSlave).queryForList(sql, paramMap, resultClass);
		if (result.isEmpty())
			return null;
		if (result.size() == 1)
			return result.get(0);
		throw new IllegalArgumentException("More that one results found for query");
	}

	/**
	 * A new template is built per call; a manager timeout of zero or less sets nothing, leaving
	 * the driver default in place.
	 */
	private JdbcTemplate getJdbcTemplate(Boolean useSlave) {
		final JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSource(useSlave));
		final int queryTimeout = getDataSourceManager().getQueryTimeout();
		if (queryTimeout > 0)
			jdbcTemplate.setQueryTimeout(queryTimeout);
		return jdbcTemplate;
	}
}
