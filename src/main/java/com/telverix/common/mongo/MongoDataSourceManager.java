/*
 * Resolves the MongoDB instance for a service, or its slave when asked for and configured, and
 * returns the cached client for it, creating it on first use. The cache holds up to five clients,
 * and after construction warmup creates clients for every instance discovery lists so first
 * requests find them ready.
 */
package com.telverix.common.mongo;

import com.telverix.servicediscovery.Service;
import com.telverix.servicediscovery.model.KnownService;
import com.telverix.servicediscovery.services.AuthenticatedMongoDBService;
import com.mongodb.MongoClient;

import java.util.Collection;

import javax.annotation.PostConstruct;

public abstract class MongoDataSourceManager extends BaseMongoDataSourceManager {
    
	private final int MAX_SHARDS = 5;

    public MongoDataSourceManager(KnownService service, String dBName) {
        super(service, dBName);
    }

    /**
     * Falls back to the primary service whenever no slave service is set, even when useSlave is
     * true.
     */
    private AuthenticatedMongoDBService getService(Boolean useSlave) throws Exception {
        if (useSlave && this.slaveService!= null){
            return (AuthenticatedMongoDBService)sd.get(this.slaveService);
        }
        return (AuthenticatedMongoDBService)sd.get(this.service);
    }
    
    /**
     * Discovery and client creation failures are logged and rethrown unchecked, so callers need no
     * checked exception handling.
     */
    public MongoClient getDataSource(Boolean useSlave) {
        try {
            AuthenticatedMongoDBService mongoDBService = getService(useSlave);
            return getMongoClient(mongoDBService);
        } catch (Exception e) {
            logger.error("Error in creating mongo client: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Read by the base constructor to size the cache; MAX_SHARDS is a constant variable, so it
     * already reads 5 there before this class's fields are initialized.
     */
    @Override
    protected int getMaxDataSource() {
    	return MAX_SHARDS;
    }
    
    @PostConstruct
    protected void warmup() {
        try {
            Collection<Service> all = sd.getAll(service);
            for (Service s : all  ){
                String key = s.getAddress() + s.getPort();
                MongoClient dataSource = dataSourceCache.get(key);
                if(dataSource==null) {
                    dataSource = createMongoClient((AuthenticatedMongoDBService)s);

                    logger.debug("warming up mongoClient cache for service: " + s.getServiceName().toString() + " Identifier: " + s.getServiceInfo().getIdentifier());
                    dataSourceCache.put(key,dataSource);
                }
            }

        } catch (Exception e) {
            logger.error("Error warming up mongoClient cache for service: {}", service.name(), e);
        }
    }
}
