/*
 * Keeps two separate caches: name-and-key entries stored through CacheRepository with an
 * expiration time, and an in-memory map of cached trade history lists by key. Expired stored
 * entries are removed lazily, when a read finds them. clearCachesContaining also clears entries
 * held outside this class, in the Binance response cache and in TradingScheduledTasks.
 */
package nl.allemex.pt.services.data;

import com.evmero.websocket.binance.api.BinanceRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import nl.allemex.pt.entities.CacheEntity;
import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.repositories.CacheRepository;
import nl.allemex.pt.schedules.TradingScheduledTasks;
import nl.allemex.pt.utils.Util;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CachingService {

    private final CacheRepository cacheRepository;
    /**
     * A ConcurrentHashMap lets the trade history be read and replaced from several threads without
     * extra locking, but it rejects null keys and values in get and put.
     */
    private Map<String, List<CachedTradeHistoryEntity>> tradeHistoryCache = new ConcurrentHashMap<>();

    @Autowired
    public CachingService(CacheRepository cacheRepository) {
        this.cacheRepository = cacheRepository;
    }

    public CacheEntity getCacheByNameAndKey(String name, String key) {
        CacheEntity cache = cacheRepository.getByNameAndKey(name, key);
        // An entry whose expiration time is before now is deleted as it is read, so callers get
        // null both for a missing entry and for an expired one.
        if (cache != null && cache.getExpirationTime().isBefore(Util.getDateTime())) {
            cacheRepository.delete(cache.getId());
            cache = null;
        }
        return cache;
    }

    public void deleteAllCaches() {
        cacheRepository.deleteAll();
    }

    public void clearCachesContaining(String containing) {
        if (containing != null) {
            // Binance response keys are matched by substring, but the trade history entry is
            // removed only under the exact key: with "BTC", every response key containing "BTC"
            // goes, while trade history stays for keys such as "BTCUSDT".
            List<String> collect = BinanceRequest.getResponseCacheMap().keySet().stream().filter(s -> s.contains(containing)).collect(Collectors.toList());

            for (String key : collect) {
                BinanceRequest.removeResponseCache(key);
            }
            tradeHistoryCache.remove(containing);
            TradingScheduledTasks.removeRetrieved(containing);
        }
    }

    public List<CachedTradeHistoryEntity> getTradeHistory(String key) {
        return tradeHistoryCache.get(key);
    }

    public void putTradeHistory(String key, List<CachedTradeHistoryEntity> value) {
        tradeHistoryCache.put(key, value);
    }
}
