/*
 * Wraps a DataSource so every connection it hands out is switched to the database name last set
 * for the calling thread, via a USE statement and setCatalog. BaseDatasourceManager sets that name
 * when it returns this source, so the connection must be taken on the same thread afterwards.
 */
package com.telverix.common.nononsense.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DelegatingDataSource;
import org.springframework.jdbc.support.JdbcUtils;

public class DecoratedDataSource extends DelegatingDataSource {

    private ThreadLocal<String> threadLocalDBName = new ThreadLocal<String>();

    public DecoratedDataSource(DataSource rootDataSource) {
        super(rootDataSource);
    }

    private Connection decorateConnection(Connection connection) throws SQLException {
        try {
            Statement st = connection.createStatement();
            try {
                if (threadLocalDBName.get() != null ){
                    st.execute("use " + threadLocalDBName.get());
                }
            } finally {
                st.close();
            }
            connection.setCatalog(threadLocalDBName.get());
            return connection;
        } catch (SQLException e) {
            // Closes the connection before rethrowing so a connection that failed to switch is not
            // leaked to the caller.
            JdbcUtils.closeConnection(connection);
            throw e;
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        return decorateConnection(super.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return decorateConnection(super.getConnection(username,password));
    }

    public void setDbForThread(String dbName) {
        threadLocalDBName.set(dbName);
    }
}
