/*
 * Gives DAOs JDBC helpers that are each built fresh on every call from whatever getDataSource()
 * returns at that moment, so a subclass can switch data sources between calls. The queryForObject
 * variants return null when there are no rows instead of failing.
 */
package com.telverix.common.spring.jdbc;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;

/**
 * Base implementation of {@link BaseDao} interface.
 */
@Repository
public abstract class BaseDaoImpl<T> implements BaseDao<T>
{
	/**
	 * Called again by every helper method below, so its result may differ from one call to the
	 * next.
	 */
	protected abstract DataSource getDataSource();

	protected NamedParameterJdbcOperations jdbc()
	{
        // A new template per call means no data source is cached between calls.
        return new NamedParameterJdbcTemplate(getDataSource());
	}

	protected NamedParameterJdbcOperations jdbc(DataSource dataSource)
    {
        return new NamedParameterJdbcTemplate(dataSource);
    }

    protected SimpleJdbcInsert insert()
	{
		return new SimpleJdbcInsert(getDataSource());
	}

    protected SimpleJdbcUpdate update()
    {
        return new SimpleJdbcUpdate(getDataSource());
    }

    protected SimpleJdbcDelete delete()
    {
        return new SimpleJdbcDelete(getDataSource());
    }

    //Execute a sql where no results are expected of provided sql
	protected void executeSql(String sql)
	{
	    // Goes through the plain JdbcOperations, so the SQL is not parsed for named parameters.
	    jdbc().getJdbcOperations().execute(sql);
	}

    protected <U> U queryForObject(String sql, Map<String, ?> parameters, RowMapper<U> rowMapper)
	{
        // All matching rows are fetched before counting: 0 rows give null, 1 row gives that row,
        // and 3 rows throw only after all 3 are read.
        List<U> result = jdbc().query(sql, parameters, rowMapper);
		if (result.isEmpty())
		{
			return null;
		}
        else if(result.size() == 1)
		{
            return result.get(0);
		}
		else
		{
			throw new IllegalArgumentException("More that one results found for query");
		}
	}

    protected <U> U queryForObject(String sql, Map<String, ?> parameters, Class<U> requiredType)
    {
        // Uses the single-column form, so each row must hold one value convertible to
        // requiredType.
        List<U> result = jdbc().queryForList(sql, parameters, requiredType);
        if (result.isEmpty())
        {
            return null;
        }
        else if (result.size() == 1)
        {
            return result.get(0);
        }
        else
        {
            throw new IllegalArgumentException("More that one results found for query");
        }
    }
}
