package com.telverix.common.collect;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Provides functions for concurrent collection operations.
 */
public final class Parallel {

	private Parallel() {
		super();
	}

	/**
	 * Map over the provided collection in parallel using the given executor service
	 * to schedule the tasks. The results will be in the same collection order as the
	 * input. Blocks until all tasks have completed.
	 * 
	 * @param input the objects that will be transformed
	 * @param function the transformation function
	 * @param executor the executor service to schedule tasks on
	 * @return a collection of transformed results in the same order as input
	 */
	public static <F, T> List<T> transform(Iterable<? extends F> input,
			final Function<? super F, ? extends T> function, ExecutorService executor) {
		// Blocks until all tasks finish. If any task fails, this throws
		// UncheckedExecutionException, or ExecutionError for an Error, instead of returning a
		// partial list.
		return Futures.getUnchecked(Parallel.<F, T>transformFuture(input, function, executor));
	}

	/**
	 * Like transform except returns a future of the result.
	 * 
	 * @param input the objects that will be transformed
	 * @param function the transformation function
	 * @param executor the executor service to schedule tasks on
	 * @return a collection future of transformed results in the same order as input
	 */
	public static <F, T> ListenableFuture<? extends List<T>> transformFuture(Iterable<? extends F> input,
			final Function<? super F, ? extends T> function, ExecutorService executor) {
		// allAsList keeps input order and fails as a whole if any element fails. Empty input gives
		// an already completed empty list.
		return Futures.allAsList(transformInput(input, function, executor));
	}

	/**
	 * Like transform except a provided transform may result in failure rather
	 * than aborting the entire collection.
	 * 
	 * @param input the objects that will be transformed
	 * @param function the transformation function
	 * @param executor the executor service to schedule tasks on
	 * @return a collection of transformed results, failures are replaced by <code>null</code>
	 */
	public static <F, T> List<T> transformSuccessful(Iterable<? extends F> input,
			final Function<? super F, ? extends T> function, ExecutorService executor) {
		// Blocks until all tasks finish. Failed or cancelled elements become null in their
		// positions, so the result size always equals the input size.
		return Futures.getUnchecked(Parallel.<F, T>transformSuccessfulFuture(input, function, executor));
	}

	/**
	 * Like transformSuccessful except returns a future of the result.
	 * 
	 * @param input the objects that will be transformed
	 * @param function the transformation function
	 * @param executor the executor service to schedule tasks on
	 * @return a collection future of transformed results in the same order as input
	 */
	public static <F, T> ListenableFuture<? extends List<T>> transformSuccessfulFuture(Iterable<? extends F> input,
			final Function<? super F, ? extends T> function, ExecutorService executor) {
		// successfulAsList never fails because of an element; element failures become null
		// entries.
		return Futures.successfulAsList(transformInput(input, function, executor));
	}
	
	/*
	 * Creates the task and returned Futures
	 * 
	 * @return the enumerable of futures
	 */
	private static <T, F> List<ListenableFuture<? extends T>> transformInput(
	                                                                         Iterable<? extends F> input, final Function<? super F, ? extends T> function,
	                                                                         final ExecutorService executor) {
		// toList forces the lazy FluentIterable, so every element's task is submitted to the
		// executor here, not later when the list is read.
		return FluentIterable.from(input).transform(new Function<F, ListenableFuture<? extends T>>() {
			@Override
			public ListenableFuture<? extends T> apply(F in) {
				// The function is applied on the decorated executor service
				return Futures.transform(Futures.immediateFuture(in), function, MoreExecutors.listeningDecorator(executor));
			}
		}).toList();
	}
}
