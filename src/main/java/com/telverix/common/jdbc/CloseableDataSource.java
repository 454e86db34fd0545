/*
 * Joins DataSource and Closeable so that pooled sources can be shut down through one type.
 */
package com.telverix.common.jdbc;

import java.io.Closeable;

import javax.sql.DataSource;

public interface CloseableDataSource extends DataSource, Closeable{

}
