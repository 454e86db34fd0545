/*
 * Data access for slave transaction rows: one insert that returns the generated ID, and lookups by
 * orgId combined with type ID, date or reference ID; the two setters give the master database for
 * writes and the slave database for reads.
 */
package com.telverix.common.transactionlibrary.dao.api;

import com.telverix.common.spring.jdbc.BaseDao;
import com.telverix.common.transactionlibrary.entity.SlaveTransaction;

import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

public interface SlaveTransactionDao extends BaseDao<SlaveTransaction> {

	void setMasterDataSource(DataSource dataSource);
	
	void setSlaveDataSource(DataSource dataSource);
	
	Long save(SlaveTransaction slaveTransaction);
	
	SlaveTransaction findLatestTransaction(int orgId, int typeId);
	
	List<SlaveTransaction> findAllTransaction(int orgId, int typeId);

	List<SlaveTransaction> findTransactionByDate(int orgId, Date date);

	SlaveTransaction getTransaction(int refId, int orgId, int typeId);
}
