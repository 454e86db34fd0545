/*
 * Abstract base for JDBC data-access classes. A subclass supplies the DataSource, and each helper
 * builds a new Spring template, insert, update or delete object bound to it on every call, so no
 * JDBC helper state is kept between calls.
 */
package com.telverix.common.data.jdbc.impl;

import com.telverix.common.data.jdbc.api.GenericDao;
import com.telverix.common.spring.jdbc.SimpleJdbcDelete;
import com.telverix.common.spring.jdbc.SimpleJdbcUpdate;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;

@Repository
public abstract class GenericDaoImpl<T> implements GenericDao<T> {
	
	/**
	 * Called by every helper on each use, so it must return a ready DataSource whenever a helper
	 * runs.
	 */
	protected abstract DataSource getDataSource();
	
	protected NamedParameterJdbcTemplate jdbc() {
		return jdbc(getDataSource());
	}

	protected NamedParameterJdbcTemplate jdbc(DataSource dataSource) {
		return new NamedParameterJdbcTemplate(dataSource);
	}

	protected SimpleJdbcInsert insert() {
		return new SimpleJdbcInsert(getDataSource());
	}

	protected SimpleJdbcUpdate update() {
		return new SimpleJdbcUpdate(getDataSource());
	}

	protected SimpleJdbcDelete delete() {
		return new SimpleJdbcDelete(getDataSource());
	}

	protected void executeSql(String sql) {
		jdbc().getJdbcOperations().execute(sql);
	}

	/**
	 * Returns null when no row matches and the single mapped row when one matches, and throws
	 * IllegalArgumentException for two or more. All rows are fetched before the count is checked.
	 */
	protected <U> U queryForObject(String sql, Map<String, ? extends Object> paramMap, RowMapper<U> rowMapper) {
		List<U> result = jdbc().query(sql, paramMap, rowMapper);
		if (result.isEmpty()) return null;
		else if (result.size() == 1) return result.get(0);
		else throw new IllegalArgumentException("More that one results found for query");
	}
}
