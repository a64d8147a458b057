/*
 * Turns stored positions and trade history into JSON arrays for a log view. addLogData pulls each
 * category from RepositoryService and sends it to one builder per entity kind: possible positions,
 * open positions, pending orders, and buy or sell history. Each builder copies entity fields into
 * a JsonObject and hands its strategy lists to buildStrategiesWithStatsJson. That method separates
 * STATS- entries from the rest and, for sell history, appends a STATS-AS summary built from the
 * last 30 days of stats. Some builders add placeholder strategies to an entity's strategy lists
 * when they are empty, before serializing them.
 */
package nl.allemex.pt.services;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.map.generic.Exchange;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nl.allemex.pt.entities.NewPossiblePositionEntity;
import nl.allemex.pt.entities.PendingPositionEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.stats.StatsASEntity;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.PositionCategory;
import nl.allemex.pt.utils.enums.HistoryType;
import nl.allemex.pt.utils.enums.OrderSide;
import nl.allemex.pt.utils.enums.StrategyType;
import nl.allemex.pt.utils.GsonUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataLogService {

    private static final Logger logger = LogManager.getLogger(DataLogService.class);

    @Autowired
    private RepositoryService repositoryService;

    /**
     * Placeholders for open and possible positions whose strategy lists are empty. One instance is
     * shared by every list it is added to.
     */
    private StrategyDataEntity defaultBuyStrategy = new StrategyDataEntity(OrderSide.BUY, "NOTSPECIFIED", StrategyType.NOTSPECIFIED);
    private StrategyDataEntity defaultSellStrategy = new StrategyDataEntity(OrderSide.SELL, "NOTSPECIFIED", StrategyType.NOTSPECIFIED);
    /**
     * Placeholders used only for history entries whose strategy list on the matching side is
     * empty.
     */
    private StrategyDataEntity unknownBuyStrategy = new StrategyDataEntity(OrderSide.BUY, "UNKNOWN", StrategyType.UNKNOWN);
    private StrategyDataEntity unknownSellStrategy = new StrategyDataEntity(OrderSide.SELL, "UNKNOWN", StrategyType.UNKNOWN);

    /**
     * Fills the given object with one array per log section. days keeps only buy and sell history
     * from the last days days, and a value of zero or less keeps all of it. The stats window for
     * sell entries is fixed at 30 days whatever days is.
     */
    public void addLogData(JsonObject jsonObject, int days) {
        jsonObject.add("bbBuyLogData", buildPossiblePositionsLog(repositoryService.getAllPossiblePositions()));
        jsonObject.add("gainLogData", buildPositionsLog(repositoryService.getPositions(PositionCategory.PAIRS)));
        jsonObject.add("watchModeLogData", buildPositionsLog(repositoryService.getPositions(PositionCategory.WATCH_MODE)));
        jsonObject.add("dcaLogData", buildPositionsLog(repositoryService.getPositions(PositionCategory.DCA)));
        jsonObject.add("dustLogData", buildPositionsLog(repositoryService.getPositions(PositionCategory.DUST)));
        jsonObject.add("pendingLogData", buildPendingPositionsLog(repositoryService.getAllPendingPositions()));

        // Keeps only history whose pair's base currency equals the active market, so entries from
        // other markets never reach the output.
        final Stream<PositionHistoryEntity> buyHistoryStream = repositoryService.getHistory(HistoryType.BUY_HISTORY).stream().filter(history -> Util.getBaseCurrency(history.getCurrencyPair()).equals(EvmeRoService.getActiveMarket()));
        Stream<PositionHistoryEntity> filteredBuyStream;
        // isAfter is strict: with days = 7, an entry bought exactly seven days before
        // Util.getDateTime() is dropped.
        if (days > 0) {
            LocalDateTime daysAgoLDT = Util.getDateTime().minusDays(days);
            filteredBuyStream = buyHistoryStream.filter(e -> e.getLastBoughtDate().isAfter(daysAgoLDT));
        } else {
            filteredBuyStream = buyHistoryStream;
        }
        // Buy history gets an empty stats map, so its sell strategies never carry a STATS-AS
        // summary.
        jsonObject.add("buyLogData", buildPositionHistoryLog(filteredBuyStream.collect(Collectors.toSet()), Collections.emptyMap(), HistoryType.BUY_HISTORY));

        final Stream<PositionHistoryEntity> sellHistoryStream = repositoryService.getHistory(HistoryType.SELL_HISTORY).stream().filter(history -> Util.getBaseCurrency(history.getCurrencyPair()).equals(EvmeRoService.getActiveMarket()));
        Stream<PositionHistoryEntity> filteredSellStream;
        if (days > 0) {
            LocalDateTime daysAgoLDT = Util.getDateTime().minusDays(days);
            // Sell history is cut on its sold date, while buy history is cut on its last bought
            // date.
            filteredSellStream = sellHistoryStream.filter(e -> e.getSoldDate().isAfter(daysAgoLDT));
        } else {
            filteredSellStream = sellHistoryStream;
        }

        // Stats since 30 days ago are requested as UTC epoch seconds and keyed by position id. If
        // two records share an id, the one put last wins.
        LocalDateTime daysAgoLDT = Util.getDateTime().minusDays(30);
        Map<Integer, StatsASEntity> positionIdToStatsEntityMap = new ConcurrentHashMap<>();
        repositoryService.getStatsASSince(daysAgoLDT.toEpochSecond(ZoneOffset.UTC)).forEach((x -> positionIdToStatsEntityMap.put(x.getPositionId(), x)));
        jsonObject.add("sellLogData", buildPositionHistoryLog(filteredSellStream.collect(Collectors.toSet()), positionIdToStatsEntityMap, HistoryType.SELL_HISTORY));
    }

    /**
     * Each possible position becomes a PBL entry. Unlike the other builders, this one writes no
     * cost, date or averageCalculator fields.
     */
    public JsonArray buildPossiblePositionsLog(List<NewPossiblePositionEntity> possiblePositionEntities) {
        JsonArray logDataJsonArray = new JsonArray();

        for (NewPossiblePositionEntity possiblePositionEntity : possiblePositionEntities) {
            JsonObject pbJsonObject = new JsonObject();
            pbJsonObject.addProperty("logType", "PBL");
            pbJsonObject.addProperty("market", possiblePositionEntity.getCurrencyPair());
            pbJsonObject.addProperty("currency", possiblePositionEntity.getCurrency());
            pbJsonObject.addProperty("base", possiblePositionEntity.getBase());
            pbJsonObject.addProperty("profit", possiblePositionEntity.getProfit());
            pbJsonObject.addProperty("orderbookProfit", possiblePositionEntity.getOrderbookProfit());
            pbJsonObject.addProperty("currentPrice", possiblePositionEntity.getCurrentPrice());
            pbJsonObject.addProperty("volume", possiblePositionEntity.getVolume());
            pbJsonObject.addProperty("percChange", possiblePositionEntity.getPercChange());
            pbJsonObject.addProperty("boughtTimes", possiblePositionEntity.getBoughtTimes());
            pbJsonObject.addProperty("becameDust", possiblePositionEntity.isBecameDust());

            // if buy strategy is empty, fill it with a placeholder
            if (possiblePositionEntity.getBuyStrategies().size() == 0) {
                // Only the buy side gets a placeholder here. An empty sell list stays empty and
                // serializes as an empty array.
                possiblePositionEntity.getBuyStrategies().add(defaultBuyStrategy);
            }
            // includePositives is false, so the strategies' positive text is kept as it is.
            pbJsonObject.add("buyStrategies", buildStrategiesJson(possiblePositionEntity.getBuyStrategies(), false));
            pbJsonObject.add("sellStrategies", buildStrategiesJson(possiblePositionEntity.getSellStrategies(), false));

            logDataJsonArray.add(pbJsonObject);
        }
        return logDataJsonArray;
    }

    public JsonArray buildPositionsLog(Set<PositionEntity> positionEntities) {
        JsonArray logDataJsonArray = new JsonArray();
        // One averageCalculator tree is built per call from generate(0, 0, 0), and the same
        // element is attached to every entry.
        JsonElement averageCalculatorJsonElement = GsonUtil.getGson().toJsonTree(AverageCalculator.generate(0, 0, 0));

        for (PositionEntity positionEntity : positionEntities) {
            JsonObject pbJsonObject = new JsonObject();
            // Falls back to the in-memory log type when no stored log type is set.
            String logTypeStr = positionEntity.getLogType() == null ? positionEntity.getMemoryPositionLogType().name() : positionEntity.getLogType().name();
            pbJsonObject.addProperty("logType", logTypeStr);
            pbJsonObject.addProperty("market", positionEntity.getCurrencyPair());
            pbJsonObject.addProperty("currency", positionEntity.getCurrency());
            pbJsonObject.addProperty("base", positionEntity.getBase());
            pbJsonObject.addProperty("orderNumber", positionEntity.getLastBuyOrderNumber());
            pbJsonObject.addProperty("profit", positionEntity.getProfit());
            pbJsonObject.addProperty("orderbookProfit", positionEntity.getOrderbookProfit());
            pbJsonObject.addProperty("combinedProfit", positionEntity.getCombinedProfit());
            pbJsonObject.addProperty("buyProfit", positionEntity.getBuyProfit());
            pbJsonObject.addProperty("currentPrice", positionEntity.getCurrentPrice());
            pbJsonObject.addProperty("volume", positionEntity.getVolume());
            pbJsonObject.addProperty("percChange", positionEntity.getPercChange());
            pbJsonObject.addProperty("boughtTimes", positionEntity.getBoughtTimes());
            pbJsonObject.addProperty("becameDust", positionEntity.isBecameDust());

            // BigDecimal.valueOf uses the double's shortest string form, so 0.1 becomes 0.1 rather
            // than its full binary expansion.
            BigDecimal totalAmount = BigDecimal.valueOf(positionEntity.getTotalAmount());
            BigDecimal currentPrice = BigDecimal.valueOf(positionEntity.getCurrentPrice());
            BigDecimal avgPrice = BigDecimal.valueOf(positionEntity.getAvgPrice());

            pbJsonObject.addProperty("avgPrice", avgPrice);
            pbJsonObject.addProperty("totalAmount", totalAmount);
            // totalCost passes zero as the current price, while currentValue passes the live
            // price. Both calls use the same amount and average price and differ only in that
            // argument.
            pbJsonObject.addProperty("totalCost", EvmeRoService.calculateValue(positionEntity.getCurrencyPair(), totalAmount, avgPrice, BigDecimal.ZERO, BigDecimal.ZERO).doubleValue());
            pbJsonObject.addProperty("currentValue", EvmeRoService.calculateValue(positionEntity.getCurrencyPair(), totalAmount, avgPrice, currentPrice, BigDecimal.ZERO).doubleValue());
            // Dates are written as epoch seconds, reading each LocalDateTime as UTC.
            pbJsonObject.addProperty("firstBoughtDate", positionEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC));
            pbJsonObject.addProperty("lastBoughtDate", positionEntity.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC));
            pbJsonObject.addProperty("fee", positionEntity.getFee());
            pbJsonObject.addProperty("pricePrecision", positionEntity.getPricePrecision());

            pbJsonObject.add("averageCalculator", averageCalculatorJsonElement);

            // if buy strategy is empty, fill it with a placeholder
            if (positionEntity.getBuyStrategies().size() == 0) {
                positionEntity.getBuyStrategies().add(defaultBuyStrategy);
            }

            // if sell strategy is empty, fill it with a placeholder
            if (positionEntity.getSellStrategies().size() == 0) {
                positionEntity.getSellStrategies().add(defaultSellStrategy);
            }

            pbJsonObject.add("buyStrategies", buildStrategiesJson(positionEntity.getBuyStrategies(), false));
            pbJsonObject.add("sellStrategies", buildStrategiesJson(positionEntity.getSellStrategies(), false));

            logDataJsonArray.add(pbJsonObject);
        }
        return logDataJsonArray;
    }

    public JsonArray buildPendingPositionsLog(Set<PendingPositionEntity> pendingPositionEntities) {
        JsonArray logDataJsonArray = new JsonArray();
        JsonElement averageCalculatorJsonElement = GsonUtil.getGson().toJsonTree(AverageCalculator.generate(0, 0, 0));

        for (PendingPositionEntity pendingPositionEntity : pendingPositionEntities) {
            JsonObject ppJsonObject = new JsonObject();
            // Pending entries always get the fixed PENDING log type.
            ppJsonObject.addProperty("logType", "PENDING");
            ppJsonObject.addProperty("market", pendingPositionEntity.getCurrencyPair());
            ppJsonObject.addProperty("currency", pendingPositionEntity.getCurrency());
            ppJsonObject.addProperty("base", pendingPositionEntity.getBase());
            ppJsonObject.addProperty("orderNumber", pendingPositionEntity.getOrderNumber());
            ppJsonObject.addProperty("profit", pendingPositionEntity.getProfit());
            ppJsonObject.addProperty("orderbookProfit", pendingPositionEntity.getOrderbookProfit());
            ppJsonObject.addProperty("combinedProfit", pendingPositionEntity.getCombinedProfit());
            ppJsonObject.addProperty("buyProfit", pendingPositionEntity.getBuyProfit());
            ppJsonObject.addProperty("currentPrice", pendingPositionEntity.getCurrentPrice());
            ppJsonObject.addProperty("volume", pendingPositionEntity.getVolume());
            ppJsonObject.addProperty("percChange", pendingPositionEntity.getPercChange());
            ppJsonObject.addProperty("boughtTimes", pendingPositionEntity.getBoughtTimes());
            ppJsonObject.addProperty("becameDust", pendingPositionEntity.isBecameDust());

            BigDecimal totalAmount = BigDecimal.valueOf(pendingPositionEntity.getTotalAmount());
            BigDecimal currentPrice = BigDecimal.valueOf(pendingPositionEntity.getCurrentPrice());
            BigDecimal avgPrice = BigDecimal.valueOf(pendingPositionEntity.getAvgPrice());

            ppJsonObject.addProperty("avgPrice", avgPrice);
            ppJsonObject.addProperty("totalAmount", totalAmount);
            ppJsonObject.addProperty("totalCost", EvmeRoService.calculateValue(pendingPositionEntity.getCurrencyPair(), totalAmount, avgPrice, BigDecimal.ZERO, BigDecimal.ZERO).doubleValue());
            ppJsonObject.addProperty("currentValue", EvmeRoService.calculateValue(pendingPositionEntity.getCurrencyPair(), totalAmount, avgPrice, currentPrice, BigDecimal.ZERO).doubleValue());
            // A pending entry has one date, used for both first and last bought date.
            ppJsonObject.addProperty("firstBoughtDate", pendingPositionEntity.getDate().toEpochSecond(ZoneOffset.UTC));
            ppJsonObject.addProperty("lastBoughtDate", pendingPositionEntity.getDate().toEpochSecond(ZoneOffset.UTC));
            ppJsonObject.addProperty("fee", pendingPositionEntity.getFee());
            ppJsonObject.addProperty("pricePrecision", pendingPositionEntity.getPricePrecision());

            ppJsonObject.add("averageCalculator", averageCalculatorJsonElement);

            // An empty buy list always yields an empty array, since buildStrategiesWithStatsJson
            // only serializes when the incoming list is non-empty.
            ppJsonObject.add("buyStrategies", buildStrategiesJson(Collections.emptyList(), false));
            ppJsonObject.add("sellStrategies", buildStrategiesJson(pendingPositionEntity.getSellStrategies(), false));

            logDataJsonArray.add(ppJsonObject);
        }
        return logDataJsonArray;
    }

    /**
     * logType comes from each entity's own history type. The sold fields and the BITMEX cost,
     * however, depend on the historyType argument.
     */
    public JsonArray buildPositionHistoryLog(Set<PositionHistoryEntity> positionHistoryEntities, Map<Integer, StatsASEntity> positionIdToStatsASEntityMap, HistoryType historyType) {
        JsonArray logDataJsonArray = new JsonArray();
        JsonElement averageCalculatorJsonElement = GsonUtil.getGson().toJsonTree(AverageCalculator.generate(0, 0, 0));

        for (PositionHistoryEntity positionHistoryEntity : positionHistoryEntities) {
            JsonObject phJsonObject = new JsonObject();
            phJsonObject.addProperty("id", positionHistoryEntity.getId());
            phJsonObject.addProperty("logType", positionHistoryEntity.getHistoryType().name());
            phJsonObject.addProperty("market", positionHistoryEntity.getCurrencyPair());
            phJsonObject.addProperty("currency", positionHistoryEntity.getCurrency());
            phJsonObject.addProperty("base", positionHistoryEntity.getBase());
            phJsonObject.addProperty("orderNumber", positionHistoryEntity.getLastBuyOrderNumber());
            phJsonObject.addProperty("type", positionHistoryEntity.getType());
            phJsonObject.addProperty("profit", positionHistoryEntity.getProfit());
            // profitCurrency takes its value from getProfitBTC.
            phJsonObject.addProperty("profitCurrency", positionHistoryEntity.getProfitBTC());
            phJsonObject.addProperty("orderbookProfit", positionHistoryEntity.getOrderbookProfit());
            phJsonObject.addProperty("combinedProfit", positionHistoryEntity.getCombinedProfit());
            phJsonObject.addProperty("buyProfit", positionHistoryEntity.getBuyProfit());
            phJsonObject.addProperty("currentPrice", positionHistoryEntity.getCurrentPrice());
            phJsonObject.addProperty("volume", positionHistoryEntity.getVolume());
            phJsonObject.addProperty("percChange", positionHistoryEntity.getPercChange());
            phJsonObject.addProperty("boughtTimes", positionHistoryEntity.getBoughtTimes());
            phJsonObject.addProperty("becameDust", positionHistoryEntity.isBecameDust());
            phJsonObject.addProperty("avgPrice", positionHistoryEntity.getAvgPrice());
            phJsonObject.addProperty("totalAmount", positionHistoryEntity.getTotalAmount());
            phJsonObject.addProperty("totalCost", positionHistoryEntity.getTotalCost());
            phJsonObject.addProperty("firstBoughtDate", positionHistoryEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC));
            phJsonObject.addProperty("lastBoughtDate", positionHistoryEntity.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC));
            phJsonObject.addProperty("fee", positionHistoryEntity.getFee());
            phJsonObject.addProperty("pricePrecision", positionHistoryEntity.getPricePrecision());

            phJsonObject.add("averageCalculator", averageCalculatorJsonElement);

            // if buy strategy is empty, fill it with a placeholder
            if (positionHistoryEntity.getBuyStrategies().size() == 0 && positionHistoryEntity.getHistoryType().equals(HistoryType.BUY_HISTORY)) {
                positionHistoryEntity.getBuyStrategies().add(unknownBuyStrategy);
            }

            // if sell strategy is empty, fill it with a placeholder
            if (positionHistoryEntity.getSellStrategies().size() == 0 && positionHistoryEntity.getHistoryType().equals(HistoryType.SELL_HISTORY)) {
                positionHistoryEntity.getSellStrategies().add(unknownSellStrategy);
            }

            // Looked up by history id. The result is null when there are no stats for that id, and
            // then no STATS-AS entry is added.
            StatsASEntity statsASEntity = positionIdToStatsASEntityMap.get(positionHistoryEntity.getId());

            // includePositives is true here, so the positive text of non-FORMULA strategies is
            // cleared. This includes the shared unknown placeholders.
            phJsonObject.add("buyStrategies", buildStrategiesJson(positionHistoryEntity.getBuyStrategies(), true));
            phJsonObject.add("sellStrategies", buildStrategiesWithStatsJson(positionHistoryEntity.getSellStrategies(), statsASEntity, true));

            // Sold fields are written only for sell history, so buy entries omit them.
            if (historyType.equals(HistoryType.SELL_HISTORY)) {
                phJsonObject.addProperty("soldAmount", positionHistoryEntity.getSoldAmount());
                phJsonObject.addProperty("soldDate", positionHistoryEntity.getSoldDate().toEpochSecond(ZoneOffset.UTC));
                phJsonObject.addProperty("soldOrderNumber", positionHistoryEntity.getSoldOrderNumber());
            }
            // On BITMEX the totalCost written earlier is replaced, since addProperty with an
            // existing key overwrites it. The new value uses the sold amount instead of the total
            // amount.
            if (historyType.equals(HistoryType.SELL_HISTORY) && EvmeRoService.getActiveExchange().equals(Exchange.BITMEX)) {
                BigDecimal totalAmount = BigDecimal.valueOf(positionHistoryEntity.getSoldAmount());
                BigDecimal avgPrice = BigDecimal.valueOf(positionHistoryEntity.getAvgPrice());
                phJsonObject.addProperty("totalCost", EvmeRoService.calculateValue(positionHistoryEntity.getCurrencyPair(), totalAmount, avgPrice, BigDecimal.ZERO, BigDecimal.ZERO).doubleValue());
            }

            if (historyType.equals(HistoryType.SELL_HISTORY)) {
                phJsonObject.addProperty("soldValue", positionHistoryEntity.getSoldValue());
            }

            logDataJsonArray.add(phJsonObject);
        }
        return logDataJsonArray;
    }

    /**
     * Same as buildStrategiesWithStatsJson but without a stats summary.
     */
    private JsonArray buildStrategiesJson(List<StrategyDataEntity> strategies, boolean includePositives) {
        return buildStrategiesWithStatsJson(strategies, null, includePositives);
    }

    /**
     * Returns the strategies as a JSON array with regular entries first, followed by STATS-
     * entries.
     */
    private JsonArray buildStrategiesWithStatsJson(List<StrategyDataEntity> strategies, StatsASEntity statsASEntity, boolean includePositives) {
        JsonArray jsonStrategies = new JsonArray();
        // Null entries are dropped from both lists. StringUtils.startsWith handles null, so a
        // strategy with no name counts as regular.
        List<StrategyDataEntity> filteredStrategies = strategies.stream().filter(Objects::nonNull).filter(strategy -> !StringUtils.startsWith(strategy.getName(), "STATS-")).collect(Collectors.toList());
        // Any existing STATS-AS entry is dropped, so at most one appears in the output: the one
        // rebuilt from statsASEntity.
        List<StrategyDataEntity> filteredStatsStrategies = strategies.stream().filter(Objects::nonNull).filter(strategy -> StringUtils.startsWith(strategy.getName(), "STATS-")).filter(strategy -> !strategy.getName().equals("STATS-AS")).collect(Collectors.toList());
        if (statsASEntity != null) {
            StrategyDataEntity statsAsStrat = new StrategyDataEntity();
            statsAsStrat.setName("STATS-AS");
            filteredStatsStrategies.add(statsAsStrat);
            // Example: lowest 0.00012345, highest 0.0002 and percents -3.456, 12.1 and 5 format as
            // "L: 0.00012345 -- H: 0.00020000 -- LP: -3.46 -- HP: 12.10 -- CP: 5.00", using the
            // default locale's decimal separator.
            statsAsStrat.setPositive(
                    String.format("L: %.8f -- H: %.8f -- LP: %.2f -- HP: %.2f -- CP: %.2f",
                            statsASEntity.getLowestPrice(),
                            statsASEntity.getHighestPrice(),
                            statsASEntity.getLowestPerc(),
                            statsASEntity.getHighestPerc(),
                            statsASEntity.getCurrentPerc()));
        }
        // When set, clear the positive text of every non-formula strategy
        if (includePositives) {
            // Only regular strategies are cleared. Stats entries are appended after this step, so
            // their text survives.
            filteredStrategies.forEach(strategy -> {
                if (!StringUtils.containsIgnoreCase(strategy.getName(), "FORMULA")) {
                    strategy.setPositive("");
                }
            });
        }
        filteredStrategies.addAll(filteredStatsStrategies);
        // The check uses the incoming list, so an empty input returns an empty array even when a
        // STATS-AS entry was built.
        if (strategies.size() > 0) {
            Gson gson = GsonUtil.getGson();
            // Serializing to a string and parsing it back yields a JsonArray in the shape that
            // GsonUtil's Gson produces.
            jsonStrategies = gson.fromJson(gson.toJson(filteredStrategies), JsonArray.class);
        }
        return jsonStrategies;
    }

}
