/*
 * Spring component giving callers access to test-mode trade history: lookups by pair or in full, a
 * query for corrupted rows, bulk save, and five ways to delete (everything, a given list, one
 * order number, corrupted rows, corrupted calculated rows). Each method makes exactly one
 * repository call with no checks of its own.
 */
package nl.allemex.pt.services.data;

import java.util.List;

import nl.allemex.pt.entities.TestModeTradeHistoryEntity;
import nl.allemex.pt.repositories.TestModeTradeHistoryRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestModeTradeHistoryService {
    private final TestModeTradeHistoryRepository repository;

    @Autowired
    public TestModeTradeHistoryService(TestModeTradeHistoryRepository testModeTradeHistoryRepository) {
        repository = testModeTradeHistoryRepository;
    }

    public List<TestModeTradeHistoryEntity> getByCurrencyPair(String currencyPair) {
        return repository.findAllByCurrencyPair(currencyPair);
    }

    /**
     * Passes no limit itself; any cap on the row count comes from the repository query.
     */
    public List<TestModeTradeHistoryEntity> getAllCorruptedLimited() {
        return repository.findAllCorruptedLimit4000();
    }

    public List<TestModeTradeHistoryEntity> getAll() {
        return repository.findAll();
    }

    public void saveAll(List<TestModeTradeHistoryEntity> orders) {
        repository.saveAll(orders);
    }

    public void clearAll() {
        repository.deleteAll();
    }

    public void deleteEntries(List<TestModeTradeHistoryEntity> entries) {
        repository.deleteAll(entries);
    }

    /**
     * Unlike the open-order service, there is no lookup first; the call goes straight to the
     * repository by order number.
     */
    public void deleteByOrder(String orderNumber) {
        repository.deleteByOrderNumber(orderNumber);
    }

    public void deleteCorrupted() {
        repository.deleteAllCorrupted();
    }

    /**
     * Delegates to deleteAllCorruptedCalculated; nothing in this method clears fields itself.
     */
    public void removeCalculatedValues() {
        repository.deleteAllCorruptedCalculated();
    }

}
