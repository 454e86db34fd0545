/*
 * Stores and queries rows of the slave_trackers table with Spring JDBC. Reads run through
 * getDataSource, which returns the slave source, and inserts through insert(), which builds on the
 * master source. Both sources stay null until setMasterDataSource and setSlaveDataSource are
 * called, so a query or save before then has no database to use. Each query binds named parameters
 * from a map keyed by the column constants, and ROW_MAPPER turns each row into a SlaveTransaction.
 */
package com.telverix.common.transactionlibrary.dao.impl;

import com.telverix.common.spring.jdbc.BaseDaoImpl;
import com.telverix.common.transactionlibrary.dao.api.SlaveTransactionDao;
import com.telverix.common.transactionlibrary.entity.SlaveTransaction;
import com.telverix.common.transactionlibrary.entity.SlaveTransactionBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * SUPPORTS joins a surrounding transaction if there is one and otherwise runs without one;
 * readOnly marks the work as read-only to the transaction manager.
 */
@Repository
@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class SlaveTransactionDaoImpl extends BaseDaoImpl<SlaveTransaction> implements SlaveTransactionDao {
	
	/**
	 * Set only through setMasterDataSource and used for inserts.
	 */
	DataSource slaveTransactionLibraryMasterDataSource;
	
	/**
	 * Set only through setSlaveDataSource and returned by getDataSource for every query.
	 */
	DataSource slaveTransactionLibrarySlaveDataSource;
	
	/**
	 * These column names double as the named parameter keys for the queries and as the insert map
	 * keys, so each value must match both the table column and the placeholder written in the SQL.
	 */
	private static String ID = "id";
	private static String ORG_ID = "org_id";
	private static String REF_ID = "ref_id";
	private static String CLIENT_ID = "client_id";
	private static String TYPE_ID = "type_id";
	private static String DESCRIPTION = "description";
	private static String LAST_UPDATED_ON = "last_updated_on";

	private static String TABLE = "slave_trackers";

	private static String Q_FIND_BY_TYPE = new StringBuilder()
	.append(" SELECT * ")
	.append(" FROM ").append(TABLE)
	.append(" WHERE `org_id` = :org_id ")
	.append(" AND `type_id` = :type_id ").toString();

	/**
	 * DATE() on both sides compares calendar days only, so a row updated at any time on the same
	 * day as the bound value matches.
	 */
	private static String Q_FIND_BY_DATE = new StringBuilder()
	.append(" SELECT * ")
	.append(" FROM ").append(TABLE)
	.append(" WHERE `org_id` = :org_id ")
	.append(" AND DATE( `last_updated_on` ) = DATE( :last_updated_on ) ").toString();

	private static String Q_FIND_BY_REF_ID = new StringBuilder()
	.append(" SELECT * ")
	.append(" FROM ").append(TABLE)
	.append(" WHERE `org_id` = :org_id ")
	.append(" AND `type_id` = :type_id ")
	.append(" AND `ref_id` = :ref_id ").toString();

	private static Logger logger = LoggerFactory.getLogger(SlaveTransactionDaoImpl.class);

	@Override
	public Long save(SlaveTransaction slaveTransaction) {
		logger.info(" Slave Transaction Dao Impl Save Called ");
		// Keys must equal the table's column names because SimpleJdbcInsert maps them column by
		// column; id is left out so that the database generates it.
		Map<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put(REF_ID, slaveTransaction.getRefId());
		valueMap.put(CLIENT_ID, slaveTransaction.getClientId());
		valueMap.put(ORG_ID, slaveTransaction.getOrgId());
		valueMap.put(TYPE_ID, slaveTransaction.getTypeId());
		valueMap.put(DESCRIPTION, slaveTransaction.getDescription());
		valueMap.put(LAST_UPDATED_ON, slaveTransaction.getLastUpdatedOn());
		// executeAndReturnKey returns the generated id as a Number, and the cast holds when the
		// driver reports it as a Long.
		Long insertId = (Long) insert().withTableName(TABLE)
				.usingGeneratedKeyColumns(ID)
				.executeAndReturnKey(valueMap);
		logger.info(" New Transaction Saved with ID : " + insertId );
		return insertId;
	}

	@Override
	protected DataSource getDataSource() {
		return this.slaveTransactionLibrarySlaveDataSource;
	}

	protected DataSource getMasterDataSource() {
		return this.slaveTransactionLibraryMasterDataSource;
	}

	@Override
	public void setMasterDataSource(DataSource dataSource) {
		this.slaveTransactionLibraryMasterDataSource  = dataSource;
	}

	@Override
	public void setSlaveDataSource(DataSource dataSource) {
		this.slaveTransactionLibrarySlaveDataSource  = dataSource;
	}

	/**
	 * SQL NULL in the int columns reads as 0 through getInt; a NULL description becomes an empty
	 * string, so a transaction saved with a null description is read back with "".
	 */
	private final RowMapper<SlaveTransaction> ROW_MAPPER = new RowMapper<SlaveTransaction>() {
		@Override
		public SlaveTransaction mapRow(ResultSet rs, int rowNum) throws SQLException {
			Integer checkNull = rs.getInt(ID);
			if (checkNull == null) {
				return null;
			}
			int id = rs.getInt(ID);
			int refId = rs.getInt(REF_ID);
			int orgId = rs.getInt(ORG_ID);
			int typeId = rs.getInt(TYPE_ID);
			int clientId = rs.getInt(CLIENT_ID);
			Timestamp lastUpdatedOn = rs.getTimestamp(LAST_UPDATED_ON);
			String description = (rs.getString(DESCRIPTION) == null) ? "" : rs.getString(DESCRIPTION);
			return SlaveTransactionBuilder.slaveTransaction().withId(id)
			.withOrgId(orgId).withRefId(refId).withTypeId(typeId).withClientId(clientId).withDescription(description)
			.withLastUpdatedOn(lastUpdatedOn).build();
		}
	};

	@Override
	public SlaveTransaction findLatestTransaction(int orgId, int typeId) {
		logger.info(" Find latest Transaction For Org Id "+ orgId);
		Map<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put(ORG_ID, orgId);
		valueMap.put(TYPE_ID, typeId);
		// Sorts newest first by last_updated_on and keeps one row, so only the most recent
		// transaction for the org and type comes back.
		String sql = Q_FIND_BY_TYPE + " ORDER BY `last_updated_on` DESC LIMIT 1 ";
		logger.info(" Query fired " + sql);
		SlaveTransaction slaveTransaction = queryForObject(sql, valueMap, ROW_MAPPER);
		logger.info(" Transaction loaded with id " + (slaveTransaction == null ? null : slaveTransaction.getId()));
		return slaveTransaction;
	}

	@Override
	public List<SlaveTransaction> findAllTransaction(int orgId, int typeId) {
		logger.info(" Find ALL Transaction For Org Id "+ orgId);
		Map<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put(ORG_ID, orgId);
		valueMap.put(TYPE_ID, typeId);
		logger.info(" Query fired " + Q_FIND_BY_TYPE);
		List<SlaveTransaction> slaveTransactions =  jdbc().query(Q_FIND_BY_TYPE, valueMap, ROW_MAPPER);
		logger.info(" Transaction loaded ");
		return slaveTransactions;
	}


	@Override
	public List<SlaveTransaction> findTransactionByDate(int orgId, Date date) {
		logger.info(" Find ALL Transaction For Date "+date);
		Map<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put(ORG_ID, orgId);
		// Bound under last_updated_on to fill the :last_updated_on placeholder; only the day part
		// of the value takes part in the match.
		valueMap.put(LAST_UPDATED_ON, date);
		logger.info(" Query fired " + Q_FIND_BY_DATE);
		List<SlaveTransaction> slaveTransactions =  jdbc().query(Q_FIND_BY_DATE, valueMap, ROW_MAPPER);
		logger.info(" Transaction loaded ");
		return slaveTransactions;
	}


	@Override
	public SlaveTransaction getTransaction(int refId, int orgId, int typeId) {
		logger.info(" Find Transaction For Org Id "+ orgId);
		Map<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put(ORG_ID, orgId);
		valueMap.put(TYPE_ID, typeId);
		valueMap.put(REF_ID, refId);
		logger.info(" Query fired " + Q_FIND_BY_REF_ID);
		SlaveTransaction slaveTransaction =  queryForObject(Q_FIND_BY_REF_ID, valueMap, ROW_MAPPER);
		if (slaveTransaction == null) {
			logger.info(" Transaction does not exist in slave database ");
		} else {
			logger.info(" Transaction loaded with id " + slaveTransaction.getId());
		}
		return slaveTransaction;
	}

	@Override
	protected SimpleJdbcInsert insert() {
		// A new SimpleJdbcInsert is built on each call, so the table name and key column set in
		// save apply only to that one insert.
		return new SimpleJdbcInsert(getMasterDataSource());
	}
}
