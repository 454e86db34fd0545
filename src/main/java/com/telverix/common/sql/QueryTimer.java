package com.telverix.common.sql;

import com.yammer.metrics.core.Timer;
import com.yammer.metrics.core.TimerContext;

import java.util.List;

import net.ttddyy.dsproxy.ExecutionInfo;
import net.ttddyy.dsproxy.QueryInfo;
import net.ttddyy.dsproxy.listener.QueryExecutionListener;

/**
 * Timer for all queries. Tracks time between single before and post handlers.
 * Does not handle nested SQL statements.
 * 
 */
public class QueryTimer implements QueryExecutionListener {

	private final Timer timer;
	/**
	 * Per thread, so concurrent queries on different threads each time their own execution. A
	 * nested query on the same thread replaces the outer context.
	 */
	private final ThreadLocal<TimerContext> timerContext = new ThreadLocal<TimerContext>();

	/**
	 * Constructor with a timer registered to be the query timer.
	 * 
	 * @param timer
	 */
	public QueryTimer(Timer timer) {
		this.timer = timer;
	}

	/**
	 * Mark the current time.
	 */
	@Override
	public void beforeQuery(ExecutionInfo execInfo, List<QueryInfo> queryInfoList) {
		timerContext.set(timer.time());
	}

	/**
	 * Update timer on retrieval.
	 */
	@Override
	public void afterQuery(ExecutionInfo execInfo, List<QueryInfo> queryInfoList) {
		TimerContext context = timerContext.get();
		// If this thread had no beforeQuery, nothing is recorded.
		if (context != null) {
			context.stop();
		}
		// Cleared every time, so pooled threads do not keep a stale context.
		timerContext.remove();
	}
}
