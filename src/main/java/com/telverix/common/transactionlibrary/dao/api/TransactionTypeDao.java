/*
 * Data access for transaction type names: an insert returning the generated ID, a lookup by name,
 * and setters for the master and slave data sources.
 */
package com.telverix.common.transactionlibrary.dao.api;

import com.telverix.common.spring.jdbc.BaseDao;
import com.telverix.common.transactionlibrary.entity.TransactionType;

import javax.sql.DataSource;

public interface TransactionTypeDao extends BaseDao<TransactionType> {

    void setMasterDataSource(DataSource dataSource);

    void setSlaveDataSource(DataSource dataSource);

    Long save(TransactionType transactionType);

    TransactionType getTransactionType(String type);
}
