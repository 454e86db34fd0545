/*
 * Presents a Guava LoadingCache as a Lookup, loading values on demand.
 */
package com.telverix.common.jdbc.sharding;

import com.google.common.base.Throwables;
import com.google.common.cache.LoadingCache;

import java.util.Set;
import java.util.concurrent.ExecutionException;

public class LoadingCacheLookup<K, V> extends Lookup<K, V> {

	private final LoadingCache<K, V> loadingCache;

	public LoadingCacheLookup(LoadingCache<K, V> loadingCache) {
		this.loadingCache = loadingCache;
	}

	@Override
	public V get(K key) {
		try {
			return loadingCache.get(key);
		} catch (ExecutionException e) {
			// A failure inside the cache loader surfaces as ExecutionException and is rethrown
			// unchecked.
			throw Throwables.propagate(e);
		}
	}

	@Override
	public Set<K> keys() {
		// This is a live view of only the keys loaded so far, so it grows as get is called.
		return loadingCache.asMap().keySet();
	}

}
