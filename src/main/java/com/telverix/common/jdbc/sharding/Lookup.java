/*
 * A keyed function with a known key set. The base class builds values and composition on top of
 * get and keys.
 */
package com.telverix.common.jdbc.sharding;

import com.telverix.common.func.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Set;

public abstract class Lookup<K, V> extends Function<K, V> {
	public abstract V get(K key);

	public abstract Set<K> keys();

	public Collection<V> values() {
		// The result is a snapshot copy: get is called once for each current key.
		return ImmutableList.copyOf(Iterables.transform(keys(), this));
	}

	@Override
	public V apply(K input) {
		return get(input);
	}

	@Override
	public <C> Lookup<K, C> andThen(final Function<? super V, C> func) {
		return new TransLookup<K, V, C>(this, func);
	}

	private static class TransLookup<K, V, C> extends Lookup<K, C> {
		private final Lookup<K, V> lookup;

		private final Function<? super V, C> transFunc;

		private TransLookup(Lookup<K, V> lookup, Function<? super V, C> transFunc) {
			this.lookup = lookup;
			this.transFunc = transFunc;
		}

		@Override
		public C get(K key) {
			return transFunc.apply(lookup.get(key));
		}

		@Override
		public Set<K> keys() {
			return lookup.keys();
		}
	}
}
