package nl.allemex.pt.strategyrunner;

import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.Ticker;

import java.util.Map;

import nl.allemex.pt.bot.strategy.helper.StrategyReader;
import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.bot.strategy.helper.TrailingHelper;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ConfigSection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared pair loop of the buy runners. Each pass counts the pairs in trade, then hands every
 * tradable pair of the active market with a usable ticker and a balance to the runner.
 */
public abstract class AbstractStrategyRunner {

    private static final Logger logger = LogManager.getLogger(AbstractStrategyRunner.class);

    protected final EvmeRoService evmeRoService;
    protected final StrategyRunnerHelper runnerHelper;
    protected final TrailingHelper trailingHelper;

    /**
     * Pairs in trade against MAX_TRADING_PAIRS and MAX_TRADING_PAIRS_SOFT_CAP. Recounted at the
     * start of every pass; a buy placed during the pass raises totalTradingPairs.
     */
    public static int totalTradingPairs = 0;
    protected static int totalTradingPairsSC = 0;

    protected AbstractStrategyRunner(EvmeRoService evmeRoService, StrategyRunnerHelper runnerHelper, TrailingHelper trailingHelper) {
        this.evmeRoService = evmeRoService;
        this.runnerHelper = runnerHelper;
        this.trailingHelper = trailingHelper;
    }

    /**
     * Runs pairAction for each pair, then completion. Nothing runs while trading is blocked. An
     * exception ends the pass before completion and is logged, so the scheduled caller goes on.
     */
    protected void forEachPair(PairAction pairAction, Runnable completion) {
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }

        countTradingPairs();
        final Map<String, Ticker> tickers = evmeRoService.getTickers();
        final String market = EvmeRoService.getActiveMarket();
        try {
            for (String currencyPair : evmeRoService.getAllCurrencyPairs()) {
                if (!market.equals(Util.getBaseCurrency(currencyPair))
                    || !runnerHelper.getStrategyReader().isTradingEnabled(currencyPair)) {
                    continue;
                }
                final Ticker ticker = tickers.get(currencyPair);
                // Missing or non-positive prices are skipped, so the actions can divide by both.
                if (ticker == null || ticker.getHighestBid() == null || ticker.getLowestAsk() == null
                    || ticker.getLowestAsk().doubleValue() <= 0 || ticker.getHighestBid().doubleValue() <= 0) {
                    continue;
                }
                final CompleteBalance completeBalance = evmeRoService.getCompleteBalances().get(Util.getCoinCurrency(currencyPair));
                if (completeBalance == null) {
                    continue;
                }
                pairAction.action(currencyPair, ticker, completeBalance);
            }
            completion.run();
        } catch (Exception e) {
            logger.error("{} pass stopped", getTradingFile(), e);
        }
    }

    /**
     * The soft cap counts only the pairs not past its ignore profit and, when set, without an armed
     * exit (MAX_TRADING_PAIRS_SOFT_CAP_IGNORE_PROFIT / _ARMED).
     */
    private void countTradingPairs() {
        StrategyReader strategyReader = runnerHelper.getStrategyReader();
        int tradingPairs = runnerHelper.getTotalTradingPairs();
        totalTradingPairs = tradingPairs;

        boolean softCapIgnoreArmed = strategyReader.isMaxTradingPairsSoftCapIgnoreArmed(ConfigSection.PAIRS);
        double softCapIgnoreProfit = strategyReader.getMaxTradingPairsSoftCapIgnoreProfit(ConfigSection.PAIRS);
        totalTradingPairsSC = softCapIgnoreArmed || softCapIgnoreProfit != 0
            ? runnerHelper.countTradingPairsAfterExclusions(strategyReader.getMaxTradingPairsSoftCap(ConfigSection.PAIRS), softCapIgnoreArmed, softCapIgnoreProfit)
            : tradingPairs;
    }

    protected abstract ConfigSection getTradingFile();

    @FunctionalInterface
    protected interface PairAction {
        void action(String currencyPair, Ticker ticker, CompleteBalance completeBalance);
    }
}
