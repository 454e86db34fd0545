/*
 * Records slave transactions and turns transaction type names into type IDs by delegating to the
 * two DAOs. Spring injects the DAOs, but they get their data sources only through setDataSources,
 * so that call has to come before any other. Each add overload ends in the five-argument one,
 * which stamps the current time and saves through SlaveTransactionDao. Lookups by type name fall
 * back to type ID -1 when the name is unknown.
 */
package com.telverix.common.transactionlibrary.controller.impl;

import com.telverix.common.transactionlibrary.controller.api.SlaveTransactionTracker;
import com.telverix.common.transactionlibrary.dao.api.SlaveTransactionDao;
import com.telverix.common.transactionlibrary.dao.api.TransactionTypeDao;
import com.telverix.common.transactionlibrary.entity.SlaveTransaction;
import com.telverix.common.transactionlibrary.entity.SlaveTransactionBuilder;
import com.telverix.common.transactionlibrary.entity.TransactionType;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class SlaveTransactionTrackerImpl implements SlaveTransactionTracker {

	@Autowired
	private TransactionTypeDao transactionTypeDao;

	@Autowired
	private SlaveTransactionDao slaveTransactionDao;

	private static Logger logger = LoggerFactory.getLogger(SlaveTransactionTrackerImpl.class);

	@Override
	public Long addSlaveTransaction(int refId, int orgId, int typeId) {
		// Fills in the defaults: client ID -1 and a null description.
		return addSlaveTransaction(refId, orgId, typeId, -1, null);
	}
	@Override
	public Long addSlaveTransaction(int refId, int orgId, String type) {
		// Looks the name up and creates the type on first use, so a new name inserts a type row
		// first and then the transaction.
		TransactionType transactionType = getTransactionType(type);
		Long typeId;
		if (transactionType == null) {
			typeId = addTransactionType(type);
		} else {
			typeId = (long)transactionType.getId();
		}
		// The type ID comes back as a Long, either generated or widened from the found type, and
		// is narrowed to int for the typeId overload.
		return addSlaveTransaction(refId, orgId, typeId.intValue());
	}

	@Override
	public Long addSlaveTransaction(int refId, int orgId, int typeId, int clientId, String description) {
		// Taken from the JVM clock at call time, not from the database.
		Timestamp time = new Timestamp(new Date().getTime());
		SlaveTransaction slaveTransaction = SlaveTransactionBuilder.slaveTransaction().withRefId(refId).withClientId(clientId).withDescription(description).withLastUpdatedOn(time).withOrgId(orgId).withTypeId(typeId).build();
		return slaveTransactionDao.save(slaveTransaction);
	}

	@Override
	public List<SlaveTransaction> getAllTransactionByType(int orgId, String type) {
		// -1 stays when the type name is not found, so the query then matches only rows stored
		// with type ID -1.
		int typeId = -1;
		TransactionType transactionType = getTransactionType(type);
		if (transactionType != null) {
			typeId = transactionType.getId();
		}
		return slaveTransactionDao.findAllTransaction(orgId, typeId);
	}

	@Override
	public List<SlaveTransaction> getAllTransactionByDate(int orgId, Date date) {
		return slaveTransactionDao.findTransactionByDate(orgId, date);
	}

	@Override
	public SlaveTransaction getTransaction(int refId, int orgId, String type) {
		int typeId = -1;
		TransactionType transactionType = getTransactionType(type);
		if (transactionType != null) {
			typeId = transactionType.getId();
		}
		return slaveTransactionDao.getTransaction(refId, orgId, typeId);
	}

	private TransactionType getTransactionType(String type) {
		return transactionTypeDao.getTransactionType(type);
	}


	private Long addTransactionType(String type) {
		TransactionType transactionType = new TransactionType();
		transactionType.setTransactionType(type);
		return transactionTypeDao.save(transactionType);
	}

	@Override
	public void setDataSources(DataSource masterDataSource, DataSource slaveDataSource) {
		slaveTransactionDao.setMasterDataSource(masterDataSource);
		slaveTransactionDao.setSlaveDataSource(slaveDataSource);
		transactionTypeDao.setMasterDataSource(masterDataSource);
		transactionTypeDao.setSlaveDataSource(slaveDataSource);
	}
}
