package com.telverix.common.collect;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheBuilderSpec;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Collection implementations backed by Guava Cache.
 */
public final class CacheBackedCollections {
	/**
	 * Prevent instantiation
	 */
	private CacheBackedCollections() {
		super();
	}

	/**
	 * Creates a {@link Set} that is backed by a {@link Cache}
	 * @return Cache-backed thread-safe set cannot contain <code>null</code>
	 */
	public static <T> Set<T> newCacheBackedSet(CacheBuilderSpec spec) {
		// Elements are map keys, and Boolean is only a placeholder value. Eviction or expiry set
		// in the spec can drop elements without any remove call.
		return Sets.newSetFromMap(CacheBuilder.from(spec).<T, Boolean>build().asMap());
	}
	
	/**
	 * Creates a {@link Map} that is backed by a {@link Cache}
	 * @return Cache-backed thread-safe hashmap cannot contain <code>null</code> keys/values
	 */
	public static <K, V> Map<K, V> newCacheBackedMap(CacheBuilderSpec spec) {
		// A live view of the cache; entries may vanish per the spec's size or expiry rules.
		return CacheBuilder.from(spec).<K, V>build().asMap();
	}
}
