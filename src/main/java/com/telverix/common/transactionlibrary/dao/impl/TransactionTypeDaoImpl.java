/*
 * Stores and looks up transaction type names in the transaction_types table, reading through the
 * slave source and inserting through the master one. Both sources are null until their setters
 * run. Lookups match the transaction_type column with LIKE, and ROW_MAPPER builds a
 * TransactionType from the id and name columns.
 */
package com.telverix.common.transactionlibrary.dao.impl;

import com.telverix.common.spring.jdbc.BaseDaoImpl;
import com.telverix.common.transactionlibrary.dao.api.TransactionTypeDao;
import com.telverix.common.transactionlibrary.entity.TransactionType;
import com.telverix.common.transactionlibrary.entity.TransactionTypeBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class TransactionTypeDaoImpl extends BaseDaoImpl<TransactionType> implements TransactionTypeDao {

    DataSource slaveTransactionLibraryMasterDataSource;

    DataSource slaveTransactionLibrarySlaveDataSource;

    /**
     * TYPE also serves as the key for the :transaction_type placeholder and as the insert map key,
     * so it must match both.
     */
    private static String ID = "id";

    private static String TYPE = "transaction_type";

    private static String TABLE = "transaction_types";

    private static String DATABASE = "slave_transactions";

    /**
     * The table is named together with its schema, so the lookup reads
     * slave_transactions.transaction_types whatever schema the slave connection defaults to.
     */
    private static String Q_FIND_BY_TYPE = " SELECT * "+
            " FROM "+DATABASE+"."+TABLE+
            " WHERE `transaction_type` LIKE :transaction_type ";

    private static Logger logger = LoggerFactory.getLogger(TransactionTypeDaoImpl.class);

    private final RowMapper<TransactionType> ROW_MAPPER = new RowMapper<TransactionType>() {
        @Override
        public TransactionType mapRow(ResultSet rs, int rowNum) throws SQLException {
            Integer checkNull = rs.getInt(ID);
            if (checkNull == null) {
                return null;
            }
            int id = rs.getInt(ID);
            String type = rs.getString(TYPE);
            return TransactionTypeBuilder.transactionType().withId(id).withTransactionType(type).build();
        }
    };

    @Override
    public Long save(TransactionType transactionType) {
        logger.info(" Saving new transaction type ");
        Map<String, Object> valueMap = new HashMap<>();
        // Only the name is inserted; the database generates the id, which is cast from the Number
        // that executeAndReturnKey returns.
        valueMap.put(TYPE, transactionType.getTransactionType());
        Long id = (Long) insert().withTableName(TABLE)
                .usingGeneratedKeyColumns(ID)
                .executeAndReturnKey(valueMap);
        logger.info(" New transaction type saved with id " + id);
        return id;
    }

    @Override
    public TransactionType getTransactionType(String type) {
        logger.info(" Get transaction type called with " + type);
        Map<String, Object> valueMap = new HashMap<>();
        // The name is bound as a LIKE pattern, so % and _ in it act as wildcards.
        valueMap.put(TYPE, type);
        TransactionType transactionType = null;
        try {
            transactionType =  queryForObject(Q_FIND_BY_TYPE, valueMap, ROW_MAPPER);
        } catch (Exception e) {
            // The message is logged and the same exception is rethrown unchanged to the caller.
            logger.error(" Error in get Transaction Type " + e.getMessage());
            throw e;
        }
        if (transactionType == null) {
            logger.info(" Transaction type was not found ");
        } else {
            logger.info(" Transaction type found with id " + transactionType.getId());
        }
        return transactionType;
    }

    @Override
    protected DataSource getDataSource() {
        return this.slaveTransactionLibrarySlaveDataSource;
    }

    /**
     * Used only by insert() to reach the master source.
     */
    private DataSource getMasterDataSource() {
        return this.slaveTransactionLibraryMasterDataSource;
    }

    @Override
    protected SimpleJdbcInsert insert() {
        // Built fresh on each call; TABLE is given without a schema, so the row goes to
        // transaction_types in the master connection's current schema.
        return new SimpleJdbcInsert(this.getMasterDataSource());
    }

    @Override
    public void setMasterDataSource(DataSource dataSource) {
        this.slaveTransactionLibraryMasterDataSource  = dataSource;
    }

    @Override
    public void setSlaveDataSource(DataSource dataSource) {
        this.slaveTransactionLibrarySlaveDataSource  = dataSource;
    }
}
