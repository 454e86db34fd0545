package com.telverix.common.concurrent;

import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Collection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

/**
 * Utility methods for {@link Future} implementations.
 * In contrast to Guava's Futures utility class, this class contains
 * methods that are not available by default.
 */
public final class Futures {

	private Futures() {
		super();
	}
	
	/**
	 * Wait on the given collection of futures for completion or cancellation.
	 * 
	 * @param futures a collection of futures
	 */
	public static void waitOn(Collection<? extends Future<?>> futures) {
		// Starting at -1 forces at least one pass. An empty collection returns after that pass.
		int waitedFor = -1;
		while (waitedFor != 0) {
			waitedFor = 0;
			for (Future<?> sf : futures) {
				// The loop ends only after a full pass finds every future finished.
				if (sf.isCancelled() || sf.isDone()) { continue; }
				try {
					// Blocks without reacting to interrupts. Only completion matters, so failure
					// and cancellation are swallowed.
					com.google.common.util.concurrent.Futures.getUnchecked(sf);
				} catch (CancellationException | UncheckedExecutionException | ExecutionError e) {
					// done or cancelled all the same
				}
				waitedFor++;
			}
		}
	}
}
