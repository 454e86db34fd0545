/*
 * Serves a single unsharded MySQL database, choosing the slave service when requested and
 * configured and the primary otherwise, through the shared DataSource cache.
 */
package com.telverix.common.nononsense.jdbc;

import com.telverix.servicediscovery.model.KnownService;
import com.telverix.servicediscovery.services.MySQLDBService;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

public abstract class UnShardedDatasourceManager extends BaseDatasourceManager {



    public UnShardedDatasourceManager(KnownService service, KnownService slaveService, String dBName) {
        super(service, slaveService, dBName);
    }
    public UnShardedDatasourceManager(KnownService service, String dBName) {
        super(service, dBName);
    }

    /**
     * Asking for the slave without a configured slave quietly uses the primary.
     */
    private MySQLDBService getService(Boolean useSlave) throws Exception {
        if (useSlave && this.slaveService!= null) {
            return (MySQLDBService)sd.get(this.slaveService);
        }
        return (MySQLDBService)sd.get(this.service);
    }

    public DataSource getDataSource(Boolean useSlave) {
        try {
            MySQLDBService s = getService(useSlave);
            return getDataSource(s);
        } catch (Exception e) {
            logger.error("Error in creating datasource: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills the cache for the slave and then the primary; without a slave both calls resolve the
     * primary. A failure on the slave skips the primary, and errors are only logged so startup
     * continues.
     */
    @PostConstruct
    protected void warmup() {
        try {
            getDataSource(true);
            getDataSource(false);
        } catch (RuntimeException e){
            logger.error("Unable to warm the DataSource ", e);
        }
    }
}
