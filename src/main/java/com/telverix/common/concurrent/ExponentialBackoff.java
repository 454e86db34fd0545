package com.telverix.common.concurrent;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers for exponentially backing-off retry attempts. Uses a counter which is
 * incremented on each retry iteration so that calculation is always incrementing
 * in size. Counters could slowly overcount and reach the cap in many loops. Once loops
 * are complete with exponential back-off, counter should be reset to prevent reaching
 * the cap as well.
 *
 */
public class ExponentialBackoff {
	private final double multiplier;
	private final long interval;
	private final long maxInterval;
	/**
	 * Shared by all callers and threads. Only reset() lowers it; callWithRetrial never resets it.
	 */
	private final AtomicInteger retries = new AtomicInteger(0);
	
	/**
	 * Default constructor with multiplier, interval and maximum wait time
	 * 
	 * @param multiplier each iteration multiplier on retry count
	 * @param intervalMillis the minimum interval to wait for before retrying
	 * @param maxIntervalMillis the maximum time in millis to wait
	 */
	public ExponentialBackoff(final double multiplier, final long intervalMillis, final long maxIntervalMillis) {
		this.multiplier = multiplier;
		this.interval = intervalMillis;
		this.maxInterval = maxIntervalMillis;
	}
	
	/**
	 * Resets the underlying retry counter
	 */
	public void reset() {
		retries.set(0);
	}
	
	/**
	 * Makes current {@link Thread#currentThread() thread} to sleep for the calculated back-off time based on
	 * {@link #multiplier}, {@link #maxInterval} and current retry count.
	 * 
	 * @throws InterruptedException if current thread is interrupted while waiting
	 */
	public void backoff() throws InterruptedException {
		Thread.sleep(calculateBackoff());
	}
	
	/**
	 * Makes current {@link Thread#currentThread() thread} to sleep for the calculated back-off time based on
	 * {@link #multiplier}, {@link #maxInterval} and current retry count. Current thread cannot be interrupted.
	 */
	public void backoffUninterruptibly() {
		Uninterruptibles.sleepUninterruptibly(calculateBackoff(), TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Calculates the time back off.
	 * 
	 * @return current back off time for current iteration
	 */
	public long calculateBackoff() {
		// getAndIncrement makes the first wait exactly interval. With interval 100 and multiplier
		// 2, waits run 100, 200, 400, 800… up to maxInterval. A huge pow result casts to
		// Long.MAX_VALUE, which min then caps.
		return Math.min(maxInterval, (long) (interval * Math.pow(multiplier, retries.getAndIncrement())));
	}
	
	/**
	 * Retries the given callable until it succeeds or maximum tries are reached.
	 * Only exceptions of the given type (exceptionType) are retried, any other exception
	 * is propagated. Each retry sleeps for the calculated back-off interval.
	 * 
	 * @param callable the task to be retried
	 * @param maxTries the maximum number of tries
	 * @param exceptionType the exception type that triggers a retry
	 * @param defaultValue the default value to return when tries are exceeded
	 */
	public <T> T callWithRetrial(final Callable<T> callable, final int maxTries, final Class<? extends Exception> exceptionType, T defaultValue) {
		for (int tries = 0; tries < maxTries; ) {
			try {
				// Counted before the call, so a throwing attempt still uses up a try.
				++tries;
				
				return callable.call();
			}
			catch (Exception e) {
				// isAssignableFrom means subclasses of exceptionType are retried too. Other
				// exceptions propagate immediately, with checked ones wrapped in RuntimeException.
				if (exceptionType.isAssignableFrom(e.getClass())) {
					// Backs off after every retryable failure, including the last one before the
					// default is returned.
					backoffUninterruptibly();
				}
				else {
					throw Throwables.propagate(e);
				}				
			}
		}
		
		// Reached when every try failed with a retryable exception, or at once when maxTries is 0
		// or less, in which case the callable is never called.
		return defaultValue;
	}
}
