package com.telverix.common.jmx;

import static java.lang.Math.round;
import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static org.springframework.jmx.support.MetricType.COUNTER;
import static org.springframework.jmx.support.MetricType.GAUGE;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedMetric;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Exposes the statistics of one Guava cache as JMX attributes and metrics. The counters stay zero
 * unless the cache was built with recordStats().
 */
@ManagedResource
public final class GoogleCacheStatsMonitor {

	private final Cache<?, ?> cache;

	private final String cacheName;

	public GoogleCacheStatsMonitor(final Cache<?, ?> cache, final String cacheName) {
		this.cache = cache;
		this.cacheName = cacheName;
	}

	@ManagedAttribute
	public String getCacheName() {
		return cacheName;
	}

	@ManagedMetric(metricType = GAUGE)
	public long getSize() {
		return cache.size();
	}

	/**
	 * Evictions per miss, not per request. For example, 30 evictions and 120 misses give 0.25.
	 */
	@ManagedMetric(metricType = GAUGE)
	public double getEvictionRate() {
		return calcEvictionRate(cache.stats());
	}

	/**
	 * Spreads the total load time over all requests, hits included, so this is lower than
	 * getAverageLoadPenalty whenever there are hits.
	 */
	@ManagedMetric(metricType = GAUGE, unit = "millisecond")
	public double getAverageGetTime() {
		return calcAverageGetTime(cache.stats());
	}

	/**
	 * Returns the number of times {@link Cache} lookup methods have returned either a cached or uncached value.
	 * 
	 * @return the requestCount
	 */
	@ManagedMetric(metricType = COUNTER)
	public long getRequestCount() {
		// Each getter takes its own stats() snapshot, so two attributes read one after the other
		// may not agree with each other.
		return cache.stats().requestCount();
	}

	/**
	 * Returns the number of times {@link Cache} lookup methods have returned a cached value.
	 * 
	 * @return the hitCount
	 */
	@ManagedMetric(metricType = COUNTER)
	public long getHitCount() {
		return cache.stats().hitCount();
	}

	/**
	 * Returns the ratio of cache requests which were hits. This is defined as {@code hitCount / requestCount}, or
	 * {@code 1.0} when {@code requestCount == 0}. Note that {@code hitRate + missRate =~ 1.0}.
	 * 
	 * @return the hitRate
	 */
	@ManagedMetric(metricType = GAUGE)
	public double getHitRate() {
		return cache.stats().hitRate();
	}

	/**
	 * Returns the number of times {@link Cache} lookup methods have returned an uncached (newly loaded) value, or null.
	 * Multiple concurrent calls to {@link Cache} lookup methods on an absent value can result in multiple misses, all
	 * returning the results of a single cache load operation.
	 * 
	 * @return the missCount
	 */
	@ManagedMetric(metricType = COUNTER)
	public long getMissCount() {
		return cache.stats().missCount();
	}

	/**
	 * Returns the ratio of cache requests which were misses. This is defined as {@code missCount / requestCount}, or
	 * {@code 0.0} when {@code requestCount == 0}. Note that {@code hitRate + missRate =~ 1.0}. Cache misses include
	 * all requests which weren't cache hits, including requests which resulted in either successful or failed loading
	 * attempts, and requests which waited for other threads to finish loading. It is thus the case that
	 * {@code missCount >= loadSuccessCount + loadExceptionCount}. Multiple concurrent misses for the same key will
	 * result in a single load operation.
	 * 
	 * @return the missRate
	 */
	@ManagedMetric(metricType = GAUGE)
	public double getMissRate() {
		return cache.stats().missRate();
	}

	/**
	 * Returns the total number of times that {@link Cache} lookup methods attempted to load new values. This includes
	 * both successful load operations, as well as those that threw exceptions. This is defined as
	 * {@code loadSuccessCount + loadExceptionCount}.
	 * 
	 * @return the loadCount
	 */
	@ManagedMetric(metricType = COUNTER)
	public long getLoadCount() {
		return cache.stats().loadCount();
	}

	/**
	 * Returns the number of times {@link Cache} lookup methods have successfully loaded a new value. This is always
	 * incremented in conjunction with {@code missCount}, though {@code missCount} is also incremented when an exception
	 * is encountered during cache loading (see {@code loadExceptionCount}). Multiple concurrent misses for the same key
	 * will result in a single load operation.
	 * 
	 * @return the loadSuccessCount
	 */
	@ManagedMetric(metricType = COUNTER)
	public long getLoadSuccessCount() {
		return cache.stats().loadSuccessCount();
	}

	/**
	 * Returns the number of times {@link Cache} lookup methods threw an exception while loading a new value. This is
	 * always incremented in conjunction with {@code missCount}, though {@code missCount} is also incremented when cache
	 * loading completes successfully (see {@code loadSuccessCount}). Multiple concurrent misses for the same key will
	 * result in a single load operation.
	 * 
	 * @return the loadExceptionCount
	 */
	@ManagedMetric(metricType = COUNTER)
	public long getLoadExceptionCount() {
		return cache.stats().loadExceptionCount();
	}

	/**
	 * Returns the ratio of cache loading attempts which threw exceptions. This is defined as
	 * {@code loadExceptionCount / (loadSuccessCount + loadExceptionCount)}, or {@code 0.0} when
	 * {@code loadSuccessCount + loadExceptionCount == 0}.
	 * 
	 * @return the loadExceptionRate
	 */
	@ManagedMetric(metricType = GAUGE)
	public double getLoadExceptionRate() {
		return cache.stats().loadExceptionRate();
	}

	/**
	 * Returns the total number of milliseconds the cache has spent loading new values. This can be used to calculate the
	 * miss penalty. This value is increased every time {@code loadSuccessCount} or {@code loadExceptionCount} is
	 * incremented.
	 * 
	 * @return the totalLoadTime
	 */
	@ManagedMetric(metricType = GAUGE, unit = "millisecond")
	public long getTotalLoadTime() {
		// toMillis truncates, so any load time below one millisecond reads as 0.
		return NANOSECONDS.toMillis(cache.stats().totalLoadTime());
	}

	/**
	 * Returns the average time spent loading new values. This is defined as {@code totalLoadTime / (loadSuccessCount +
	 * loadExceptionCount)}.
	 * 
	 * @return the averageLoadPenalty
	 */
	@ManagedMetric(metricType = GAUGE, unit = "millisecond")
	public double getAverageLoadPenalty() {
		// Nanoseconds are rounded to whole microseconds and then shown as milliseconds with three
		// decimals. For example, 2,345,678 ns becomes 2346 µs and then 2.346.
		return round(cache.stats().averageLoadPenalty() / 1000) / 1000.0;
	}

	/**
	 * @return the evictionCount
	 */
	@ManagedMetric(metricType = COUNTER)
	public long getEvictionCount() {
		return cache.stats().evictionCount();
	}

	/**
	 * Takes a single snapshot so that both numbers come from the same moment. Zero misses give 0.0
	 * instead of dividing by zero.
	 */
	private static double calcEvictionRate(CacheStats cacheStats) {
		final long missCount = cacheStats.missCount();
		return missCount == 0 ? 0.0 : (double) cacheStats.evictionCount() / missCount;
	}

	private static double calcAverageGetTime(CacheStats cacheStats) {
		final long requestCount = cacheStats.requestCount();
		// Same rounding as the load penalty. For example, 5,000,000 ns over 4 requests gives 1250
		// µs, which reads as 1.25. No requests gives 0.0.
		return round(requestCount == 0 ? 0.0 : ((cacheStats.totalLoadTime() / 1000.0) / requestCount)) / 1000.0;
	}
}
