/*
 * Resolves MySQL instances and hands out one DataSource per instance address and port, shared
 * through a static cache by every manager in the process. Each returned DataSource is a
 * DecoratedDataSource, and fetching it records this manager's database name for the calling
 * thread, so connections taken afterwards on that thread switch to that database.
 */
package com.telverix.common.nononsense.jdbc;

import com.telverix.servicediscovery.ServiceDiscovery;
import com.telverix.servicediscovery.model.KnownService;
import com.telverix.servicediscovery.services.MySQLDBService;

import javax.sql.DataSource;

import org.apache.camel.util.LRUCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseDatasourceManager {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final static ServiceDiscovery sd = ServiceDiscovery.getInstance();
    private int queryTimeout = -1;
    protected final KnownService service;
    protected KnownService slaveService = null;
    /**
     * Static, so managers for different databases on the same instance share one entry; at most
     * 100 instances are kept before the least recently used is dropped.
     */
    protected final static LRUCache<String, DataSource> dataSourceCache = new LRUCache<>(100);
    protected final String dbName;

    public BaseDatasourceManager(KnownService service, String dBName) {
        this.service = service;
        this.dbName = dBName;
    }

    public BaseDatasourceManager(KnownService service, KnownService slaveService, String dBName) {
        this.service = service;
        this.dbName = dBName;
        this.slaveService = slaveService;
    }


    protected DataSource getDataSource(MySQLDBService dbService) {
        logger.debug("getDataSource for {}/{}",service,dbName);

        String key = dbService.getAddress() + dbService.getPort();
        DataSource dataSource;
        // Locking the shared cache makes the lookup and insert one step, so concurrent misses for
        // a key create only one DataSource.
        synchronized (dataSourceCache) {
            dataSource = dataSourceCache.get(key);
            if(dataSource==null) {
                dataSource = createDataSource(dbService);
                DecoratedDataSource decoratedDataSource = new DecoratedDataSource(dataSource);
                dataSourceCache.put(key,decoratedDataSource);
                dataSource = decoratedDataSource;
            }
        }
        // Both places that fill the cache store DecoratedDataSource objects, which this cast
        // relies on.
        DecoratedDataSource decoratedDataSource = (DecoratedDataSource) dataSource;
        decoratedDataSource.setDbForThread(dbName);
        return dataSource;
    }

    protected abstract DataSource createDataSource(MySQLDBService dbService);

    public KnownService getKnownService() {
        return this.service;
    }

    public int getQueryTimeout() {
        return queryTimeout;
    }

    public void setQueryTimeout(int queryTimeout) {
        this.queryTimeout = queryTimeout;
    }
}
