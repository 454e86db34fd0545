package com.telverix.common.concurrent;

import java.util.concurrent.ConcurrentMap;

/**
 * Removes itself from the tasks map upon completion.
 */
public final class SelfClearingFutureTask implements Runnable {
	private final int id;
	private final Runnable runnable;
	private final ConcurrentMap<Integer, TaskAwareFuture<?>> futureMap;

	/**
	 * Default constructor with runnable, its id and the map
	 * @param runnable the task to run
	 * @param taskId the tasks id
	 * @param futureMap the map to remove this task from
	 */
	public SelfClearingFutureTask(Runnable runnable, int taskId, ConcurrentMap<Integer, TaskAwareFuture<?>> futureMap) {
		this.id = taskId;
		this.runnable = runnable;
		this.futureMap = futureMap;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		try {
			runnable.run();
		}
		finally {
			// In finally, so the entry is cleared even when the runnable throws.
			TaskAwareFuture<?> future = futureMap.get(id);
			if (future != null) {
				// only remove this task if it's not been replaced
				if (future.getTaskId() == System.identityHashCode(this)) {
					// The two-argument remove deletes only if the id still maps to this exact
					// future, so a replacement stored after the get survives.
					futureMap.remove(id, future);
				}
			}
		}
	}
}
