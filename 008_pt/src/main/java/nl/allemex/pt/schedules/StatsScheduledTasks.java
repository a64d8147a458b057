/*
 * Keeps running statistics of bid prices and profit for two groups: positions sold within the last
 * day, keyed by position id, and open positions, keyed by currency pair. Every five seconds, and
 * only when advanced stats are turned on, both in-memory maps are first filled in from stored
 * stats and then updated from current tickers. For each entry the lowest and highest highest-bid
 * seen, and the profit at those prices, are kept. Each map is saved to the repository at most
 * every 30 seconds, each on its own timer. Any exception is logged by its message and the run
 * ends.
 */
package nl.allemex.pt.schedules;

import com.evmero.data.dto.generic.Ticker;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.stats.StatsASEntity;
import nl.allemex.pt.entities.stats.StatsDDEntity;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.PositionCategory;
import nl.allemex.pt.utils.enums.HistoryType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class StatsScheduledTasks {

    private static final Logger logger = LogManager.getLogger(StatsScheduledTasks.class);

    /**
     * Starting one minute in the past makes the first run save at once, since the 30-second
     * threshold has already passed.
     */
    private LocalDateTime lastPositionStatsSave = Util.getDateTime().minusMinutes(1);
    private LocalDateTime lastDdStatsSave = Util.getDateTime().minusMinutes(1);


    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private EvmeRoService evmeRoService;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    /**
     * Live stats for sold positions; entries whose position was sold more than a day ago are
     * removed on each run.
     */
    private Map<Integer, StatsASEntity> asStatsByPosition = new HashMap<>();
    /**
     * Live stats for open positions, one per currency pair; an entry is replaced when the pair's
     * last buy date changes.
     */
    private Map<String, StatsDDEntity> ddStatsByPair = new HashMap<>();

    @Scheduled(initialDelay = 350, fixedDelay = 5000)
    public void fetchData() {
        try {
            if (!appPropertiesUtil.isDisplayAdvancedStats()) {
                return;
            }

            Map<String, Ticker> tickers = evmeRoService.getTickers();

            updateAsStats(tickers);
            updateDdStats(tickers);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Tracks how the price moved after a sale, for positions sold in the last 24 hours with a sold
     * amount above zero.
     */
    private void updateAsStats(Map<String, Ticker> tickers) {
        LocalDateTime referenceTime = Util.getDateTime().minusDays(1);

        Set<PositionHistoryEntity> positions = repositoryService.getHistory(HistoryType.SELL_HISTORY).stream()
                .filter(p -> p.getSoldDate().isAfter(referenceTime))
                .filter(p -> p.getSoldAmount() > 0)
                .collect(Collectors.toSet());

        // The values are copied first, so entries can be removed from the map while the copy is
        // walked.
        List<StatsASEntity> statsToRemove = new ArrayList<>(asStatsByPosition.values());
        statsToRemove.forEach(p -> {
            if (p.getPositionSoldDate() < referenceTime.toEpochSecond(ZoneOffset.UTC)) {
                asStatsByPosition.remove(p.getPositionId());
            }
        });

        // Stored stats inside the window fill in positions not yet held in memory.
        repositoryService.getStatsASSince(referenceTime.toEpochSecond(ZoneOffset.UTC)).forEach(s -> {
            // putIfAbsent keeps the in-memory entry when both exist, so updates not yet saved are
            // not overwritten by stored values.
            StatsASEntity previous = asStatsByPosition.putIfAbsent(s.getPositionId(), s);
        });

        for (PositionHistoryEntity position : positions) {
            Ticker ticker = tickers.get(position.getCurrencyPair());
            // Positions are skipped when the ticker is missing or either side is null or not
            // positive, and when the position id is 0.
            if (ticker != null
                    && ticker.getHighestBid() != null && ticker.getLowestAsk() != null
                    && ticker.getLowestAsk().doubleValue() > 0d && ticker.getHighestBid().doubleValue() > 0d
                    && position.getId() != 0) {

                boolean isNew = false;
                // A fresh entity has position id 0, which marks it as new below.
                StatsASEntity asStat = asStatsByPosition.getOrDefault(position.getId(), new StatsASEntity());

                if (asStat.getPositionId() == 0) {
                    asStat.setPositionId(position.getId());
                    asStat.setPositionSoldDate(position.getSoldDate().toEpochSecond(ZoneOffset.UTC));
                    isNew = true;
                }

                // A new entry starts from the position's price and profit at the time of sale; an
                // existing entry keeps its stored extremes.
                double lowestPrice = position.getCurrentPrice();
                double highestPrice = position.getCurrentPrice();
                double lowestPerc = position.getProfit();
                double highestPerc = position.getProfit();
                // The profit the position would show now if it had not been sold, from its average
                // price and the current highest bid.
                double currentPerc = StrategyRunnerHelper.calculateProfit(position.getAvgPrice(), ticker.getHighestBid().doubleValue(), position.getFee(), position.getLeverage().doubleValue());

                if (!isNew) {
                    lowestPrice = asStat.getLowestPrice();
                    highestPrice = asStat.getHighestPrice();
                    lowestPerc = asStat.getLowestPerc();
                    highestPerc = asStat.getHighestPerc();
                }

                // For example, a stored lowest of 1.00 and a bid of 0.95 set the lowest to 0.95
                // and recompute its profit, while the highest stays as it was.
                if (ticker.getHighestBid().doubleValue() < lowestPrice) {
                    lowestPrice = ticker.getHighestBid().doubleValue();
                    lowestPerc = StrategyRunnerHelper.calculateProfit(position.getAvgPrice(), lowestPrice, position.getFee(), position.getLeverage().doubleValue());
                }
                if (ticker.getHighestBid().doubleValue() > highestPrice) {
                    highestPrice = ticker.getHighestBid().doubleValue();
                    highestPerc = StrategyRunnerHelper.calculateProfit(position.getAvgPrice(), highestPrice, position.getFee(), position.getLeverage().doubleValue());
                }

                asStat.setLowestPrice(lowestPrice);
                asStat.setHighestPrice(highestPrice);
                asStat.setLowestPerc(lowestPerc);
                asStat.setHighestPerc(highestPerc);
                asStat.setCurrentPerc(currentPerc);
                asStatsByPosition.put(asStat.getPositionId(), asStat);
            }
        }

        // Persist at most every 30 seconds
        if (lastPositionStatsSave.isBefore(Util.getDateTime().minusSeconds(30))) {
            repositoryService.saveStatsAS(asStatsByPosition.values());
            lastPositionStatsSave = Util.getDateTime();
        }
    }

    /**
     * Tracks the lowest and highest bid, and the profit at each, for every open position since its
     * last buy.
     */
    private void updateDdStats(Map<String, Ticker> tickers) {
        Map<String, PositionEntity> openPositions = new HashMap<>();
        // Positions are keyed by pair, and DCA positions are added after PAIRS ones, so a DCA
        // position replaces a PAIRS position on the same pair.
        repositoryService.getPositions(PositionCategory.PAIRS).forEach(position -> {
            PositionEntity previous = openPositions.put(position.getCurrencyPair(), position);
        });
        repositoryService.getPositions(PositionCategory.DCA).forEach(position -> {
            PositionEntity previous = openPositions.put(position.getCurrencyPair(), position);
        });

        // Stored stats fill in pairs not yet held in memory before updating.
        repositoryService.getAllStatsDD().forEach(s -> {
            StatsDDEntity previous = ddStatsByPair.putIfAbsent(s.getCurrencyPair(), s);
        });

        for (PositionEntity position : openPositions.values()) {
            Ticker ticker = tickers.get(position.getCurrencyPair());
            // Positions with an average price of 0 are skipped, as are pairs without a usable
            // ticker.
            if (ticker != null
                    && ticker.getHighestBid() != null && ticker.getLowestAsk() != null
                    && ticker.getLowestAsk().doubleValue() > 0d && ticker.getHighestBid().doubleValue() > 0d
                    && position.getAvgPrice() != 0) {

                boolean isNew = false;
                StatsDDEntity asStat = ddStatsByPair.get(position.getCurrencyPair());

                // A new buy on the pair starts fresh stats
                if (asStat == null || asStat.getLastBoughtDate() != position.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC)) {
                    asStat = new StatsDDEntity();
                    asStat.setCurrencyPair(position.getCurrencyPair());
                    asStat.setLastBoughtDate(position.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC));
                    isNew = true;
                }

                // A new entry starts from the position's current price and profit; an existing one
                // keeps its stored extremes.
                double lowestPrice = position.getCurrentPrice();
                double highestPrice = position.getCurrentPrice();
                double lowestPerc = position.getProfit();
                double highestPerc = position.getProfit();

                if (!isNew) {
                    lowestPrice = asStat.getLowestPrice();
                    highestPrice = asStat.getHighestPrice();
                    lowestPerc = asStat.getLowestPerc();
                    highestPerc = asStat.getHighestPerc();
                }

                if (ticker.getHighestBid().doubleValue() < lowestPrice) {
                    lowestPrice = ticker.getHighestBid().doubleValue();
                    lowestPerc = StrategyRunnerHelper.calculateProfit(position.getAvgPrice(), lowestPrice, position.getFee(), position.getLeverage().doubleValue());
                }
                if (ticker.getHighestBid().doubleValue() > highestPrice) {
                    highestPrice = ticker.getHighestBid().doubleValue();
                    highestPerc = StrategyRunnerHelper.calculateProfit(position.getAvgPrice(), highestPrice, position.getFee(), position.getLeverage().doubleValue());
                }

                asStat.setLowestPrice(lowestPrice);
                asStat.setHighestPrice(highestPrice);
                asStat.setLowestPerc(lowestPerc);
                asStat.setHighestPerc(highestPerc);
                ddStatsByPair.put(asStat.getCurrencyPair(), asStat);
            }
        }

        // Uses its own timestamp, so this save is throttled apart from the sold-position save.
        if (lastDdStatsSave.isBefore(Util.getDateTime().minusSeconds(30))) {
            repositoryService.saveStatsDD(ddStatsByPair.values());
            lastDdStatsSave = Util.getDateTime();
        }
    }
}
