/*
 * Stores, finds and removes test-mode open orders, either for one currency pair or across all
 * pairs.
 */
package nl.allemex.pt.services.data;

import java.util.List;

import nl.allemex.pt.entities.TestModeOpenOrderEntity;
import nl.allemex.pt.repositories.TestModeOpenOrderRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Thin Spring wrapper over the test-mode open order repository. Every method delegates
 * straight to the repository; only deleteById skips an id that has no stored row.
 */
@Component
public class TestModeOpenOrderService {
    private final TestModeOpenOrderRepository repository;

    @Autowired
    public TestModeOpenOrderService(TestModeOpenOrderRepository testModeOpenOrderRepository) {
        // Receives the repository once through the constructor; the service holds no other state.
        repository = testModeOpenOrderRepository;
    }

    public List<TestModeOpenOrderEntity> getByCurrencyPair(String currencyPair) {
        return repository.findAllByCurrencyPair(currencyPair);
    }

    public List<TestModeOpenOrderEntity> getAll() {
        return repository.findAll();
    }

    public void save(TestModeOpenOrderEntity order) {
        repository.save(order);
    }

    public void saveAll(List<TestModeOpenOrderEntity> orders) {
        repository.saveAll(orders);
    }

    public void deleteById(String id) {
        // A missing id ends as a no-op, not an error.
        TestModeOpenOrderEntity order = repository.findById(id).orElse(null);
        if (order != null) {
            repository.delete(order);
        }
    }

    /**
     * Removes stored test-mode open orders for every pair, not just one.
     */
    public void clearAll() {
        repository.deleteAll();
    }

}
