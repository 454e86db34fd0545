/*
 * Caches MongoDB clients per database instance found through service discovery, leaving client
 * construction to subclasses. The constructor sizes an LRU cache from getMaxDataSource, and
 * getMongoClient looks up or creates the client for an instance keyed by its address and port, so
 * repeated requests for the same instance share one client.
 */
package com.telverix.common.mongo;

import com.telverix.servicediscovery.ServiceDiscovery;
import com.telverix.servicediscovery.model.KnownService;
import com.telverix.servicediscovery.services.AuthenticatedMongoDBService;
import com.mongodb.MongoClient;

import org.apache.camel.util.LRUCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseMongoDataSourceManager {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected static final ServiceDiscovery sd = ServiceDiscovery.getInstance();
    protected final int MAX_DS = 1;
    protected final KnownService service;
    protected KnownService slaveService = null;
    /**
     * Holds at most getMaxDataSource entries; with the default of 1, a request for a second
     * address evicts the first client from the cache.
     */
    protected final LRUCache<String, MongoClient> dataSourceCache;
    protected final String dbName;
    protected ThreadLocal<String> threadLocalDBName = new ThreadLocal<>();

    public BaseMongoDataSourceManager(KnownService service, String dBName) {
        this.service = service;
        this.dbName = dBName;
        this.dataSourceCache = new LRUCache<>(getMaxDataSource());
    }

    public BaseMongoDataSourceManager(KnownService service, KnownService slaveService, String dBName) {
        this.service = service;
        this.dbName = dBName;
        this.dataSourceCache = new LRUCache<>(getMaxDataSource());
        this.slaveService = slaveService;
    }

    /**
     * Synchronized on the manager so two threads missing the same key cannot both build a client
     * for it.
     */
    protected synchronized MongoClient getMongoClient(AuthenticatedMongoDBService dbService) {
        threadLocalDBName.set(dbName);
        logger.debug("getDataSource for {}/{}",service,dbName);

        // Address and port joined as text, e.g. host mongo1 on port 27017 gives mongo127017.
        String key = dbService.getAddress() + dbService.getPort();
        MongoClient dataSource = dataSourceCache.get(key);
        if(dataSource==null) {
            dataSource = createMongoClient(dbService);
            dataSourceCache.put(key,dataSource);
            return dataSource;
        }
        
        return dataSource;
    }

    protected abstract MongoClient createMongoClient(AuthenticatedMongoDBService dbService);

    protected int getMaxDataSource() {
        return MAX_DS;
    }

    public KnownService getKnownService() {
        return this.service;
    }

}
