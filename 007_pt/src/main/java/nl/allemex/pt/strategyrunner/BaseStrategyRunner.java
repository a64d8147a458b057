/*
 * Runs a shared per-pair pass for scheduled trading runners. A subclass calls runPairLoop with a
 * per-pair callback and a completion callback. The loop narrows the service's currency pairs to
 * those in the active market that are enabled, not blocked, pass the market filter, and have a
 * usable ticker and balance, then hands each one to the callback. Tickers and the market
 * percentage are fetched once per pass, and tradingPairCount is refreshed at the start so
 * callbacks can raise it as they buy. An exception inside the loop is logged and ends the pass
 * without calling the completion callback.
 */
package nl.allemex.pt.strategyrunner;

import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.bot.strategy.helper.TrailingHelper;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.TradingFile;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseStrategyRunner {

    private static final Logger logger = LogManager.getLogger(BaseStrategyRunner.class);

    protected final EvmeRoService evmeRoService;
    protected final StrategyRunnerHelper strategyRunnerHelper;
    protected final TrailingHelper trailingHelper;

    /**
     * Read once per instance. NumberUtils.toInt gives 0 for a missing or non-numeric setting, and
     * 0 turns off the per-pair sleep.
     */
    protected final int throttleMillis = NumberUtils.toInt(Util.getConfigValue("server.throttle_millis"));
    /**
     * Overwritten at the start of each pass. Subclass callbacks may increment it, so later pairs
     * in the same pass see the updated count.
     */
    protected int tradingPairCount = 0;

    public BaseStrategyRunner(EvmeRoService evmeRoService, StrategyRunnerHelper strategyRunnerHelper, TrailingHelper trailingHelper) {
        this.evmeRoService = evmeRoService;
        this.strategyRunnerHelper = strategyRunnerHelper;
        this.trailingHelper = trailingHelper;
    }

    protected void runPairLoop(PairAction pairAction, BaseStrategyRunner.Completion completion) {
        // When trading is blocked the pass returns before the heartbeat, and the completion
        // callback is not run.
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }

        String caption = String.format("%s Heartbeat", getTradingFile().name());
        evmeRoService.logHeartbeat(caption, caption);
        tradingPairCount = strategyRunnerHelper.getTotalTradingPairs();
        final Map<String, Ticker> tickerAll = evmeRoService.getTickers();
        final String market = EvmeRoService.getActiveMarket();
        final BigDecimal percentage = strategyRunnerHelper.getMarketPercentage(tickerAll, market);

        try {
            if (logger.isTraceEnabled()) {
                logger.trace("start now {}", Util.getDateTime());
            }
            for (String currencyPair : evmeRoService.getAllCurrencyPairs()) {
                if (strategyRunnerHelper.isPairIgnored(currencyPair)) {
                    continue;
                }

                EvmeRoService.checkRunningState(logger);
                // The sleep applies to every pair that is not ignored, even ones filtered out just
                // after. For example, 200 such pairs at 50 ms make a pass last at least 10 s.
                if (throttleMillis > 0) {
                    TimeUnit.MILLISECONDS.sleep(throttleMillis);
                }

                if (!Util.getMarket(currencyPair).equalsIgnoreCase(market) || !strategyRunnerHelper.isTradingEnabled(currencyPair) || strategyRunnerHelper.isPairBlocked(currencyPair)) {
                    continue;
                }

                if (!strategyRunnerHelper.passesMarketFilter(getTradingFile(), currencyPair, percentage)) {
                    continue;
                }

                final Ticker ticker = tickerAll.get(currencyPair);

                // Both sides of the book must be present and positive, so callbacks can divide by
                // either price.
                if (ticker == null || ticker.getHighestBid() == null || ticker.getLowestAsk() == null || ticker.getLowestAsk().doubleValue() <= 0 || ticker.getHighestBid().doubleValue() <= 0) {
                    continue;
                }

                // Balances are looked up per pair, keyed by the coin part of the pair. A pair with
                // no balance entry is skipped.
                final CompleteBalance completeBalance = evmeRoService.getCompleteBalances().get(Util.getCoin(currencyPair));
                if (completeBalance == null) {
                    continue;
                }

                pairAction.action(currencyPair, ticker, completeBalance);
            }
            if (logger.isTraceEnabled()) {
                logger.trace("end now {}", Util.getDateTime());
            }

            // Reached only after every pair has been processed without an exception.
            completion.log();
        } catch (Exception e) {
            logger.error("An error occured", e);
        }
    }

    protected abstract TradingFile getTradingFile();

    interface PairAction {
        /**
         * The first argument receives the currency pair being processed.
         */
        void action(String market, Ticker ticker, CompleteBalance completeBalance);
    }

    interface Completion {
        void log();
    }
}
