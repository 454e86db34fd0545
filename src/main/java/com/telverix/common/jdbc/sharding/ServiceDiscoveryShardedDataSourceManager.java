/*
 * Resolves each org's database config through service discovery and caches it in a LoadingCache
 * keyed by org id. init preloads the configs for getOrgIds before the base manager initialises.
 * Every data source or transaction interceptor request first compares the cached host and port
 * with what service discovery reports now. On a mismatch, all cached orgs on that shard are
 * reloaded and the base manager's shard cache is reset, under this object's lock.
 */
package com.telverix.common.jdbc.sharding;

import com.telverix.common.jdbc.CloseableDataSource;
import com.telverix.servicediscovery.ServiceDiscovery;
import com.telverix.servicediscovery.model.Key;
import com.telverix.servicediscovery.model.KnownService;
import com.telverix.servicediscovery.model.SelectionPolicy;
import com.telverix.servicediscovery.services.MySQLDBService;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.springframework.transaction.interceptor.TransactionInterceptor;

public abstract class ServiceDiscoveryShardedDataSourceManager extends ShardedDataSourceManager {
    
	protected final KnownService service;
	protected final String serviceTag;
	protected final String subModule;

	/**
	 * Has no size limit or expiry: an entry changes only through resetShard.
	 */
	private final LoadingCache<Integer, DatabaseConfig> orgDatabaseConfigs;

	protected ServiceDiscoveryShardedDataSourceManager(KnownService service) {
		this(service, null);
	}

	protected ServiceDiscoveryShardedDataSourceManager(KnownService service, String serviceTag) {
		this(service, serviceTag, null);
	}

	protected ServiceDiscoveryShardedDataSourceManager(KnownService service, String serviceTag, String subModule) {
		this.service = service;
		this.serviceTag = serviceTag;
		this.subModule = subModule;
		// The loader asks service discovery for the org's MySQL service and wraps it, using the
		// subclass's name formatter and the submodule.
		this.orgDatabaseConfigs = CacheBuilder.newBuilder().build(new CacheLoader<Integer, DatabaseConfig>() {
			@Override
			public DatabaseConfig load(Integer orgId) throws Exception {
				MySQLDBService srv = getMysqlService(service, serviceTag, orgId);
				return new ServiceDiscoveryDatabaseConfig(orgId, srv,
						getOrgDatabaseNameFormatter(), subModule);
			}
		});
	}

	private MySQLDBService getMysqlService(KnownService service, String serviceTag, Integer orgId)
			throws Exception {
		ServiceDiscovery sd = ServiceDiscovery.getInstance();

		// Unsharded services ignore the org id entirely, so every org resolves to the same
		// service.
		if (!service.isSharded()) {
			return (MySQLDBService) sd.get(service);
			
		}
		if (serviceTag == null) {
			return (MySQLDBService) sd.get(service,new Key(orgId));		
		}
		// With a tag, the TAGGED selection policy receives the tag as its extra argument.
		return (MySQLDBService) sd.get(service,new Key(orgId), SelectionPolicy.TAGGED.setExtraArgs(new Object[] { serviceTag }));
	}

	@Override
	protected void init(int concurrencyLevel) {
		try {
			// Loading every known org up front means getOrgDatabaseConfigs already holds them when
			// the base initialisation runs.
			orgDatabaseConfigs.getAll(getOrgIds());
		} catch (ExecutionException e) {
			throw Throwables.propagate(e);
		}
		super.init(concurrencyLevel);
	}

	@Override
	public Lookup<Integer, ? extends DatabaseConfig> getOrgDatabaseConfigs() {
		return new LoadingCacheLookup<Integer, DatabaseConfig>(orgDatabaseConfigs);
	}

	protected abstract List<Integer> getOrgIds();

	@Override
	public CloseableDataSource getOrgDataSource(int orgId) {
		// The check runs on every request, so each call also queries service discovery.
		resetShardIfRequired(orgId);
		return super.getOrgDataSource(orgId);
	}

	@Override
	public TransactionInterceptor getOrgTransactionInterceptor(int orgId) {
		resetShardIfRequired(orgId);
		return super.getOrgTransactionInterceptor(orgId);
	}

	private void resetShardIfRequired(int orgId) {
		try {
			// This uses double-checked locking: the cheap unsynchronized check skips the lock when
			// nothing changed, and the second check inside the lock stops a thread that waited
			// from resetting a shard another thread has just reloaded.
			if (hasServiceChangedForOrg(orgId)) {
				logger.info("datasource change detected for org: {}", orgId);
				synchronized (this) {
					if (hasServiceChangedForOrg(orgId)) {
						final String shardName = getOrgDatabaseConfigs().get(orgId).getShardName();
						resetShard(shardName);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including one from service discovery, is only logged, and the caller
			// gets the existing data source.
			logger.error("returning non updated data source as unable to fetch from sd due to exception", e);
		}
	}

	private boolean hasServiceChangedForOrg(int orgId) throws Exception {
		// Through the LoadingCache this loads and caches the org's config if it is absent, so an
		// org seen for the first time compares equal to the service just fetched.
		final DatabaseConfig databaseConfig = getOrgDatabaseConfigs().get(orgId);
		MySQLDBService srv = getMysqlService(service, serviceTag, orgId);
		// When no service is found, the org counts as unchanged and no reset happens.
		if(null== srv){
			logger.warn("marking service as changed as service not found");
			return false;
		}
		if(null == databaseConfig){
			logger.warn("marking service as changed as dbconfig not found");
			return true;
		}
		// Only host and port are compared. For example, a cached db1:3306 against a reported
		// db2:3306 counts as changed, while changed credentials alone do not.
		if (!databaseConfig.getHost().equals(srv.getAddress())
				|| databaseConfig.getPort() != srv.getPort()) {
			logger.info("service: {} changed from: {} {} to: {} {}",service,databaseConfig.getHost(),
					databaseConfig.getPort(), srv.getAddress(), srv.getPort());
			return true;
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("returning as no change for service: {} db config: {} {} service: {} {}", service,
						databaseConfig.getHost(),
						databaseConfig.getPort(), srv.getAddress(), srv.getPort());
			}
			return false;
		}
	}

	/**
	 * Also synchronized, so it takes the same lock as the caller's synchronized block.
	 */
	private synchronized void resetShard(String shardName) throws ExecutionException {
		logger.info("initialiazing reset for shard: {}", shardName);
		final List<Integer> orgsInShard = new ArrayList<Integer>();
		final Set<Map.Entry<Integer, DatabaseConfig>> entrySet = orgDatabaseConfigs.asMap().entrySet();
		// Scans every cached config and collects the orgs whose shard name matches, so other orgs
		// on the same shard are refreshed too.
		for (Map.Entry<Integer, DatabaseConfig> entry : entrySet) {
			final DatabaseConfig orgDbConfig = entry.getValue();
			if (orgDbConfig.getShardName().equals(shardName)) {
				orgsInShard.add(orgDbConfig.getOrgId());
			}
		}

		logger.info("resetting org database configs for orgs: {}", orgsInShard);
		orgDatabaseConfigs.invalidateAll(orgsInShard);
		// The configs are invalidated and then reloaded at once, so each org's next lookup already
		// sees the new host and port.
		orgDatabaseConfigs.getAll(orgsInShard);
		logger.info("resetting org database complete configs for orgs: {}", orgsInShard);

		// The base manager's cache for the shard is reset only after the configs are reloaded.
		super.resetCache(shardName);
		logger.info("reset for shard complete: {}", shardName);
	}

	/**
	 * Host, port, credentials and shard name are read from the service object on each call. The
	 * database name comes from the formatter.
	 */
	private static class ServiceDiscoveryDatabaseConfig implements DatabaseConfig {
		private final int orgId;
		private final MySQLDBService service;
		private final DatabaseNameFormatter databaseNameFormatter;
		private final String submodule;

		private ServiceDiscoveryDatabaseConfig(int orgId, MySQLDBService service, DatabaseNameFormatter databaseNameFormatter,
				String submodule) {
			this.orgId = orgId;
			this.service = service;
			this.databaseNameFormatter = databaseNameFormatter;
			this.submodule = submodule;
		}

		@Override
		public int getId() {
			return orgId;
		}

		@Override
		public int getOrgId() {
			return orgId;
		}

		@Override
		public String getShardName() {
			return service.getServiceInfo().getIdentifier();
		}

		@Override
		public String getDatabase() {
			return databaseNameFormatter.getDatabaseName(orgId);
		}

		@Override
		public String getHost() {
			return service.getAddress();
		}

		@Override
		public int getPort() {
			return service.getPort();
		}

		@Override
		public String getUsername() {
			// A non-null submodule selects the submodule's credentials on the same service.
			if (submodule != null) {
				return service.getUserName(submodule);
			}
			return service.getUserName();
		}

		@Override
		public String getPassword() {
			if (submodule != null) {
				return service.getPassword(submodule);
			}
			return service.getPassword();
		}
	}
}
