/*
 * Builds a DataSource from string properties and reports its schema name. The properties setter is
 * declared before the getters.
 */
package com.telverix.common.jdbc.sharding;

import java.util.Map;

import javax.sql.DataSource;

public interface DataSourceFactory {
	void setDatasourceProperties(Map<String, String> datasourceProperties);

	DataSource getDataSource();
	String getSchemaName();
}
