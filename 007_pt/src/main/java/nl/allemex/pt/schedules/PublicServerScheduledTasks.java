/*
 * Fetches daily info for every eligible currency pair from EvmeRoService in parallel and logs any
 * failure. updateData loads the pair list, hands each pair that passes a filter to a four-thread
 * pool, then blocks until the pool finishes or times out.
 */
package nl.allemex.pt.schedules;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.Util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The bean exists only when trading.exchange is BINANCE.
 */
@Component
@ConditionalOnProperty(name = "trading.exchange", havingValue = "BINANCE")
public class PublicServerScheduledTasks {
    private final Logger logger = LogManager.getLogger(PublicServerScheduledTasks.class);

    @Autowired
    private EvmeRoService evmeRoService;

    /**
     * Spring calls this 100 ms after startup, then 5000 ms after each call returns.
     */
    @Scheduled(initialDelay = 100, fixedDelay = 5000)
    public void fetchChartData() {
    }

    private void updateData() {
        try {
            List<String> currencyPairs = evmeRoService.getAllCurrencyPairs();
            // A new pool per call caps concurrent getDailyInfo requests at four.
            ExecutorService es = Executors.newFixedThreadPool(4);
            for (String currencyPair : currencyPairs) {
                // Skips the literal "123456" and any pair whose base currency equals the whole
                // pair string.
                if (!currencyPair.equals("123456") && !Util.getBaseCurrency(currencyPair).equals(currencyPair)) {
                    es.execute(() -> evmeRoService.getDailyInfo(currencyPair));
                }
            }
            // Queued tasks still run after shutdown; the wait below stops blocking after five
            // minutes even if some are unfinished.
            es.shutdown();
            try {
                es.awaitTermination(5, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                logger.error("Error getting public data {}", e.getMessage());
                logger.debug("Error getting public data {}", e);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            logger.debug(e, e);
        }
    }
}
