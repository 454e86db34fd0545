package com.telverix.common.spring.jdbc;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.metadata.TableMetaDataProvider;

/**
 * Jdbc delete helper that assumes following :
 * <ul>
 * <li>Table has a single Id column</li>
 * <li>To delete only one entity</li>
 * </ul>
 */
public class SimpleJdbcDelete extends SimpleJdbcUpdate
{
    public SimpleJdbcDelete(DataSource dataSource)
    {
        super(dataSource);
    }

    public SimpleJdbcDelete(JdbcTemplate jdbcTemplate)
    {
        super(jdbcTemplate);
    }

    @Override
    protected String createQuery(TableMetaDataProvider metaDataProvider, Map<String, ?> args)
    {
        // Example: table "users" with idColumn "id" gives "delete from users where id = :id". The
        // args are not used here, and only the id parameter is bound.
        return String.format("delete from %s where %s = :%s", table, idColumn, idColumn);
    }
}
