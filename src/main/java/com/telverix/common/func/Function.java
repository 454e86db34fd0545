package com.telverix.common.func;

import com.google.common.base.Optional;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Guava function with chaining helpers. Each helper returns a new function and leaves this one
 * unchanged.
 */
public abstract class Function<A,B> implements com.google.common.base.Function<A, B> {

	
	/**
	 * Wraps any Guava function so the chaining helpers become available.
	 */
	public static final <A,B> Function<A,B> function(final com.google.common.base.Function<? super A, ? extends B> f) {
		return new Function<A,B> () {
			public B apply(A input) {
				return f.apply(input);
			}
		};
	}
	
	/**
	 * Creates a new function by first applying g and then this.
	 * <br> Add the operation g to be performed as part of this function
	 * @param g The function to be applied on the input first
	 * @return The composed function
	 */
	public <C> Function<C,B> comp(final Function<? super C, ? extends A> g) {
		return new Function<C,B>() {
			public B apply(C t) {
				return Function.this.apply(g.apply(t));
			}
		};
	}
	
	/**
	 * Curried form of comp(g), so composition can itself be passed as a function.
	 */
	public <C> Function<Function<? super C, ? extends A>, Function<C,B>> comp() {
		return new Function<Function<? super C, ? extends A>, Function<C,B>> () {
			public Function<C,B> apply(Function<? super C, ? extends A> g) {
				return Function.this.comp(g);
			}	
		};
	}
	
	/**
	 * Creates a new function by first applying this and then g.
	 * <br> Adds the operation g to be performed after the function is applied
	 * @param g The function to be applied on the result of this function
	 * @return The composed function
	 */
	public <C> Function<A,C> andThen(final Function<? super B,C> g) {
		// Implemented as g composed over this, so this runs first.
		return g.comp(this);
	}
	
	public <C> Function<Function<? super B, C>,Function<A,C>> andThen() {
		return new Function<Function<? super B, C>,Function<A,C>> () {
			public Function<A, C> apply(Function<? super B, C> g) {
				return Function.this.andThen(g);
			} 
		};
	}
	
	/**
	 * Creates a new predicate by first applying this function and then g
	 * <br> Adds the operation g to be performed after the function is applied
	 * @param g The predicate to be applied on the result of this function
	 * @return The composed predicate
	 */
	public <C> Predicate<? super A> andThen(final Predicate<? super B> g) {
		// Tests the predicate against this function's result for each input.
		return g.comp(this);
	}
	
	/**
	 * Applies this function to the input and the other function to the input. Pairs both the results
	 * and returns the pair
	 * @return Function composed of this and the other function
	 */
	public <C> Function<A, Pair<B,C>> with(final Function<A, C> other) {
		return new Function<A, Pair<B,C>>() {
			public Pair<B, C> apply(A input) {
				// Both functions receive the same input. This result goes on the left, other's on
				// the right.
				return Pair.of(Function.this.apply(input), other.apply(input));
			}
		};
	}
	
	public Function<Optional<? extends A>, Optional<B>> liftOptional() {
		return new Function<Optional<? extends A>, Optional<B>>() {
			public Optional<B> apply(Optional<? extends A> op) {
				// An absent value stays absent and this function is not called.
				return op.transform(Function.this);
			}
		};
	}
	
	public Function<List<? extends A>, List<B>> liftList() {
		return new Function<List<? extends A>, List<B>>() {
			public List<B> apply(List<? extends A> list) {
				// Lists.transform returns a lazy view, so the function runs again on every element
				// access.
				return Lists.transform(list, Function.this);
			}
		};
	}
	
	public Function<Collection<? extends A>, Collection<B>> liftCollection() {
		return new Function<Collection<? extends A>, Collection<B>>() {
			public Collection<B> apply(Collection<? extends A> list) {
				// Lazy view as well. Nothing is computed until elements are read.
				return Collections2.transform(list, Function.this);
			}
		};
	}
	
	public Function<Iterable<? extends A>, Iterable<B>> liftIterable() {
		return new Function<Iterable<? extends A>, Iterable<B>>() {
			public Iterable<B> apply(Iterable<? extends A> list) {
				return Iterables.transform(list, Function.this);
			}
		};
	}
	
	public Function<Iterator<? extends A>, Iterator<B>> liftIterator() {
		return new Function<Iterator<? extends A>, Iterator<B>>() {
			public Iterator<B> apply(Iterator<? extends A> list) {
				return Iterators.transform(list, Function.this);
			}
		};
	}
	
	public <C> Function<Map<C, ? extends A>, Map<C, B>> liftMapValues() {
		return new Function<Map<C, ? extends A>, Map<C, B>>() {
			public Map<C, B> apply(Map<C, ? extends A> map) {
				// Keys are kept. Values are transformed lazily on each read.
				return Maps.transformValues(map, Function.this);
			}
		};
	}
	
	public Function<Future<? extends A>, Future<B>> liftFuture() {
		return new Function<Future<? extends A>, Future<B>>() {
			public Future<B> apply(final Future<? extends A> future) {
				return new Future<B>() {
					public boolean cancel(boolean mayInterruptIfRunning) {
						return future.cancel(mayInterruptIfRunning);
					}

					public boolean isCancelled() {
						return future.isCancelled();
					}

					public boolean isDone() {
						return future.isDone();
					}

					public B get() throws InterruptedException,
							ExecutionException {
						// The function runs in the thread calling get, again on each call.
						// Cancellation and status go straight to the wrapped future.
						return Function.this.apply(future.get());
					}

					public B get(long timeout, TimeUnit unit)
							throws InterruptedException, ExecutionException,
							TimeoutException {
						return Function.this.apply(future.get(timeout, unit));
					}
				};
				
			}
		};
	}
	
	public Function<Callable<? extends A>, Callable<B>> liftCallable() {
		return new Function<Callable<? extends A>, Callable<B>>() {
			public Callable<B> apply(final Callable<? extends A> input) {
				return new Callable<B> () {
					public B call() throws Exception {
						// Runs the function on the result only when call() completes without
						// throwing.
						return Function.this.apply(input.call());
					}
				};
			}
		};
	}
	
	public <X> Function<Pair<? extends A, X>, Pair<B, X>> liftLeft() {
		return new Function<Pair<? extends A, X>, Pair<B, X>>() {
			public Pair<B, X> apply(Pair<? extends A, X> input) {
				// Only the left element is transformed. The right is carried through unchanged.
				return Pair.of(Function.this.apply(input.getLeft()), input.getRight());
			}
		};
	}
	
	public <X> Function<Pair<X, ? extends A>, Pair<X, B>> liftRight() {
		return new Function<Pair<X, ? extends A>, Pair<X, B>>() {
			public Pair<X, B> apply(Pair<X, ? extends A> input) {
				return Pair.of(input.getLeft(), Function.this.apply(input.getRight()));
			}
		};
	}
	
	public Function<Iterable<? extends A>, ListMultimap<B, ? extends A>> liftMultimapIndex() {
		return new Function<Iterable<? extends A>, ListMultimap<B, ? extends A>>() {
			public ListMultimap<B, ? extends A> apply(Iterable<? extends A> iter) {
				// Groups elements by function result. Elements sharing a key are all kept in input
				// order.
				return Multimaps.index(iter, Function.this);
			}
		};
	}
	
	public Function<Iterable<? extends A>, Map<B, ? extends A>> liftMapIndex() {
		return new Function<Iterable<? extends A>, Map<B, ? extends A>>() {
			public Map<B, ? extends A> apply(Iterable<? extends A> iter) {
				// Maps.uniqueIndex throws IllegalArgumentException if two elements map to the same
				// key.
				return Maps.uniqueIndex(iter, Function.this);
			}
		};
	}

}
