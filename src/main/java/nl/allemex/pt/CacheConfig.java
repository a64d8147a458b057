/*
 * Builds a set of named Ehcache caches, adds them to the shared Ehcache manager from the factory
 * bean, and wraps that manager for Spring's cache annotations. Cache names must match the names
 * used where caching is applied.
 */
package nl.allemex.pt;

import net.sf.ehcache.Cache;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.cache.ehcache.EhCacheManagerFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
public class CacheConfig
{
	@Bean
	public CacheManager cacheManager()
	{
		// Arguments are name, maximum entries in memory, overflow to disk, eternal, time to live
		// and time to idle in seconds; ticker holds one entry for one second.
		Cache tickerCache = new Cache("ticker", 1, false, false, 1, 1);

		// Eternal caches ignore the two zero timeouts and lose entries only when the size limit
		// evicts them.
		Cache openOrdersCache = new Cache("openOrders", 500, false, true, 0, 0);

		Cache completeBalancesCache = new Cache("completeBalances", 500, false, true, 0, 0);

		Cache volume24hCache = new Cache("24hVolume", 500, false, true, 0, 0);

		Cache trailingProfitCache = new Cache("trailingProfit", 200, false, true, 0, 0);

		Cache trailingBuyCache = new Cache("trailingBuy", 200, false, true, 0, 0);

		Cache originalTrailingTriggerCache = new Cache("originalTrailingTrigger", 200, false, true, 0, 0);

		// slTimeout and rebuyTimeout entries expire after 10 seconds, doubleBuyProtection after
		// 30, exchangeInfo after 60 and coinAgeCache after 3600.
		Cache slTimeoutCache = new Cache("slTimeout", 200, false, false, 10, 10);

		Cache rebuyTimeoutCache = new Cache("rebuyTimeout", 200, false, false, 10, 10);

		Cache doubleBuyProtectionCache = new Cache("doubleBuyProtection", 20, false, false, 30, 30);

		Cache exchangeInfoCache = new Cache("exchangeInfo", 1, false, false, 60, 60);

		Cache coinAgeCache = new Cache("coinAgeCache", 500, false, false, 3600, 3600);

		Cache testModeBalanceEntityCache = new Cache("testModeBalanceEntityCache", 500, false, true, 0, 0);

		Cache allDataCache = new Cache("allData", 1000, false, true, 0, 0);

		// Calling the bean method inside this configuration class returns the same factory bean
		// Spring manages, so getObject yields the shared manager. addCache rejects a name that is
		// already registered.
		net.sf.ehcache.CacheManager ehCacheManager = ehCacheCacheManager().getObject();
		ehCacheManager.addCache(tickerCache);
		ehCacheManager.addCache(openOrdersCache);
		ehCacheManager.addCache(completeBalancesCache);
		ehCacheManager.addCache(volume24hCache);
		ehCacheManager.addCache(trailingProfitCache);
		ehCacheManager.addCache(trailingBuyCache);
		ehCacheManager.addCache(originalTrailingTriggerCache);
		ehCacheManager.addCache(slTimeoutCache);
		ehCacheManager.addCache(rebuyTimeoutCache);
		ehCacheManager.addCache(exchangeInfoCache);
		ehCacheManager.addCache(doubleBuyProtectionCache);
		ehCacheManager.addCache(coinAgeCache);
		ehCacheManager.addCache(testModeBalanceEntityCache);
		ehCacheManager.addCache(allDataCache);

		return new EhCacheCacheManager(ehCacheManager);
	}

	@Bean
	public EhCacheManagerFactoryBean ehCacheCacheManager()
	{
		EhCacheManagerFactoryBean cmfb = new EhCacheManagerFactoryBean();
		// Shared mode makes the factory hand out the singleton Ehcache CacheManager.
		cmfb.setShared(true);
		return cmfb;
	}
}
