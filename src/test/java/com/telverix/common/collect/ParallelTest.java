/*
 * Checks Parallel's transforms on a shared four-thread pool, using a function that divides 12 by
 * its input. An input of 0 therefore throws ArithmeticException.
 */
package com.telverix.common.collect;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Function;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.Test;

public class ParallelTest {

	/**
	 * Shared by all tests and shut down once, after the class.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);

	private static final Function<Integer, Integer> INVERT = new Function<Integer, Integer>() {
		@Override
		public Integer apply(Integer input) {
			return 12 / input;
		}
	};

	@AfterClass
	public static void shutdown() {
		EXECUTOR.shutdownNow();
	}

	@Test
	public void transformKeepsTheInputOrder() {
		// Results keep the input order though computed on several threads: 1, 2, 3, 4, 6 give 12,
		// 6, 4, 3, 2.
		assertEquals(Arrays.asList(12, 6, 4, 3, 2), Parallel.transform(Arrays.asList(1, 2, 3, 4, 6), INVERT, EXECUTOR));
	}

	@Test
	public void transformSuccessfulGivesNullForAFailure() {
		// For 2, 0, 4 the 0 fails, so its slot holds null while the others give 6 and 3.
		assertEquals(Arrays.asList(6, null, 3), Parallel.transformSuccessful(Arrays.asList(2, 0, 4), INVERT, EXECUTOR));
	}

	/**
	 * The failure for 0 must surface as a RuntimeException instead of a null slot.
	 */
	@Test(expected = RuntimeException.class)
	public void transformFailsWhenOneFails() {
		Parallel.transform(Arrays.asList(2, 0, 4), INVERT, EXECUTOR);
	}
}
