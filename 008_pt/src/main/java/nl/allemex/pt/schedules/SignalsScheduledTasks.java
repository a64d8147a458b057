/*
 * Every five seconds, after a ten-second start delay, takes DIRECT trade signals for the active
 * market and exchange that are still valid and unprocessed, and places a buy or sell order for
 * each. A signal is marked processed only once its order yields trades, or, for a pending sell,
 * once an order number comes back; otherwise it is tried again on the next run while still valid.
 * Processed ids not yet reported are then sent to the server in one call, and signals expired for
 * more than five minutes are dropped from the shared signal map. Nothing runs while trading is
 * blocked or maintenance mode is on.
 */
package nl.allemex.pt.schedules;

import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.TradeSignal;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.ApiUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.HistoryType;
import nl.allemex.pt.utils.enums.OrderCause;
import nl.allemex.pt.utils.enums.SignalMode;
import nl.allemex.pt.utils.enums.SignalType;
import nl.allemex.pt.utils.enums.OrderSide;
import nl.allemex.pt.utils.enums.StrategyType;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class SignalsScheduledTasks {

    private static final Logger logger = LogManager.getLogger(SignalsScheduledTasks.class);

    @Autowired
    private EvmeRoService evmeRoService;

    @Autowired
    private StrategyRunnerHelper runnerHelper;

    @Autowired
    private ConfigApi configApi;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private Util util;

    /**
     * Signals come from configApi.fetchSignals() and are read back through
     * EvmeRoService.getTradeSignals(), so the fetch must come before the filtering loop.
     */
    @Scheduled(initialDelay = 10000, fixedDelay = 5000)
    public void readAndProcessSignals() {
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }

        if (ApiUtil.isMaintenanceMode()) {
            return;
        }

        configApi.fetchSignals();

        // The filtered list is collected first, so the loop works on a snapshot and not on the
        // live map. A signal with no exchange, or with exchange "-", matches any active exchange.
        for (TradeSignal signal : EvmeRoService.getTradeSignals().values().stream()
                .filter(s -> Util.getBaseCurrency(s.getCurrencyPair()).equals(EvmeRoService.getActiveMarket()))
                .filter(s -> s.getExchange() == null || s.getExchange().equals("-") || s.getExchange().equals(EvmeRoService.getActiveExchange().name()))
                .filter(s -> s.getMode().equals(SignalMode.DIRECT))
                .filter(s -> s.getValidUntil() > Util.getDateTimeSeconds())
                .filter(s -> !s.isProcessed())
                .collect(Collectors.toList())) {

            String currencyPair = signal.getCurrencyPair();
            Ticker ticker = evmeRoService.getTickers().get(currencyPair);

            BigDecimal amount = BigDecimal.valueOf(signal.getAmount());
            BigDecimal cost = BigDecimal.valueOf(signal.getCost());

            // Each signal gets its own new position history entity of type DIRECT_SIGNAL, which
            // carries the order data into the order call and the strategy runner helper.
            PositionHistoryEntity position = new PositionHistoryEntity();
            position.setHistoryType(HistoryType.DIRECT_SIGNAL);
            position.setCurrencyPair(currencyPair);

            List<StrategyDataEntity> strategies = new ArrayList<>();
            if (signal.getType().equals(SignalType.BUY)) {
                // A signal price of zero or less means the current lowest ask is used.
                BigDecimal buyPrice = signal.getPrice() > 0 ? BigDecimal.valueOf(signal.getPrice()) : ticker.getLowestAsk();
                BigDecimal buyCost = buyPrice.multiply(amount);

                // A positive cost overrides the signal amount: with price 2 and amount 5 the cost
                // is 10, but with cost 20 the cost stays 20 and the amount is recomputed from 20
                // at price 2.
                if (cost.compareTo(BigDecimal.ZERO) > 0) {
                    buyCost = cost;
                    amount = EvmeRoService.calculateAmount(currencyPair, cost.doubleValue(), buyPrice, BigDecimal.ZERO);
                }

                position.setAverageCalculator(AverageCalculator.generate(buyPrice.doubleValue(), amount.doubleValue(), buyCost.doubleValue()));

                strategies.add(new StrategyDataEntity(OrderSide.BUY, StrategyType.SIGNAL.name(), StrategyType.SIGNAL));
                position.setBuyStrategies(strategies);
                position.setCurrentPrice(buyPrice.doubleValue());

                OrderResult orderResult = evmeRoService.placeBuyOrder(position, position.getCurrencyPair(), buyPrice, amount);

                // With no resulting trades the signal stays unprocessed, so the buy is tried again
                // on a later run.
                if (orderResult.getResultingTrades().size() > 0) {
                    runnerHelper.processBuy("DIRECT_SIGNAL", position);
                    signal.setProcessed(true);
                    logNewSignal(signal);
                }
            } else if (signal.getType().equals(SignalType.NORMALSELL) || signal.getType().equals(SignalType.PENDINGSELL)) {
                // A signal price of zero or less means the current highest bid is used.
                BigDecimal sellPrice = signal.getPrice() > 0 ? BigDecimal.valueOf(signal.getPrice()) : ticker.getHighestBid();

                CompleteBalance balance = evmeRoService.getCompleteBalances().get(Util.getQuoteCurrency(currencyPair));
                // Without a given amount, sell the whole available balance
                BigDecimal sellAmount = (amount.compareTo(BigDecimal.ZERO) <= 0 && balance != null) ? balance.getAvailable() : amount;
                BigDecimal sellCost = EvmeRoService.calculateCost(currencyPair, sellAmount, sellPrice, BigDecimal.ZERO, BigDecimal.ZERO);

                // The signal is marked processed without an order when the amount to sell is not
                // positive, or when a balance exists but its available part is not positive. A
                // missing balance still lets a given positive amount go through.
                if (!(sellAmount.compareTo(BigDecimal.ZERO) > 0) || !(balance == null || balance.getAvailable().compareTo(BigDecimal.ZERO) > 0)) {
                    signal.setProcessed(true);
                    logNewSignal(signal);
                    continue;
                }

                // Balance and total value are read before the sell order, so processSell receives
                // the figures from before the sale.
                double balanceToUse = evmeRoService.getBalanceForActiveMarket();
                double totalValue = balanceToUse + util.getTotalCurrentValue();

                position.setAverageCalculator(AverageCalculator.generate(sellPrice.doubleValue(), sellAmount.doubleValue(), sellCost.doubleValue()));

                OrderCause orderCause = signal.getType().equals(SignalType.PENDINGSELL) ? OrderCause.PENDING : OrderCause.NORMAL;
                strategies.add(new StrategyDataEntity(OrderSide.SELL, StrategyType.SIGNAL.name(), StrategyType.SIGNAL));
                position.setSellStrategies(strategies);

                OrderResult orderResult = evmeRoService.placeSellOrder(position, position.getCurrencyPair(), sellPrice, sellAmount, orderCause);

                if (orderResult.getResultingTrades().size() > 0) {
                    runnerHelper.processSell(position, orderResult, balanceToUse, totalValue);
                    signal.setProcessed(true);
                    logNewSignal(signal);
                } else if (orderCause.equals(OrderCause.PENDING) && StringUtils.isNotBlank(orderResult.getOrderNumber())) {
                    repositoryService.savePendingOrder(orderResult, position, "pending_sell", currencyPair);
                    signal.setProcessed(true);
                    logNewSignal(signal);
                }
            }
        }

        // Signals held in the live map and those kept in the processed list of the shared data are
        // both checked, so a processed signal is reported even when it is no longer in the map.
        List<TradeSignal> result = new ArrayList<>(EvmeRoService.getTradeSignals().values());
        result.addAll(Util.getEvmeRoData().getProcessedSignals());

        String ids = result.stream()
                .filter(TradeSignal::isProcessed)
                .filter(s -> !s.isServerInformed())
                .map(TradeSignal::getId)
                .collect(Collectors.joining(", "));

        if (StringUtils.isNotBlank(ids)) {
            // Only after the server accepts the joined ids is each id still present in the live
            // map flagged as informed; if the call fails, they are sent again on the next run.
            if (configApi.processSignal(ids)) {
                for (String id : ids.split(", ")) {
                    TradeSignal informedSignal = EvmeRoService.getTradeSignals().get(id);
                    if (informedSignal != null) {
                        informedSignal.setServerInformed(true);
                    }
                }
            }
        }

        // Drop signals that expired more than five minutes ago
        long now = Util.getDateTimeSeconds();
        Iterator<String> it = EvmeRoService.getTradeSignals().keySet().iterator();
        while (it.hasNext()) {
            // For example, with now at 1000 and validUntil at 650 the gap is 350 seconds, above
            // 300, so the entry is removed through the iterator.
            if (now - EvmeRoService.getTradeSignals().get(it.next()).getValidUntil() > 300L) {
                 it.remove();
            }
        }
    }

    /**
     * Turns the signal's validUntil epoch seconds, read as UTC, into the configured offset before
     * logging. With an offset of 3600 seconds, 12:00 UTC is shown as 13:00.
     */
    private void logNewSignal(TradeSignal signal) {
        OffsetDateTime signalValidUntil = LocalDateTime.ofEpochSecond(signal.getValidUntil(), 0, ZoneOffset.UTC)
                .atOffset(ZoneOffset.UTC)
                .withOffsetSameInstant(ZoneOffset.ofTotalSeconds(Util.getTimeZoneOffset()));

        logger.info("New {} signal from {}: {} {} - valid until {}",
                signal.getMode().name(),
                signal.getClientName(),
                signal.getType().name(),
                signal.getCurrencyPair(),
                signalValidUntil.format(Util.getDateFormatter()));
    }
}
