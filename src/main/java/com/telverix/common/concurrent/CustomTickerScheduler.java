package com.telverix.common.concurrent;

import com.google.common.base.Ticker;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A scheduler that does not use relative time but absolute value to execute a command when Ticker's time
 * matches with that scheduled timestamp. Note this scheduler does not support recurrence. It reads the current
 * time from the {@link Ticker} on every call; if the expected timestamp has already passed the command is
 * executed on the given {@link ScheduledExecutorService}, otherwise a re-check is scheduled after the
 * remaining delay.
 * 
 * <p>
 * This scheduler SHOULD NOT be used for scheduling tasks that require precision.
 */
public class CustomTickerScheduler {
	private final ScheduledExecutorService scheduler;
	private final Ticker ticker;
	
	/**
	 * Create a new {@link CustomTickerScheduler} that uses the given scheduler for scheduling commands
	 * and ticker for reading time. 
	 * 
	 * @param scheduler The scheduler to use as delegation for tasks
	 * @param ticker The ticker that keeps the time
	 */
	public CustomTickerScheduler(final ScheduledExecutorService scheduler, final Ticker ticker) {
		this.scheduler = scheduler;
		this.ticker = ticker;
	}
	
	/**
	 * Schedule execution of the given command to run at the given timestamp.
	 * The underlying scheduler implementation is used if timestamp is expired
	 * based on ticker's internal clock.
	 * 
	 * @param milliesTimestamp expected time of running milli seconds
	 * @param command the command to be scheduled for running
	 */
	public void executeWhen(final long milliesTimestamp, final Runnable command) {
		// Ticker nanos are truncated to ms. The timestamp must be on the ticker's time base, which
		// need not be epoch time.
		long now = TimeUnit.MILLISECONDS.convert(ticker.read(), TimeUnit.NANOSECONDS);

		// A due or past timestamp runs on the executor, never on the caller's thread.
		if (milliesTimestamp <= now) {
			this.scheduler.execute(command);
		}
		else {
			// The check repeats instead of running directly, because the ticker may advance
			// differently from the executor's clock. For example, with a timestamp of 5000 and now
			// at 3000, it re-checks after 2000 ms and reschedules if the ticker is still behind.
			scheduler.schedule(new Runnable() {
				@Override public void run() { executeWhen(milliesTimestamp, command); }
			}, milliesTimestamp-now, TimeUnit.MILLISECONDS);
		}
	}
}
