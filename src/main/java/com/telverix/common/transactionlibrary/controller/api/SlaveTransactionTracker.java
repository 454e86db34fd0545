/*
 * Contract for recording and looking up slave transactions per orgId, keyed by reference ID and a
 * transaction type given either as a numeric type ID or a type name; setDataSources supplies the
 * master and slave databases that the implementation writes to and reads from.
 */
package com.telverix.common.transactionlibrary.controller.api;

import com.telverix.common.transactionlibrary.entity.SlaveTransaction;

import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

public interface SlaveTransactionTracker {
	Long addSlaveTransaction(int refId, int orgId, int typeId);
	Long addSlaveTransaction(int refId, int orgId, int typeId, int clientId, String description);
	List<SlaveTransaction> getAllTransactionByType(int orgId, String type);
	List<SlaveTransaction> getAllTransactionByDate(int orgId, Date date);
	SlaveTransaction getTransaction(int refId, int orgId, String type);
	Long addSlaveTransaction(int refId, int orgId, String type);
	void setDataSources(DataSource masterDataSource,DataSource slaveDataSource);
}
