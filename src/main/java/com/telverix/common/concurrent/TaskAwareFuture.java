package com.telverix.common.concurrent;

import com.google.common.util.concurrent.ForwardingFuture;

import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper for a {@link ScheduledFuture} that identifies the task that completed
 * for this future. {@link #getDelay(TimeUnit)} and {@link #compareTo(Delayed)}
 * are performed on the delegate.
 */
public final class TaskAwareFuture<V> extends ForwardingFuture.SimpleForwardingFuture<V> implements ScheduledFuture<V> {
	private final ScheduledFuture<V> delegate;
	private final int taskId;

	/**
	 * Default constructor with delegate future and the task id this future
	 * represents result for.
	 * @param delegate the underlying future
	 * @param taskId the task id this future represents
	 */
	private TaskAwareFuture(ScheduledFuture<V> delegate, int taskId) {
		// get, cancel and isDone go through the superclass. The typed delegate is also kept
		// because the superclass exposes it only as Future, while getDelay and compareTo need
		// ScheduledFuture.
		super(delegate);
		this.delegate = delegate;
		this.taskId = taskId;
	}

	/**
	 * Delegates to {@link #delegate}
	 * @param unit
	 */
	@Override
	public long getDelay(TimeUnit unit) {
		return delegate.getDelay(unit);
	}

	/**
	 * Delegates to {@link #delegate}
	 * @param o
	 */
	@Override
	public int compareTo(Delayed o) {
		// Ordering comes from the delegate's delay alone; taskId plays no part.
		return delegate.compareTo(o);
	}

	/**
	 * Static factory method to create {@link TaskAwareFuture}s
	 * @param delegate the future to wrap
	 * @param taskId the id of the task that produced the delegate future
	 * @return a wrapped future with task identifier information
	 */
	public static <V> TaskAwareFuture<V> create(ScheduledFuture<V> delegate, int taskId) {
		return new TaskAwareFuture<V>(delegate, taskId);
	}

	/**
	 * Returns the identifier of the task that produced this future. To be used
	 * as task reference for this future.
	 * @return the task id
	 */
	public int getTaskId() {
		// SelfClearingFutureTask compares this against its own identity hash to decide whether the
		// map entry is still its own.
		return taskId;
	}
}
