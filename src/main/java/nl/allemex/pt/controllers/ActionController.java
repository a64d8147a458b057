/*
 * Exposes the /action/ HTTP endpoints an admin session uses to act on one currency pair by hand:
 * open or add to a position, close it, move holdings into a pending sell order, cancel an open
 * order, record manual buy or sell history, and queue log entries for deletion, plus two
 * diagnostic endpoints. The buy and sell endpoints first reject MARKET orders the exchange can't
 * run, then hold a pair-specific block key around the private buy or sell method, which reads
 * balance, ticker, DCA state and strategy settings and places the order on a new thread. A placed
 * order leaves an OrderResultData in GlobalState.orderResultDataMap and a JSON copy saved under
 * its order number. Block keys and GlobalState are shared with the trading side through static
 * state.
 */
package nl.allemex.pt.controllers;

import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PositionSide;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.GenericOrderType;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.entities.NewPossiblePositionEntity;
import nl.allemex.pt.entities.PendingOrderHistoryEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.BlockedCurrency;
import nl.allemex.pt.models.OrderResultData;
import nl.allemex.pt.schedules.TradingScheduledTasks;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.Constants;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.PermissionsUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.BuyMode;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.DcaState;
import nl.allemex.pt.utils.types.HistoryType;
import nl.allemex.pt.utils.types.PairCategory;
import nl.allemex.pt.utils.types.SellMode;
import nl.allemex.pt.utils.types.StrategyKind;
import nl.allemex.pt.utils.types.TradeSide;
import nl.allemex.pt.utils.types.UserRole;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.SessionAttribute;

/**
 * Every endpoint answers 204 unless it sends an error or sets a status itself. Most admin checks
 * only log and return, so a non-admin caller still gets 204.
 */
@RestController
@RequestMapping("/action/*")
public class ActionController {
    private static final Logger log = LogManager.getLogger(ActionController.class);

    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private StrategyRunnerHelper runnerHelper;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private Util util;
    @Autowired
    private PermissionsUtil permissionsUtil;
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    /**
     * Missing portion and cost become zero and negatives are made positive with abs. Zero for both
     * means the size comes from strategy settings. buy() returns as soon as its order thread
     * starts, so the block spans the checks and sizing, not the exchange call.
     */
    @PostMapping(value = { "/buy", "/open" })
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void doBuy(
            String currencyPair,
            Optional<PTOrderTypeOrTime> executionType,
            Optional<BigDecimal> portion,
            Optional<BigDecimal> cost,
            HttpServletResponse response,
            @SessionAttribute UserRole sessionType) throws IOException {

        // sendError replaces the 204 from @ResponseStatus with 304 and the message, so the client
        // can tell the request was refused.
        if (!evmeRoService.isMarketOrderSupported() && executionType.isPresent() && executionType.get().equals(PTOrderTypeOrTime.MARKET)) {
            String message = String.format(Locale.US, "Manual buy %s - UNSUPPORTED EXECUTION TYPE", currencyPair);
            EvmeRoService.addNotification(message);
            log.info(message);
            response.sendError(HttpServletResponse.SC_NOT_MODIFIED, message);
            return;
        }
        // The key carries the "-buyaction" suffix, so it is separate from the "-sellaction" key
        // and from the plain pair key that sell, pending and cancel check.
        if (runnerHelper.isCurrencyBlocked(currencyPair + "-buyaction")) {
            String message = String.format(Locale.US, "%s is currently blocked. Another process is taking action on the coin", currencyPair);
            log.info(message);
            response.sendError(HttpServletResponse.SC_NOT_MODIFIED, message);
            return;
        }
        StrategyRunnerHelper.blockCurrency(new BlockedCurrency(currencyPair + "-buyaction", 15)); // block other buy/sell attempts for the coin
        this.buy(currencyPair, portion.orElse(BigDecimal.ZERO).abs(), cost.orElse(BigDecimal.ZERO).abs(),
                executionType, sessionType);
        // A duration of 0 releases the key. If buy() throws, this line never runs and the key
        // stays until its 15 runs out.
        StrategyRunnerHelper.blockCurrency(new BlockedCurrency(currencyPair + "-buyaction", 0)); // unblock coin
    }

    /**
     * Portion defaults to 100, meaning the whole available balance. A given bidPrice replaces the
     * price sell() would derive from the ticker and slippage.
     */
    @PostMapping(value = { "/sell", "/close" })
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void doSell(
            String currencyPair,
            Optional<BigDecimal> bidPrice,
            Optional<BigDecimal> portion,
            Optional<PTOrderTypeOrTime> executionType,
            HttpServletResponse response,
            @SessionAttribute UserRole sessionType) throws IOException {

        if (!evmeRoService.isMarketOrderSupported() && executionType.isPresent() && executionType.get().equals(PTOrderTypeOrTime.MARKET)) {
            String message = String.format(Locale.US, "Manual buy/open %s - UNSUPPORTED EXECUTION TYPE", currencyPair);
            EvmeRoService.addNotification(message);
            log.info(message);
            response.sendError(HttpServletResponse.SC_NOT_MODIFIED, message);
            return;
        }
        if (runnerHelper.isCurrencyBlocked(currencyPair + "-sellaction")) {
            String message = String.format(Locale.US, "%s is currently blocked. Another process is taking action on the coin", currencyPair);
            log.info(message);
            response.sendError(HttpServletResponse.SC_NOT_MODIFIED, message);
            return;
        }

        StrategyRunnerHelper.blockCurrency(new BlockedCurrency(currencyPair + "-sellaction", 15)); // block other buy/sell attempts for the coin
        this.sell(currencyPair, bidPrice, portion.orElse(BigDecimal.valueOf(100)).abs(), executionType, sessionType);
        StrategyRunnerHelper.blockCurrency(new BlockedCurrency(currencyPair + "-sellaction", 0)); // unblock coin
    }

    /**
     * In live short mode this only logs. Test mode or long mode go on to pending(), with the
     * portion defaulting to 100. The admin check happens inside pending().
     */
    @PostMapping("/pending")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void doPending(
            String currencyPair,
            BigDecimal avgPrice,
            BigDecimal targetPrice,
            Optional<BigDecimal> portion,
            @SessionAttribute UserRole sessionType
    ) {

        if (EvmeRoService.isShorting() && !EvmeRoService.isTestMode()) {
            log.info("Not implemented");
        }
        else {
            this.pending(currencyPair, avgPrice, targetPrice, portion.orElse(BigDecimal.valueOf(100)), sessionType);
        }
    }

    /**
     * Sizes and places a manual buy. Portion (a percent of the coin's available balance) wins over
     * buyCost (a quote value), which wins over the configured initial cost. In DCA the next
     * level's settings are used and the amount is turned back into a value for the balance check.
     */
    private void buy(String currencyPair, BigDecimal portion, BigDecimal buyCost, Optional<PTOrderTypeOrTime> orderTypeOrTime, UserRole sessionType) {

        if (!permissionsUtil.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }
        // A NORMAL reversal waiting on the same pair (compared case-insensitively) would clash
        // with a manual open, so the buy stops here.
        if (repositoryService.getAllReversalPositions()
                .stream()
                .anyMatch(e -> e.getType().equals(BuyMode.NORMAL) && e.getCurrencyPair().equalsIgnoreCase(currencyPair))) {
            EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - PENDING REVERSAL", currencyPair));
            log.info(String.format(Locale.US, "Manual buy/open %s - PENDING REVERSAL", currencyPair));
            return;
        }

        // Balances are keyed by the coin part of the pair. A missing entry stops the buy, because
        // the position side and the portion sizing both read from it.
        CompleteBalance balance = evmeRoService.getCompleteBalances().get(Util.getCoinCurrency(currencyPair));
        if (balance == null) {
            EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - Something is wrong", currencyPair));
            log.info(String.format(Locale.US, "Manual buy/open %s - Something is wrong", currencyPair));
            return;
        }

        PositionSide ptPositionSide = balance.getPTPositionSide();
        PositionSide side = EvmeRoService.isShorting() ? PositionSide.SHORT : PositionSide.LONG;

        // UNKNOWN means no position is open. Otherwise the open side must match the bot's mode.
        // For example, in shorting mode (side SHORT) with an open LONG, the buy is refused.
        if (!ptPositionSide.equals(PositionSide.UNKNOWN) && !side.equals(ptPositionSide)) {
            EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - BLOCKED - %s POSITION ALREADY OPEN", currencyPair, ptPositionSide.name()));
            log.info(String.format(Locale.US, "Manual buy/open %s - BLOCKED - %s POSITION ALREADY OPEN", currencyPair, ptPositionSide.name()));
            return;
        }

        log.info("Manual buy/open {}", currencyPair);

        // Starts as an "Initial" entry with a MANUAL buy strategy. It is marked "DCA" below when
        // DCA is on, and it is also what gets placed when no DCA position is used.
        NewPossiblePositionEntity entity = new NewPossiblePositionEntity();
        entity.getBuyStrategies().add(new StrategyDataEntity(TradeSide.BUY, "MANUAL"));
        entity.setCurrencyPair(currencyPair);
        entity.setType("Initial");

        Ticker ticker = evmeRoService.getTickers().get(currencyPair);

        // An undetermined DCA state ends the buy without a notification, because the config
        // section and sizing depend on it.
        DcaState dcaState = runnerHelper.getDcaState(currencyPair);
        if (dcaState.equals(DcaState.UNKNOWN)) {
            return;
        }

        ConfigSection configSection = ConfigSection.PAIRS;
        if (dcaState.equals(DcaState.ENABLED)) {
            configSection = ConfigSection.DCA;
            entity.setType("DCA");
        }

        // Stays 0 for an initial buy. The DCA branch sets it to the stored count plus one.
        int boughtTimes = 0;

        BigDecimal lowestAsk = ticker.getLowestAsk();
        // limit is the spendable balance for the chosen section. It feeds both the default cost
        // and the final balance check at the if that follows.
        double limit = runnerHelper.getAvailableBalance(configSection); //BUY LIMIT
        double buyValue = runnerHelper.getStrategyReader().getInitialCost(currencyPair, limit, null);
        BigDecimal leverage = runnerHelper.getStrategyReader().getBuyLeverage(configSection, currencyPair, 0);
        BigDecimal amount = EvmeRoService.calculateAmount(currencyPair, buyValue, lowestAsk, leverage, ticker);

        // Example: available 200 and portion 25 give 200/100*25 = 50 units, and buyValue is then
        // recomputed from 50 at the lowest ask.
        if (portion.doubleValue() > 0) {
            amount = balance.getAvailable().divide(BigDecimal.valueOf(100), Util.getMc()).multiply(portion);
            buyValue = EvmeRoService.calculateValue(currencyPair, amount, lowestAsk, BigDecimal.ZERO, leverage, ticker.getPositiveUnitConversionFactor()).doubleValue();
        }
        else if (buyCost.doubleValue() > 0) {
            amount = EvmeRoService.calculateAmount(currencyPair, buyCost.doubleValue(), lowestAsk, leverage, ticker);
            buyValue = buyCost.doubleValue();
        }

        PositionEntity dcaPosition = null;

        // A DCA buy adds to the stored DCA position. A blank pair on it is taken to mean the
        // lookup failed.
        if (dcaState.equals(DcaState.ENABLED)) {
            // DCA

            dcaPosition = runnerHelper.getPositionEntity(PairCategory.DCA, currencyPair);
            if (StringUtils.isBlank(dcaPosition.getCurrencyPair())) {
                EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - Problem getting DCA State", currencyPair));
                log.info(String.format(Locale.US, "Manual buy/open %s - Problem getting DCA State", currencyPair));
                return;
            }

            entity.setBoughtTimes(dcaPosition.getBoughtTimes());
            entity.setCrossMargin(dcaPosition.isCrossMargin());

            // Leverage is re-read for the next DCA level, so level 0 leverage from above is
            // replaced.
            boughtTimes = dcaPosition.getBoughtTimes() + 1;

            leverage = runnerHelper.getStrategyReader().getBuyLeverage(configSection, currencyPair, boughtTimes);
            List sellOrders = evmeRoService.getTradeHistory(currencyPair);
            AverageCalculator calculator = AverageCalculator.calculate(currencyPair, repositoryService, sellOrders, balance, ticker, evmeRoService.getAmountExchangeInfo(currencyPair), evmeRoService.getMinimumExchangeInfo(currencyPair));
            dcaPosition.setAverageCalculator(calculator);

            // With no portion and no cost, the amount is the configured percentage of the current
            // total. If a DCA cost is configured, that cost converted to an amount replaces the
            // total. Example: total 10 and percentage 50 give 10*50/100 = 5. Dividing by 100
            // always terminates, so the plain divide can't throw.
            if (portion.doubleValue() == 0 && buyCost.doubleValue() == 0) {

                double portionPercent = runnerHelper.getStrategyReader().getBuyPercentage(currencyPair, boughtTimes);
                double dcaValue = runnerHelper.getStrategyReader().getBuyCost(currencyPair, boughtTimes, limit, null);
                BigDecimal totalAmount = calculator.getTotalAmount();
                if (dcaValue > 0) totalAmount = EvmeRoService.calculateAmount(currencyPair, dcaValue, ticker.getLowestAsk(), calculator.getLeverage(), ticker);

                amount = totalAmount.multiply(BigDecimal.valueOf(portionPercent)).divide(BigDecimal.valueOf(100));

            }

            // In test mode the leverage comes from the position's calculated average instead of
            // the config.
            if (EvmeRoService.isTestMode()) {
                leverage = calculator.getLeverage();
            }

            // Cross-margin positions on exchanges other than the two Binance futures ones are
            // valued with leverage 0.
            if (calculator.isCrossMargin() && !EvmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURES) && !EvmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN))
                leverage = BigDecimal.ZERO;

            // buyValue is always recomputed from the final amount in DCA, so the balance check
            // sees the DCA amount whether it came from portion, cost or config.
            buyValue = EvmeRoService.calculateValue(currencyPair, amount, lowestAsk, BigDecimal.ZERO, leverage, ticker.getPositiveUnitConversionFactor()).doubleValue();
        }

        // The buy goes ahead only when limit is non-zero and buyValue does not exceed it. Example:
        // limit 100 and buyValue 120 go to the insufficient-balance branch, as does a limit of 0.
        if (limit != 0 && !(limit < buyValue)) {

            // The dust check works on the amount derived from buyValue, not on amount, so it
            // judges the value being spent.
            boolean buyValueBelowDust = runnerHelper.isBelowDust(configSection, currencyPair, EvmeRoService.calculateAmount(currencyPair, buyValue, lowestAsk, leverage, ticker), lowestAsk, ticker, boughtTimes);
            if (buyValueBelowDust) {
                EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - %s", currencyPair, Constants.getBuyValueBelowDust()));
                log.info(String.format(Locale.US, "Manual buy/open %s - %s", currencyPair, Constants.getBuyValueBelowDust()));
                return;
            }

            entity.setCurrentPrice(lowestAsk.doubleValue());
            entity.setVolume(runnerHelper.getVolume24h(currencyPair));

            if (dcaState.equals(DcaState.ENABLED)) {
                entity.setLeverage(leverage.doubleValue());
            }

            log.info(String.format(Locale.US, "Manual buy/open sent. currency: %s -- amount: %s -- price: %s -- portion: %s -- BT: %s",
                    currencyPair, amount, lowestAsk, portion.toPlainString(), boughtTimes));

            // The DCA position is saved with the MANUAL buy strategy before the order is sent, so
            // the stored record already shows the manual trigger.
            if (dcaState.equals(DcaState.ENABLED)) {
                dcaPosition.setBuyStrategies(entity.getBuyStrategies());
                repositoryService.savePosition(PairCategory.DCA, dcaPosition);
            }

            // The lambda needs effectively final values, hence the copies. The order goes against
            // the DCA position when there is one, otherwise against the new entity.
            ILogBuyPosition position = dcaPosition == null ? entity : dcaPosition;
            BigDecimal finalAmount = amount;
            int finalBoughtTimes = boughtTimes;
            PositionEntity finalDcaPosition = dcaPosition;
            // The order is placed off the request thread. An order number of "0" is treated as no
            // order, and nothing is recorded for it.
            new Thread(() -> {
                // IOC is used when no execution type was sent.
                OrderResult result = evmeRoService.placeBuyOrder(position, currencyPair, lowestAsk, finalAmount, finalBoughtTimes, orderTypeOrTime.orElse(PTOrderTypeOrTime.IOC));

                if (!StringUtils.equalsIgnoreCase(result.getOrderNumber(), "0")) {

                    OrderResultData orderResultData = new OrderResultData(dcaState.equals(DcaState.ENABLED) ? StrategyKind.DCA : StrategyKind.PAIRS);
                    orderResultData.setBuyPositionEntity(finalDcaPosition);
                    orderResultData.setNewBuyPositionEntity(entity);
                    orderResultData.setPrevBalance(balance.getAvailable().doubleValue());
                    orderResultData.setBoughtTimes(finalBoughtTimes);

                    // The map holds one entry per pair, so a later order on the same pair replaces
                    // this one. The JSON copy is keyed by order number and only written if absent.
                    GlobalState.orderResultDataMap.put(currencyPair, orderResultData);
                    Util.saveUnaccountedIfAbsent("ORDERRESULTDATA-" + result.getOrderNumber(), GsonProvider.getGsonFloatingPoint().toJson(orderResultData));
                }
            })
                    .start();
        }
        else {
            EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - INSUFFICIENT BALANCE", currencyPair));
            log.info(String.format(Locale.US,"Manual buy/open %s - INSUFFICIENT BALANCE", currencyPair));
        }
    }

    /**
     * Sells the whole available balance or a percentage of it. The price is an explicit bid if
     * given, otherwise the highest bid, possibly moved by configured slippage. The sell entity
     * carries profit, average and total value for the order result.
     */
    private void sell(String currencyPair, Optional<BigDecimal> bidPrice, BigDecimal portion, Optional<PTOrderTypeOrTime> orderTypeOrTime, UserRole sessionType) {

        if (!permissionsUtil.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }

        // The plain pair key is the one cancel() sets, so a sell is refused while a cancel is in
        // progress.
        if (runnerHelper.isCurrencyBlocked(currencyPair)) {
            log.info("{} is currently blocked. Another process is taking action on the coin", currencyPair);
            return;
        }

        PositionEntity entity = new PositionEntity();
        entity.getSellStrategies().add(new StrategyDataEntity(TradeSide.SELL, "MANUAL"));

        Ticker ticker = evmeRoService.getTickers().get(currencyPair);

        DcaState dcaState = runnerHelper.getDcaState(currencyPair);
        // An undetermined DCA state blocks only pairs with DCA enabled in the strategy. Non-DCA
        // pairs go on as PAIRS.
        boolean isDca = runnerHelper.getStrategyReader().isDcaEnabled(currencyPair);
        if (isDca && dcaState.equals(DcaState.UNKNOWN)) {
            return;
        }

        String coin = Util.getCoinCurrency(currencyPair);

        CompleteBalance balance = evmeRoService.getCompleteBalances().get(coin);

        // No balance entry or nothing available means nothing to sell. The method returns with no
        // notification.
        if (balance == null || balance.getAvailable().doubleValue() <= 0D) {
            return;
        }

        log.info("Manual sell/close {}", currencyPair);

        ConfigSection configSection = ConfigSection.PAIRS;
        PositionEntity dcaPosition = null;
        int boughtTimes = 0;
        if (isDca && dcaState.equals(DcaState.ENABLED)) {
            configSection = ConfigSection.DCA;

            dcaPosition = runnerHelper.getPositionEntity(PairCategory.DCA, currencyPair);
            boughtTimes = dcaPosition.getBoughtTimes();

            // boughtTimes was already read above. A null pair on the stored position is what marks
            // a failed lookup here.
            if (dcaPosition.getCurrencyPair() == null) {
                EvmeRoService.addNotification(String.format(Locale.US, "Manual sell/close %s - Error retrieving DCA data. try again", currencyPair));
                log.info(String.format(Locale.US, "Manual sell/close %s - Error retrieving DCA data. try again", currencyPair));
                return;
            }
        }

        List sellOrders = evmeRoService.getTradeHistory(currencyPair);
        AverageCalculator calculator = AverageCalculator.calculate(currencyPair, repositoryService, sellOrders, balance, ticker, evmeRoService.getAmountExchangeInfo(currencyPair), evmeRoService.getMinimumExchangeInfo(currencyPair));

        // Profit is measured at the highest bid against the calculated average, fee and leverage.
        double profit = StrategyRunnerHelper.calculateProfitPercent(calculator.getAvgPrice().doubleValue(), ticker.getHighestBid().doubleValue(), calculator.getFee().doubleValue(), calculator.getLeverage().doubleValue());

        BigDecimal highestBid = ticker.getHighestBid();

        double maxExtraProfitWithDrawPercent = this.runnerHelper.getStrategyReader().getSellSlippage(configSection, currencyPair, 0, appPropertiesUtil);

        // With a positive profit and a positive slippage setting, the helper returns a (price,
        // profit) pair. The price replaces the bid, and the profit is capped at the current
        // profit. Example: profit 4 and a withdraw profit of 3 give 3.
        if (profit > 0 && maxExtraProfitWithDrawPercent > 0) {
            Pair<Double, Double> withDraw = StrategyRunnerHelper.calculateProfitAndPrice(calculator.getAvgPrice().doubleValue(), ticker.getHighestBid().doubleValue(), calculator.getFee().doubleValue(), calculator.getLeverage().doubleValue(), EvmeRoService.isShorting(), EvmeRoService.isAutoLeverageCalculation(), maxExtraProfitWithDrawPercent);
            profit = withDraw.getValue() > profit ? profit : withDraw.getValue();
            highestBid = BigDecimal.valueOf(withDraw.getKey());
        }

        // An explicit bidPrice overrides the bid and slippage computed above, but profit still
        // reflects the computed price.
        BigDecimal executionPrice = bidPrice.orElse(highestBid);

        double activeMarketBalance = evmeRoService.getBalanceForActiveMarket();
        // The total current value is the active market balance plus the value of holdings outside
        // it. Both are stored on the entity and the order result.
        double tcv = activeMarketBalance + util.getTotalCurrentValueExBalance();
        BigDecimal sellAmount = balance.getAvailable();

        // Only 0 < portion < 100 sells part of the balance. 0 or any value of 100 and above sells
        // all of it. Example: available 3 and portion 40 give 3/100*40 = 1.2.
        if (portion.doubleValue() > 0 && portion.doubleValue() < 100D) {
            portion = portion.min(BigDecimal.valueOf(100));
            sellAmount = sellAmount.divide(BigDecimal.valueOf(100), Util.getMc()).multiply(portion);
        }

        log.info(String.format(Locale.US, "Manual sell/close sent. currency: %s -- amount: %s -- price: %s -- portion: %s -- BT: %s",
                currencyPair, sellAmount, executionPrice, portion.toPlainString(), boughtTimes));

        // With DCA active, the stored DCA position is reused as the sell entity, so its bought
        // times and margin carry into the order. Otherwise a fresh entity is filled in.
        if (isDca && dcaState.equals(DcaState.ENABLED)) {
            dcaPosition.setCurrentPrice(executionPrice.doubleValue());
            dcaPosition.setPercChange(evmeRoService.getPercentageChange(ticker).doubleValue());
            dcaPosition.setProfit(profit);
            dcaPosition.setAverageCalculator(calculator);
            dcaPosition.setSellStrategies(entity.getSellStrategies());
            dcaPosition.setTCV(tcv);
            dcaPosition.setOldBalance(activeMarketBalance);

            entity = dcaPosition;
        }
        else {
            entity.setCurrencyPair(currencyPair);
            entity.setCurrentPrice(executionPrice.doubleValue());
            entity.setPercChange(evmeRoService.getPercentageChange(ticker).doubleValue());
            entity.setProfit(profit);
            entity.setAverageCalculator(calculator);
            entity.setTCV(tcv);
            entity.setOldBalance(activeMarketBalance);
        }

        PositionEntity sellEntity = entity;
        BigDecimal threadSellAmount = sellAmount;
        int finalBoughtTimes = boughtTimes;
        // As with buys, the order runs on its own thread, and only a non-"0" order number leaves
        // result data keyed by pair and by order number.
        new Thread(() -> {
            OrderResult result = evmeRoService.placeSellOrder(sellEntity, calculator.getAvgPrice(), executionPrice, threadSellAmount, calculator.isCrossMargin(), calculator.getLeverage(), SellMode.NORMAL, orderTypeOrTime.orElse(PTOrderTypeOrTime.IOC), "");

            if (!StringUtils.equalsIgnoreCase(result.getOrderNumber(), "0")) {
                OrderResultData orderResultData = new OrderResultData(isDca && dcaState.equals(DcaState.ENABLED) ? StrategyKind.DCA : StrategyKind.PAIRS);
                orderResultData.setSellPositionEntity(sellEntity);
                orderResultData.setTcv(tcv);
                orderResultData.setBalanceActiveMarket(activeMarketBalance);
                orderResultData.setBoughtTimes(finalBoughtTimes);

                GlobalState.orderResultDataMap.put(currencyPair, orderResultData);
                Util.saveUnaccountedIfAbsent("ORDERRESULTDATA-" + result.getOrderNumber(), GsonProvider.getGsonFloatingPoint().toJson(orderResultData));
            }
        })
                .start();
    }

    /**
     * Turns all or part of the coin balance into a pending sell order at an optional target price.
     * A partial portion also records the sold amount and average price, so the remaining position
     * can be accounted for.
     */
    private void pending(String currencyPair, BigDecimal avgPrice, BigDecimal targetPrice, BigDecimal portion, UserRole sessionType) {
        if (!permissionsUtil.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }
        if (runnerHelper.isCurrencyBlocked(currencyPair)) {
            EvmeRoService.addNotification(String.format(Locale.US, "%s is currently blocked. Another process is taking action on the coin", currencyPair));
            log.info(String.format(Locale.US, "%s is currently blocked. Another process is taking action on the coin", currencyPair));
            return;
        }

        // A missing or non-positive average price only blocks partial portions. With a full
        // portion of 100 or more, it is not needed.
        if (avgPrice.doubleValue() <= 0 && portion.doubleValue() < 100) {
            EvmeRoService.addNotification(String.format(Locale.US, "%s does not have an avg price. Cannot sent portion to pending", currencyPair));
            log.info(String.format(Locale.US, "%s does not have an avg price. Cannot sent portion to pending", currencyPair));
            return;
        }

        log.info("Manual pending sell {}", currencyPair);

        Ticker ticker = evmeRoService.getTickers().get(currencyPair);

        DcaState dcaState = runnerHelper.getDcaState(currencyPair);
        // An undetermined DCA state stops the request silently, because the section used for the
        // pending order depends on it.
        if (dcaState.equals(DcaState.UNKNOWN)) {
            return;
        }

        ConfigSection configSection = ConfigSection.PAIRS;
        if (dcaState.equals(DcaState.ENABLED)) {
            configSection = ConfigSection.DCA;
        }

        String coin = Util.getCoinCurrency(currencyPair);

        CompleteBalance balance = evmeRoService.getCompleteBalances().get(coin);

        if (balance == null || balance.getAvailable().doubleValue() <= 0D) {
            return;
        }

        BigDecimal sellAmount = balance.getAvailable();

        // Same portion rule as sell(). For example, available 10 and portion 30 give 3 units for
        // the pending order.
        if (portion.doubleValue() > 0 && portion.doubleValue() < 100D) {
            portion = portion.min(BigDecimal.valueOf(100));
            sellAmount = sellAmount.divide(BigDecimal.valueOf(100), Util.getMc()).multiply(portion);
        }

        // A null target price becomes an empty Optional, and the amount is always passed
        // explicitly. Level 0 is passed as bought times.
        if (runnerHelper.createPendingOrder(configSection, currencyPair, ticker, 0, Optional.ofNullable(targetPrice), Optional.of(sellAmount))) {
            EvmeRoService.addNotification(String.format(Locale.US, "Manual pending order created for %s -- portion %s", currencyPair, portion));
            log.info(String.format(Locale.US, "Manual pending order created for %s", currencyPair));

            // Only partial portions store PENDING result data, holding the sold amount, the
            // balance before the order and the average price, keyed by pair.
            if (portion.doubleValue() < 100D) {
                OrderResultData pendingOrderResultData = new OrderResultData(StrategyKind.PENDING);
                pendingOrderResultData.setSoldAmount(sellAmount.doubleValue());
                pendingOrderResultData.setPrevBalance(balance.getAvailable().doubleValue());
                pendingOrderResultData.setPendingAvgPrice(avgPrice);

                GlobalState.pendingOrderResultDataMap.put(currencyPair, pendingOrderResultData);
            }
        } else {
            EvmeRoService.addNotification(String.format(Locale.US, "Manual pending order creation failed for %s -- portion %s", currencyPair, portion));
            log.info(String.format(Locale.US, "Manual pending order creation failed for %s", currencyPair));
        }
    }

    /**
     * Cancels one open order by number. Before cancelling, it blocks the plain pair key and clears
     * the pair's take-profit, stop-loss, trailing and helper data. On success it also removes
     * stored order data and any pending-history records for that order number.
     */
    @PostMapping("/cancel")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void cancel(
            String currencyPair,
            String orderNumber,
            HttpServletResponse response,
            @SessionAttribute UserRole sessionType) {
        if (!permissionsUtil.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }
        // A pair without a balance entry, with no open orders, or with no match for the number
        // ends the call with 204 and no change.
        CompleteBalance balance = evmeRoService.getCompleteBalances().get(Util.getCoinCurrency(currencyPair));
        if (balance == null) return;

        List<OpenOrder> openOrders = evmeRoService.getOpenOrders(currencyPair, Util.getBaseCurrency(currencyPair)).get(currencyPair);
        if (CollectionUtils.isEmpty(openOrders)) {
            return;
        }
        OpenOrder openOrder = openOrders.stream().filter(e -> e.getOrderNumber().equalsIgnoreCase(orderNumber)).findFirst().orElse(null);
        if (openOrder == null) return;
        // isBuy means the order opens a position. In shorting mode that is a SELL order.
        boolean isBuy = openOrder.getType().equalsIgnoreCase("BUY");
        if (EvmeRoService.isShorting()) isBuy = openOrder.getType().equalsIgnoreCase("SELL");

        DcaState dcaState = runnerHelper.getDcaState(currencyPair);
        if (dcaState.equals(DcaState.UNKNOWN)) {
            EvmeRoService.addNotification(String.format(Locale.US, "Cancel order %s - DCA state unknown", orderNumber));
            log.info(String.format(Locale.US, "Cancel order %s - DCA state unknown", orderNumber));
            return;
        }

        // The block and the clean-up run before the cancel and are not undone if the cancel fails.
        StrategyRunnerHelper.blockCurrency(new BlockedCurrency(currencyPair, 10));
        EvmeRoService.removeTakeProfitData(currencyPair);
        EvmeRoService.removeStoplossData(currencyPair);
        EvmeRoService.removeTakeProfitSafetyData(currencyPair);
        EvmeRoService.removeTrailingStoplossData(currencyPair);
        EvmeRoService.clearTrailingBuy(currencyPair);
        EvmeRoService.clearTrailingProfit(currencyPair);
        runnerHelper.clearPairData(currencyPair, false);

        // The exchange order type follows the raw order type, not the shorting-adjusted isBuy.
        GenericOrderType orderType = GenericOrderType.BID;
        if (openOrder.getType().equalsIgnoreCase("buy")) {
            orderType = GenericOrderType.BID;
        }
        else {
            orderType = GenericOrderType.ASK;
        }
        //cancelOrder
        if (evmeRoService.cancelOrder(currencyPair, orderNumber, true, orderType, true, true).getSuccess() != 1) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        }
        else {
            // On exchanges without leverage, cancelling a closing order also goes through the
            // helper's cancelOrderHistory.
            if (!EvmeRoService.isLeverageExchange() && !isBuy) {
                runnerHelper.cancelOrderHistory(currencyPair, openOrder);
            }

            repositoryService.removeOrderData(currencyPair, orderNumber);

            // Every pending-history record with this order number (case-insensitive) is deleted by
            // its exchange, pair and number, whatever pair it was stored under.
            List<PendingOrderHistoryEntity> pendingOrderHistoryEntityList = repositoryService.getAllPendingHistoryData()
                    .stream()
                    .filter(e -> e.getOrderNumber().equalsIgnoreCase(orderNumber))
                    .collect(Collectors.toList());

            for(PendingOrderHistoryEntity pendingOrderHistoryEntity: pendingOrderHistoryEntityList) {
                log.info("Deleting pending stored data {} - {} - {} - {} - {}", currencyPair, pendingOrderHistoryEntity.getOrderNumber(), pendingOrderHistoryEntity.getAmountUnfilled(), pendingOrderHistoryEntity.getPositionHistoryEntity().getTotalAmount(), pendingOrderHistoryEntity.getPositionHistoryEntity().getAvgPrice());
                repositoryService.deletePendingOrder(pendingOrderHistoryEntity.getExchange(), pendingOrderHistoryEntity.getCurrencyPair(), pendingOrderHistoryEntity.getOrderNumber());
            }
        }
    }

    /**
     * Only logs the host name and MAC address. There is no admin check.
     */
    @GetMapping("/testHostName")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void testHostName() {
        log.info("HostName: {}", GlobalState.gethostName());
        log.info("MAC: {}", GlobalState.getMacAddress());
    }

    /**
     * Records a manual sell in sell history without touching the exchange. All numbers must be
     * non-zero and the pair must exist on the exchange, otherwise 304 is sent with a message.
     */
    @PostMapping("/logSell")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void doLogSell(
            String currencyPair,
            double boughtPrice,
            double soldPrice,
            double soldAmount,
            Optional<Double> leverage,
            Optional<LeverageMarginType> leverageMarginType,
            @SessionAttribute UserRole sessionType,
            HttpServletResponse response
    ) throws IOException {
        if (!permissionsUtil.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }

        if (StringUtils.isBlank(currencyPair) || boughtPrice == 0  || soldPrice == 0 || soldAmount == 0) {
            response.sendError(HttpServletResponse.SC_NOT_MODIFIED, "All values are required");
            return;
        }

        if (!evmeRoService.getAllCurrencyPairs().contains(currencyPair)) {
            response.sendError(HttpServletResponse.SC_NOT_MODIFIED, "Exchange does not have this pair");
            return;
        }

        // The cost is price times amount. For example, bought at 2.0 with 5 sold gives a cost of
        // 10. Leverage defaults to 0.
        AverageCalculator calculator = AverageCalculator.generate(boughtPrice, soldAmount, boughtPrice * soldAmount, false, BigDecimal.valueOf(leverage.orElse(0D)));
        // Profit uses the generated calculator's fee and leverage, so it matches how automatic
        // sells are computed.
        double profit = StrategyRunnerHelper.calculateProfitPercent(boughtPrice, soldPrice, calculator.getFee().doubleValue(), calculator.getLeverage().doubleValue());

        PositionHistoryEntity positionHistoryEntity = new PositionHistoryEntity();
        positionHistoryEntity.setHistoryType(HistoryType.SELL_HISTORY);
        positionHistoryEntity.setSoldAmount(soldAmount);
        positionHistoryEntity.setSoldDate(Util.getDateTime());
        positionHistoryEntity.setCurrencyPair(currencyPair);
        positionHistoryEntity.setProfit(profit);
        positionHistoryEntity.setOrderbookProfit(0);
        positionHistoryEntity.getSellStrategies().add(new StrategyDataEntity(TradeSide.SELL, "MANUAL RECORD"));
        positionHistoryEntity.setCurrentPrice(soldPrice);
        positionHistoryEntity.setAverageCalculator(calculator);
        // A timestamp to the second makes the order number. Two records in the same second get the
        // same number.
        positionHistoryEntity.setSoldOrderNumber("MSR-" + Util.getDateTimeSeconds());
        positionHistoryEntity.setOldBalance(0);
        positionHistoryEntity.setTCV(0);
        // Only CROSSED counts as cross margin. A missing type becomes UNKNOWN and is stored as not
        // cross.
        positionHistoryEntity.setCrossMargin(leverageMarginType.orElse(LeverageMarginType.UNKNOWN).equals(LeverageMarginType.CROSSED));
        positionHistoryEntity.setShorting(EvmeRoService.isShorting());

        repositoryService.saveHistory(HistoryType.SELL_HISTORY, positionHistoryEntity);
    }

    /**
     * Records a manual buy in buy history, with the same checks as doLogSell. The free-text type
     * is stored as given.
     */
    @PostMapping("/logBuy")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void doLogBuy(
            String currencyPair,
            double boughtPrice,
            double boughtAmount,
            String type,
            Optional<Double> leverage,
            Optional<LeverageMarginType> leverageMarginType,
            @SessionAttribute UserRole sessionType,
            HttpServletResponse response
    ) throws IOException {
        if (!permissionsUtil.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }

        if (StringUtils.isBlank(currencyPair) || boughtPrice == 0 || boughtAmount == 0) {
            response.sendError(HttpServletResponse.SC_NOT_MODIFIED, "All values are required");
            return;
        }

        if (!evmeRoService.getAllCurrencyPairs().contains(currencyPair)) {
            response.sendError(HttpServletResponse.SC_NOT_MODIFIED, "Exchange does not have this pair");
            return;
        }

        AverageCalculator calculator = AverageCalculator.generate(boughtPrice, boughtAmount, boughtPrice * boughtAmount, false, BigDecimal.valueOf(leverage.orElse(0D)));

        PositionHistoryEntity positionHistoryEntity = new PositionHistoryEntity();
        positionHistoryEntity.setHistoryType(HistoryType.BUY_HISTORY);
        positionHistoryEntity.setCurrencyPair(currencyPair);
        positionHistoryEntity.getBuyStrategies().add(new StrategyDataEntity(TradeSide.BUY, "MANUAL RECORD"));
        positionHistoryEntity.setAverageCalculator(calculator);
        // The current price is taken from the generated average, which is built from boughtPrice.
        positionHistoryEntity.setCurrentPrice(calculator.getAvgPrice().doubleValue());
        positionHistoryEntity.setLastBuyOrderNumber("MBR-" + Util.getDateTimeSeconds());
        positionHistoryEntity.setCrossMargin(leverageMarginType.orElse(LeverageMarginType.UNKNOWN).equals(LeverageMarginType.CROSSED));
        positionHistoryEntity.setShorting(EvmeRoService.isShorting());
        positionHistoryEntity.setType(type);

        repositoryService.saveHistory(HistoryType.BUY_HISTORY, positionHistoryEntity);
    }

    /**
     * Nothing is deleted here. The id is only added to GlobalState.recordsToDelete, and a null id
     * is added too.
     */
    @PostMapping("/deleteLogEntry")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteLogentry(
            Integer id,
            @SessionAttribute UserRole sessionType
    ) {
        if (!permissionsUtil.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }

        GlobalState.recordsToDelete.add(id);

    }

    /**
     * dumpThreads is called twice, so the logged and returned dumps are separate snapshots and can
     * differ. There is no admin check.
     */
    @ResponseBody
    @GetMapping("/dumpThreads")
    public String getThreads() {
        log.info(TradingScheduledTasks.dumpThreads());
        return TradingScheduledTasks.dumpThreads();
    }
}
