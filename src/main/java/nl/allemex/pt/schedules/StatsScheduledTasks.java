/*
 * Runs three scheduled background jobs that turn stored position histories and live exchange
 * tickers into statistics kept in GlobalState and in app storage. fetchData fetches tickers every
 * few seconds and, through updateStatsAsEntities, tracks the lowest and highest bid seen since the
 * sale for recently sold positions, persisting that map at most every 30 seconds.
 * indexPositionHistory copies new position histories into search entities and into the
 * volume-stats list and the per-strategy, per-pair and drawdown maps held by AppPropertiesUtil.
 * updateVolumeStats reads that list and, via buildVolumeStats and buildBuyVolumeStats, publishes
 * sell, buy and funding-fee totals for today, yesterday, the last seven days and calendar months.
 * The volume figures therefore depend on indexPositionHistory having filled the list; until it
 * has, they are computed from whatever the stored list holds.
 */
package nl.allemex.pt.schedules;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.PositionHistorySearchEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.stats.StatsASEntity;
import nl.allemex.pt.models.VolumeStats;
import nl.allemex.pt.models.stats.PositionHistoryData;
import nl.allemex.pt.models.stats.ProfitablePairsData;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.HistoryType;
import nl.allemex.pt.utils.types.ProfitCalcMethod;
import nl.allemex.pt.utils.NumberUtil;
import nl.allemex.pt.utils.GlobalState;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The scheduled methods return nothing and publish their results by writing static maps and fields
 * of GlobalState, so other code sees them only through GlobalState.
 */
@Component
public class StatsScheduledTasks {

    private static final Logger logger = LogManager.getLogger(StatsScheduledTasks.class);
    /**
     * Starts one minute in the past so the 30-second check in updateStatsAsEntities passes on the
     * first run and the stats map is saved right away; after that it holds the time of the last
     * save.
     */
    private LocalDateTime lastSaveTime = Util.getDateTime().minusMinutes(1);
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;
    @Autowired
    private Util util;

    /**
     * fixedDelay counts from the end of the previous run, so runs never overlap: the first run
     * comes about 15.35 s after start, then each next one 5 s after the previous finishes.
     */
    @Scheduled(initialDelay = 15350, fixedDelay = 5000L)
    public void fetchData() {
        try {
            // When advanced stats are off nothing is fetched, and the ticker save below is skipped
            // as well.
            if (!appPropertiesUtil.isDisplayAdvancedStats()) {
                return;
            }
            // get and save tickers
			Map<String, Ticker> tickers = evmeRoService.getTickers();

            // update statsASEntitiesMap
            updateStatsAsEntities(tickers);

			// Tickers are saved only after the stats update, so if updateStatsAsEntities throws,
			// this run saves no tickers.
			repositoryService.saveTickers(tickers);
        } catch (Exception e) {
            // Failures are logged and swallowed so the scheduler keeps calling this method on the
            // next cycle.
            logger.error(e.getMessage());
            e.printStackTrace();
        }
    }

	/**
	 * Keeps GlobalState.statsASEntitiesMap, keyed by position id, in line with a rolling 24-hour
	 * window of sells: it drops entries sold before the window, merges entries stored in the
	 * repository, then widens each entry's lowest and highest bid with the current ticker.
	 * Candidate sells come only from the latest 300 sell histories, filtered to a sold date after
	 * the cutoff and a positive sold amount and average price.
	 */
	private void updateStatsAsEntities(Map<String, Ticker> tickers) {
		// The cutoff is 24 hours before now, not the start of a calendar day; it is converted to
		// UTC epoch seconds below to compare with the stored sold dates.
		LocalDateTime yesterday = Util.getDateTime().minusDays(1);
        // get sold positions history entities
        Set<PositionHistoryEntity> positions = repositoryService
                .getLatestPositionHistories(HistoryType.SELL_HISTORY, 300)
                .stream()
                .filter(p -> p.getSoldDate().isAfter(yesterday))
                .filter(p -> p.getSoldAmount() > 0 && p.getAvgPrice() > 0)
                .collect(Collectors.toSet());
        // remove entities from statsASEntitiesMap that are outside history window
        ArrayList<StatsASEntity> statsASEntities = new ArrayList<>(GlobalState.statsASEntitiesMap.values());
        // Iterates over a copy of the values so that removing from the shared map inside the loop
        // does not disturb the iteration.
        statsASEntities.forEach(history -> {
            if (history.getPositionSoldDate() < yesterday.toEpochSecond(ZoneOffset.UTC)) {
                GlobalState.statsASEntitiesMap.remove(history.getPositionId());
            }
        });
        // add entities from repository to map
        repositoryService.getStatsASEntitiesSince(yesterday.toEpochSecond(ZoneOffset.UTC))
                .forEach(history -> {
                    // Stored entries are added only when no in-memory entry has the same position id.
                    GlobalState.statsASEntitiesMap.putIfAbsent(history.getPositionId(), history);
                });

        // process sold positions
        for (PositionHistoryEntity position : positions) {
            // Tickers are keyed by currency pair. The condition below requires a ticker with
            // non-null, strictly positive bid and ask and a non-zero position id, since id 0 is
            // what marks an uninitialised entry; a position failing it keeps its entry unchanged
            // this run.
            Ticker ticker = tickers.get(position.getCurrencyPair());
            // only process positions that have valid ticker data
            if (ticker != null  && ticker.getHighestBid() != null && ticker.getLowestAsk() != null && !(ticker.getLowestAsk().doubleValue() <= 0) && !(ticker.getHighestBid().doubleValue() <= 0) && position.getId() != 0) {
                boolean isNew = false;
                // The check below treats a position id of 0 as a new entry, which is the case for
                // the default StatsASEntity returned when the map has no entry for this position.
                StatsASEntity entity = GlobalState.statsASEntitiesMap.getOrDefault(position.getId(), new StatsASEntity());

                // initialise a new entry
                if (entity.getPositionId() == 0) {
                    entity.setPositionId(position.getId());
                    // The sold date is stored as UTC epoch seconds, the same unit the window check
                    // above compares against.
                    entity.setPositionSoldDate(position.getSoldDate().toEpochSecond(ZoneOffset.UTC));
                    isNew = true;
                }

                // A new entry starts both extremes at the position's state at sale: the price at
                // sale and the realised profit.
                double profitAtSoldDate = position.getProfit();
                // With auto leverage calculation on, the recorded profit is multiplied by the
                // position's leverage, e.g. a profit of 2 at leverage 5 becomes 10.
                if (EvmeRoService.isAutoLeverageCalculation()) {
                    profitAtSoldDate *= position.getLeverage().doubleValue();
                }
                double lowestPrice = position.getCurrentPrice();
                double highestPrice = position.getCurrentPrice();
                double lowestPerc = profitAtSoldDate;
                double highestPerc  = profitAtSoldDate;
                        // Recomputed on every run as what calculateProfitAndPrice returns for the
                        // average price and the current highest bid with the position's fee,
                        // leverage and direction; it is stored as is and never kept as an extreme.
                        double currentPerc = StrategyRunnerHelper.calculateProfitAndPrice(position.getAvgPrice(), ticker.getHighestBid().doubleValue(), position.getFee(), position.getLeverage().doubleValue(), position.getShorting(), false, 0.0).getValue();

                // Existing entries continue from their stored extremes, so the range only ever
                // widens between runs.
                if (!isNew) {
                    lowestPrice = entity.getLowestPrice();
                    highestPrice = entity.getHighestPrice();
                    lowestPerc = entity.getLowestPerc();
                    highestPerc = entity.getHighestPerc();
                }

                // check lowest price
                if (ticker.getHighestBid().doubleValue() <  lowestPrice) {
                    // Example: sold at 10.0 with a stored low of 9.5; a current bid of 9.2 sets
                    // the low to 9.2 and recalculates its percentage, while a bid of 9.7 leaves
                    // both low values as they were.
                    lowestPrice = ticker.getHighestBid().doubleValue();
                    lowestPerc = StrategyRunnerHelper.calculateProfitAndPrice(position.getAvgPrice(), lowestPrice, position.getFee(), position.getLeverage().doubleValue(), position.getShorting(), false, 0.0).getValue();
                }

                // check highest price
                if (ticker.getHighestBid().doubleValue() >  highestPrice) {
                    // The high side mirrors the low side; since both start at the sale price, a
                    // new entry can change at most one of them on its first run.
                    highestPrice = ticker.getHighestBid().doubleValue();
                    highestPerc = StrategyRunnerHelper.calculateProfitAndPrice(position.getAvgPrice(), highestPrice, position.getFee(), position.getLeverage().doubleValue(), position.getShorting(), false, 0.0).getValue();
                }

                // set stats data
                entity.setLowestPrice(lowestPrice);
                entity.setHighestPrice(highestPrice);
                entity.setLowestPerc(lowestPerc);
                entity.setHighestPerc(highestPerc);
                entity.setCurrentPerc(currentPerc);

                // Written back under the position id, so a new entity is added and an existing one
                // is replaced by the same object.
                GlobalState.statsASEntitiesMap.put(entity.getPositionId(), entity);
            }
        }

        // save positions data to disk if last save more then 30 seconds ago
        if (lastSaveTime.isBefore(Util.getDateTime().minusSeconds(30))) {
            // Saves the whole map, including entries not touched this run, at most once per 30
            // seconds even though this method runs every 5 seconds.
            repositoryService.saveStatsASEntities(GlobalState.statsASEntitiesMap.values());
            lastSaveTime = Util.getDateTime();
        }
    }

	/**
	 * Rebuilds the sell, buy and funding-fee VolumeStats published in GlobalState from the indexed
	 * history list: six sell, five buy and six funding buckets, each section assigned together
	 * once its buckets are built.
	 */
	@Scheduled(initialDelay = 30000, fixedDelay = 30000)
	private void updateVolumeStats() {
		// Nothing is published during initial setup, so GlobalState keeps its previous values.
		if (GlobalState.isInitialSetup()) { return; }

		try {
			// The offset is taken as seconds and decides where local days and months begin for
			// every bucket below.
			int timeZoneOffset = util.getTimeZoneOffset();
			LocalDateTime localUtcNow = LocalDateTime.ofInstant(Calendar.getInstance(TimeZone.getTimeZone("UTC")).toInstant(), ZoneId.of("UTC"));
			// now is the current instant shown at that offset; with 7200 seconds, 23:00 UTC
			// becomes 01:00 of the next local day, so a record at that instant counts as today.
			OffsetDateTime now = localUtcNow.atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(timeZoneOffset));

			LocalDate today = now.toLocalDate();
			LocalDate yesterday = now.toLocalDate().minusDays(1);
			LocalDate weekAgo = now.toLocalDate().minusDays(6); // today +  6 prev days is 7 days
			// First day of the current local month; lastMonthStart is one month earlier, and last
			// month covers dates from lastMonthStart up to but not including monthStart.
			LocalDate monthStart = LocalDateTime.of(now.getYear(), now.getMonth(), 1, 0, 0).toLocalDate();
			LocalDate thisMonthStart = monthStart;
			LocalDate lastMonthStart = monthStart.minusMonths(1);

			// Keeps only sell histories whose base currency is the active market; distinct drops
			// entries equal by PositionHistoryData.equals, and the newest-first order matters to
			// buildVolumeStats, which scans from the end of the list for a balance.
			List<PositionHistoryData> volumeStatsArray = appPropertiesUtil.getVolumeStatsArray().stream()
					.filter(position -> position.getHistoryType().equalsIgnoreCase(HistoryType.SELL_HISTORY.name()))
					.filter(position -> Util.getBaseCurrency(position.getCurrencyPair()).equals(EvmeRoService.getActiveMarket()))
					.distinct()
					.sorted(Comparator.comparing(PositionHistoryData::getSoldDate, Comparator.reverseOrder()))
					.collect(Collectors.toList());

			// Count the number of sold coins today
			int soldCoinsToday = (int) volumeStatsArray.stream()
					.filter(p -> Util.epochSecondsToOffset(now.getOffset(), p.getSoldDate()).toLocalDate().isEqual(today))
					.count();

			// Count the number of sold coins yesterday
			int soldCoinsYesterday = (int) volumeStatsArray.stream()
					.filter(p -> Util.epochSecondsToOffset(now.getOffset(), p.getSoldDate()).toLocalDate().isEqual(yesterday))
					.count();

			// Count the number of sold coins this week
			int soldCoinsThisWeek = (int) volumeStatsArray.stream()
					.filter(p -> (Util.epochSecondsToOffset(now.getOffset(), p.getSoldDate())).toLocalDate().compareTo(weekAgo) >= 0)
					.count();

			// Count the number of sold coins this month
			int soldCoinsThisMonth = (int) volumeStatsArray.stream()
					.filter(p -> (Util.epochSecondsToOffset(now.getOffset(), p.getSoldDate())).toLocalDate().compareTo(thisMonthStart) >= 0)
					.count();

			// Count the number of sold coins last month
			int soldCoinsLastMonth = (int) volumeStatsArray.stream()
					.filter(p -> (Util.epochSecondsToOffset(now.getOffset(), p.getSoldDate())).toLocalDate().compareTo(lastMonthStart) >= 0)
					.filter(p -> (Util.epochSecondsToOffset(now.getOffset(), p.getSoldDate())).toLocalDate().isBefore(thisMonthStart))
					.count();

			// Each bucket's totalRecords comes from the matching count above, which uses the same
			// date rule as the filter inside buildVolumeStats: a null start means all records, a
			// start with false means that exact day, with true that day onwards, and a start plus
			// end a half-open range.
			VolumeStats volumeStatsTotal = buildVolumeStats(null, null, now.getOffset(), volumeStatsArray, false);
			volumeStatsTotal.setTotalRecords(volumeStatsArray.size());

			VolumeStats volumeStatsToday = buildVolumeStats(today, null, now.getOffset(), volumeStatsArray, false);
			volumeStatsToday.setTotalRecords(soldCoinsToday);

			VolumeStats volumeStatsYesterday = buildVolumeStats(yesterday, null, now.getOffset(), volumeStatsArray, false);
			volumeStatsYesterday.setTotalRecords(soldCoinsYesterday);

			VolumeStats volumeStatsWeek = buildVolumeStats(weekAgo, null, now.getOffset(), volumeStatsArray, true);
			volumeStatsWeek.setTotalRecords(soldCoinsThisWeek);

			VolumeStats volumeStatsThisMonth = buildVolumeStats(monthStart, null, now.getOffset(), volumeStatsArray, true);
			volumeStatsThisMonth.setTotalRecords(soldCoinsThisMonth);

			VolumeStats volumeStatsLastMonth = buildVolumeStats(lastMonthStart, monthStart, now.getOffset(), volumeStatsArray, true);
			volumeStatsLastMonth.setTotalRecords(soldCoinsLastMonth);

			// The sell buckets are published only after all six are built, so a failure while
			// building leaves the previous sell set in place; sell buckets already published stay
			// even if a later section fails.
			GlobalState.volumeStatsTotal = volumeStatsTotal;
			GlobalState.volumeStatsToday = volumeStatsToday;
			GlobalState.volumeStatsYesterday = volumeStatsYesterday;
			GlobalState.volumeStatsWeek = volumeStatsWeek;
			GlobalState.volumeStatsThisMonth = volumeStatsThisMonth;
			GlobalState.volumeStatsLastMonth = volumeStatsLastMonth;

			/*
			 * Buy Volume
			 */
			List<PositionHistoryData> buyVolumeStatsArray = appPropertiesUtil.getVolumeStatsArray().stream()
					.filter(position -> position.getHistoryType().equalsIgnoreCase(HistoryType.BUY_HISTORY.name()))
					.filter(position -> Util.getBaseCurrency(position.getCurrencyPair()).equals(EvmeRoService.getActiveMarket()))
					.distinct()
					.sorted(Comparator.comparing(PositionHistoryData::getLastBoughtDate, Comparator.reverseOrder()))
					.collect(Collectors.toList());

			// Buy buckets date each record by lastBoughtDate instead of the sold date, and there
			// is no last-month buy bucket.
			int boughtCoinsToday = (int) buyVolumeStatsArray.stream()
					.filter(p -> (Util.epochSecondsToOffset(now.getOffset(), p.getLastBoughtDate())).toLocalDate().isEqual(today))
					.count();

			int boughtCoinsYesterday = (int) buyVolumeStatsArray.stream()
					.filter(p -> (Util.epochSecondsToOffset(now.getOffset(), p.getLastBoughtDate())).toLocalDate().isEqual(yesterday))
					.count();

			int boughtCoinsThisWeek = (int) buyVolumeStatsArray.stream()
					.filter(p -> (Util.epochSecondsToOffset(now.getOffset(), p.getLastBoughtDate())).toLocalDate().compareTo(weekAgo) >= 0)
					.count();

			int boughtCoinsThisMonth = (int) buyVolumeStatsArray.stream()
					.filter(p -> (Util.epochSecondsToOffset(now.getOffset(), p.getLastBoughtDate())).toLocalDate().compareTo(monthStart) >= 0)
					.count();

			// buildBuyVolumeStats takes no end date, so the week and month buy buckets include
			// everything from their start onwards.
			VolumeStats buyVolumeStatsTotal = buildBuyVolumeStats(null, now.getOffset(), buyVolumeStatsArray, false);
			buyVolumeStatsTotal.setTotalRecords(buyVolumeStatsArray.size());

			VolumeStats buyVolumeStatsToday = buildBuyVolumeStats(today, now.getOffset(), buyVolumeStatsArray, false);
			buyVolumeStatsToday.setTotalRecords(boughtCoinsToday);

			VolumeStats buyVolumeStatsYesterday = buildBuyVolumeStats(yesterday, now.getOffset(), buyVolumeStatsArray, false);
			buyVolumeStatsYesterday.setTotalRecords(boughtCoinsYesterday);

			VolumeStats buyVolumeStatsWeek = buildBuyVolumeStats(weekAgo, now.getOffset(), buyVolumeStatsArray, true);
			buyVolumeStatsWeek.setTotalRecords(boughtCoinsThisWeek);

			VolumeStats buyVolumeStatsThisMonth = buildBuyVolumeStats(monthStart, now.getOffset(), buyVolumeStatsArray, true);
			buyVolumeStatsThisMonth.setTotalRecords(boughtCoinsThisMonth);

			GlobalState.buyVolumeStatsTotal = buyVolumeStatsTotal;
			GlobalState.buyVolumeStatsToday = buyVolumeStatsToday;
			GlobalState.buyVolumeStatsYesterday = buyVolumeStatsYesterday;
			GlobalState.buyVolumeStatsWeek = buyVolumeStatsWeek;
			GlobalState.buyVolumeStatsMonth = buyVolumeStatsThisMonth;


			/*
			 * Funding Fee Volume
			 */
			List<PositionHistoryData> fundingVolumeStatsArray = appPropertiesUtil.getVolumeStatsArray().stream()
					.filter(position -> position.getHistoryType().equalsIgnoreCase(HistoryType.FUNDING_FEE.name()))
					.filter(position -> Util.getBaseCurrency(position.getCurrencyPair()).equals(EvmeRoService.getActiveMarket()))
					.distinct()
					.sorted(Comparator.comparing(PositionHistoryData::getSoldDate, Comparator.reverseOrder()))
					.collect(Collectors.toList());

			// Count the number of funding records today
			int fundingCoinsToday = (int) fundingVolumeStatsArray.stream()
					.filter(p -> Util.epochSecondsToOffset(now.getOffset(), p.getSoldDate()).toLocalDate().isEqual(today))
					.count();

			// Count the number of funding records yesterday
			int fundingCoinsYesterday = (int) fundingVolumeStatsArray.stream()
					.filter(p -> Util.epochSecondsToOffset(now.getOffset(), p.getSoldDate()).toLocalDate().isEqual(yesterday))
					.count();

			// Count the number of funding records this week
			int fundingCoinsThisWeek = (int) fundingVolumeStatsArray.stream()
					.filter(p -> (Util.epochSecondsToOffset(now.getOffset(), p.getSoldDate())).toLocalDate().compareTo(weekAgo) >= 0)
					.count();

			// Count the number of funding records this month
			int fundingCoinsThisMonth = (int) fundingVolumeStatsArray.stream()
					.filter(p -> (Util.epochSecondsToOffset(now.getOffset(), p.getSoldDate())).toLocalDate().compareTo(thisMonthStart) >= 0)
					.count();

			// Count the number of funding records last month
			int fundingCoinsLastMonth = (int) fundingVolumeStatsArray.stream()
					.filter(p -> (Util.epochSecondsToOffset(now.getOffset(), p.getSoldDate())).toLocalDate().compareTo(lastMonthStart) >= 0)
					.filter(p -> (Util.epochSecondsToOffset(now.getOffset(), p.getSoldDate())).toLocalDate().isBefore(thisMonthStart))
					.count();

			// Funding-fee records go through the same builder as sells, so their sold date is what
			// places them in each bucket.
			VolumeStats fundingVolumeStatsTotal = buildVolumeStats(null, null, now.getOffset(), fundingVolumeStatsArray, false);
			fundingVolumeStatsTotal.setTotalRecords(fundingVolumeStatsArray.size());

			VolumeStats fundingVolumeStatsToday = buildVolumeStats(today, null, now.getOffset(), fundingVolumeStatsArray, false);
			fundingVolumeStatsToday.setTotalRecords(fundingCoinsToday);

			VolumeStats fundingVolumeStatsYesterday = buildVolumeStats(yesterday, null, now.getOffset(), fundingVolumeStatsArray, false);
			fundingVolumeStatsYesterday.setTotalRecords(fundingCoinsYesterday);

			VolumeStats fundingVolumeStatsWeek = buildVolumeStats(weekAgo, null, now.getOffset(), fundingVolumeStatsArray, true);
			fundingVolumeStatsWeek.setTotalRecords(fundingCoinsThisWeek);

			VolumeStats fundingVolumeStatsThisMonth = buildVolumeStats(monthStart, null, now.getOffset(), fundingVolumeStatsArray, true);
			fundingVolumeStatsThisMonth.setTotalRecords(fundingCoinsThisMonth);

			VolumeStats fundingVolumeStatsLastMonth = buildVolumeStats(lastMonthStart, monthStart, now.getOffset(), fundingVolumeStatsArray, true);
			fundingVolumeStatsLastMonth.setTotalRecords(fundingCoinsLastMonth);

			GlobalState.fundingVolumeStatsTotal = fundingVolumeStatsTotal;
			GlobalState.fundingVolumeStatsToday = fundingVolumeStatsToday;
			GlobalState.fundingVolumeStatsYesterday = fundingVolumeStatsYesterday;
			GlobalState.fundingVolumeStatsWeek = fundingVolumeStatsWeek;
			GlobalState.fundingVolumeStatsThisMonth = fundingVolumeStatsThisMonth;
			GlobalState.fundingVolumeStatsLastMonth = fundingVolumeStatsLastMonth;

		} catch (Exception e) {
			// After logging, the method returns; the next scheduled run recomputes every bucket
			// from the start.
			logger.error("Error updating volume stats", e);
			logger.error(ExceptionUtils.getStackTrace(e));
		}
	}

	/**
	 * Sums cost and profit over the records that fall in the given local-date window and expresses
	 * profit as a percentage, either of cost or, with the TCV calculation method, of a balance
	 * found in the data or from the exchange. The list is expected newest first, as
	 * updateVolumeStats sorts it, so the balance search below starts at the oldest record.
	 */
	private VolumeStats buildVolumeStats(LocalDate start, LocalDate end, ZoneOffset offset, List<PositionHistoryData> volumeStatsArray, boolean eqOrGreater) {
		double balance = 0;
		List<PositionHistoryData> filteredArray = new ArrayList<>();
		if (start != null) {
			// A start with eqOrGreater true and no end means that date onwards; with an end,
			// either eqOrGreater value gives the range from start up to but not including end;
			// otherwise only the start date itself matches.
			if (eqOrGreater && end == null) {
				filteredArray = volumeStatsArray.stream().filter(p -> Util.epochSecondsToOffset(offset, p.getSoldDate()).toLocalDate().compareTo(start) >= 0).collect(Collectors.toList());
			} else if (end != null) {
				filteredArray = volumeStatsArray.stream().filter(p -> Util.epochSecondsToOffset(offset, p.getSoldDate()).toLocalDate().compareTo(start) >= 0)
						.filter(p -> Util.epochSecondsToOffset(offset, p.getSoldDate()).toLocalDate().isBefore(end))
						.collect(Collectors.toList());
			} else {
				filteredArray = volumeStatsArray.stream().filter(p -> Util.epochSecondsToOffset(offset, p.getSoldDate()).toLocalDate().isEqual(start)).collect(Collectors.toList());
			}
		} else {
			// A null start keeps all records, and end is then ignored.
			filteredArray = new ArrayList<>(volumeStatsArray);
		}
		// Get balance
		// Try to find and set balance 5x backwards so we do not have situations where filter returns only 1 entry and there is 0 balance
		int numberOfStepsToCheck = 5;
		int step = 0;
		// Walks from the last, oldest record towards the newest, taking its tcv when positive; the
		// loop stops at the first positive value or after six records (steps 0 to 5), and balance
		// stays 0 if none of them had a positive tcv.
		for (int x = filteredArray.size()-1; x >= 0; x--) {
			balance = filteredArray.get(x).getTcv() > 0 ? filteredArray.get(x).getTcv() : 0;
			if (balance > 0 || step >= numberOfStepsToCheck) {
				break;
			}
			step++;
		}

		// Without a usable tcv, the live active-market balance plus the current value of open
		// positions reported by util is used.
		if (balance == 0) {
			balance = evmeRoService.getBalanceForActiveMarket() + util.getTotalCurrentValueExBalance();
		}
		// Sold dates are epoch seconds, so this is a plain seven-days-ago threshold in the same
		// unit.
		long sevenDaysAgo = Util.getDateTime().minusDays(7).toEpochSecond(ZoneOffset.UTC);
		// If balance is 0 and the tracking start value is set we have a problem, so we return the statically set tracking balance
		// Or if we have a position with sold date from more than 7 days ago we probably do not have access to that balance value anymore
		if (balance == 0 || (start == null && appPropertiesUtil.getStartBalance() > 0 && filteredArray.stream().anyMatch(p -> p.getSoldDate() < sevenDaysAgo))) {
			// Used when the balance is still zero, or for the all-records bucket when a start
			// balance is configured and any record is older than seven days, so that the total is
			// measured against the configured start balance.
			balance = appPropertiesUtil.getStartBalance();
		}

		// Total coins sold amount in USDT/%
		double totalCost = filteredArray.stream().mapToDouble(p -> {
			// On leverage exchanges each record's cost is recalculated from sold amount, average
			// price, leverage, direction and conversion factor; otherwise the stored total cost is
			// used.
			if (EvmeRoService.isLeverageExchange()) {
				return EvmeRoService.calculateValue(p.getCurrencyPair(), BigDecimal.valueOf(p.getSoldAmount()), BigDecimal.valueOf(p.getAvgPrice()), BigDecimal.ZERO, p.getLeverage(), p.isShorting(), p.getConversionFactor()).doubleValue();
			}
			return p.getTotalCost(); }).sum();

		// Total profits USDT/%
		double profit = filteredArray.stream().mapToDouble(PositionHistoryData::getProfitCurrency).sum();
		// Createe total percentage
		double totalProfPerc = (profit / totalCost) * 100;
		// An empty window gives 0/0, which is NaN, and zero cost with non-zero profit gives
		// infinity; both become 0.
		if (Double.isNaN(totalProfPerc) || Double.isInfinite(totalProfPerc)) {
			totalProfPerc = 0;
		}
		// Example: a profit of 25 on a cost of 500 gives 5%; with the TCV method and a balance of
		// 1000 it becomes 2.5%. The returned percentage is rounded to two decimals.
		if (appPropertiesUtil.getProfitCalculationMethod().equals(ProfitCalcMethod.TCV) && balance > 0) {
			totalProfPerc = (profit / balance) * 100;
		}
		// Build objects
		return new VolumeStats(totalCost, profit, Util.roundToTwoDecimals(totalProfPerc).doubleValue());
	}


	/**
	 * Same sums as buildVolumeStats for buy records, dated by lastBoughtDate and without an end
	 * date; its balance search runs only when a start is given, uses tcv minus profit, and has no
	 * limit on the number of records checked.
	 */
	private VolumeStats buildBuyVolumeStats(LocalDate start, ZoneOffset offset, List<PositionHistoryData> buyVolumeStatsArray, boolean eqOrGreater) {
		double bbalance = 0;
		List<PositionHistoryData> filteredArray = new ArrayList<>();
		if (start != null) {
			// eqOrGreater true means the start date onwards, false means only that date.
			if (eqOrGreater) {
				filteredArray = buyVolumeStatsArray.stream().filter(p -> (Util.epochSecondsToOffset(offset, p.getLastBoughtDate())).toLocalDate().compareTo(start) >= 0).collect(Collectors.toList());
			} else {
				filteredArray = buyVolumeStatsArray.stream().filter(p -> (Util.epochSecondsToOffset(offset, p.getLastBoughtDate())).toLocalDate().isEqual(start)).collect(Collectors.toList());
			}

			// Get balance
			// Search backwards for the first entry with a positive balance
			for (int x = filteredArray.size()-1; x >= 0; x--) {
				// Scans from the oldest record to the newest and stops at the first positive tcv
				// minus profit, e.g. tcv 1050 and profit 50 give 1000; if none is positive,
				// bbalance keeps the value of the newest record.
				bbalance = filteredArray.get(x).getTcv() - filteredArray.get(x).getProfitCurrency();
				if (bbalance > 0) {
					break;
				}
			}
			// Only an exact zero falls back to the live balance plus open-position value.
			if (bbalance == 0) {
				bbalance = evmeRoService.getBalanceForActiveMarket() + util.getTotalCurrentValueExBalance();
			}
		}
		// If balance is 0 and the tracking start value is set we have a problem, so we return the statically set tracking balance
		if (bbalance == 0) {
			// Last fallback, and the only balance source when start is null, is the configured
			// start balance.
			bbalance = appPropertiesUtil.getStartBalance();
		}

		// Total coins bought amount in USDT/%
		double totalCost = filteredArray.stream().mapToDouble(p -> {
			// On leverage exchanges buy cost uses the record's total amount where the sell builder
			// uses the sold amount.
			if (EvmeRoService.isLeverageExchange()) {
				return EvmeRoService.calculateValue(p.getCurrencyPair(), BigDecimal.valueOf(p.getTotalAmount()), BigDecimal.valueOf(p.getAvgPrice()), BigDecimal.ZERO, p.getLeverage(), p.isShorting(), p.getConversionFactor()).doubleValue();
			}
			return p.getTotalCost(); }).sum();

		// Total profits USDT/%
		double profit = filteredArray.stream().mapToDouble(PositionHistoryData::getProfitCurrency).sum();
		// Createe total percentage
		double totalProfPerc = (profit / totalCost) * 100;
		// Zero cost gives NaN or infinity, reset to 0 before the optional TCV percentage is
		// applied.
		if (Double.isNaN(totalProfPerc) || Double.isInfinite(totalProfPerc)) {
			totalProfPerc = 0;
		}
		// The TCV percentage applies only with a positive balance, so a zero or negative bbalance
		// keeps the cost-based figure.
		if (appPropertiesUtil.getProfitCalculationMethod().equals(ProfitCalcMethod.TCV) && bbalance > 0) {
			totalProfPerc = (profit / bbalance) * 100;
		}
		// Build objects
		return new VolumeStats(totalCost, profit, Util.roundToTwoDecimals(totalProfPerc).doubleValue());
	}
    
    /**
     * Runs 10 s after start and then 30 s after each finish, in two parts with their own error
     * handling, first the search index and then the stats list and maps, so a failure in one does
     * not stop the other.
     */
    @Scheduled(initialDelay = 10000, fixedDelay = 30000)
    private void indexPositionHistory() {
        // Skipped during initial setup and while trading is blocked.
        if (GlobalState.isInitialSetup() || EvmeRoService.isTradingBlocked()) { return; }

        try {
            // A requested rebuild empties the search index first, so the loop below re-creates the
            // search entities; the flag itself is cleared only in the second part.
            if (GlobalState.rebuildIndex) {
                repositoryService.clearPositionHistorySearchIndex();
            }

            // Repeats while histories without a search entity remain; a pass that loads fewer than
            // 100 histories is taken as the last one.
            while (true) {
                Set<Integer> posWithoutSearch = repositoryService.getAllPositionHistoriesNotIndexed();
                if (posWithoutSearch.size() == 0) {
                    break;
                }

                // Save search documents
                int max = 100;
                // All unindexed ids go to the repository in one call, and the size of the returned
                // set decides whether another pass runs.
                Set<PositionHistoryEntity> indexedPair = repositoryService.getPositionHistoriesByIds(new ArrayList<>(posWithoutSearch));
                Set<PositionHistorySearchEntity> searchesToIndex = new HashSet<>();
                for (PositionHistoryEntity e : indexedPair) {
                    searchesToIndex.add(new PositionHistorySearchEntity(e));
                }
                // An empty set is not saved.
                if (searchesToIndex.size() > 0) {
                    repositoryService.savePositionHistorySearchEntities(searchesToIndex);
                }


                // Break if fewer then max records are present
                if (indexedPair.size() < max) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("Error indexing positions", e);
        }


        try {
            // These collections are changed in place and written back through the setters below
            // before the single disk save.
            List<PositionHistoryData> volumeStatsArray = appPropertiesUtil.getVolumeStatsArray();
            Map<String, List<Integer>> salesDistributionMap = appPropertiesUtil.getSalesDistributionMap();
            Map<String, Set<ProfitablePairsData>> profitablePairsDataMap = appPropertiesUtil.getProfitablePairsDataMap();
            Map<String, JsonArray> statsDDMap = appPropertiesUtil.getStatsDDMap();

            boolean changed = false;

            // On rebuild all four collections are emptied and marked changed, so the emptied state
            // is saved even if no history is found; if an exception occurs before the save,
            // rebuildIndex stays true and the next run clears and rebuilds again.
            if (GlobalState.rebuildIndex) {
                volumeStatsArray.clear();
                salesDistributionMap.clear();
                profitablePairsDataMap.clear();
                statsDDMap.clear();
                changed = true;
            }

            while (true) {
                // Get all id's of positionhistoryEntitys that have been indexed already
                List<Integer> indexedIds = new ArrayList<>();
                // The ids already in the list, of any history type, are excluded from the
                // repository lookup; each pass adds the newly loaded ids, so the next pass asks
                // only for what is still missing.
                volumeStatsArray.forEach(volumestat -> indexedIds.add(volumestat.getId()));

                // Get all PositionHistoryEntitys repository that are not yet indexed on internal storage
                Set<Integer> missingPositionHistoryEntitiesIds = repositoryService.getPositionHistoryIdsNotIn(indexedIds);

                if (missingPositionHistoryEntitiesIds.size() == 0) {
                    // All entities are indexed. Break loop
                    break;
                }

                // Get all PositionHistoryEntitys that need to be indexed
                Set<PositionHistoryEntity> indexedPair = repositoryService.getPositionHistoriesByIds(new ArrayList<>(missingPositionHistoryEntitiesIds));

                // Index all entries
                for (PositionHistoryEntity position : indexedPair) {
                    // Set for each record so the save below runs whenever at least one history was
                    // added.
                    changed = true;

                    // Index VolumeStats
                    Ticker ticker = evmeRoService.getTickers().get(position.getCurrencyPair());
                    // Every history type goes into the volume-stats list, with the ticker of its
                    // pair from a fresh getTickers call per record; the three helpers below act
                    // only on sell histories.
                    PositionHistoryData historyData = new PositionHistoryData(position, ticker);
                    volumeStatsArray.add(historyData);

                    indexByStrategy(position, salesDistributionMap);

                    indexProfitablePairs(position, profitablePairsDataMap);

                    indexStatsDD(position, statsDDMap);
                }
                // Break if fewer then max records are present
                if (indexedPair.size() < 100) {
                    // Same stopping rule as the search loop: a pass under 100 records ends the
                    // loop.
                    break;
                }
            }

            // Only if there were records added write to disk
            if (changed) {
                // Written back and saved once after all passes; rebuildIndex is reset only here,
                // after the save call returns.
                appPropertiesUtil.setVolumeStatsArray(volumeStatsArray);
                appPropertiesUtil.setSalesDistributionMap(salesDistributionMap);
                appPropertiesUtil.setProfitablePairsDataMap(profitablePairsDataMap);
                appPropertiesUtil.setStatsDDMap(statsDDMap);
                appPropertiesUtil.saveStorageSettings(); // save to disk
                GlobalState.rebuildIndex = false;
            }
        } catch (Exception e) {
            logger.error("Error indexing volumestats", e);
            logger.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /*
     * Index salesDistributionMap
     */
    private void indexByStrategy(PositionHistoryEntity position, Map<String, List<Integer>> salesDistributionMap) {
        // Only index sell positions.
        if (!position.getHistoryType().equals(HistoryType.SELL_HISTORY)) {
            return;
        }
        // Find main startegy
        StrategyDataEntity sellStrategy = position.getSellStrategies().stream()
                .filter(StrategyDataEntity::isMainStrategy)
                .filter(st -> !StringUtils.contains(st.getName(), "ACTIVE-CONFIG"))
                .findFirst()
                .orElse(null);

        // Strategy is found. Save to map and return
        if (sellStrategy != null) {
            // The first sell strategy marked main whose name does not contain ACTIVE-CONFIG is
            // used; the position id is appended to the list under its processed name, and the list
            // is put back so that a newly created list is stored.
            List<Integer> arr = salesDistributionMap.getOrDefault(sellStrategy.getProcessedName(), new CopyOnWriteArrayList<>());
            arr.add(position.getId());
            salesDistributionMap.put(sellStrategy.getProcessedName(), arr);
            return;
        }

        // No main startegy is found. Ensure to save all allowed strategy types
        for (StrategyDataEntity strategy : position.getSellStrategies()) {
            // Only allowed strategies
            if (!GlobalState.allowedStrategies.containsKey(strategy.getProcessedName())) continue;

            // Without such a main strategy, the id is added under each sell strategy whose
            // processed name is in GlobalState.allowedStrategies, so one position can count
            // towards several strategies or none.
            List<Integer> arr = salesDistributionMap.getOrDefault(strategy.getProcessedName(), new CopyOnWriteArrayList<>());
            arr.add(position.getId());
            salesDistributionMap.put(strategy.getProcessedName(), arr);
        }
    }

    /*
     * Index profitablePairsDataMap
     */
    private void indexProfitablePairs(PositionHistoryEntity e, Map<String, Set<ProfitablePairsData>> map) {
        // Only index sell positions.
        if (!e.getHistoryType().equals(HistoryType.SELL_HISTORY)) {
            return;
        }

        // Records are grouped by currency pair; whether two ProfitablePairsData of the same pair
        // are both kept depends on their equals, since the set drops duplicates.
        Set<ProfitablePairsData> profitablePairsDataSet = map.getOrDefault(e.getCurrencyPair(), new CopyOnWriteArraySet<>());
        profitablePairsDataSet.add(new ProfitablePairsData(e));
        map.put(e.getCurrencyPair(), profitablePairsDataSet);
    }

    /*
     * Index statsDDMap
     */
    private void indexStatsDD(PositionHistoryEntity position, Map<String, JsonArray> map) {
        // Only sell histories with a strategy whose name contains STATS-DD add a drawdown point,
        // and the first such strategy is used.
        if (!position.getHistoryType().equals(HistoryType.SELL_HISTORY)) {
            return;
        }

        // Find strategy with STATS-DD in the name
        StrategyDataEntity ddStrat = position.getSellStrategies().stream()
                .filter(s -> StringUtils.contains(s.getName(), "STATS-DD"))
                .findFirst()
                .orElse(null);

        // Return when no stats dd is found on position
        if (ddStrat == null) return;

        // Split the stats dd data
        String[] ddData = StringUtils.splitByWholeSeparator(ddStrat.getDDData(), "--");
        // splitByWholeSeparator returns null for null input, and fewer than two pieces means there
        // is nothing to parse.
        if (ddData == null || ddData.length <= 1) return;

        // Put data into map
        double bottom = 0;
        double dd = 0;
        for (String dataPiece : ddData) {
            if (dataPiece.contains("BOTTOM:")) {
                bottom = NumberUtils.toDouble(dataPiece.replace("BOTTOM:", "").replace(",", ".").trim());
            }
            if (dataPiece.contains("DD:")) {
                dd = NumberUtils.toDouble(dataPiece.replace("DD:", "").replace(",", ".").trim());
            }
        }

        JsonObject arrItem = new JsonObject();
        // The date is day-month-year from the sold date with no zero padding, e.g. day 5 of month
        // 3 gives 5-3 followed by the year.
        arrItem.addProperty("date", position.getSoldDate().getDayOfMonth() + "-" + position.getSoldDate().getMonthValue() + "-" + position.getSoldDate().getYear());
        arrItem.addProperty("bottom", bottom);
        arrItem.addProperty("dd", NumberUtil.finiteOrZero(dd));

        // Points are appended per currency pair in the order histories are indexed, not sorted by
        // date.
        JsonArray ddDataArray = map.getOrDefault(position.getCurrencyPair(), new JsonArray());
        ddDataArray.add(arrItem);
        map.put(position.getCurrencyPair(), ddDataArray);
    }

}
