/*
 * Tests the concurrency helpers on a two-thread ScheduledThreadPoolExecutor that is made for each
 * test and shut down after it. The helpers are a cron-driven task that queues its own next run, a
 * scheduler driven by an injected Ticker, exponential backoff with retries, Futures.waitOn, and a
 * future task that removes its own entry from a shared map of tasks.
 */
package com.telverix.common.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Test;
import org.springframework.scheduling.support.CronSequenceGenerator;

public class ConcurrentTest {

	/**
	 * An instance field, so JUnit gives each test its own executor, and the queue sizes asserted
	 * below start from zero.
	 */
	private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);

	@After
	public void shutdown() {
		executor.shutdownNow();
	}

	@Test
	public void cronTaskRunsAndSchedulesTheNextRunUntilCancelled() throws Exception {
		// Removal on cancel makes the queue size show whether a cancelled run is still scheduled.
		executor.setRemoveOnCancelPolicy(true);
		final CountDownLatch ran = new CountDownLatch(1);
		// "* * * * * *" fires every second, so a run comes well within the 3-second wait.
		CronTask task = new CronTask(new CronSequenceGenerator("* * * * * *", java.util.TimeZone.getDefault()), new Runnable() {
			@Override
			public void run() {
				ran.countDown();
			}
		});
		task.schedule(executor);
		// schedule queues exactly one delayed run, not a repeating one.
		assertEquals(1, executor.getQueue().size());
		assertTrue(ran.await(3, TimeUnit.SECONDS));
		// The sleep gives the finished run time to queue the next one, so the queue again holds
		// exactly one entry.
		Thread.sleep(100);
		assertEquals(1, executor.getQueue().size());
		task.cancel(false);
		assertEquals(0, executor.getQueue().size());
		// A run after the cancel must not queue another, leaving the queue empty.
		task.run(); // a run that had begun when the cancel came
		assertEquals(0, executor.getQueue().size());
	}

	@Test
	public void customTickerSchedulerRunsOnceTheTickerReachesTheTimestamp() throws Exception {
		// The ticker reads 1000 ms in nanoseconds. The times passed to executeWhen are in
		// milliseconds, so 900 is already past and runs at once, while 1030 waits until the ticker
		// is set to 1030 ms.
		final AtomicLong nanos = new AtomicLong(TimeUnit.MILLISECONDS.toNanos(1000));
		CustomTickerScheduler scheduler = new CustomTickerScheduler(executor, new Ticker() {
			@Override
			public long read() {
				return nanos.get();
			}
		});
		CountDownLatch past = new CountDownLatch(1);
		CountDownLatch future = new CountDownLatch(1);
		scheduler.executeWhen(900, countDown(past));
		scheduler.executeWhen(1030, countDown(future));
		assertTrue(past.await(1, TimeUnit.SECONDS));
		// 200 ms of real time do not move the injected ticker, so the 1030 task must still be
		// waiting.
		assertFalse(future.await(200, TimeUnit.MILLISECONDS));
		nanos.set(TimeUnit.MILLISECONDS.toNanos(1030));
		assertTrue(future.await(1, TimeUnit.SECONDS));
	}

	private static Runnable countDown(final CountDownLatch latch) {
		return new Runnable() {
			@Override
			public void run() {
				latch.countDown();
			}
		};
	}

	@Test
	public void backoffGrowsToItsCapAndRetriesOnlyTheGivenException() {
		// Factor 2.0 starting at 1 gives 1, 2, 4, then 5 in place of 8; after reset it starts over
		// at 1.
		ExponentialBackoff backoff = new ExponentialBackoff(2.0, 1, 5);
		assertEquals(ImmutableList.of(1L, 2L, 4L, 5L), ImmutableList.of(backoff.calculateBackoff(), backoff.calculateBackoff(),
				backoff.calculateBackoff(), backoff.calculateBackoff()));
		backoff.reset();
		assertEquals(1L, backoff.calculateBackoff());

		final AtomicInteger calls = new AtomicInteger();
		Callable<String> failsTwice = new Callable<String>() {
			@Override
			public String call() throws Exception {
				if (calls.incrementAndGet() <= 2) {
					throw new IOException("busy");
				}
				return "done";
			}
		};
		// The callable fails on calls 1 and 2 and succeeds on call 3, so three attempts reach
		// "done".
		assertEquals("done", backoff.callWithRetrial(failsTwice, 3, IOException.class, "default"));
		calls.set(0);
		// With two attempts both calls fail, so the default comes back after exactly two calls.
		assertEquals("default", backoff.callWithRetrial(failsTwice, 2, IOException.class, "default"));
		assertEquals(2, calls.get());
		calls.set(0);
		// IOException is not the retried type, so the first failure is thrown at once after one
		// call, wrapped in a RuntimeException whose cause is the IOException.
		try {
			backoff.callWithRetrial(failsTwice, 3, IllegalStateException.class, "default");
			fail("an exception of another type was retried");
		} catch (RuntimeException expected) {
			assertTrue(expected.getCause() instanceof IOException);
			assertEquals(1, calls.get());
		}
	}

	@Test
	public void waitOnReturnsOnceEveryFutureIsDoneOrCancelled() {
		// The three futures cover a normal finish after 200 ms, a cancel before running, and a
		// failure after 100 ms. waitOn must return without rethrowing the IOException, and only
		// once slow is done.
		Future<?> slow = executor.schedule(new Runnable() {
			@Override
			public void run() {
			}
		}, 200, TimeUnit.MILLISECONDS);
		Future<?> cancelled = executor.schedule(new Runnable() {
			@Override
			public void run() {
			}
		}, 1, TimeUnit.HOURS);
		cancelled.cancel(false);
		Future<?> failing = executor.schedule(new Callable<String>() {
			@Override
			public String call() throws IOException {
				throw new IOException("failed");
			}
		}, 100, TimeUnit.MILLISECONDS);
		Futures.waitOn(ImmutableList.of(failing, cancelled, slow));
		assertTrue(slow.isDone());
	}

	@Test
	public void selfClearingTaskLeavesTheMapUnlessReplaced() throws Exception {
		ConcurrentMap<Integer, TaskAwareFuture<?>> tasks = new ConcurrentHashMap<Integer, TaskAwareFuture<?>>();
		SelfClearingFutureTask task = new SelfClearingFutureTask(countDown(new CountDownLatch(1)), 7, tasks);
		// The future is tagged with its task's identity hash code. After the task runs, entry 7 is
		// gone and the map is empty.
		TaskAwareFuture<?> future = TaskAwareFuture.create(executor.schedule(task, 50, TimeUnit.MILLISECONDS), System.identityHashCode(task));
		tasks.put(7, future);
		future.get();
		assertTrue(tasks.isEmpty());

		SelfClearingFutureTask replaced = new SelfClearingFutureTask(countDown(new CountDownLatch(1)), 8, tasks);
		executor.schedule(replaced, 50, TimeUnit.MILLISECONDS);
		// Before task 8 runs, entry 8 is replaced by a future tagged 12345. After the sleep, the
		// task has run, but entry 8 must still be that newer future, about an hour from running.
		final TaskAwareFuture<?> newer = TaskAwareFuture.create(executor.schedule(countDown(new CountDownLatch(1)), 1, TimeUnit.HOURS), 12345);
		tasks.put(8, newer);
		Thread.sleep(300);
		assertEquals(newer, tasks.get(8));
		assertTrue(newer.getDelay(TimeUnit.MINUTES) > 50);

		// get swaps newer in while returning the current entry, so a replacement lands between the
		// task's read and its removal; only newer may remain.
		ConcurrentMap<Integer, TaskAwareFuture<?>> replacedWhileClearing = new ConcurrentHashMap<Integer, TaskAwareFuture<?>>() {
			@Override
			public TaskAwareFuture<?> get(Object key) {
				TaskAwareFuture<?> current = super.get(key);
				put((Integer) key, newer);
				return current;
			}
		};
		SelfClearingFutureTask clearing = new SelfClearingFutureTask(countDown(new CountDownLatch(1)), 9, replacedWhileClearing);
		replacedWhileClearing.put(9, TaskAwareFuture.create(executor.schedule(clearing, 1, TimeUnit.HOURS), System.identityHashCode(clearing)));
		// Runs the task on this thread instead of waiting the hour.
		clearing.run();
		assertEquals(ImmutableList.of(newer), ImmutableList.copyOf(replacedWhileClearing.values()));
	}
}
