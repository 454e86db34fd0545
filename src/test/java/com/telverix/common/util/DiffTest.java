/*
 * Tests Diff.diff over two snapshots: the result maps each differing key to a pair of its values
 * as strings, the first snapshot's value on the left.
 */
package com.telverix.common.util;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

public class DiffTest {

	/**
	 * Wraps a fixed map as a Snapshotable whose snapshot is always that map.
	 */
	private static Diff.Snapshotable snapshot(final Map<String, ?> values) {
		return new Diff.Snapshotable() {
			@Override
			public Map<String, ?> snapshot() {
				return values;
			}
		};
	}

	@Test
	public void givesOnlyTheDifferingKeysWithBothValues() {
		Diff.Snapshotable current = snapshot(ImmutableMap.of("name", "pen", "qty", 1, "price", 2.5));
		assertEquals(ImmutableMap.of("qty", Pair.of("1", "3")), Diff.diff(current, snapshot(ImmutableMap.of("name", "pen", "qty", 3, "price", 2.5))));
		// The number 1 and the string "1" count as equal, since values are compared by their
		// string form.
		assertEquals(ImmutableMap.of(), Diff.diff(current, snapshot(ImmutableMap.of("name", "pen", "qty", "1", "price", 2.5))));
		// A key found on one side only gets null on the other: price only in the first snapshot,
		// colour only in the second.
		assertEquals(ImmutableMap.of("price", Pair.of("2.5", null), "colour", Pair.of(null, "red")),
				Diff.diff(current, snapshot(ImmutableMap.of("name", "pen", "qty", 1, "colour", "red"))));
	}
}
