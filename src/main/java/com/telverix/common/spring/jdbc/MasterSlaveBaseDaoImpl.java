package com.telverix.common.spring.jdbc;

import com.telverix.common.jdbc.CloseableDataSource;
import com.telverix.common.spring.transaction.TransactionInterceptorAware;

import javax.sql.DataSource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.Ordered;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * A {@link BaseDaoImpl} variant that supports two datasources, one for master and other
 * for a single slave node. 
 * <p> Master or slave datasource is chosen dynamically through slaveActive thread local.
 * Whether master or slave datasource is chosen is determined by {@link DataSourceChoosingStrategy}
 * implementation.
 */
public abstract class MasterSlaveBaseDaoImpl<T> extends BaseDaoImpl<T> implements BaseDao<T>, TransactionInterceptorAware
{
	private CloseableDataSource masterDataSource;
	private CloseableDataSource slaveDataSource;
    private TransactionInterceptor masterTxInterceptor;
    private TransactionInterceptor slaveTxInterceptor;
    private DataSourceChoosingStrategy dataSourceChoosingStrategy;
	/**
	 * Per-thread flag for this DAO instance: null means no intercepted call is running on this
	 * thread.
	 */
	private final ThreadLocal<Boolean> slaveActive = new ThreadLocal<Boolean>();

	/**
	 * Initializes master data source of {@link MasterSlaveBaseDaoImpl}.
	 * 
	 * @param masterDataSource
	 */
	protected void setMasterDataSource(CloseableDataSource masterDataSource)
	{
		this.masterDataSource = masterDataSource;
	}

	/**
	 * Initializes slave data source of {@link MasterSlaveBaseDaoImpl}.
	 * 
	 * @param slaveDataSource
	 */
	protected void setSlaveDataSource(CloseableDataSource slaveDataSource)
	{
		this.slaveDataSource = slaveDataSource;
	}

    /**
     * @param masterTxInterceptor transaction interceptor used with the master data source
     */
    protected void setMasterTransactionInterceptor(TransactionInterceptor masterTxInterceptor)
    {
        this.masterTxInterceptor = masterTxInterceptor;
    }

    /**
     * @param slaveTxInterceptor transaction interceptor used with the slave data source
     */
    protected void setSlaveTransactionInterceptor(TransactionInterceptor slaveTxInterceptor)
    {
        this.slaveTxInterceptor = slaveTxInterceptor;
    }

    /**
     * @param dataSourceChoosingStrategy the dataSourceChoosingStrategy to set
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
		// Only valid while the aspect has set the flag on this thread; a null flag cannot be
		// unboxed and throws NullPointerException.
		if (slaveActive.get())
			return slaveDataSource;
		else
			return masterDataSource;
	}

	/**
	 * returns either the master or slave transaction interceptor.
	 * 
	 * @see com.telverix.common.spring.transaction.TransactionInterceptorAware#getTransactionInterceptor()
	 */
    @Override
    public TransactionInterceptor getTransactionInterceptor()
    {
        // Same precondition as getDataSource: the flag must already be set by the aspect.
        if(slaveActive.get())
            return slaveTxInterceptor;
        else
            return masterTxInterceptor;
    }
    /**
	 * An aspect that switches between the master and slave data sources dynamically
	 * depending on its value on current thread. If value of slaveActive is not
	 * initialized, it is retrieved from configured data source choosing
	 * strategy.
	 */
	@Aspect // For aspectj annotations to be processed
	public static class MasterSlaveBaseDaoAspect implements Ordered
	{
		@Override
		public int getOrder()
		{
			// Highest precedence puts this advice outside any other ordered advice on the same
			// methods, so the flag is set before those read it.
			return Integer.MIN_VALUE;/*Lower the number, higher the priority*/
		}

		/**
		 * Sets the slave active flag from the data source choosing strategy if it is
		 * not yet set on the current thread, and clears it after the outermost call.
		 * 
		 * @param joinPoint
		 * @return result of the invoked method
		 * @throws Throwable
		 */
		@Around("execution(public * com.telverix.common.spring.jdbc.MasterSlaveBaseDaoImpl+.*(..))")
		public Object selectDataSource(ProceedingJoinPoint joinPoint) throws Throwable
		{
			// The flag belongs to the target instance, so a call into a different DAO makes its
			// own choice.
			MasterSlaveBaseDaoImpl<?> target = (MasterSlaveBaseDaoImpl<?>) joinPoint.getTarget();
			boolean set = false;
			// Nested calls on the same DAO and thread keep the choice of the outermost call; only
			// that call consults the strategy.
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
				// Only the call that set the flag removes it, so nested calls do not clear it
				// early and a reused thread does not carry it into later work.
				if (set)
					target.slaveActive.remove();
			}
		}
	}
}
