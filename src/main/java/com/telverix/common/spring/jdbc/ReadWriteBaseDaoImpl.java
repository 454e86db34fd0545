package com.telverix.common.spring.jdbc;

import com.telverix.common.jdbc.CloseableDataSource;

import java.lang.reflect.Method;

import javax.sql.DataSource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * A {@link BaseDaoImpl} variant that supports two datasources - one for read and
 * other for write.
 * 
 * <p> Read or write datasource is chosen dynamically depending on value of transactional annotation.
 * 		<p> If the Transactional annotation is not present, the write data source is used when write default
 * 		is set, otherwise the read data source.
 * 		<p> If readOnly=true the read data source is used.
 * 		<p> If the readOnly property of annotation=false the write data source is used.
 */
@Repository
public abstract class ReadWriteBaseDaoImpl<T> extends BaseDaoImpl<T>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ReadWriteBaseDaoImpl.class);
	private CloseableDataSource readDataSource;
	private CloseableDataSource writeDataSource;
	private boolean writeDefault = false;
	/**
	 * Null means no intercepted call is running on this thread; getDataSource then returns null.
	 */
	private final ThreadLocal<CloseableDataSource> currentDataSource = new ThreadLocal<CloseableDataSource>();
	/**
	 * Initializes read data source of {@link ReadWriteBaseDaoImpl}.
	 * 
	 * @param readDataSource
	 */
	public void setReadDataSource(CloseableDataSource readDataSource)
	{
		this.readDataSource = readDataSource;
	}

	/**
	 * Initializes write data source of {@link ReadWriteBaseDaoImpl}.
	 * 
	 * @param writeDataSource
	 */
	public void setWriteDataSource(CloseableDataSource writeDataSource)
	{
		this.writeDataSource = writeDataSource;
	}

	/**
	 * Sets default to write if set to true, so that all methods use write data
	 * source if there is no transactional annotation present.
	 * 
	 * @param writeDefault
	 */
	public void setWriteDefault(boolean writeDefault)
	{
	    this.writeDefault = writeDefault;
	}

    /**
	 * An aspect that switches between the read and write data sources dynamically depending on transaction annotation
	 * of called method.
	 */
	@Aspect // For aspectj annotations to be processed
	public static class ReadWriteBaseDaoAspect
	{
		@Around("execution(public * com.telverix.common.spring.jdbc.ReadWriteBaseDaoImpl+.*(..))")
		public Object selectDataSource(ProceedingJoinPoint pjp) throws Throwable
		{
			ReadWriteBaseDaoImpl<?> target = (ReadWriteBaseDaoImpl<?>) pjp.getTarget();
			boolean set = false;
			// Nested calls keep the outer call's choice even when the inner method's annotation
			// asks for the other data source.
			if (target.currentDataSource.get() == null)
			{
				MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
				Method targetMethod = methodSignature.getMethod();
				Transactional tx = targetMethod.getAnnotation(Transactional.class);
				// if the TX annotation is not found on method check class level
				if(tx == null)
				    tx = pjp.getTarget().getClass().getAnnotation(Transactional.class);
                // A method annotation takes precedence over the class one. For example, a class
                // marked readOnly=true with a method marked @Transactional uses the write source
                // for that method.
                if (tx == null)
				{
				    //If tx annotation is still not present, use the default data source.
				    if(target.writeDefault)
				    {
				        LOGGER.trace("No transaction annotation found, using write data source.");
				        target.currentDataSource.set(target.writeDataSource);
				    }
				    else
				    {
				        LOGGER.trace("No transaction annotation found, using read data source.");
				        target.currentDataSource.set(target.readDataSource);
				    }
				}
				else if (tx.readOnly())
				{
				    LOGGER.trace("Transaction annotation is readonly, using read data source.");
				    target.currentDataSource.set(target.readDataSource);
				}
				else
				{
				    LOGGER.trace("Transaction annotation is readonly false, using write data source.");
				    target.currentDataSource.set(target.writeDataSource);
				}
				set = true;
			}
			try
			{
				return pjp.proceed();
			}
			finally
			{
				// Only the call that chose the data source clears it, so the choice lasts exactly
				// as long as the outermost call.
				if (set)
				    target.currentDataSource.remove();
			}
		}
	}
	
	/**
	 * returns either the read or write datasource.
	 * 
	 * @see com.telverix.common.spring.jdbc.BaseDaoImpl#getDataSource()
	 */
	@Override
	protected DataSource getDataSource()
	{
		// Returns whatever the aspect picked for this thread, or null if no intercepted call is
		// running.
		return currentDataSource.get();
	}
}
