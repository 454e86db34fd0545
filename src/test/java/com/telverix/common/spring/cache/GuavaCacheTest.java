/*
 * Tests the Spring cache adapter over a Guava cache. Through @Cacheable it must cache both values
 * and null results, and its stats monitor bean is exported over JMX because of EnableMBeanExport.
 * The second test drives GoogleCacheStatsMonitor directly over a LoadingCache to check that times
 * are in milliseconds and how the averages are taken.
 */
package com.telverix.common.spring.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheBuilderSpec;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.telverix.common.jmx.GoogleCacheStatsMonitor;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.support.SimpleCacheManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableMBeanExport;

public class GuavaCacheTest {

	public static class Prices {
		/**
		 * Counts real executions, meaning calls the cache did not answer. It is static, so the
		 * test reads it without reaching past the caching proxy.
		 */
		static int lookups;

		@Cacheable("prices")
		public Integer price(String item) {
			lookups++;
			// "free" yields null to test cached nulls; other items yield their length, so "pen"
			// gives 3.
			return item.equals("free") ? null : item.length();
		}
	}

	@Configuration
	@EnableCaching
	@EnableMBeanExport
	public static class Config {
		@Bean
		public GuavaCache pricesCache() {
			return new GuavaCache("prices", CacheBuilderSpec.parse("maximumSize=10"));
		}

		@Bean
		public GoogleCacheStatsMonitor pricesCacheStats() {
			// Inside a @Configuration class, pricesCache() returns the one container bean, so the
			// monitor and the cache manager observe the same cache.
			return pricesCache().getStatsMonitor();
		}

		@Bean
		public CacheManager cacheManager() {
			SimpleCacheManager manager = new SimpleCacheManager();
			manager.setCaches(ImmutableSet.of(pricesCache()));
			return manager;
		}

		@Bean
		public Prices prices() {
			return new Prices();
		}
	}

	@Test
	public void cachesValuesAndNullsAndExportsItsStats() throws Exception {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class);
		try {
			Prices prices = context.getBean(Prices.class);
			GuavaCache cache = context.getBean(GuavaCache.class);
			assertEquals(0.0, cache.getStatsMonitor().getEvictionRate(), 0.0);
			// The second call for each key is a hit, so each item is computed once and the count
			// is 2.
			assertEquals(Integer.valueOf(3), prices.price("pen"));
			assertEquals(Integer.valueOf(3), prices.price("pen"));
			assertNull(prices.price("free"));
			assertNull(prices.price("free"));
			assertEquals(2, Prices.lookups);
			// The cached null for "free" does not appear among the values.
			assertEquals(ImmutableList.of(3), cache.values());

			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			// The exported name is made from the monitor's package, its class name as type, and
			// the bean name.
			ObjectName name = new ObjectName("com.telverix.common.jmx:type=GoogleCacheStatsMonitor,name=pricesCacheStats");
			assertEquals("prices", server.getAttribute(name, "CacheName"));
			// Two hits and two misses give a hit rate of 2 / (2 + 2) = 0.5.
			assertEquals(2L, server.getAttribute(name, "HitCount"));
			assertEquals(2L, server.getAttribute(name, "MissCount"));
			assertEquals(0.5, server.getAttribute(name, "HitRate"));

			cache.evict("pen");
			// After eviction the lookup returns no wrapper at all, whereas the cached null for
			// "free" comes back as a wrapper holding null.
			assertNull(cache.get("pen"));
			assertEquals(null, cache.get("free").get());
			cache.clear();
			assertEquals(0L, server.getAttribute(name, "Size"));
		} finally {
			context.close();
		}
	}

	@Test
	public void loadTimesAreInMillisecondsAndAveragedOverAllGets() throws Exception {
		LoadingCache<String, Integer> cache = CacheBuilder.newBuilder().recordStats().build(new CacheLoader<String, Integer>() {
			@Override
			public Integer load(String key) throws InterruptedException {
				// Each load takes at least 20 ms.
				Thread.sleep(20);
				return key.length();
			}
		});
		GoogleCacheStatsMonitor monitor = new GoogleCacheStatsMonitor(cache, "lengths");
		cache.get("pen");
		cache.get("ink");
		long total = monitor.getTotalLoadTime();
		// Two loads take at least 40 ms in all. In nanoseconds that would be at least 40,000,000,
		// far past the upper bound, so the bound proves the unit is milliseconds.
		assertTrue(String.valueOf(total), total >= 40 && total < 10000);
		assertTrue(monitor.getAverageGetTime() >= 20);
		cache.get("pen");
		// The third get is a hit. Averaging load time over three gets, for example 40 / 3 ≈ 13,
		// falls below the per-load penalty of about 20.
		assertTrue(monitor.getAverageGetTime() < monitor.getAverageLoadPenalty());
	}
}
