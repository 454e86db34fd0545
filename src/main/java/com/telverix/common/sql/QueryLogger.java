/*
 * Logs queries reported by a datasource-proxy listener once they have run: each statement is
 * formatted with SqlFormatter and logged at trace level with its arguments, then one debug line
 * gives the query count and elapsed milliseconds.
 */
package com.telverix.common.sql;

import java.util.List;

import net.ttddyy.dsproxy.ExecutionInfo;
import net.ttddyy.dsproxy.QueryInfo;
import net.ttddyy.dsproxy.listener.QueryExecutionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryLogger implements QueryExecutionListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryLogger.class);
	
	private final SqlFormatter sqlFormatter = new SqlFormatter();
	
	@Override
	public void beforeQuery(ExecutionInfo execInfo, List<QueryInfo> queryInfoList) {

	}

	@Override
	public void afterQuery(ExecutionInfo execInfo, List<QueryInfo> queryInfoList) {
		for (QueryInfo queryInfo : queryInfoList) {
			List<?> args = queryInfo.getQueryArgs();
			String query = sqlFormatter.format(queryInfo.getQuery());
			LOGGER.trace("SQL{}\n{}", query, args);
		}
		LOGGER.debug("{} query(s) in {} ms", queryInfoList.size(), execInfo.getElapsedTime());
	}
}
