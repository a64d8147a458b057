/*
 * Every five seconds, unless trading is blocked, fetches trade history once for each currency pair
 * that other code has queued in a shared static list. A pair is marked retrieved only after its
 * fetch returns. If a fetch throws, the loop stops, that pair stays unmarked and is tried again on
 * the next run. The static methods let callers queue pairs, check whether a pair is done, and
 * clear it so it is fetched again.
 */
package nl.allemex.pt.schedules;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.allemex.pt.services.EvmeRoService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class TradingScheduledTasks {

    private static final Logger logger = LogManager.getLogger(TradingScheduledTasks.class);
    /**
     * Copy-on-write lists let the scheduled loop iterate while other code adds or removes pairs.
     */
    private static List<String> tradeHistoryToRetrieve = new CopyOnWriteArrayList<>();
    private static List<String> retrievedTradeHistory = new CopyOnWriteArrayList<>();

    @Autowired
    private EvmeRoService evmeRoService;

    @Scheduled(initialDelay = 350, fixedDelay = 5000)
    public void fetchData() {
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }
        try {
            for (String currencyPair : tradeHistoryToRetrieve) {
                if (!retrievedTradeHistory.contains(currencyPair)) {
                    evmeRoService.retrieveTradeHistory(currencyPair);
                    retrievedTradeHistory.add(currencyPair);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    public static List<String> getTradeHistoryToRetrieve() {
        return tradeHistoryToRetrieve;
    }

    public static boolean isRetrieved(String currencyPair) {
        return retrievedTradeHistory.contains(currencyPair);
    }

    public static void removeRetrieved(String currencyPair) {
        retrievedTradeHistory.remove(currencyPair);
    }
}
