/*
 * Passes cached trade history reads, saves and deletes straight to CachedTradeHistoryRepository,
 * with no caching, checks or changes of its own, so each method's result and failures are the
 * repository's.
 */
package nl.allemex.pt.services.data;

import java.util.List;

import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.repositories.CachedTradeHistoryRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CachedTradeHistoryService {

    private final CachedTradeHistoryRepository repository;

    @Autowired
    public CachedTradeHistoryService(CachedTradeHistoryRepository cachedTradeHistoryRepository) {
        repository = cachedTradeHistoryRepository;
    }

    public List<CachedTradeHistoryEntity> getByCurrencyPair(String currencyPair) {
        // Derived finder that returns every stored row for the pair, not a single one.
        return repository.findAllByCurrencyPair(currencyPair);
    }

    public List<CachedTradeHistoryEntity> getAllOrdered() {
        return repository.findAllOrdered();
    }

    public List<CachedTradeHistoryEntity> getCorruptedLimit10000() {
        return repository.findAllCorruptedLimit10000();
    }

    public void deleteAllCorrupted() {
        repository.deleteAllCorrupted();
    }

    public void deleteAllCorruptedCalculated() {
        repository.deleteAllCorruptedCalculated();
    }

    public void saveAll(List<CachedTradeHistoryEntity> entities) {
        repository.saveAll(entities);
    }

    public void deleteAll() {
        repository.deleteAll();
    }

    public void deleteByCurrencyPair(String currencyPair) {
        // Removes every row of the pair, whereas deleteEntry and deleteEntries remove only the
        // entities passed in and deleteAll empties the whole table.
        repository.deleteAllByCurrencyPair(currencyPair);
    }

    public void deleteEntry(CachedTradeHistoryEntity entity) {
        repository.delete(entity);
    }

    public void deleteEntries(List<CachedTradeHistoryEntity> entities) {
        repository.deleteAll(entities);
    }
}
