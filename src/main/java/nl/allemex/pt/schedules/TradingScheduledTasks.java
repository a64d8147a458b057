/*
 * Two scheduled jobs keep trading data current and watch for a stalled order loop. fetchData runs
 * 5 seconds after its previous run ends. It first retries trade-history fetches for pairs queued
 * in the shared static set. Then, on leverage exchanges, it either syncs positions from the
 * exchange or pulls trade history for all pairs or for open positions, each on its own timer.
 * processBuyAndSellTask waits up to 3 minutes for each pending-order pass and, after two failed
 * waits in a row, logs a thread dump and sends a restart notice. Other code queues and clears
 * pairs through the static accessors.
 */
package nl.allemex.pt.schedules;

import com.evmero.data.core.DustState;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.CompleteBalance;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.TradingProcessorService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.NotificationChannel;
import nl.allemex.pt.utils.types.PairCategory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class TradingScheduledTasks
{
    private static final Logger logger = LogManager.getLogger(TradingScheduledTasks.class);
    /**
     * Consecutive pending-order passes that failed or timed out; any successful wait resets it to
     * 0.
     */
    private static int stuckCount = 0;
    /**
     * Pairs waiting for a trade-history retry. It is a copy-on-write set, so fetchData can iterate
     * over it while other threads add or remove pairs.
     */
    private static Set<String> tradeHistoryToRetrieve = new CopyOnWriteArraySet<>();
    /**
     * Retry attempts per pair, counted up by fetchData and cleared only by removeTradeHistory.
     */
    private static Map<String, Integer> retryCounts = new ConcurrentHashMap();
    /**
     * Per pair, the time after which the next throttled retry may run once 5 attempts are used up.
     */
    private static Map<String, LocalDateTime> retryUntil = new ConcurrentHashMap();
    /**
     * Both timers start in the past, so the first fetchData run finds each sync already due.
     */
    private LocalDateTime nextPositionSync = Util.getDateTime().minusMinutes(2);
    private LocalDateTime nextAllPairsSync = Util.getDateTime().minusMinutes(30);

    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private TradingProcessorService tradingProcessorService;
    @Autowired
    private MessagingService messagingService;

    @Scheduled(initialDelay = 15350, fixedDelay = 5000)
    public void fetchData()
    {
        if (EvmeRoService.isTradingBlocked())
        {
            return;
        }

        try
        {
            // retry pairs with a non-dust balance; after 5 attempts only once every 30 seconds
            for (String pair : tradeHistoryToRetrieve)
            {
                int retries = retryCounts.getOrDefault(pair, 0);
                // A pair with no recorded time defaults to 30 minutes ago, so it is immediately
                // due.
                LocalDateTime until = retryUntil.getOrDefault(pair, Util.getDateTime().minusMinutes(30));
                CompleteBalance completeBalance = evmeRoService.getCompleteBalances().get(Util.getCoinCurrency(pair));
                boolean disabled = false;

                // A coin with no balance entry, or with only dust, is skipped this round but stays
                // queued.
                if (completeBalance == null || completeBalance.getDust().equals(DustState.TRUE))
                {
                    disabled = true;
                }

                boolean retryNow = false;

                if (!disabled)
                {
                    // Example: attempts 0 to 4 retry on every run. From 5 on, a retry runs only
                    // once the until time has passed, and the next one is pushed 30 seconds out.
                    if (retries < 5)
                    {
                        retryNow = true;
                    }
                    else if (until.isBefore(Util.getDateTime()))
                    {
                        retryNow = true;
                        until = Util.getDateTime().plusSeconds(30);
                        retryUntil.put(pair, until);
                    }
                }

                if (retryNow)
                {
                    evmeRoService.retrieveTradeHistory(pair, true, false);
                    retryCounts.put(pair, retries + 1);
                    // Each retried pair holds this run for 8 seconds, so three retries add 24
                    // seconds before the syncs below and before the next scheduled run.
                    Thread.sleep(8000);
                }
            }

            if (EvmeRoService.isLeverageExchange())
            {
                boolean fetchedAllPairs = false;

                // Outside test mode, the four listed futures exchanges sync positions straight
                // from the exchange at most once a minute. All other leverage setups, and test
                // mode, take the trade-history branch.
                if (!EvmeRoService.isTestMode() && (
                        EvmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURES) ||
                        EvmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN) ||
                        EvmeRoService.getActiveExchange().equals(Exchanges.BYBITFUTURES) ||
                        EvmeRoService.getActiveExchange().equals(Exchanges.KUCOINFUTURES)))
                {
                    if (nextPositionSync.isBefore(Util.getDateTime()))
                    {
                        evmeRoService.syncExchangePositions();
                        nextPositionSync = Util.getDateTime().plusMinutes(1);
                    }
                }
                else
                {
                    if (nextAllPairsSync.isBefore(Util.getDateTime()))
                    {
                        evmeRoService.retrieveTradeHistory("ALL", false, false);
                        // The next full fetch is scheduled a random number of minutes away, drawn
                        // by randomBetween with bounds 1 and 10.
                        nextAllPairsSync = Util.getDateTime().plusMinutes(GlobalState.randomBetween(1, 10));
                        fetchedAllPairs = true;

                        if (EvmeRoService.getActiveExchange().equals(Exchanges.KUCOINFUTURES))
                        {
                            // The per-position refresh can't run in this same pass because
                            // fetchedAllPairs is now true, so this sets it due 5 seconds later for
                            // a following run.
                            nextPositionSync = Util.getDateTime().plusSeconds(5);
                        }
                    }

                    if (!fetchedAllPairs && nextPositionSync.isBefore(Util.getDateTime()))
                    {
                        Set<PositionEntity> positionEntities = repositoryService.getPositions(PairCategory.PAIRS);
                        // The set returned for PAIRS is changed in place by adding the DCA
                        // positions, and each pair's trade history is then fetched.
                        positionEntities.addAll(repositoryService.getPositions(PairCategory.DCA));
                        positionEntities.forEach(p -> evmeRoService.retrieveTradeHistory(p.getCurrencyPair(), false, false));
                        nextPositionSync = Util.getDateTime().plusMinutes(1);
                        // On this exchange the one-minute interval is replaced by 60 seconds while
                        // the service-unavailable timeout is positive, and by 10 seconds
                        // otherwise.
                        int adjustSeconds = evmeRoService.getServiceUnavailableTimeout() > 0 ? 60 : 10;

                        if (EvmeRoService.getActiveExchange().equals(Exchanges.KUCOINFUTURES))
                        {
                            nextPositionSync = Util.getDateTime().plusSeconds(adjustSeconds);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage());

            // An exception with no message, or with the literal text "null", also gets a stack
            // trace and a full thread dump.
            if (e.getMessage() == null || e.getMessage().equals("null"))
            {
                e.printStackTrace();
                logger.info(dumpThreads());
            }
        }
    }

    /**
     * Returns the live set itself, so callers queue pairs by adding to it directly.
     */
    public static Set<String> getTradeHistoryToRetrieve()
    {
        return tradeHistoryToRetrieve;
    }

    public static int getRetryCount(String pair)
    {
        return retryCounts.getOrDefault(pair, 0);
    }

    public static void removeTradeHistory(String pair)
    {
        retryCounts.remove(pair);
        tradeHistoryToRetrieve.remove(pair);
    }

    @Scheduled(initialDelay = 15350, fixedDelay = 500)
    public void processBuyAndSellTask()
    {
        // Starts a pass. fixedDelay counts from when this method returns, so this schedule starts
        // the next pass half a second after the wait below ends.
        Future pendingOrdersTask = tradingProcessorService.processPendingOrders();

        try
        {
            // Waits at most 3 minutes. A timeout only stops the waiting; the task itself is not
            // cancelled here.
            pendingOrdersTask.get(3, TimeUnit.MINUTES);
            stuckCount = 0;
        }
        catch (InterruptedException | ExecutionException | TimeoutException e)
        {
            stuckCount++;
            logger.error(e);
        }

        // Example: two timeouts in a row make stuckCount 2. Every later failure keeps it at 2 or
        // more and repeats the dump and notice, until one pass succeeds.
        if (stuckCount >= 2)
        {
            logger.info(dumpThreads());
            messagingService.sendNotice(NotificationChannel.ALL, "Your bot seems stuck, please restart it.", true);
        }
    }

    /**
     * Builds a text dump of every live thread: its name, its state and up to 100 stack frames,
     * with a blank line between threads.
     */
    public static String dumpThreads()
    {
        StringBuilder dump = new StringBuilder();
        final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        final ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), 100);
        for (ThreadInfo threadInfo : threadInfos) {
            dump.append('"');
            dump.append(threadInfo.getThreadName());
            dump.append("\" ");
            final Thread.State state = threadInfo.getThreadState();
            dump.append("\n   java.lang.Thread.State: ");
            dump.append(state);
            final StackTraceElement[] stackTraceElements = threadInfo.getStackTrace();
            for (final StackTraceElement stackTraceElement : stackTraceElements) {
                dump.append("\n        at ");
                dump.append(stackTraceElement);
            }
            dump.append("\n\n");
        }
        return dump.toString();
    }
}
