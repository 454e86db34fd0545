/*
 * Tests the function and predicate combinators: composition in both directions, pairing two
 * results, lifting over lists and iterables, null defaults, concatenation of iterables, and not,
 * or and and on predicates.
 */
package com.telverix.common.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

public class FunctionsTest {

	/**
	 * Calls isEmpty directly, so a null input throws.
	 */
	private static final Predicate<String> EMPTY = new Predicate<String>() {
		@Override
		public boolean apply(String input) {
			return input.isEmpty();
		}
	};

	@Test
	public void combinatorsCompose() {
		Function<Object, String> toString = MoreFunctions.toStringFunction();
		// comp applies its argument first: 42 becomes "42", then 42 again.
		Function<Integer, Integer> parse = MoreFunctions.parseInt.comp(toString);
		assertEquals(Integer.valueOf(42), parse.apply(42));
		// andThen applies the receiver first: "A-B" becomes "a-b", then "a+b".
		assertEquals("a+b", MoreFunctions.toLowerCase.andThen(MoreFunctions.replace("-", "+")).apply("A-B"));
		// with runs both functions on the same input and pairs the results: "ab" gives ("ab", 2).
		assertEquals(Pair.of("ab", 2), Function.function(Functions.<String> identity()).with(new Function<String, Integer>() {
			@Override
			public Integer apply(String input) {
				return input.length();
			}
		}).apply("ab"));
		assertEquals(Arrays.asList(1, 2), MoreFunctions.parseInt.liftList().apply(Arrays.asList("1", "2")));
		// A null input gives the default "none".
		assertEquals("none", MoreFunctions.ifNullDefault(MoreFunctions.toLowerCase, "none").apply(null));
		List<List<Integer>> lists = ImmutableList.<List<Integer>> of(Arrays.asList(1), Arrays.asList(2, 3));
		assertEquals(Arrays.asList(1, 2, 3), Lists.newArrayList(MoreFunctions.<Integer> iterableConcat().apply(lists)));
	}

	@Test
	public void predicatesCombine() {
		// The trim runs before the emptiness check, so "  " counts as blank.
		Predicate<String> blank = EMPTY.comp(new Function<String, String>() {
			@Override
			public String apply(String input) {
				return input.trim();
			}
		});
		assertTrue(blank.apply("  "));
		assertFalse(blank.not().apply("  "));
		// " " is blank but not empty, so or holds and and does not.
		assertTrue(EMPTY.or(blank).apply(" "));
		assertFalse(EMPTY.and(blank).apply(" "));
		// Lifting not-empty over an iterable keeps only "a".
		assertEquals(Arrays.asList("a"), Lists.newArrayList(EMPTY.not().liftIterable().apply(Arrays.asList("", "a"))));
		// A predicate after andThen yields a Boolean.
		assertEquals(Boolean.TRUE, MoreFunctions.toLowerCase.andThen(EMPTY).apply(""));
	}

	/**
	 * Unlike ifNullDefault, toStringFunction throws NullPointerException on null.
	 */
	@Test(expected = NullPointerException.class)
	public void toStringFunctionRefusesNull() {
		MoreFunctions.toStringFunction().apply(null);
	}
}
