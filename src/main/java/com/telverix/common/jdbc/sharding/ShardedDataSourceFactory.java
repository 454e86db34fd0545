/*
 * Builds MySQL connection pools for shards and works out which one the current request uses. init
 * passes the concurrency level to the inherited init, and shard pools are made through
 * createShardDataSource. That method copies datasourceProperties, turns each "jdbc."-prefixed
 * entry into a URL query parameter and reads pool sizes and timeouts from plain keys. It then
 * wraps the c3p0 pool so it can be closed. getDataSource and getSchemaName ask the org ID resolver
 * for the current org, then map it to a pooled data source or, through the formatter, to a schema
 * name.
 */
package com.telverix.common.jdbc.sharding;

import com.telverix.common.jdbc.CloseableDataSource;
import com.telverix.servicediscovery.model.KnownService;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.PooledDataSource;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * This class provides getter methods for {@link ShardedDataSource};
 * 
 */
public class ShardedDataSourceFactory extends ServiceDiscoveryShardedDataSourceManager implements DataSourceFactory {
	
	private static Logger logger = LoggerFactory.getLogger( ShardedDataSourceFactory.class );
	
	/**
	 * Keys with this prefix become JDBC URL parameters with the prefix removed; keys without it
	 * are read as pool settings.
	 */
	private static final String JDBC_PARAM_PREFIX = "jdbc.";

	/**
	 * Used only when datasourceProperties holds no key with the jdbc. prefix; any such key
	 * replaces this whole string rather than adding to it.
	 */
	private static final String DEFAULT_JDBC_CONNECTION_PARAMS = "zeroDateTimeBehavior=convertToNull&useUnicode=true&characterEncoding=UTF-8";

	private final String m_datasourceName;

	private final String m_schemaName;

	private final int m_concurrency;

	/**
	 * createShardDataSource copies this map on each call, so later changes reach only pools
	 * created afterwards; it must hold every pool key read there.
	 */
	private Map<String,String> datasourceProperties = new HashMap<String,String>();
	
	private OrgIdResolver m_orgIdResolver;

	private DatabaseNameFormatter m_databaseNameFormatter;
	


	/**
	 * Constructor with minimum dependencies.
	 * 
	 * @param datasourceName
	 *            Name of the data source.
	 * @param submoduleName
	 *            Name of the sub-module.
	 * @param schemaName
	 *            Name of the schema.
	 */
	public ShardedDataSourceFactory( String datasourceName, String submoduleName, String schemaName ) {
		// Defaults the concurrency level to 10.
		this(datasourceName, submoduleName, schemaName, 10);
	}

	/**
	 * Constructor without {@link OrgIdResolver}.
	 * 
	 * @param datasourceName
	 *            Name of the data source.
	 * @param submoduleName
	 *            Name of the sub-module.
	 * @param schemaName
	 *            Name of the schema.
	 * @param concurrencyLevel
	 *            Concurrency level for the cache.
	 */
	public ShardedDataSourceFactory( String datasourceName, String submoduleName, String schemaName, int concurrencyLevel ) {
		// Uses KnownService.INTOUCH_DB_MYSQL_MASTER and a null resolver, which the main
		// constructor replaces with MdcOrgIdResolver.
		this(KnownService.INTOUCH_DB_MYSQL_MASTER, datasourceName, submoduleName, schemaName, null, concurrencyLevel);
	}

	/**
	 * Constructor without {@link OrgIdResolver} and concurrency level.
	 * 
	 * @param dbService
	 *            Name of the DB service.
	 * @param datasourceName
	 *            Name of the data source.
	 * @param submoduleName
	 *            Name of the sub-module.
	 * @param schemaName
	 *            Name of the schema.
	 */
	public ShardedDataSourceFactory( String dbService, String datasourceName, String submoduleName, String schemaName ) {
		// The service name must match a KnownService constant; getKnownDbService logs and rethrows
		// otherwise.
		this(getKnownDbService(dbService), datasourceName, submoduleName, schemaName, null, 10);
	}

	public ShardedDataSourceFactory( String dbService, String datasourceName, String submoduleName, String schemaName, OrgIdResolver currentOrgIdResolver, int concurrencyLevel ) {
		this(getKnownDbService(dbService), datasourceName, submoduleName, schemaName, currentOrgIdResolver, concurrencyLevel);
	}

	/**
	 * @param dbService
	 *            The DB service.
	 * @param datasourceName
	 *            Name of the data source.
	 * @param submoduleName
	 *            Name of the sub-module.
	 * @param schemaName
	 *            Name of the schema.
	 * @param currentOrgIdResolver
	 *            Resolver for current org ID.
	 * @param concurrencyLevel
	 *            Concurrency level for the cache.
	 */
	public ShardedDataSourceFactory( KnownService dbService, String datasourceName, String submoduleName, String schemaName, OrgIdResolver currentOrgIdResolver, int concurrencyLevel ) {
		super(dbService, null, submoduleName);
		
		// A null resolver falls back to reading the org ID from the MDC, which yields org 0 when
		// none is usable.
		m_orgIdResolver = (currentOrgIdResolver == null?new MdcOrgIdResolver():currentOrgIdResolver);
		
		// The default formatter maps every org ID to schemaName; setDatabaseNameFormatter can
		// replace it.
		m_databaseNameFormatter = new SingleNameDatabaseNameFormatter();
		m_datasourceName = datasourceName;
		m_schemaName = schemaName;
		m_concurrency = concurrencyLevel;
		
		logger.info("created data source factory of type: {}, dataSourceName: {}, subModuleName: {}, dbService: {}, schemaName: {}, concurrencyLevel: {}", new Object[]{
				this.getClass().getName(),
				m_datasourceName,
				submoduleName,
				dbService,
				m_schemaName,
				m_concurrency
		});
		
	}
	
	/**
	 * Runs after construction and property injection; shard pools are built through
	 * createShardDataSource, which reads datasourceProperties, so the properties must be in place
	 * by then.
	 */
	@PostConstruct
	void init(){
		super.init(m_concurrency);
	}

	public String getDatasourceName() {
		return m_datasourceName;
	}

	public Map<String, String> getDatasourceProperties() {
		return datasourceProperties;
	}

	@Override
	public void setDatasourceProperties(Map<String, String> datasourceProperties) {
		this.datasourceProperties = datasourceProperties;
	}


	@Override
	public DatabaseNameFormatter getOrgDatabaseNameFormatter() {
		return m_databaseNameFormatter;
	}

	/**
	 * Set the {@link DatabaseNameFormatter} to be used.
	 * 
	 * @param databaseNameFormatter
	 *            the formatter to set
	 */
	public void setDatabaseNameFormatter( DatabaseNameFormatter databaseNameFormatter ) {
		this.m_databaseNameFormatter = databaseNameFormatter;
	}

	@Override
	public CurrentOrgIdResolver getCurrentOrgIdResolver() {
		return m_orgIdResolver;
	}



	@Override
	public List<Integer> getOrgIds() {
		return m_orgIdResolver.getAllOrgIds();
	}
	
	@Override
	protected CloseableDataSource createShardDataSource(String jdbcUrl, String user, String password) {
		// Snapshot of the configured properties; every setting below is read from this copy.
		HashMap<String,String> propertiesMap = Maps.newHashMap(datasourceProperties);
		ComboPooledDataSource rootDataSource = new ComboPooledDataSource();
		try {
			// setDriverClass declares the checked PropertyVetoException; it is rethrown unchecked.
			rootDataSource.setDriverClass("com.mysql.jdbc.Driver");
		} catch (PropertyVetoException e) {
			throw Throwables.propagate(e);
		}
		rootDataSource.setDataSourceName(m_datasourceName);
		StringBuilder paramsBuilder = new StringBuilder(); 
		// Collects key=value& pairs from jdbc.-prefixed entries. For example, jdbc.useSSL=false
		// and jdbc.connectTimeout=500 give "useSSL=false&connectTimeout=500&", in HashMap order.
		for(Map.Entry<String, String> entry: propertiesMap.entrySet()) {
			if(entry.getKey().startsWith(JDBC_PARAM_PREFIX)) {
				String jdbcKey = entry.getKey().substring(JDBC_PARAM_PREFIX.length());
				paramsBuilder.append(jdbcKey).append("=").append(entry.getValue()).append("&");
			}
		}
		String jdbcParamsString = paramsBuilder.toString();
		// With no prefixed entries the defaults are used; otherwise the trailing & is cut, leaving
		// "useSSL=false&connectTimeout=500".
		if(jdbcParamsString.isEmpty()) {
			jdbcParamsString = DEFAULT_JDBC_CONNECTION_PARAMS;
		}else {
			jdbcParamsString = jdbcParamsString.substring(0,jdbcParamsString.length()-1);
		}
		// A ? is always appended, so jdbcUrl should carry no query string of its own.
		rootDataSource.setJdbcUrl(jdbcUrl + "?" + jdbcParamsString);
		rootDataSource.setUser(user);
		rootDataSource.setPassword(password);
		/* the pool-related settings */
		rootDataSource.setMinPoolSize(Integer.parseInt(propertiesMap.get("minPoolSize")));
		// Each of these pool keys must be present and numeric: Integer.parseInt throws
		// NumberFormatException on a null or non-numeric value, and creation of this shard's pool
		// fails.
		rootDataSource.setMaxPoolSize(Integer.parseInt(propertiesMap.get("maxPoolSize")));
		rootDataSource.setAcquireIncrement(Integer.parseInt(propertiesMap.get("acquireIncrement")));
		rootDataSource.setIdleConnectionTestPeriod(Integer.parseInt(propertiesMap.get("idleConnectionTestPeriod")));
		rootDataSource.setNumHelperThreads(Integer.parseInt(propertiesMap.get("numHelperThreads")));
		rootDataSource.setMaxStatements(Integer.parseInt(propertiesMap.get("maxStatements")));
		rootDataSource.setMaxAdministrativeTaskTime(Integer.parseInt(propertiesMap.get("maxAdministrativeTaskTime")));
		rootDataSource.setMaxConnectionAge(Integer.parseInt(propertiesMap.get("maxConnectionAge")));
		rootDataSource.setUnreturnedConnectionTimeout(Integer.parseInt(propertiesMap.get("unreturnedConnectionTimeout")));
		rootDataSource.setPreferredTestQuery(propertiesMap.get("preferredTestQuery"));
		// The wrapper lets the manager close the c3p0 pool through CloseableDataSource.
		return new CloseableDelegatingDataSource(rootDataSource);
	}
	
	@Override
	public DataSource getDataSource() {
		// Resolves the org on every call, so the result follows the current org ID (for
		// MdcOrgIdResolver, the calling thread's MDC).
		return getOrgDataSource(getCurrentOrgIdResolver().getCurrentOrgId());
	}
	
	@Override
	public String getSchemaName() {
		// With the default formatter this is m_schemaName whatever the org.
		return m_databaseNameFormatter.getDatabaseName(getCurrentOrgIdResolver().getCurrentOrgId());
	}

	/**
	 * Reads the org ID from the SLF4J MDC entry "org_id" and reports no org IDs of its own.
	 */
	public static class MdcOrgIdResolver implements OrgIdResolver {

		@Override
		public int getCurrentOrgId() {
			try {
				// Examples: "42" gives 42 and "-3" gives 0. "abc", or a missing entry
				// (parseInt(null) throws NumberFormatException), also gives 0.
				int orgId = Integer.parseInt(MDC.get("org_id"));
				if (orgId >= 0) return orgId;
				else return getDefaultActiveOrgId();
			} catch (NumberFormatException e) {
				logger.warn("could not parse integer from MDC: {}", e.getMessage() );
				return getDefaultActiveOrgId();
			} catch (ClassCastException e) {
				logger.error("could not get orgId from MDC", e);
				return getDefaultActiveOrgId();
			} catch (Exception ex) {
				logger.warn("MDC has not been initialized yet", ex );
				return getDefaultActiveOrgId();
			}
		}

		public int getDefaultActiveOrgId() {
			return 0;
		}

		@Override
		public List<Integer> getAllOrgIds() {
			// A new empty list each call, so getOrgIds reports no orgs with this resolver.
			return new ArrayList<Integer>();
		}

	}

	/**
	 * Ignores orgId, so every org shares the enclosing factory's m_schemaName.
	 */
	private class SingleNameDatabaseNameFormatter implements DatabaseNameFormatter {

		@Override
		public String getDatabaseName( int orgId ) {
			return m_schemaName;
		}
	}
	
	/**
	 * Exposes the c3p0 pool as a DataSource that callers can close; the target must be a
	 * PooledDataSource because close casts to it.
	 */
	static class CloseableDelegatingDataSource extends DelegatingDataSource implements CloseableDataSource {

		public CloseableDelegatingDataSource(PooledDataSource rootDataSource) {
			super(rootDataSource);
			logger.debug("created datasource: {}", rootDataSource.getDataSourceName());
		}

		@Override
		public void close() throws IOException {
			try {
				logger.debug("closing datasource: {}", ((PooledDataSource)getTargetDataSource()).getDataSourceName());
				((PooledDataSource)getTargetDataSource()).close();
				logger.debug("closed datasource: {}", ((PooledDataSource)getTargetDataSource()).getDataSourceName());
			} catch (SQLException e) {
				// A SQLException from closing the pool is wrapped to fit close's IOException.
				throw new IOException(e);
			}
		}
	}

	/**
	 * Converts a name to a KnownService; an unmatched name is logged and the runtime exception
	 * from valueOf rethrown, failing construction.
	 */
	protected static KnownService getKnownDbService(String serviceName) {
		try {
			return KnownService.valueOf(serviceName);
		} catch(RuntimeException e) {
			logger.error("could not retrieve known service for service name: " + serviceName, e);
			throw e;
		}
	}

}
