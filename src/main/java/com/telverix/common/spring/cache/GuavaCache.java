/*
 * Adapts a Guava cache to Spring's Cache interface, turning every key into a string and storing
 * each value wrapped in an Optional so that null results can be cached too. Reads, writes and
 * evictions go straight to the one Guava cache, which is shared with a stats monitor created at
 * construction.
 */
package com.telverix.common.spring.cache;

import com.telverix.common.jmx.GoogleCacheStatsMonitor;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheBuilderSpec;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.support.SimpleValueWrapper;

public class GuavaCache implements Cache
{
	private final Logger logger;
	private final com.google.common.cache.Cache<String, Optional<Object>> cache;
	private final String name;
	private final GoogleCacheStatsMonitor statsMonitor;

	public GuavaCache(String name, com.google.common.cache.Cache<String, Optional<Object>> cache)
	{
	    logger = LoggerFactory.getLogger(getClass());
		this.name = name;
		this.cache = cache;
		statsMonitor = new GoogleCacheStatsMonitor(cache, name);
	}

	public GuavaCache(String name, CacheBuilderSpec cacheBuilderSpec)
	{
		// Stats recording is switched on here so that the monitor built by the other constructor
		// has hit and miss counts to report.
		this(name, CacheBuilder.from(cacheBuilderSpec).recordStats().<String, Optional<Object>> build());
	}

	@Override
	public String getName()
	{
		return name;
	}

	public GoogleCacheStatsMonitor getStatsMonitor()
	{
		return statsMonitor;
	}

	@Override
	public Object getNativeCache()
	{
		return cache;
	}

	@Override
	public ValueWrapper get(Object key)
	{
		String fullKey = createKey(key);
		Optional<Object> optional = cache.getIfPresent(fullKey);
		if (optional != null)
		{
			logger.trace("Cache {} hit: {}", name, fullKey);
		}
		else
        {
            logger.trace("Cache {} miss: {}", name, fullKey);
        }
		// A miss returns null, while a cached null returns a wrapper holding null, so callers can
		// tell the two apart.
		return optional == null ? null : new SimpleValueWrapper(optional.orNull());
	}

	@Override
	public void put(Object key, Object value)
	{
		String fullKey = createKey(key);
		logger.trace("Cache {} put: {}", name, fullKey);
		// Guava caches do not accept null values, so a null value is stored as an absent Optional.
		cache.put(fullKey, Optional.fromNullable(value));
	}

	@Override
	public void evict(Object key)
	{
		String fullKey = createKey(key);
		logger.trace("Cache {} evict: {}", name, fullKey);
		cache.invalidate(fullKey);
	}

	@Override
	public void clear()
	{
		logger.trace("Cache {} clear", name);
		cache.invalidateAll();
	}

	public void cleanUp()
	{
		logger.trace("Cache {} cleanup", name);
		cache.cleanUp();
	}

	public List<Object> values()
	{
		// Absent entries, meaning cached nulls, are skipped, and the result is a snapshot copy
		// that later cache changes do not affect.
		return ImmutableList.copyOf(Optional.presentInstances(cache.asMap().values()));
	}

	protected String createKey(Object key)
	{
		// Keys that print the same share one entry: the Integer 1 and the String "1" both map to
		// "1". A null key throws NullPointerException.
		return key.toString();
	}
}
