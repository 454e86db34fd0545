/*
 * Static library of ready-made functions and factories for common string, conversion and iterable
 * operations. Each returns the project's Function type, so results can be chained.
 */
package com.telverix.common.func;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

public final class MoreFunctions {

	private MoreFunctions() {}
	
	public final static Function<String, String> toLowerCase = new Function<String, String>() {
		public String apply(String input) {
			// Uses the default locale; a null input throws NullPointerException.
			return input.toLowerCase();
		}
	};
	
	public final static Function<String, Integer> parseInt = new Function<String, Integer>() {
		public Integer apply(String id) {
			// Non-numeric text such as "12a" throws NumberFormatException.
			return Integer.parseInt(id);
		}
	};
	
	public static <T> Function<T, String> toStringFunction() {
		return Function.function(ToStringFunction.INSTANCE);
	}
	
	/**
	 * A single enum constant gives one shared, stateless function. checkNotNull makes a null input
	 * fail instead of yielding "null".
	 */
	private static enum ToStringFunction implements com.google.common.base.Function<Object, String> {
		INSTANCE;
		
		public String apply(Object o) {
			return Preconditions.checkNotNull(o).toString();
		}
	}
	
	public static Function<String, String> replace(CharSequence target, CharSequence replacement) {
		return new Function<String, String>()  {
			public String apply(String input) {
				return input.replace(target, replacement);
			}
		};
	}
	
	public static <A> Function<Iterable<? extends Iterable<? extends A>>, Iterable<A>> iterableConcat() {
		return new Function<Iterable<? extends Iterable<? extends A>>, Iterable<A>> () {
			public Iterable<A> apply(Iterable<? extends Iterable<? extends A>> listList) {
				// The concatenation is a lazy view: inner iterables are read only as the result is
				// iterated.
				return Iterables.concat(listList);
			}
		};
	}
	
	public static <A,B> Function<A,B> ifNullDefault(final Function<A,B> func, final B dfault) {
		return new Function<A,B>() {
			public B apply(A input) {
				// A null input yields dfault without calling func.
				return input == null ? dfault : func.apply(input);
			};
		};
	}

}
