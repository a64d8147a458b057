/*
 * Registers twelve named Ehcache caches in the shared Ehcache manager and exposes them through
 * Spring's cache abstraction, with caching enabled for the context.
 */
package nl.allemex.pt.application;

import net.sf.ehcache.Cache;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.cache.ehcache.EhCacheManagerFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration @EnableCaching public class CacheConfig {

    @Bean
    public CacheManager cacheManager() {
        // @formatter:off

        net.sf.ehcache.CacheManager cacheManager = ehCacheCacheManager().getObject();

        // The arguments are name, max entries in memory, overflow to disk, eternal, time to live
        // and time to idle in seconds. Eternal caches ignore both timeouts, so entries leave only
        // when the entry limit forces eviction; ticker holds a single entry.
        Cache ticker = new Cache("ticker", 1, false, true, 1, 1);

        Cache open = new Cache("openOrders", 500, false, true, 0, 0);

        Cache complete = new Cache("completeBalances", 500, false, true, 0, 0);

        Cache volume24h = new Cache("24hVolume", 500, false, true, 0, 0);

        Cache trailingProfit = new Cache("trailingProfit", 200, false, true, 0, 0);

        Cache trailingBuy = new Cache("trailingBuy", 200, false, true, 0, 0);

        Cache originalTrailingTrigger = new Cache("originalTrailingTrigger", 200, false, true, 0, 0);

        // Non-eternal: each entry expires 10 s after creation or 10 s after its last access,
        // whichever comes first.
        Cache aliveTimeoutCache = new Cache("slTimeout", 200, false, false, 10, 10);

        Cache rebuyTimeoutCache = new Cache("rebuyTimeout", 200, false, false, 10, 10);

        // Holds at most 20 entries, each gone after 30 s.
        Cache doubleBuyProtectionCache = new Cache("doubleBuyProtection", 20, false, false, 30, 30);

        Cache exchangeInfo = new Cache("exchangeInfo", 1, false, false, 60, 60);

        // Entries last at most one hour.
        Cache coinAgeCache = new Cache("coinAgeCache", 500, false, false, 3600, 3600);

        // @formatter:on

        cacheManager.addCache(ticker);
        // Names must be unique within the manager; Ehcache rejects adding a cache whose name
        // already exists.
        cacheManager.addCache(open);
        cacheManager.addCache(complete);
        cacheManager.addCache(volume24h);
        cacheManager.addCache(trailingProfit);
        cacheManager.addCache(trailingBuy);
        cacheManager.addCache(originalTrailingTrigger);
        cacheManager.addCache(aliveTimeoutCache);
        cacheManager.addCache(rebuyTimeoutCache);
        cacheManager.addCache(exchangeInfo);
        cacheManager.addCache(doubleBuyProtectionCache);
        cacheManager.addCache(coinAgeCache);

        return new EhCacheCacheManager(cacheManager);
    }

    @Bean
    public EhCacheManagerFactoryBean ehCacheCacheManager() {
        EhCacheManagerFactoryBean cmfb = new EhCacheManagerFactoryBean();
        // Shared means the factory uses the JVM-wide singleton Ehcache CacheManager.
        cmfb.setShared(true);
        return cmfb;
    }

}
