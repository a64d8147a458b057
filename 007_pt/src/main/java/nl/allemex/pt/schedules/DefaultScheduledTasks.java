/*
 * Refreshes market data for the active market on a fixed delay, then either polls open orders or
 * periodically flags open-order state for re-initialization, depending on the active exchange;
 * static fields carry state between runs.
 */
package nl.allemex.pt.schedules;

import com.evmero.data.map.generic.Exchange;

import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.CacheManager;

import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.Util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DefaultScheduledTasks {
    private static final Logger logger = LogManager.getLogger(DefaultScheduledTasks.class);

    /**
     * Set at the start of each run, before syncActiveMarket and fetchOpenOrders read it.
     */
    private static String activeMarket;
    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private CacheManager cacheManager;

    /**
     * Starts at class load, so the first eligible run after that time resets the flag.
     */
    private static LocalDateTime openOrdersResetTime = Util.getDateTime();

    // when the last call is still in progress it won't trigger this task again
    @Scheduled( initialDelay = 350, fixedDelay = 11000)
    public void fetchData() throws InterruptedException {
        if(EvmeRoService.isTradingBlocked()) {
            return;
        }

        activeMarket = EvmeRoService.getActiveMarket();
        syncActiveMarket();

        // In test mode, market data is still fetched but open-order handling is skipped.
        if(EvmeRoService.isTestMode()) {
            return;
        }

        if(!EvmeRoService.getActiveExchange().equals(Exchange.BINANCE) && !EvmeRoService.getActiveExchange().equals(Exchange.KUCOIN)) {
            TimeUnit.MILLISECONDS.sleep(500);
            fetchOpenOrders();
        } else {
            // Once past the deadline, clear the flag and move the deadline ten minutes ahead, so
            // the reset repeats roughly every ten minutes.
            if(Util.getDateTime().isAfter(openOrdersResetTime)){
                EvmeRoService.setOpenOrdersInitialized(false);
                openOrdersResetTime = Util.getDateTime().plusMinutes(10);
            }
        }
    }

    private void syncActiveMarket() {
        // Exceptions are logged rather than thrown, so fetchData continues.
        try {
            evmeRoService.fetchMarketData(activeMarket);
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

    private void fetchOpenOrders() {
        try {
            evmeRoService.getOpenOrdersScheduled("ALL", activeMarket);
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

}
