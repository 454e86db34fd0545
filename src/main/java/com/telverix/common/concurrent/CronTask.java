package com.telverix.common.concurrent;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.support.CronSequenceGenerator;

/**
 * In-memory cron scheduler implementation.
 * Runs the task and schedules the subsequent run.
 */
public final class CronTask implements Runnable {
	
	/**
	 * Schedule for each minute start
	 */
	public static final CronSequenceGenerator MINUTE_START = new CronSequenceGenerator("0 * * * * *", TimeZone.getDefault());
	/**
	 * Schedule for each hour start
	 */
	public static final CronSequenceGenerator HOUR_START = new CronSequenceGenerator("0 0 * * * *", TimeZone.getDefault());
	/**
	 * Schedule for each day start
	 */
	public static final CronSequenceGenerator DAY_START = new CronSequenceGenerator("0 0 0 * * *", TimeZone.getDefault());
	
	/**
	 * Schedule for each minute end
	 */
	public static final CronSequenceGenerator MINUTE_END = new CronSequenceGenerator("59 * * * * *", TimeZone.getDefault());
	/**
	 * Schedule for each hour end
	 */
	public static final CronSequenceGenerator HOUR_END = new CronSequenceGenerator("59 59 * * * *", TimeZone.getDefault());
	/**
	 * Schedule for each day end
	 */
	public static final CronSequenceGenerator DAY_END = new CronSequenceGenerator("59 59 23 * * *", TimeZone.getDefault());
	
	/**
	 * The scheduler is null until schedule is called, so run or scheduleTask before that
	 * dereferences null.
	 */
	private final CronSequenceGenerator sequenceGenerator;
	private ScheduledExecutorService scheduler;
	private final Runnable task;
	private ScheduledFuture<?> future;
	private boolean cancelled;

	/**
	 * Default constructor with task and schedule
	 * @param sequenceGenerator time schedule 
	 * @param task the task to run
	 */
	public CronTask(final CronSequenceGenerator sequenceGenerator, final Runnable task) {
		this.sequenceGenerator = sequenceGenerator;
		this.task = task;
	}

	/**
	 * Runs the given {@link #task} and schedules the next one as configured by {@link #sequenceGenerator}
	 */
	@Override
	public void run() {
		// The next run is scheduled before the task executes, so a task that throws does not end
		// the chain. On a multi-threaded executor, a slow run can overlap the next one.
		scheduleTask();

		task.run();
	}

	/**
	 * Schedules the next instance of this same task to be run as configured by {@link #sequenceGenerator}
	 */
	private synchronized void scheduleTask() {
		// Set by cancel, this stops an in-flight run from rescheduling after the pending future
		// has been cancelled.
		if (cancelled) {
			return;
		}
		Date now = new Date();
		// The delay is the next cron time minus now in ms. For example, at 10:15:30.200 with
		// MINUTE_START the next time is 10:16:00.000, giving a delay of 29800. The future is
		// replaced each time, so cancel always targets the latest run.
		future = scheduler.schedule(this, sequenceGenerator.next(now).getTime() - now.getTime(), TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Starts to run the given {@link #task}
	 * @param scheduler the scheduler to run this task on
	 */
	public synchronized void schedule(final ScheduledExecutorService scheduler) {
		this.scheduler = scheduler;
		// Clearing the flag lets a cancelled task be started again.
		cancelled = false;
		
		scheduleTask();
	}
	
	/**
	 * Cancels the current future task
	 * @param mayInterruptIfRunning
	 */
	public synchronized void cancel(boolean mayInterruptIfRunning) {
		// The flag is set before cancelling the future, under the same lock as scheduleTask, so a
		// concurrently running task cannot schedule a replacement.
		cancelled = true;
		future.cancel(mayInterruptIfRunning);
	}
}
