/*
 * Every 10 seconds after a one-minute start delay, works out the market trend from the configured
 * auto-config strategy and switches the active config to the one mapped to that trend. fetchData
 * reads the settings from appPropertiesUtil and builds a trend-to-config map. It checks that at
 * least two configs are set and that each one is among the available configs. It then computes
 * TrendData for the strategy type and publishes it in GlobalState.currentTrendData. A switch
 * happens only when the mapped config differs from the selected one and lastSwitchTime is at least
 * a minute old; if the target trend asks for it, held balances are first sold in up to ten passes.
 */
package nl.allemex.pt.schedules;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.DustState;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.allemex.pt.bot.strategy.helper.StrategyCalculations;
import nl.allemex.pt.bot.strategy.helper.StrategyReader;
import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.TradeStrategyHolder;
import nl.allemex.pt.models.TrendData;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.utils.ApiUtil;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.DisplayThrottle;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.DcaState;
import nl.allemex.pt.utils.types.MarketTrend;
import nl.allemex.pt.utils.types.PairCategory;
import nl.allemex.pt.utils.types.SellMode;
import nl.allemex.pt.utils.types.StrategyType;
import nl.allemex.pt.utils.types.TradeSide;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AutoConfigScheduledTasks {

    private static final Logger logger = LogManager.getLogger(AutoConfigScheduledTasks.class);

    @Autowired
    private StrategyReader strategyReader;
    @Autowired
    private StrategyCalculations strategyCalculations;

    @Autowired
    private EvmeRoService evmeRoService;

    @Autowired
    private StrategyRunnerHelper runnerHelper;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private Util util;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @Autowired
    private MessagingService messagingService;

    /**
     * Set when the bean is built and reset only on an actual switch, so the one-minute switch
     * guard also covers the first minute after construction.
     */
    private LocalDateTime lastSwitchTime = Util.getDateTime();

    /**
     * With fixedDelay the next run starts 10 seconds after this one ends, so a long
     * sell-before-switch loop delays later runs rather than overlapping them.
     */
    @Scheduled(initialDelay = 60000, fixedDelay = 10000 /* 10 seconds*/)
    public void fetchData() {
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }
        // Defaults to DISABLED, so when auto config is off the check below clears the published
        // trend and returns.
        TradeStrategyHolder autoSwitchHolder = new TradeStrategyHolder(StrategyType.DISABLED);
        double threshold = 0.0;
        String normalConf = "";
        String bearConf = "";
        String bullConf = "";
        String superBearConf = "";
        String superBullConf = "";
        boolean normalBefore = false;
        boolean bearBefore = false;
        boolean bullBefore = false;
        boolean superBearBefore = false;
        boolean superBullBefore = false;

        // Settings are read only when auto config is enabled and its strategy is not DISABLED;
        // otherwise every config name stays blank and every stop-before-switch flag stays false.
        if (appPropertiesUtil.isAutoConfigEnabled() && !strategyReader.getAutoConfigStrategyHolder(appPropertiesUtil).getStrategy().equals(StrategyType.DISABLED)) {
            autoSwitchHolder = strategyReader.getAutoConfigStrategyHolder(appPropertiesUtil);
            threshold = appPropertiesUtil.getAutoConfigThreshold();
            normalConf = appPropertiesUtil.getAutoConfigNormalConfig();
            normalBefore = appPropertiesUtil.isAutoConfigNormalConfigStopBeforeSwitch();
            bearConf = appPropertiesUtil.getAutoConfigBearConfig();
            bearBefore = appPropertiesUtil.isAutoConfigBearConfigStopBeforeSwitch();
            bullConf = appPropertiesUtil.getAutoConfigBullConfig();
            bullBefore = appPropertiesUtil.isAutoConfigBullConfigStopBeforeSwitch();
            superBearConf = appPropertiesUtil.getAutoConfigSuperBearConfig();
            superBearBefore = appPropertiesUtil.isAutoConfigSuperBearConfigStopBeforeSwitch();
            superBullConf = appPropertiesUtil.getAutoConfigSuperBullConfig();
            superBullBefore = appPropertiesUtil.isAutoConfigSuperBullConfigStopBeforeSwitch();
        }

        TrendData trendData;
        if (autoSwitchHolder.getStrategy().equals(StrategyType.DISABLED)) {
            // Clears the shared trend so readers of GlobalState see no trend while switching is
            // off.
            GlobalState.currentTrendData = null;
            return;
        }
        // Only non-blank config names go into the map, so a trend without a config never triggers
        // a switch: the later map lookup returns null for it.
        Map<MarketTrend, String> map = new HashMap<>();
        if (StringUtils.isNotBlank(normalConf))
            map.put(MarketTrend.NORMAL, normalConf);
        if (StringUtils.isNotBlank(bearConf))
            map.put(MarketTrend.BEAR, bearConf);
        if (StringUtils.isNotBlank(bullConf))
            map.put(MarketTrend.BULL, bullConf);
        if (StringUtils.isNotBlank(superBearConf))
            map.put(MarketTrend.SUPERBEAR, superBearConf);
        if (StringUtils.isNotBlank(superBullConf))
            map.put(MarketTrend.SUPERBULL, superBullConf);

        // No configured configs means a silent return, while exactly one config gives a throttled
        // notification, because switching needs two targets.
        if (map.size() == 0) {
            return;
        }

        if (map.size() < 2) {
            String message = "At least 2 configs must be specified for trend based switching of configs";
            if(DisplayThrottle.tryNotifyLogged("MIN2Configs", message, 5, logger)) {
                EvmeRoService.addNotification(message);
            }
            return;
        }

        // Each mapped name must match an available config, ignoring case; the first one that has
        // no match ends the run with a notification, so no trend is computed or published.
        List<String> configs = ConfigApi.getAvailableConfigs();
        for (Map.Entry<MarketTrend, String> entry : map.entrySet()) {
            boolean exist = configs.stream().anyMatch(_val -> _val.equalsIgnoreCase(entry.getValue()));

            if (!exist) {
                String message = String.format(Locale.US, "%s Trend Config %s does not exist. Auto switch disabled", entry.getKey(), entry.getValue());
                if(DisplayThrottle.tryNotifyLogged("MIN2Configs", message, 1, logger)) {
                    EvmeRoService.addNotification(message);
                }
                return;
            }
        }

        Map<String, Ticker> tickers = evmeRoService.getTickerScheduled();
        // The key is the strategy label plus "_candle_period", so label X reads X_candle_period; a
        // value of 0 aborts the ADX and indicator strategies, while the 24h trend ignores it.
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, autoSwitchHolder.getStrategyLabel() + "_candle_period");
        String paPeriodError = String.format("%s is not present in indicators config", autoSwitchHolder.getStrategyLabel() + "_candle_period");
        // Any other strategy type returns here and leaves GlobalState.currentTrendData as it was.
        switch (autoSwitchHolder.getStrategy()) {
            case PT24HTREND:
                trendData = strategyCalculations.calculate24hTrend(autoSwitchHolder.getStrategyLabel(), threshold, tickers);
                break;
            case PTADXTREND:
                if (candlePeriod == 0) {
                    EvmeRoService.addNotification(paPeriodError); logger.info(paPeriodError);
                    return;
                }
                trendData = strategyCalculations.calculateAdxTrend(autoSwitchHolder.getStrategyLabel(), threshold, null);
                break;
            case SMALINE:
            case DEMALINE:
            case TEMALINE:
            case SMMALINE:
            case HMALINE:
            case EMALINE:
            case WMALINE:
            case VWMALINE:
            case VWAPPERCENTAGE:
            case MVWAPPERCENTAGE:
            case PARABOLICSAR:
                if (candlePeriod == 0) {
                    EvmeRoService.addNotification(paPeriodError); logger.info(paPeriodError);
                    return;
                }
                trendData = strategyCalculations.calculateIndicatorTrend(autoSwitchHolder, threshold);
                break;
            default:
                return;
        }

        // The trend is published before the checks below, even when it is null or UNKNOWN.
        GlobalState.currentTrendData = trendData;

        if (trendData == null || trendData.getTrend().equals(MarketTrend.UNKNOWN)) {
            return;
        }

        String newConfig = map.get(trendData.getTrend());

        // The name is compared with the selected config ignoring case, so a target that is already
        // active ends the run.
        if (newConfig == null || ConfigApi.getSelectedConfig().equalsIgnoreCase(newConfig)) {
            return;
        }

        // Allows at most one switch per minute: if the last switch was 40 seconds ago, it is after
        // now minus one minute and the run returns.
        if (lastSwitchTime.isAfter(Util.getDateTime().minusMinutes(1))) {
            return;
        }

        boolean stopBeforeSwitch = false;
        // Takes the stop-before-switch flag of the target trend; UNKNOWN has already returned, so
        // no default branch is needed.
        switch (trendData.getTrend()) {
            case BEAR:
                stopBeforeSwitch = bearBefore;
                break;
            case NORMAL:
                stopBeforeSwitch = normalBefore;
                break;
            case BULL:
                stopBeforeSwitch = bullBefore;
                break;
            case SUPERBEAR:
                stopBeforeSwitch = superBearBefore;
                break;
            case SUPERBULL:
                stopBeforeSwitch = superBullBefore;
                break;
        }

        if (stopBeforeSwitch) {
            // Prices are read here, and again at the start of each later pass.
            Map<String, Ticker> latestPrices = evmeRoService.getTickers();

            // Another pass runs only if the previous pass placed at least one sell order, up to 10
            // passes, and each pass ends with a 10-second sleep. The config switch goes ahead
            // after the loop even if balances remain after the tenth pass.
            int attempt = 0;
            boolean anySellOrders = true;
            try {
                // Only try it 10 times.
                while (anySellOrders && attempt < 10) {
                    anySellOrders = false;
                    if (attempt > 0) {
                        latestPrices = evmeRoService.getTickers();
                    }
                    for (String currencyPair : evmeRoService.getAllCurrencyPairs()) {
                        Ticker ticker = latestPrices.get(currencyPair);
                        // Pairs with trading disabled are skipped, and their balances are left
                        // unsold.
                        if (!runnerHelper.getStrategyReader().isTradingEnabled(currencyPair)) {
                            continue;
                        }
                        // The DCA or PAIRS section follows the pair's DCA state; here it only
                        // decides whether bought times are copied from the DCA position.
                        ConfigSection configSection = runnerHelper.getDcaState(currencyPair).equals(DcaState.ENABLED) ? ConfigSection.DCA : ConfigSection.PAIRS;
                        String coin = Util.getCoinCurrency(currencyPair);
                        // A pair is sold only when its ticker has a positive highest bid and
                        // lowest ask; otherwise it is skipped in this pass.
                        if (ticker != null && ticker.getHighestBid() != null && ticker.getLowestAsk() != null &&
                                ticker.getLowestAsk().doubleValue() > 0 && ticker.getHighestBid().doubleValue() > 0) {
                            CompleteBalance balance = evmeRoService.getCompleteBalances().get(coin);
                            // Only non-dust balances with a positive available amount are sold,
                            // and each such sale marks the pass as productive so that another pass
                            // follows.
                            if (balance != null && balance.getDust().equals(DustState.FALSE) && balance.getAvailable().doubleValue() > 0) {
                                anySellOrders = true;

                                PositionEntity position = new PositionEntity();
                                List tradeHistory = evmeRoService.getTradeHistory(currencyPair);

                                // The average price, fee and leverage come from the trade history,
                                // the balance and the exchange amount and minimum limits; profit
                                // is measured against the highest bid.
                                AverageCalculator averageCalculator = AverageCalculator.calculate(currencyPair,
                                        repositoryService, tradeHistory, balance, ticker,
                                        evmeRoService.getAmountExchangeInfo(currencyPair),
                                        evmeRoService.getMinimumExchangeInfo(currencyPair));
                                double profit = StrategyRunnerHelper.calculateProfitPercent(averageCalculator.getAvgPrice().doubleValue(),
                                        ticker.getHighestBid().doubleValue(), averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue());
                                double volume24h = runnerHelper.getVolume24h(currencyPair);
                                BigDecimal currentPrice = ticker.getHighestBid();


                                position.setCurrencyPair(currencyPair);
                                position.setCurrentPrice(currentPrice.doubleValue());
                                position.setProfit(profit);
                                position.setAverageCalculator(averageCalculator);

                                List<StrategyDataEntity> sellStrategies = new ArrayList<>();
                                // The position records a single SELL strategy entry of type
                                // SELLBEFORESWITCH with an entry value of 0.0.
                                StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.SELL, StrategyType.SELLBEFORESWITCH.name());
                                strategyData.setEntryValue(0.0);
                                sellStrategies.add(strategyData);
                                position.setSellStrategies(sellStrategies);
                                position.setVolume(volume24h);

                                if (configSection.equals(ConfigSection.DCA)) {
                                    position.setBoughtTimes(runnerHelper.getPositionEntity(PairCategory.DCA, currencyPair).getBoughtTimes());
                                }

                                double oldBalance = evmeRoService.getBalanceForActiveMarket();
                                // The total current value is the active market balance plus the
                                // total current value excluding that balance.
                                double newBalance = oldBalance + util.getTotalCurrentValueExBalance();
                                position.setTCV(newBalance);
                                position.setOldBalance(oldBalance);
                                // A market order is used where the exchange supports it, otherwise
                                // an IOC order.
                                PTOrderTypeOrTime orderType = evmeRoService.isMarketOrderSupported() ? PTOrderTypeOrTime.MARKET : PTOrderTypeOrTime.IOC;
                                // Sells the whole available balance at the highest bid in PANIC
                                // mode.
                                evmeRoService.placeSellOrder(position, averageCalculator.getAvgPrice(), currentPrice, balance.getAvailable(), averageCalculator.isCrossMargin(), averageCalculator.getLeverage(), SellMode.PANIC, orderType, "");

                                // A one-second pause between orders; together with the 10-second
                                // sleep per pass, a full run of ten passes takes at least 100
                                // seconds.
                                Thread.sleep(1000);
                            }
                        }
                    }
                    attempt++;
                    Thread.sleep(10000);
                }
            } catch (Exception e) {
                // Any exception ends the selling early, and the config switch waits for a later
                // run.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                logger.error("Something went wrong while closing positions", e);
                return;
            }
        }

        String message = String.format(Locale.US, "Current trend is %s, switching to config %s", trendData.getTrend().name(), newConfig);
        EvmeRoService.addNotification(message);
        logger.info(message);
        // The switch time is recorded before switching, so the one-minute guard applies from this
        // moment.
        lastSwitchTime = Util.getDateTime();
        ApiUtil.switchConfig(newConfig);

        // Stores the current time in seconds plus 60 in the shared state, then clears the
        // repository cache after the config change.
        GlobalState.lastTradingDisabledDueToConfigChange = Util.getDateTimeSeconds() + 60;
        repositoryService.clearCache();
    }
}
