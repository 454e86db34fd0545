/*
 * Routes each organization to its MySQL shard by asking service discovery for the instance keyed
 * by the org id, then returns the shared cached DataSource for that instance set to this manager's
 * database. It can also return data sources for every shard, and after construction warmup creates
 * one for each discovered instance so first requests find them cached.
 */
package com.telverix.common.nononsense.jdbc;

import com.telverix.servicediscovery.Service;
import com.telverix.servicediscovery.model.Key;
import com.telverix.servicediscovery.model.KnownService;
import com.telverix.servicediscovery.services.MySQLDBService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

public abstract class ShardedDataSourceManager extends BaseDatasourceManager {

    public ShardedDataSourceManager(KnownService service, String dBName) {
        super(service, dBName);
    }

    /**
     * The org id is narrowed to int for the key, so ids above the int range wrap, e.g. 4294967297
     * becomes 1.
     */
    private MySQLDBService getService(long orgId, Boolean useSlave) throws Exception {
        if (useSlave && this.slaveService!= null) {
            return (MySQLDBService)sd.get(this.slaveService,new Key((int) orgId));
        }
        return (MySQLDBService)sd.get(this.service,new Key((int) orgId));
    }

    public DataSource getDataSource(long orgId, Boolean useSlave) {
        try {
            MySQLDBService s = getService(orgId, useSlave);
            return getDataSource(s);
        } catch (Exception e) {
            logger.error("Error in creating datasource: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each shard goes through getDataSource, so every returned source is also set to this database
     * for the calling thread; one failing shard aborts the whole call.
     */
    public List<DataSource> getAllDataSources() {

        List<DataSource> dataSources = new ArrayList<>();
        try {
            Collection<Service> all = sd.getAll(this.service);
            for(Service s : all) {
                DataSource dataSource = getDataSource((MySQLDBService)s);
                dataSources.add(dataSource);
            }
        }
        catch (Exception e) {
            logger.error("Error in creating datasource: ", e);
            throw new RuntimeException(e);
        }
        return dataSources;
    }

    /**
     * Failures are only logged, so startup continues and missing entries are created later on
     * demand.
     */
    @PostConstruct
    protected void warmup() {
        try {
            Collection<Service> all = sd.getAll(this.service);
            for (Service s : all  ){
                String key = s.getAddress() + s.getPort();
                DataSource dataSource = dataSourceCache.get(key);
                if(dataSource==null) {
                    DecoratedDataSource decoratedDataSource = new DecoratedDataSource(createDataSource((MySQLDBService)s));
                    logger.debug("warming up datasource cache for service: " + s.getServiceName().toString() + " Identifier: " + s.getServiceInfo().getIdentifier());
                    dataSourceCache.put(key,decoratedDataSource);
                }
            }
            sd.getLookupPolicy(this.service);
        } catch (Exception e) {
            logger.error("Error warming up datasource cache for service: {}", service.name(), e);
        }
    }

}
