package com.telverix.common.spring.jdbc;

/**
 * Interface that DAO classes should extend.
 * 
 * <p>
 * If you are not overriding {@link BaseDaoImpl} methods like {@link BaseDaoImpl#getDataSource()},
 * {@link BaseDaoImpl#jdbc()} or {@link BaseDaoImpl#insert()} in smart ways you probably don't need to create
 * a separate {@link BaseDao} interface.
 */
public interface BaseDao<T>
{
}
