/*
 * Builds the Gson JSON payloads for the log views from repository data: buy and sell history
 * pages, the possible-position list, open, reversal and pending positions, trade signals, cached
 * row counts and per-category cost and value totals. History requests fetch a page for the active
 * market through RepositoryService, resolve it, re-sort it in memory into an ordered set, and hand
 * it to buildHistoryJson. Every position-style row ends by calling buildStrategiesSummary, which
 * counts strategy flags and has buildStrategiesData merge the strategy entries into one ordered
 * list serialized with the shared Gson instance. When auto leverage applies, profit fields are
 * written twice, and the second, leverage-scaled write replaces the first.
 */
package nl.allemex.pt.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.entities.NewPossiblePositionEntity;
import nl.allemex.pt.entities.PendingPositionEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.ReversalPositionEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.TradeSignalEntity;
import nl.allemex.pt.entities.stats.StatsASEntity;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.NumberUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.BuyMode;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.HistoryType;
import nl.allemex.pt.utils.types.PairCategory;
import nl.allemex.pt.utils.types.SortField;
import nl.allemex.pt.utils.types.SortOrder;
import nl.allemex.pt.utils.types.StrategyType;
import nl.allemex.pt.utils.types.TradeAction;
import nl.allemex.pt.utils.types.TradeSide;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.evmero.data.core.Exchanges.BINANCEFUTURESCOIN;
import static com.evmero.data.core.Exchanges.FTXFUTURES;
import static com.evmero.data.core.Exchanges.KUCOINFUTURES;
import static java.util.Collections.emptyMap;
import static java.util.Comparator.comparing;
import static java.util.Comparator.reverseOrder;
import static nl.allemex.pt.services.EvmeRoService.getActiveExchange;
import static nl.allemex.pt.services.EvmeRoService.getActiveMarket;

/**
 * Spring component, a singleton under the default scope. The four placeholder StrategyDataEntity
 * fields below are therefore one instance each for the whole service, and that one instance can
 * end up in the strategy lists of many entities.
 */
@Component
public class DataLogService {

    private static final Logger log = LogManager.getLogger(DataLogService.class);

    /**
     * Collaborators: repositoryService supplies every persisted row and the count cache,
     * runnerHelper gives the strategy reader used for the margin type, evmeRoService gives the
     * live tickers, and util gives the portfolio totals.
     */
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private StrategyRunnerHelper runnerHelper;
    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private Util util;

    /**
     * NOTSPECIFIED placeholders. They are added into a position's own buy or sell list when that
     * list is empty, so the UI has an entry to show. Each is one shared object, so every position
     * that receives one points to the same instance.
     */
    private StrategyDataEntity defaultBuyStrategy = new StrategyDataEntity(TradeSide.BUY, "NOTSPECIFIED", StrategyType.NOTSPECIFIED);
    private StrategyDataEntity defaultSellStrategy = new StrategyDataEntity(TradeSide.SELL, "NOTSPECIFIED", StrategyType.NOTSPECIFIED);
    /**
     * UNKNOWN placeholders. buildStrategiesData adds one of these when filtering and merging leave
     * no entry for the requested side.
     */
    private StrategyDataEntity unknownBuyStrategy = new StrategyDataEntity(TradeSide.BUY, "UNKNOWN", StrategyType.UNKNOWN);
    private StrategyDataEntity unknownSellStrategy = new StrategyDataEntity(TradeSide.SELL, "UNKNOWN", StrategyType.UNKNOWN);

    /**
     * Buy history has no stats lookup. The empty map returns null for every id, so no STATS-AS
     * entry is ever built for these rows.
     */
    public JsonArray getBuyHistoryJson(int offset, int limit, String filter, SortField sortField, SortOrder sortOrder) {
        return buildHistoryJson(getBuyHistory(offset, limit, filter, sortField, sortOrder), emptyMap(), HistoryType.BUY_HISTORY);
    }

    /**
     * The repository picks the page with filter, sort, limit and offset. It takes limit before
     * offset, the reverse of this method's parameter order. The resolved page is then sorted again
     * here with the same field and order, so the set's iteration order matches the request
     * whatever order resolveHistoryEntities returns.
     */
    public Set<PositionHistoryEntity> getBuyHistory(int offset, int limit, String filter, SortField sortField, SortOrder sortOrder) {
        String activeMarket = getActiveMarket();
        List<PositionHistoryEntity> positions = repositoryService.findHistoryPage(HistoryType.BUY_HISTORY, activeMarket, filter, sortField, sortOrder, limit, offset);
        return sortPositionHistory(sortField, sortOrder, repositoryService.resolveHistoryEntities(positions).stream());
    }

    public JsonArray getSellHistoryJson(int offset, int limit, String filter, SortField sortField, SortOrder sortOrder) {
        Set<PositionHistoryEntity> soldPositions = getSellHistory(offset, limit, filter, sortField, sortOrder);

        // Maps a position id to its StatsASEntity for stats recorded since the cutoff. When two
        // entries share an id, the one put later wins. buildHistoryJson looks each row up by
        // history id, and a row with no match gets no STATS-AS entry.
        ConcurrentHashMap<Integer, StatsASEntity> statsAsMap = new ConcurrentHashMap<>();
        // The cutoff is the current Util date-time minus 30 days. That local date-time is read as
        // UTC when it is turned into epoch seconds for the repository query.
        LocalDateTime targetTime = Util.getDateTime().minusDays(30);
        long targetTimeEpoch = targetTime.toEpochSecond(ZoneOffset.UTC);
        repositoryService.getStatsASEntitiesSince(targetTimeEpoch).forEach(s->statsAsMap.put(s.getPositionId(), s));
        return buildHistoryJson(soldPositions, statsAsMap, HistoryType.SELL_HISTORY);
    }

    public Set<PositionHistoryEntity> getSellHistory(int offset, int limit, String filter, SortField sortField, SortOrder sortOrder) {
        String activeMarket = getActiveMarket();
        List<PositionHistoryEntity> positions = repositoryService.findHistoryPage(HistoryType.SELL_HISTORY, activeMarket, filter, sortField, sortOrder, limit, offset);
        return sortPositionHistory(sortField, sortOrder, repositoryService.resolveHistoryEntities(positions).stream());
    }

    /**
     * Only ASCENDING selects the ascending sort. Every other order value falls through to the
     * descending sort.
     */
    private Set<PositionHistoryEntity> sortPositionHistory(SortField sortField, SortOrder sortOrder, Stream<PositionHistoryEntity> histories) {
        if (sortOrder.equals(SortOrder.ASCENDING)) {
            return sortPositionHistoryAscending(sortField, histories);
        }
        return sortPositionHistoryDescending(sortField, histories);
    }

    /**
     * Sorted branches collect into a LinkedHashSet, which keeps the sorted order and collapses
     * elements that are equal by equals into one. The default branch uses Collectors.toSet(),
     * whose iteration order is unspecified, so an unlisted sort field gives no defined order. Sort
     * keys must be non-null, because comparing uses natural ordering.
     */
    private Set<PositionHistoryEntity> sortPositionHistoryAscending(SortField sortField, Stream<PositionHistoryEntity> historyStream) {
        switch (sortField) {
            case NONE:
            case BOUGHTDATE:
                // NONE sorts the same way as BOUGHTDATE, by last bought date with the oldest
                // first.
                return historyStream.sorted(comparing(PositionHistoryEntity::getLastBoughtDate))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
            case SOLDDATE:
                return historyStream.sorted(comparing(PositionHistoryEntity::getSoldDate))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
            case COIN:
                return historyStream.sorted(comparing(PositionHistoryEntity::getCurrencyPair))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
            case PROFIT:
                return historyStream.sorted(comparing(PositionHistoryEntity::getProfit))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
            case PROFITCURRENCY:
                // PROFITCURRENCY sorts on getProfitBTC, which is the value buildHistoryJson emits
                // as profitCurrency.
                return historyStream.sorted(comparing(PositionHistoryEntity::getProfitBTC))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
            default:
                return historyStream.collect(Collectors.toSet());
        }
    }

    /**
     * Mirror of the ascending method, with reverseOrder applied to each key. Here NONE means last
     * bought date with the newest first.
     */
    private Set<PositionHistoryEntity> sortPositionHistoryDescending(SortField sortField, Stream<PositionHistoryEntity> historyStream) {
        switch (sortField) {
            case NONE:
            case BOUGHTDATE:
                return historyStream.sorted(comparing(PositionHistoryEntity::getLastBoughtDate, reverseOrder()))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
            case SOLDDATE:
                return historyStream.sorted(comparing(PositionHistoryEntity::getSoldDate, reverseOrder()))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
            case COIN:
                return historyStream.sorted(comparing(PositionHistoryEntity::getCurrencyPair, reverseOrder()))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
            case PROFIT:
                return historyStream.sorted(comparing(PositionHistoryEntity::getProfit, reverseOrder()))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
            case PROFITCURRENCY:
                return historyStream.sorted(comparing(PositionHistoryEntity::getProfitBTC, reverseOrder()))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
            // As in the ascending method, an unlisted field returns an unordered set.
            default:
                return historyStream.collect(Collectors.toSet());
        }
    }

    /**
     * The list comes from every possible position in the repository, with no market filter and no
     * paging. Rows that have no strategies still get a buy entry through the placeholder below.
     */
    public JsonArray getPBL() {
        List<NewPossiblePositionEntity> possiblePositions = repositoryService.getAllPossiblePositions();
        JsonArray pbl = new JsonArray();
        int count = 0;
        for (NewPossiblePositionEntity position : possiblePositions) {
            // Pairs ending in -PROCESSING are skipped before the counter moves, so ids number only
            // the emitted rows. For example, pairs A, B-PROCESSING and C give ids 1 and 2.
            if (position.getCurrencyPair().endsWith("-PROCESSING")) {
                continue;
            }
            JsonObject obj = new JsonObject();
            obj.addProperty("id", ++count);
            obj.addProperty("logType", "PBL");
            obj.addProperty("market", position.getCurrencyPair());
            obj.addProperty("currency", position.getCurrency());
            obj.addProperty("base", position.getBase());
            obj.addProperty("profit", position.getProfit());
            obj.addProperty("orderbookProfit", position.getOrderbookProfit());

            // With auto leverage on, profit and orderbookProfit are added again, scaled by
            // leverage, and addProperty replaces the earlier values. For example, a profit of 2.5
            // at leverage 10 is sent as 25.0. Leverage must be non-null on this path.
            if(EvmeRoService.isAutoLeverageCalculation()) {
                obj.addProperty("profit", position.getProfit() * position.getLeverage().doubleValue());
                obj.addProperty("orderbookProfit", position.getOrderbookProfit() * position.getLeverage().doubleValue());
            }

            // The price is formatted to the pair's precision, looked up by currency pair in
            // GlobalState.pairPrecision.
            obj.addProperty("currentPrice", NumberUtil.formatFixed(position.getCurrentPrice(), GlobalState.pairPrecision.get(position.getCurrencyPair())));
            obj.addProperty("volume", position.getVolume());
            obj.addProperty("percChange", position.getPercChange());
            obj.addProperty("boughtTimes", position.getBoughtTimes());
            obj.addProperty("becameDust", position.isBecameDust());

            // An empty buy list gets the shared NOTSPECIFIED placeholder added to the entity's own
            // list, so the entity keeps it after this call. The sell list is not filled here.
            if (position.getBuyStrategies().size() == 0) {
                position.getBuyStrategies().add(defaultBuyStrategy);
            }

            // crossMargin stays empty when the configured buy margin type for the pair is UNKNOWN.
            // Otherwise it is true only for CROSSED. The reader is queried in the PAIRS section
            // with 0 as its third argument.
            Optional<Boolean> crossMargin = Optional.empty();
            LeverageMarginType margin = runnerHelper.getStrategyReader().getBuyMarginType(ConfigSection.PAIRS, position.getCurrencyPair(), 0);
            if (!margin.equals(LeverageMarginType.UNKNOWN)) {
                crossMargin = Optional.of(margin.equals(LeverageMarginType.CROSSED));
            }
            obj.add("buyStrategiesData", buildStrategiesSummary(position.getBuyStrategies(), crossMargin, position.getLeverage(), null, false, "BUY"));
            // Sell data receives BigDecimal.ZERO as its leverage. That fails the leverage > 0 test
            // in buildStrategiesData, so no leverage entry is added to the PBL sell strategies.
            obj.add("sellStrategiesData", buildStrategiesSummary(position.getSellStrategies(), crossMargin, BigDecimal.ZERO, null, false, "SELL"));

            pbl.add(obj);
        }
        return pbl;
    }

    /**
     * Positions in the category with a total amount of exactly 0 are skipped, and ids again count
     * only the emitted rows.
     */
    public JsonArray getPositionsJson(PairCategory pairCategory) {
        Set<PositionEntity> positions = repositoryService.getPositions(pairCategory);

        int count = 0;
        JsonArray array = new JsonArray();
        for (PositionEntity position : positions) {
            if (position.getTotalAmount() == 0) {
                continue;
            }
            JsonObject obj = new JsonObject();
            obj.addProperty("id", ++count);
            // When no log type is set, logType falls back to the memory position log type, which
            // must then be non-null.
            obj.addProperty("logType", position.getLogType() == null ? position.getMemoryPositionLogType().name() : position.getLogType().name());
            obj.addProperty("market", position.getCurrencyPair());
            obj.addProperty("currency", position.getCurrency());
            obj.addProperty("base", position.getBase());
            obj.addProperty("orderNumber", position.getLastBuyOrderNumber());
            obj.addProperty("profit", position.getProfit());

            obj.addProperty("orderbookProfit", position.getOrderbookProfit());
            obj.addProperty("combinedProfit", position.getCombinedProfit());
            obj.addProperty("buyProfit", position.getBuyProfit());

            // The same replace-by-scaling as in the PBL, applied to all four profit fields.
            // Leverage must be non-null when auto leverage is on.
            if(EvmeRoService.isAutoLeverageCalculation()) {
                obj.addProperty("profit", position.getProfit() * position.getLeverage().doubleValue());
                obj.addProperty("orderbookProfit", position.getOrderbookProfit() * position.getLeverage().doubleValue());
                obj.addProperty("combinedProfit", position.getCombinedProfit() * position.getLeverage().doubleValue());
                obj.addProperty("buyProfit", position.getBuyProfit() * position.getLeverage().doubleValue());
            }

            obj.addProperty("currentPrice", NumberUtil.formatFixed(position.getCurrentPrice(), GlobalState.pairPrecision.get(position.getCurrencyPair())));
            obj.addProperty("volume", position.getVolume());
            obj.addProperty("percChange", position.getPercChange());
            obj.addProperty("boughtTimes", position.getBoughtTimes());
            obj.addProperty("becameDust", position.isBecameDust());
            obj.addProperty("sotpTimes", position.getScaleoutTimes());
            obj.addProperty("sotpOriginalAmount", position.getOriginalAmount());

            obj.addProperty("soslTimes", position.getSlScaleoutTimes());
            obj.addProperty("soslOriginalAmount", position.getSlOriginalAmount());

            // The doubles are wrapped in BigDecimal for calculateValue. totalCost passes zero as
            // the price argument, and currentValue passes the live current price. Amount, average
            // price and conversion factor are the same in both calls.
            BigDecimal totalAmount = BigDecimal.valueOf(position.getTotalAmount());
            BigDecimal currentPrice = BigDecimal.valueOf(position.getCurrentPrice());
            BigDecimal avgPrice = BigDecimal.valueOf(position.getAvgPrice());
            obj.addProperty("avgPrice", NumberUtil.formatFixed(avgPrice.doubleValue(), GlobalState.pairPrecision.get(position.getCurrencyPair())));
            // totalAmount is added as a BigDecimal Number, so Gson writes it as a JSON number and
            // not as a string.
            obj.addProperty("totalAmount", totalAmount);

            obj.addProperty("totalCost", EvmeRoService.calculateValue(position.getCurrencyPair(), totalAmount, avgPrice, BigDecimal.ZERO, BigDecimal.ZERO, position.getConversionFactor()).doubleValue());
            obj.addProperty("currentValue", EvmeRoService.calculateValue(position.getCurrencyPair(), totalAmount, avgPrice, currentPrice, BigDecimal.ZERO, position.getConversionFactor()).doubleValue());

            // The conversion-factor keys appear only when a live ticker exists for the pair.
            // Without one they are absent, not null.
            Ticker ticker = evmeRoService.getTickers().get(position.getCurrencyPair());
            if (ticker != null) {
                obj.addProperty("cf", position.getConversionFactor());
                obj.addProperty("pcf", position.getPositiveConversionFactor());
                obj.addProperty("ncf", position.getNegativeConversionFactor());
                obj.addProperty("tpcf", ticker.getPositiveUnitConversionFactor());
                obj.addProperty("tncf", ticker.getNegativeUnitConversionFactor());
            }

            // Dates are sent as UTC epoch seconds, and each key is left out when its date is null.
            if (position.getFirstBoughtDate() != null) {
                obj.addProperty("firstBoughtDate", position.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC));
            }
            if (position.getLastBoughtDate() != null) {
                obj.addProperty("lastBoughtDate", position.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC));
            }
            obj.addProperty("fee", position.getFee());
            obj.addProperty("pricePrecision", position.getPricePrecision());

            obj.addProperty("liqPrice", NumberUtil.formatFixed(position.getLiqPrice(), GlobalState.pairPrecision.get(position.getCurrencyPair())));
            obj.addProperty("markPrice", NumberUtil.formatFixed(position.getMarkPrice(), GlobalState.pairPrecision.get(position.getCurrencyPair())));

            // The leverage key is left out when leverage is null. buildStrategiesData also
            // tolerates a null leverage and then skips the leverage entry.
            if (position.getLeverage() != null) {
                obj.addProperty("leverage", position.getLeverage().doubleValue());
            }

            // Both empty lists receive the shared placeholders, which mutates the entity just as
            // getPBL does.
            if (position.getBuyStrategies().size() == 0) {
                position.getBuyStrategies().add(defaultBuyStrategy);
            }
            if (position.getSellStrategies().size() == 0) {
                position.getSellStrategies().add(defaultSellStrategy);
            }

            // crossMargin is always present here, taken from the position's own flag. On a listed
            // futures exchange this produces a CROSSED or ISOLATED label instead of LEVERAGE.
            obj.add("buyStrategiesData", buildStrategiesSummary(position.getBuyStrategies(), Optional.of(position.isCrossMargin()), position.getLeverage(), null, false, "BUY"));
            obj.add("sellStrategiesData", buildStrategiesSummary(position.getSellStrategies(), Optional.of(position.isCrossMargin()), position.getLeverage(), null, false, "SELL"));

            array.add(obj);
        }
        return array;
    }

    /**
     * Only reversal positions of BuyMode.NORMAL are listed, and those with a total amount of 0 are
     * then skipped. Each id is the entity's own id, not a running count, and no strategy data is
     * attached.
     */
    public JsonArray getReversalPositions() {
        List<ReversalPositionEntity> reversalPositions = repositoryService.getAllReversalPositions().stream().filter(p -> p.getType().equals(BuyMode.NORMAL)).collect(Collectors.toList());

        JsonArray array = new JsonArray();
        for (ReversalPositionEntity position : reversalPositions) {
            if (position.getTotalAmount() == 0) {
                continue;
            }
            JsonObject obj = new JsonObject();
            obj.addProperty("logType", "REVERSAL");
            obj.addProperty("id", position.getId());
            obj.addProperty("market", position.getCurrencyPair());
            obj.addProperty("currency", position.getCurrency());
            obj.addProperty("base", position.getBase());
            obj.addProperty("orderNumber", position.getSoldOrderNumber());
            obj.addProperty("soldProfit", position.getSoldProfit());
            obj.addProperty("currentProfit", position.getCurrentProfit());
            obj.addProperty("deltaProfit", position.getDeltaProfit());
            obj.addProperty("targetProfit", position.getTargetProfit());

            // All four reversal profit figures are replaced by leverage-scaled values when auto
            // leverage is on. Leverage must be non-null then.
            if(EvmeRoService.isAutoLeverageCalculation()) {
                obj.addProperty("soldProfit", position.getSoldProfit() * position.getLeverage().doubleValue());
                obj.addProperty("currentProfit", position.getCurrentProfit() * position.getLeverage().doubleValue());
                obj.addProperty("deltaProfit", position.getDeltaProfit() * position.getLeverage().doubleValue());
                obj.addProperty("targetProfit", position.getTargetProfit() * position.getLeverage().doubleValue());
            }

            obj.addProperty("currentPrice", NumberUtil.formatFixed(position.getCurrentPrice(), GlobalState.pairPrecision.get(position.getCurrencyPair())));
            obj.addProperty("targetPrice", NumberUtil.formatFixed(position.getTargetPrice(), GlobalState.pairPrecision.get(position.getCurrencyPair())));
            obj.addProperty("soldPrice", NumberUtil.formatFixed(position.getSoldPrice(), GlobalState.pairPrecision.get(position.getCurrencyPair())));
            obj.addProperty("percChange", position.getPercChange());
            obj.addProperty("boughtTimes", position.getBoughtTimes());

            // Cost and current value follow the same calculateValue pattern as open positions:
            // zero price for cost, live price for value.
            BigDecimal totalAmount = BigDecimal.valueOf(position.getTotalAmount());
            BigDecimal currentPrice = BigDecimal.valueOf(position.getCurrentPrice());
            BigDecimal avgPrice = BigDecimal.valueOf(position.getAvgPrice());
            obj.addProperty("avgPrice", NumberUtil.formatFixed(avgPrice.doubleValue(), GlobalState.pairPrecision.get(position.getCurrencyPair())));
            obj.addProperty("totalAmount", totalAmount);

            obj.addProperty("totalCost", EvmeRoService.calculateValue(position.getCurrencyPair(), totalAmount, avgPrice, BigDecimal.ZERO, BigDecimal.ZERO, position.getConversionFactor()).doubleValue());
            obj.addProperty("currentValue", EvmeRoService.calculateValue(position.getCurrencyPair(), totalAmount, avgPrice, currentPrice, BigDecimal.ZERO, position.getConversionFactor()).doubleValue());

            if (position.getFirstBoughtDate() != null) {
                obj.addProperty("firstBoughtDate", position.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC));
            }
            if (position.getLastBoughtDate() != null) {
                obj.addProperty("lastBoughtDate", position.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC));
            }
            obj.addProperty("fee", position.getFee());
            obj.addProperty("pricePrecision", position.getPricePrecision());
            array.add(obj);

        }
        return array;
    }

    /**
     * Every pending position is listed, with no zero-amount skip and no id property.
     */
    public JsonArray getPendingPosition() {
        List<PendingPositionEntity> pendingPositions = repositoryService.getAllPendingPositions();

        JsonArray array = new JsonArray();
        for (PendingPositionEntity position : pendingPositions) {

            JsonObject obj = new JsonObject();
            obj.addProperty("logType", "PENDING");
            obj.addProperty("market", position.getCurrencyPair());
            obj.addProperty("currency", position.getCurrency());
            obj.addProperty("base", position.getBase());
            obj.addProperty("orderNumber", position.getOrderNumber());
            obj.addProperty("profit", position.getProfit());

            obj.addProperty("orderbookProfit", position.getOrderbookProfit());
            obj.addProperty("combinedProfit", position.getCombinedProfit());
            obj.addProperty("buyProfit", position.getBuyProfit());

            // The same leverage scaling as open positions, replacing the four profit fields.
            if(EvmeRoService.isAutoLeverageCalculation()) {
                obj.addProperty("profit", position.getProfit() * position.getLeverage().doubleValue());
                obj.addProperty("orderbookProfit", position.getOrderbookProfit() * position.getLeverage().doubleValue());
                obj.addProperty("combinedProfit", position.getCombinedProfit() * position.getLeverage().doubleValue());
                obj.addProperty("buyProfit", position.getBuyProfit() * position.getLeverage().doubleValue());
            }

            obj.addProperty("currentPrice", NumberUtil.formatFixed(position.getCurrentPrice(), GlobalState.pairPrecision.get(position.getCurrencyPair())));
            obj.addProperty("volume", position.getVolume());
            obj.addProperty("percChange", position.getPercChange());
            obj.addProperty("boughtTimes", position.getBoughtTimes());
            obj.addProperty("becameDust", position.isBecameDust());

            BigDecimal totalAmount = BigDecimal.valueOf(position.getTotalAmount());
            BigDecimal currentPrice = BigDecimal.valueOf(position.getCurrentPrice());
            BigDecimal avgPrice = BigDecimal.valueOf(position.getAvgPrice());
            obj.addProperty("avgPrice", NumberUtil.formatFixed(avgPrice.doubleValue(), GlobalState.pairPrecision.get(position.getCurrencyPair())));
            obj.addProperty("targetPrice", NumberUtil.formatFixed(position.getTargetPrice(), GlobalState.pairPrecision.get(position.getCurrencyPair())));
            obj.addProperty("targetProfit", position.getTargetProfit());
            obj.addProperty("totalAmount", totalAmount);

            obj.addProperty("totalCost", EvmeRoService.calculateValue(position.getCurrencyPair(), totalAmount, avgPrice, BigDecimal.ZERO, BigDecimal.ZERO, position.getConversionFactor()).doubleValue());
            obj.addProperty("currentValue", EvmeRoService.calculateValue(position.getCurrencyPair(), totalAmount, avgPrice, currentPrice, BigDecimal.ZERO, position.getConversionFactor()).doubleValue());
            // targetValue is the currentValue calculation with the target price in place of the
            // current price.
            obj.addProperty("targetValue", EvmeRoService.calculateValue(position.getCurrencyPair(), totalAmount, avgPrice, BigDecimal.valueOf(position.getTargetPrice()), BigDecimal.ZERO, position.getConversionFactor()).doubleValue());

            // First and last bought date both come from the single getDate value, which must be
            // non-null.
            obj.addProperty("firstBoughtDate", position.getDate().toEpochSecond(ZoneOffset.UTC));
            obj.addProperty("lastBoughtDate", position.getDate().toEpochSecond(ZoneOffset.UTC));
            obj.addProperty("fee", position.getFee());
            obj.addProperty("pricePrecision", position.getPricePrecision());

            // Buy strategies are passed as an empty list, so the buy data always holds just the
            // UNKNOWN buy placeholder. crossMargin is empty on both sides, so no margin label is
            // chosen.
            obj.add("buyStrategiesData", buildStrategiesSummary(Collections.emptyList(), Optional.empty(), position.getLeverage(), null, false, "BUY"));
            obj.add("sellStrategiesData", buildStrategiesSummary(position.getSellStrategies(), Optional.empty(), position.getLeverage(), null, false, "SELL"));
            array.add(obj);

        }

        return array;
    }

    /**
     * Turns each history row into a JSON object, in the set's iteration order. The statsAs map is
     * read only for the sell strategy data, and historyType decides whether the sold fields are
     * added.
     */
    public JsonArray buildHistoryJson(Set<PositionHistoryEntity> positionHistories, Map<Integer, StatsASEntity> statsAs, HistoryType historyType) {
        JsonArray array = new JsonArray();
        for (PositionHistoryEntity history : positionHistories) {
            Ticker ticker = evmeRoService.getTickers().get(history.getCurrencyPair());
            // On a forex exchange, a row whose stored conversion factor is exactly 1 and that has
            // a live ticker gets the ticker's positive and negative unit factors copied into the
            // history entity itself. This method does not emit those factors. The conversion
            // factor must be non-null here.
            if (EvmeRoService.isForexExchange() && ticker != null && history.getConversionFactor().doubleValue() == 1D) {
                history.setPositiveConversionFactor(ticker.getPositiveUnitConversionFactor().doubleValue());
                history.setNegativeConversionFactor(ticker.getNegativeUnitConversionFactor().doubleValue());
            }

            JsonObject obj = new JsonObject();
            obj.addProperty("id", history.getId());
            obj.addProperty("logType", history.getHistoryType().name());
            obj.addProperty("market", history.getCurrencyPair());
            obj.addProperty("currency", history.getCurrency());
            obj.addProperty("base", history.getBase());
            obj.addProperty("orderNumber", history.getLastBuyOrderNumber());
            obj.addProperty("type", history.getType());
            // Each stored profit passes through NumberUtil.finiteOrZero, both here and after
            // leverage scaling.
            obj.addProperty("profit", NumberUtil.finiteOrZero(history.getProfit()));

            obj.addProperty("orderbookProfit", NumberUtil.finiteOrZero(history.getOrderbookProfit()));
            obj.addProperty("combinedProfit", NumberUtil.finiteOrZero(history.getCombinedProfit()));
            obj.addProperty("buyProfit", NumberUtil.finiteOrZero(history.getBuyProfit()));

            // Scaling follows the flag stored on each history row, not the current global
            // EvmeRoService.isAutoLeverageCalculation setting.
            if(history.getAutoLeverage()) {
                obj.addProperty("profit", NumberUtil.finiteOrZero(history.getProfit() * history.getLeverage().doubleValue()));
                obj.addProperty("orderbookProfit", NumberUtil.finiteOrZero(history.getOrderbookProfit() * history.getLeverage().doubleValue()));
                obj.addProperty("combinedProfit", NumberUtil.finiteOrZero(history.getCombinedProfit() * history.getLeverage().doubleValue()));
                obj.addProperty("buyProfit", NumberUtil.finiteOrZero(history.getBuyProfit() * history.getLeverage().doubleValue()));
            }

            obj.addProperty("profitCurrency", history.getProfitBTC());
            obj.addProperty("currentPrice", NumberUtil.formatFixed(history.getCurrentPrice(), GlobalState.pairPrecision.get(history.getCurrencyPair())));
            obj.addProperty("volume", history.getVolume());
            obj.addProperty("percChange", history.getPercChange());
            obj.addProperty("boughtTimes", history.getBoughtTimes());
            obj.addProperty("becameDust", history.isBecameDust());
            obj.addProperty("avgPrice", NumberUtil.formatFixed(history.getAvgPrice(), GlobalState.pairPrecision.get(history.getCurrencyPair())));
            obj.addProperty("totalAmount", history.getTotalAmount());
            // This is the stored totalCost. For sell history on six listed exchanges it is
            // replaced below.
            obj.addProperty("totalCost", history.getTotalCost());
            // Unlike open positions, both bought dates are required non-null here.
            obj.addProperty("firstBoughtDate", history.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC));
            obj.addProperty("lastBoughtDate", history.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC));
            obj.addProperty("fee", history.getFee());
            obj.addProperty("pricePrecision", history.getPricePrecision());

            // Leverage is emitted only on a leverage exchange and only when it is set.
            if (history.getLeverage() != null && EvmeRoService.isLeverageExchange()) {
                obj.addProperty("leverage", history.getLeverage().doubleValue());
            }

            // Rows whose type is Initial, compared case-insensitively, get an empty crossMargin,
            // so no CROSSED or ISOLATED label is chosen for them. Other rows pass their stored
            // flag. The stats entry is looked up by the history id.
            Optional<Boolean> crossMargin = Optional.of(history.isCrossMargin());
            StatsASEntity soldStatsAs = statsAs.get(history.getId());
            if (StringUtils.equalsIgnoreCase(history.getType(), "Initial")) {
                crossMargin = Optional.empty();
            }

            obj.add("buyStrategiesData", buildStrategiesSummary(history.getBuyStrategies(), crossMargin, history.getLeverage(), null, true, "BUY"));
            // Only the sell side receives soldStatsAs. For buy history it is null, because the map
            // passed in is empty.
            obj.add("sellStrategiesData", buildStrategiesSummary(history.getSellStrategies(), crossMargin, history.getLeverage(), soldStatsAs, true, "SELL"));

            // The sold fields exist only for SELL_HISTORY, and soldDate must then be non-null.
            if (historyType.equals(HistoryType.SELL_HISTORY)) {
                obj.addProperty("soldAmount", history.getSoldAmount());
                obj.addProperty("soldDate", history.getSoldDate().toEpochSecond(ZoneOffset.UTC));
                obj.addProperty("soldOrderNumber", history.getSoldOrderNumber());

                // On BITMEX, BYBIT, OANDA, KUCOINFUTURES, FTXFUTURES and BINANCEFUTURESCOIN,
                // totalCost is recomputed from the sold amount instead of the total amount. This
                // uses the calculateValue overload that also takes the shorting flag, and its
                // result replaces the stored totalCost added above.
                if (getActiveExchange().equals(Exchanges.BITMEX) || getActiveExchange().equals(Exchanges.BYBIT) || getActiveExchange().equals(Exchanges.OANDA) || getActiveExchange().equals(KUCOINFUTURES) || getActiveExchange().equals(FTXFUTURES) || getActiveExchange().equals(BINANCEFUTURESCOIN)) {
                    BigDecimal soldAmount = BigDecimal.valueOf(history.getSoldAmount());
                    BigDecimal avgPrice = BigDecimal.valueOf(history.getAvgPrice());
                    obj.addProperty("totalCost", EvmeRoService.calculateValue(history.getCurrencyPair(), soldAmount, avgPrice, BigDecimal.ZERO, BigDecimal.ZERO, history.getShorting(), history.getConversionFactor()).doubleValue());
                }
                obj.addProperty("soldValue", history.getSoldValue());
            }

            array.add(obj);
        }
        return array;
    }

    /**
     * The four counts run over the full list before any grouping, so STATS-, DYN-, ACTIVE-CONFIG
     * and error entries are all counted. A type other than BUY or SELL, ignoring case, leaves the
     * data key out.
     */
    private JsonObject buildStrategiesSummary(List<StrategyDataEntity> strategies, Optional<Boolean> crossMargin, BigDecimal leverage, StatsASEntity statsAs, boolean isSoldHistory, String type) {
        JsonObject strategiesSummary = new JsonObject();
        strategiesSummary.addProperty("totalStrategies", strategies.stream().filter(StrategyDataEntity::isStrategy).count());
        strategiesSummary.addProperty("totalTrue", strategies.stream().filter(StrategyDataEntity::isStrategyResult).count());
        strategiesSummary.addProperty("totalTrailing", strategies.stream().filter(StrategyDataEntity::isTrailing).count());
        strategiesSummary.addProperty("totalErrors", strategies.stream().filter(StrategyDataEntity::isError).count());

        // The buy branch passes null in place of statsAs, so a STATS-AS entry never appears on the
        // buy side.
        if (type.equalsIgnoreCase("BUY")) {
            strategiesSummary.add("data", buildStrategiesData(strategies, null, crossMargin, leverage, "BUY"));
        }
        else if (type.equalsIgnoreCase("SELL")) {
            strategiesSummary.add("data", buildStrategiesData(strategies, statsAs, crossMargin, leverage, "SELL"));
        }

        return strategiesSummary;
    }

    /**
     * Merges the entries into one display order: ACTIVE-CONFIG entries, then main strategies, then
     * ordinary strategies plus any leverage entry, then STATS- and DYN- entries sorted by name
     * with STATS-AS last, then errors. For example, [E(error), STATS-B, S1, M(main), STATS-A,
     * ACTIVE-CONFIG-x] becomes [ACTIVE-CONFIG-x, M, S1, STATS-A, STATS-B, E].
     */
    private JsonArray buildStrategiesData(List<StrategyDataEntity> strategies, StatsASEntity statsAs, Optional<Boolean> crossMargin, BigDecimal leverage, String type) {
        JsonArray data = new JsonArray();
        // Main strategies keep their input order, and their names may be null.
        List<StrategyDataEntity> mains = strategies.stream().filter(Objects::nonNull).filter(StrategyDataEntity::isMainStrategy).collect(Collectors.toList());
        List<StrategyDataEntity> errors = strategies.stream().filter(Objects::nonNull).filter(StrategyDataEntity::isError).collect(Collectors.toList());
        // Ordinary strategies have a non-null name with none of the three prefixes, and are
        // neither errors nor main strategies.
        List<StrategyDataEntity> strs = strategies.stream().filter(Objects::nonNull).filter(p -> p.getName() != null)
                .filter(p -> !p.getName().startsWith("STATS-"))
                .filter(p -> !p.getName().startsWith("DYN-"))
                .filter(p -> !p.getName().startsWith("ACTIVE-CONFIG"))
                .filter(p -> !p.isError())
                .filter(p -> !p.isMainStrategy())
                .collect(Collectors.toList());
        List<StrategyDataEntity> activeConfig = strategies.stream().filter(Objects::nonNull).filter(p -> p.getName() != null)
                .filter(p -> p.getName().startsWith("ACTIVE-CONFIG"))
                .filter(p -> !p.isMainStrategy())
                .collect(Collectors.toList());
        // A stored STATS-AS entry is dropped here, so the only STATS-AS shown is the one rebuilt
        // from the statsAs argument below.
        List<StrategyDataEntity> stats = strategies.stream().filter(Objects::nonNull).filter(p -> p.getName() != null)
                .filter(p -> p.getName().startsWith("STATS-") || p.getName().startsWith("DYN-"))
                .filter(p -> !p.getName().equals("STATS-AS"))
                .filter(p -> !p.isError())
                .sorted(comparing(StrategyDataEntity::getName))
                .collect(Collectors.toList());


        // The STATS-AS entry is created fresh, with its text from GlobalState.formatAsStats. It is
        // appended after sorting, so it always follows the other stats. Setting extraInfo after
        // the add still takes effect, because the list holds the same reference.
        if (statsAs != null) {
            StrategyDataEntity statsAsEntity = new StrategyDataEntity();
            statsAsEntity.setName("STATS-AS");
            stats.add(statsAsEntity);
            statsAsEntity.setExtraInfo(GlobalState.formatAsStats(statsAs));
        }

        // A leverage entry is added only on a leverage exchange, with a leverage above 0, at least
        // one ordinary strategy, and a first ordinary strategy that is not NOTSPECIFIED. The check
        // runs before mains and stats are merged in, so strs.get(0) is the first ordinary
        // strategy.
        if (EvmeRoService.isLeverageExchange() && leverage != null && leverage.doubleValue() > 0 && strs.size() > 0 && !strs.get(0).getTradeStrategyName().equalsIgnoreCase(StrategyType.NOTSPECIFIED.name())) {
            String leverageDisplay = "LEVERAGE";
            boolean isCrossed = crossMargin.orElse(false);
            // true when the active exchange is none of the futures exchanges that report a margin mode
            boolean ignore = !getActiveExchange().equals(Exchanges.BINANCEFUTURES) && !getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN) && !getActiveExchange().equals(FTXFUTURES) && !getActiveExchange().equals(KUCOINFUTURES) && !getActiveExchange().equals(Exchanges.BYBITFUTURES);
            // The label becomes CROSSED or ISOLATED only when crossMargin is present and the
            // exchange is one of the five futures exchanges listed above. Otherwise it stays
            // LEVERAGE.
            boolean isIsolatedCross = crossMargin.isPresent() && ignore == false;
            if (isIsolatedCross) {
                leverageDisplay = isCrossed ? LeverageMarginType.CROSSED.name() : LeverageMarginType.ISOLATED.name();
            }
            // The number shows as X only for a cross flag on a non-forex exchange outside that
            // list, and otherwise as the plain leverage. For example, leverage 20 that is not
            // crossed gives ISOLATED (20) on a listed exchange. A crossed 20 on an unlisted,
            // non-forex exchange gives LEVERAGE (X).
            String leverageNumber = isCrossed && !EvmeRoService.isForexExchange() && ignore ? "X" : leverage.toPlainString();
            // The entry takes its type from the first ordinary strategy. Locale.US keeps the
            // formatting fixed whatever the JVM locale is.
            strs.add(new StrategyDataEntity(strs.get(0).getType(), String.format(Locale.US, "%s (%s)", leverageDisplay, leverageNumber)));
        }

        // Order matters: prepending activeConfig to mains, then mains to strs, puts ACTIVE-CONFIG
        // first. Stats and errors are appended in that order.
        mains.addAll(0, activeConfig);
        strs.addAll(0, mains);
        strs.addAll(stats);
        strs.addAll(errors);

        // When nothing remains, the side's shared UNKNOWN placeholder is added, so BUY and SELL
        // data is never empty.
        if (strs.size() == 0 && StringUtils.equalsIgnoreCase(type, "BUY")) {
            strs.add(unknownBuyStrategy);
        }
        if (strs.size() == 0 && StringUtils.equalsIgnoreCase(type, "SELL")) {
            strs.add(unknownSellStrategy);
        }

        // fixFields runs on every entry, including the shared placeholder instances, before Gson
        // serializes the list. If the list is empty, the empty array created at the start is
        // returned.
        if (strs.size() > 0) {
            strs.forEach(StrategyDataEntity::fixFields);
            data = GsonProvider.getGson().toJsonTree(strs).getAsJsonArray();
        }
        return data;
    }

    /**
     * Serializes the signal page with the shared Gson instance, so each entity's fields and their
     * names follow that Gson configuration.
     */
    public JsonArray getSignalLogJson(int offset, int limit, String filter) {
        return GsonProvider.getGson().toJsonTree(getTradeSignals(offset, limit, filter)).getAsJsonArray();
    }

    /**
     * Signals are paged by the active exchange name, again with limit passed before offset. BUY
     * becomes OPEN and NORMALSELL becomes CLOSE on the returned entities themselves. Other types
     * pass through unchanged.
     */
    public List<TradeSignalEntity> getTradeSignals(int offset, int limit, String filter) {
        List<TradeSignalEntity> tradeSignals = repositoryService.findTradeSignalPage(getActiveExchange().name(), filter, limit, offset);
        tradeSignals.forEach(tradeSignal -> {
            switch (tradeSignal.getType()) {
                case BUY:
                    tradeSignal.setType(TradeAction.OPEN);
                    break;
                case NORMALSELL:
                    tradeSignal.setType(TradeAction.CLOSE);
                    break;
                default:
                    break;
            }
        });

        return tradeSignals;
    }

    /**
     * The first call counts buy history by type alone, with no market or filter, and stores the
     * count in the repository cache under buyLogCount and ALL. Later calls return the cached value
     * while that entry exists.
     */
    public int getBuyLogCount() {
        String cacheKey = "buyLogCount";
        Integer logCount = (Integer) repositoryService.getCacheEntry(cacheKey, "ALL");
        if (logCount != null) {
            return logCount;
        }

        logCount = repositoryService.countHistory(HistoryType.BUY_HISTORY);
        repositoryService.putCacheEntry(cacheKey, "ALL", logCount, 0);

        return logCount;
    }

    /**
     * The same cache-then-count flow for sell history, under the key sellLogCount.
     */
    public int getSellLogCount() {
        String cacheKey = "sellLogCount";
        Integer logCount = (Integer) repositoryService.getCacheEntry(cacheKey, "ALL");
        if (logCount != null) {
            return logCount;
        }

        logCount = repositoryService.countHistory(HistoryType.SELL_HISTORY);
        repositoryService.putCacheEntry(cacheKey, "ALL", logCount, 0);

        return logCount;
    }

    /**
     * The same flow for trade signals, counted for the active exchange name and cached under
     * signalLogCount.
     */
    public int getSignalLogCount() {
        String cacheKey = "signalLogCount";
        Integer logCount = (Integer) repositoryService.getCacheEntry(cacheKey, "ALL");
        if (logCount != null) {
            return logCount;
        }

        logCount = repositoryService.countTradeSignals(EvmeRoService.getActiveExchange().name());
        repositoryService.putCacheEntry(cacheKey, "ALL", logCount, 0);

        return logCount;
    }

    /**
     * Each category reads its current value and cost from Util. PAIRS, WATCH_MODE and DCA pass
     * false to their value methods. Any other category leaves both totals at 0.
     */
    public JsonObject getTotalsByType(PairCategory pairCategory) {
        double totalCost = 0.00000000D;
        double totalValue = 0.00000000D;
        switch (pairCategory) {
            case PAIRS:
                totalValue = util.getTotalPairsCurrentValue(false);
                totalCost = util.getTotalPairsCost();
                break;
            case WATCH_MODE:
                totalValue = util.getTotalWatchmodeCurrentValue(false);
                totalCost = util.getTotalWatchmodeCost();
                break;
            case DCA:
                totalValue = util.getTotalDCACurrentValue(false);
                totalCost = util.getTotalDCACost();
                break;
            case DUST:
                totalValue = util.getTotalDustCurrentValue();
                totalCost = util.getTotalDustCost();
                break;
            case PENDING_DUMMY:
                totalValue = util.getTotalPendingCurrentValue();
                totalCost = util.getTotalPendingCost();
                break;
            default:
                break;
        }

        JsonObject result = new JsonObject();
        result.addProperty("totalValue", totalValue);
        result.addProperty("totalCost", totalCost);

        return result;
    }

}
