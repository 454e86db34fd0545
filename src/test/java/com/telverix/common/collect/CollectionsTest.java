/*
 * Tests the cache-backed set and map built from a Guava CacheBuilderSpec, and the
 * success-or-failure holder Either.
 */
package com.telverix.common.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.cache.CacheBuilderSpec;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class CollectionsTest {

	@Test
	public void cacheBackedCollectionsFollowTheSpec() {
		// With maximumSize=2, adding a, b and c leaves only b and c, as the assertion below
		// expects.
		Set<String> set = CacheBackedCollections.newCacheBackedSet(CacheBuilderSpec.parse("maximumSize=2"));
		assertTrue(set.add("a"));
		// Adding an element already held returns false, as Set.add does.
		assertFalse(set.add("a"));
		set.add("b");
		set.add("c");
		assertEquals(ImmutableSet.of("b", "c"), ImmutableSet.copyOf(set));

		Map<String, Integer> map = CacheBackedCollections.newCacheBackedMap(CacheBuilderSpec.parse("maximumSize=1"));
		map.put("a", 1);
		map.put("b", 2);
		assertEquals(ImmutableSet.of("b"), map.keySet());
		try {
			// A null value is refused with NullPointerException, as Guava caches refuse null
			// values.
			map.put("c", null);
			fail("null value taken");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void eitherHoldsSuccessOrFailure() {
		Either<Integer, String> success = Either.success(1);
		Either<Integer, String> failure = Either.failure("bad");
		assertTrue(success.isSuccess());
		assertEquals(Integer.valueOf(1), success.getSuccessResult());
		assertFalse(failure.isSuccess());
		assertEquals("bad", failure.getErrorResult());
		// Equality goes by side and value: success(1) equals another success(1), but failure(1)
		// does not.
		assertEquals(Either.success(1), success);
		assertFalse(Either.failure(1).equals(success));
		// Reading the wrong side throws UnsupportedOperationException instead of returning null.
		try {
			success.getErrorResult();
			fail("a success gave an error result");
		} catch (UnsupportedOperationException expected) {
		}
		try {
			failure.getSuccessResult();
			fail("a failure gave a success result");
		} catch (UnsupportedOperationException expected) {
		}
	}
}
