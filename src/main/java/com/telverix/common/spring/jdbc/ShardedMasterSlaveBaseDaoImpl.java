package com.telverix.common.spring.jdbc;

import com.telverix.common.jdbc.sharding.DatabaseConfig;
import com.telverix.common.jdbc.sharding.Lookup;
import com.telverix.common.jdbc.sharding.ShardedDataSourceManager;
import com.telverix.common.spring.transaction.TransactionInterceptorAware;

import javax.sql.DataSource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.Ordered;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * A {@link BaseDaoImpl} variant that supports two {@link DataSource}s - one for master and
 * other for a single slave node.
 * <p> Master or slave datasource is chosen dynamically through slaveActive thread local.
 * Whether master or slave datasource is chosen is determined by {@link DataSourceChoosingStrategy}.
 * <p> The {@link ShardedDataSourceManager} takes the responsibility of producing the required datasource
 * based on the current org id. 
 */
public abstract class ShardedMasterSlaveBaseDaoImpl<T> extends BaseDaoImpl<T> implements BaseDao<T>, TransactionInterceptorAware
{
    /**
     * Protected fields, so subclasses can read the managers and the flag directly.
     */
    protected ShardedDataSourceManager masterDataSourceManger;
    protected ShardedDataSourceManager slaveDataSourceManager;
    protected DataSourceChoosingStrategy dataSourceChoosingStrategy;
    /**
     * Per-thread flag: null means no intercepted call is running on this thread.
     */
    protected final ThreadLocal<Boolean> slaveActive = new ThreadLocal<Boolean>();

    /**
     * @param masterDataSourceManger the masterDataSourceManger to set
     */
    public void setMasterDataSourceManger(ShardedDataSourceManager masterDataSourceManger)
    {
        this.masterDataSourceManger = masterDataSourceManger;
    }

    /**
     * @param slaveDataSourceManager the slaveDataSourceManager to set
     */
    public void setSlaveDataSourceManager(ShardedDataSourceManager slaveDataSourceManager)
    {
        this.slaveDataSourceManager = slaveDataSourceManager;
    }

    /**
     * @param dataSourceChoosingStrategy
     *            the dataSourceChoosingStrategy to set
     */
    public void setDataSourceChoosingStrategy(DataSourceChoosingStrategy dataSourceChoosingStrategy)
    {
        this.dataSourceChoosingStrategy = dataSourceChoosingStrategy;
    }

    /**
     * returns either the master or slave datasource.
     * 
     * @see com.telverix.common.spring.jdbc.BaseDaoImpl#getDataSource()
     */
    @Override
    protected DataSource getDataSource()
    {
        // Only valid while the aspect has set the flag; a null flag cannot be unboxed.
        if (slaveActive.get())
            return getDataSource(slaveDataSourceManager);
        else
            return getDataSource(masterDataSourceManger);
    }

    /**
     * Looks up the shard of the current org and returns its datasource from the
     * datasource cache of the given manager.
     * @return datasource of the current org's shard
     */
    private DataSource getDataSource(ShardedDataSourceManager dataSourceManager)
    {
        // Resolves current org id to its config, then to a shard name, then to the cached
        // datasource. For example, org 42 configured on shard "s1" gets the datasource cached
        // under "s1". The lookup runs on every call, so it follows whatever org id is current at
        // that moment.
        Lookup<Integer, ? extends DatabaseConfig> orgLookup = dataSourceManager.getOrgDatabaseConfigs();
        int currentOrgId = dataSourceManager.getCurrentOrgIdResolver().getCurrentOrgId();
        return dataSourceManager.getShardDatasourceCache().get(orgLookup.get(currentOrgId).getShardName());
    }

    /**
     * Looks up the shard of the current org and returns its transaction interceptor from the
     * transaction manager cache of the given manager.
     * @param dataSourceManager
     * @return transaction interceptor of the current org's shard
     */
    private TransactionInterceptor getTxInterceptor(ShardedDataSourceManager dataSourceManager)
    {
        Lookup<Integer, ? extends DatabaseConfig> orgLookup = dataSourceManager.getOrgDatabaseConfigs();
        int currentOrgId = dataSourceManager.getCurrentOrgIdResolver().getCurrentOrgId();
        // Same org-to-shard resolution as for datasources, but it reads the transaction manager
        // cache, so both must be keyed by the same shard names.
        return dataSourceManager.getShardTxnManagerCache().get(orgLookup.get(currentOrgId).getShardName());
    }

    /**
     * returns either the master or slave transaction interceptor.
     * 
     * @see com.telverix.common.spring.transaction.TransactionInterceptorAware#getTransactionInterceptor()
     */
    @Override
    public TransactionInterceptor getTransactionInterceptor()
    {
        // Only valid while the flag is set; the slave or master choice picks the manager, and the
        // org picks the shard within it.
        if (slaveActive.get())
            return getTxInterceptor(slaveDataSourceManager);
        else
            return getTxInterceptor(masterDataSourceManger);
    }
    /**
     * An aspect that switches between the master and slave data sources dynamically
     * depending on its value on current thread. If value of slaveActive is not
     * initialized, it is retrieved from configured data source choosing
     * strategy.
     */
    @Aspect
    // For aspectj annotations to be processed
    public static class ShardedMasterSlaveBaseDaoAspect implements Ordered
    {
        @Override
        public int getOrder()
        {
            // Highest precedence puts this advice outside any other ordered advice on these
            // methods, so the flag is set before those read it.
            return Integer.MIN_VALUE;/* Lower the number, higher the priority */
        }

        /**
         * Sets the slave active flag from the data source choosing strategy if it is
         * not yet set on the current thread, and clears it after the outermost call.
         * 
         * @param joinPoint
         * @return result of the invoked method
         * @throws Throwable
         */
        @Around("execution(public * com.telverix.common.spring.jdbc.ShardedMasterSlaveBaseDaoImpl+.*(..))")
        public Object selectDataSource(ProceedingJoinPoint joinPoint) throws Throwable
        {
            ShardedMasterSlaveBaseDaoImpl<?> target = (ShardedMasterSlaveBaseDaoImpl<?>) joinPoint.getTarget();
            boolean set = false;
            // Only the outermost call on this DAO and thread consults the strategy; nested calls
            // reuse its choice.
            if (target.slaveActive.get() == null)
            {
                target.slaveActive.set(target.dataSourceChoosingStrategy.shouldUseSlave(joinPoint));
                set = true;
            }
            try
            {
                return joinPoint.proceed();
            }
            finally
            {
                // Only the call that set the flag removes it, so a reused thread starts the next
                // call with no choice made.
                if (set)
                    target.slaveActive.remove();
            }
        }
    }
}
