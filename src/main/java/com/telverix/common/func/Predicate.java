/*
 * Abstract predicate that extends the Guava predicate with chainable combinators. Each combinator
 * builds its result with a Guava Predicates helper and wraps it through predicate(), so the result
 * keeps these methods. The lift methods turn the test into functions that filter iterables,
 * iterators, collections and map keys or values. A subclass only implements apply.
 */
package com.telverix.common.func;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public abstract class Predicate<T> implements com.google.common.base.Predicate<T> {
	
	public static <T> Predicate<T> predicate(final com.google.common.base.Predicate<? super T> predicate) {
		return new Predicate<T> () {
			public boolean apply(T input) {
				return predicate.apply(input);
			}
		};
	}
	
	/**
	 * Tests the function's result: p.comp(f) accepts x exactly when p accepts f(x).
	 */
	public <U> Predicate<U> comp(final Function<U,? extends T> function) {
		return predicate(Predicates.compose(this, function));
	}
	
	public Predicate<T> not() {
		return predicate(Predicates.not(this));
	}
	
	public Predicate<T> and(Predicate<? super T> other) {
		return predicate(Predicates.and(this, other));
	}
	
	public Predicate<T> or(Predicate<? super T> other) {
		return predicate(Predicates.or(this,other));
	}
	
	/**
	 * Boxes the boolean so the test can be used wherever a Function is expected.
	 */
	public Function<T, Boolean> asFunction() {
		return new Function<T, Boolean>() {
			public Boolean apply(T input) {
				return Predicate.this.apply(input);
			}
		};
	}
	
	public Function<Iterable<T>, Iterable<T>> liftIterable() {
		return new Function<Iterable<T>, Iterable<T>>() {
			public Iterable<T> apply(Iterable<T> itr) {
				// Guava's filters return live views, so later changes to the source show through
				// and the test runs again on each traversal.
				return Iterables.filter(itr, Predicate.this);
			}
		};
	}
	
	public Function<Iterator<T>, Iterator<T>> liftIterator() {
		return new Function<Iterator<T>, Iterator<T>>() {
			public Iterator<T> apply(Iterator<T> itr) {
				return Iterators.filter(itr, Predicate.this);
			}
		};
	}
	
	public Function<Collection<T>, Collection<T>> liftCollection() {
		return new Function<Collection<T>, Collection<T>>() {
			public Collection<T> apply(Collection<T> col) {
				// Adding an element the predicate rejects to this filtered view throws
				// IllegalArgumentException.
				return Collections2.filter(col, Predicate.this);
			}
		};
	}
	
	public <U> Function<Map<T,U>, Map<T,U>> liftMapKeys() {
		return new Function<Map<T,U>, Map<T,U>> () {
			public Map<T, U> apply(Map<T, U> map) {
				// Keeps only the entries whose key passes; the view is backed by the given map.
				return Maps.filterKeys(map, Predicate.this);
			}
		};
	}
	
	public <U> Function<Map<U,T>, Map<U,T>> liftMapValues() {
		return new Function<Map<U,T>, Map<U,T>> () {
			public Map<U, T> apply(Map<U, T> map) {
				return Maps.filterValues(map, Predicate.this);
			}
		};
	}
}
