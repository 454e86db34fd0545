/*
 * Keeps two Guava loading caches keyed by shard name: one holds pooled data sources, the other
 * transaction interceptors bound to them, so all orgs on a shard share one pool. init must run
 * before other methods: it maps orgs to shards, builds both caches and loads every shard up front.
 * Org-level getters turn an org ID into a shard name via getOrgDatabaseConfigs and read the
 * caches, which load missing shards on demand. resetCache rebuilds one shard and close shuts every
 * cached pool.
 */
package com.telverix.common.jdbc.sharding;

import com.telverix.common.jdbc.CloseableDataSource;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.annotation.PreDestroy;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionInterceptor;

public abstract class ShardedDataSourceManager {
	
	
	protected final Logger logger = LoggerFactory.getLogger( getClass() );

	/**
	 * Null until init, so every other method needs init first.
	 */
	private LoadingCache<String, CloseableDataSource> shardDatasourceCache;

	private LoadingCache<String, TransactionInterceptor> shardTxnManagerCache;
	
	
	protected void init(int concurrencyLevel){
		// Get database configs
		final Lookup<Integer, ? extends DatabaseConfig> databaseConfigs = getOrgDatabaseConfigs();
		// Composes the config lookup with DatabaseConfig.getShardName, giving org ID to shard
		// name; it is also handed to each ShardedDataSource.
		final Lookup<Integer, String> orgShardNamesLookup = databaseConfigs.andThen(DatabaseConfig.getShardName);
		
		// Create data source cache
		shardDatasourceCache = CacheBuilder.newBuilder().concurrencyLevel(concurrencyLevel).build(new CacheLoader<String, CloseableDataSource>() {
			
			@Override
			public CloseableDataSource load(String shardName) {
				logger.info("creating datasource for shard: {}", shardName);
				ShardedDataSource shardedDataSource = null;
				// Takes the first org, in keys() order, whose config names this shard; its host,
				// port, database and credentials build the one pool that shard's orgs share. E.g.
				// orgs 1 and 2 on shard "a" get one pool from whichever comes first.
				for (Integer orgId : databaseConfigs.keys()) {
					DatabaseConfig dbConfig = databaseConfigs.get(orgId);
					if (!dbConfig.getShardName().equals(shardName)) continue;
					logger.debug("creating datasource for orgId: {} shard: {}", orgId, shardName);
					String jdbcUrl = String.format("jdbc:mysql://%s:%s/%s", dbConfig.getHost(), dbConfig.getPort(), dbConfig.getDatabase());
					String user = dbConfig.getUsername();
					String password =  dbConfig.getPassword();
					shardedDataSource = new ShardedDataSource(shardName, createShardDataSource(jdbcUrl, user, password),
						getOrgDatabaseNameFormatter(), getCurrentOrgIdResolver(), orgShardNamesLookup);
					break;
				}
				logger.info("created datasource for shard: {}", shardName);
				// A shard with no org leaves this null, so the load fails with
				// NullPointerException and nothing is cached for it.
				return Preconditions.checkNotNull(shardedDataSource, "No org mapping found for shard: %s", shardName);
			}
		});
		
		// Create transaction manager cache
		shardTxnManagerCache = CacheBuilder.newBuilder().concurrencyLevel(concurrencyLevel).build(new CacheLoader<String, TransactionInterceptor>() {
			
			@Override
			public TransactionInterceptor load(String shardName) {
				// Takes the pool from the other cache, loading it if needed, so transactions and
				// data source lookups use the same pool.
				CloseableDataSource shardedDataSource = shardDatasourceCache.getUnchecked(shardName);
				TransactionInterceptor txnInterceptor = new TransactionInterceptor();
				txnInterceptor.setTransactionManager( new DataSourceTransactionManager(shardedDataSource) );
				txnInterceptor.setTransactionAttributeSource( new AnnotationTransactionAttributeSource() );
				return txnInterceptor;
			}
			
		});
		
		// Warm up the caches
		for (String shardName : orgShardNamesLookup.values()) {
			try {
				shardDatasourceCache.get(shardName);
				shardTxnManagerCache.get(shardName);
			} catch (Exception e) {
				logger.error("Error while populating shard datasource cache for shard: " + shardName, e);
			}
		}
	}
	
	@PreDestroy
	public void close(){
		// Closes only pools currently cached; closeQuietly ignores IOException, so one failing
		// pool does not stop the rest.
		for(Map.Entry<String, CloseableDataSource> shardEntry : shardDatasourceCache.asMap().entrySet()){
			IOUtils.closeQuietly(shardEntry.getValue());
			logger.debug("Closed datasource for shard: {}", shardEntry.getKey());
		}
	}
	
	/**
	 * @return A {@link Lookup} for getting {@link CloseableDataSource}s for a shard name.
	 */
	public Lookup<String, CloseableDataSource> getShardDatasourceCache(){
		return new LoadingCacheLookup<>(shardDatasourceCache);
	}
	
	/**
	 * @return A {@link Lookup} for getting {@link TransactionInterceptor}s for a shard name.
	 */
	public Lookup<String, TransactionInterceptor> getShardTxnManagerCache(){
		return new LoadingCacheLookup<>(shardTxnManagerCache);
	}
	
	/**
	 * @return The appropriate {@link CloseableDataSource} for an org ID.
	 */
	public CloseableDataSource getOrgDataSource(int orgId){
		// Reads the org's config on each call, so an org moved to another shard resolves to that
		// shard's pool.
		String shardName = getOrgDatabaseConfigs().get(orgId).getShardName();
		logger.trace("Getting datasource for org: {} shard: {}", orgId, shardName);
		return Preconditions.checkNotNull(getShardDatasourceCache().get(shardName), "No datasource found for shard: %s", shardName);
	}
	
	/**
	 * @return The appropriate {@link TransactionInterceptor} for an org ID.
	 */
	public TransactionInterceptor getOrgTransactionInterceptor(int orgId){
		String shardName = getOrgDatabaseConfigs().get(orgId).getShardName();
		logger.trace("Getting txn interceptor for org: {} shard: {}", orgId, shardName);
		return Preconditions.checkNotNull(getShardTxnManagerCache().get(shardName), "No txn interceptor found for shard: %s", shardName);
	}
	
	/**
	 * Gets the database configurations for an org.
	 * 
	 * @return A {@link Lookup} for getting configurations by org Id.
	 */
	public abstract Lookup<Integer, ? extends DatabaseConfig> getOrgDatabaseConfigs();
	
	/**
	 * @return A {@link DatabaseNameFormatter} for converting an org ID to a schema name.
	 */
	public abstract DatabaseNameFormatter getOrgDatabaseNameFormatter();
	
	/**
	 * @return A {@link CurrentOrgIdResolver}.
	 */
	public abstract CurrentOrgIdResolver getCurrentOrgIdResolver();
	
	/**
	 * Creates shard data source.
	 * 
	 * @param jdbcUrl
	 *            JDBC URL.
	 * @param user
	 *            User.
	 * @param password
	 *            Password.
	 * @return Shard data source instance.
	 */
	protected abstract CloseableDataSource createShardDataSource(String jdbcUrl, String user, String password);
	
	protected void resetCache(String shardName) throws ExecutionException{
		logger.info("resetting cache for shard: {}", shardName);
		// Loads a pool if absent; an ExecutionException here propagates before anything is
		// invalidated.
		CloseableDataSource closeableDataSource = shardDatasourceCache.get(shardName);
		
		try {
			logger.debug("invalidating datasource cache for shard: {}", shardName);
			// Both entries are dropped before the old pool is closed, so a later get builds a new
			// pool rather than returning the closed one. The interceptor goes too, because its
			// transaction manager holds the old pool.
			shardDatasourceCache.invalidate(shardName);
			logger.debug("invalidating txn cache for shard: {}", shardName);
			shardTxnManagerCache.invalidate(shardName);
			logger.debug("closing datasource cache for shard: {}", shardName);
			closeableDataSource.close();
		} catch (IOException e) {
			logger.info("could not close datasource: " + closeableDataSource, e);
		} catch (Exception e) {
			logger.warn("unexpected error while closing datasource: " + closeableDataSource, e);
		}
		
		logger.debug("refreshing datasource cache for shard: {}", shardName);
		// Rebuilds both now rather than on first use; a load failure propagates as
		// ExecutionException.
		shardDatasourceCache.get(shardName);
		logger.debug("refreshing txn cache for shard: {}", shardName);
		shardTxnManagerCache.get(shardName);
		
		logger.info("resetting cache complete for shard: {}", shardName);
	}
}
