package com.telverix.common.spring.jdbc;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * This interface is implemented by user and used
 * by {@link MasterSlaveBaseDaoImpl} to decide whether
 * slaveDataSource should be used for current method invocation.
 */
public interface DataSourceChoosingStrategy
{
    /**
     * @param pjp join point of the invoked DAO method
     * @return true if the slave data source should be used
     */
    boolean shouldUseSlave(ProceedingJoinPoint pjp);
}
