/*
 * Evaluates every configured buy or sell strategy slot for one pair and gathers each slot's
 * outcome for the caller to combine. For each letter in EvmeRoService.strategyLetters it reads the
 * slot's settings through the strategy reader and picks a ticker: the pair's own, or one the
 * strategy names. It computes a value from StrategyCalculations, position data or trade history
 * and compares it with the configured entry value and limit. Each evaluated slot produces a
 * StrategyDataEntity plus entries, keyed by strategy name, in caller-owned result, entry and
 * current-value maps; signals and the disable/FIFO flags go into the returned result object. All
 * indicator lookups in one pass share a random request id, which is closed with finishRequest
 * after the loop. registerFormulaStrategyValues separately publishes configured formulas into
 * GlobalState.
 */
package nl.allemex.pt.strategyrunner;

import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import nl.allemex.pt.ta.num.NumConverter;
import nl.allemex.pt.bot.strategy.helper.StrategyCalculations;
import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.entities.PendingOrderHistoryEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.ReversalPositionEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.TradeSignalEntity;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.GlobalStrategyBuyResult;
import nl.allemex.pt.models.GlobalStrategySellResult;
import nl.allemex.pt.models.StrategyCalculationData;
import nl.allemex.pt.models.TradeStrategyHolder;
import nl.allemex.pt.models.WaitUntilData;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.DisplayThrottle;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.NumberUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.BuyDirection;
import nl.allemex.pt.utils.types.BuyMode;
import nl.allemex.pt.utils.types.ConditionResult;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.HistoryType;
import nl.allemex.pt.utils.types.StrategyType;
import nl.allemex.pt.utils.types.TradeSide;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ta4j.core.num.Num;

/**
 * Spring-managed component whose fields are only the injected collaborators, so every evaluation
 * pass works on its arguments and locals plus the static EvmeRoService and GlobalState members it
 * reads or writes.
 */
@Component
public class StrategiesLoopRunner {

	/**
	 * Handed to DisplayThrottle so throttled configuration warnings are logged under this class as
	 * well as sent as notifications.
	 */
	private static final Logger logger = LogManager.getLogger(StrategiesLoopRunner.class);

	/**
	 * Set once by the constructor. evmeRoService supplies tickers for strategies bound to another
	 * pair, appPropertiesUtil the HOLDINGTIME activation cut-off, and util the time zone offset
	 * used by TIMEOFDAY.
	 */
	private EvmeRoService evmeRoService;
	private StrategyRunnerHelper strategyRunnerHelper;
	private StrategyCalculations strategyCalculations;
	private AppPropertiesUtil appPropertiesUtil;
	private Util util;
	
	@Autowired
	public StrategiesLoopRunner(EvmeRoService evmeRoService,
								StrategyRunnerHelper runnerHelper,
								StrategyCalculations strategyCalculations, AppPropertiesUtil appPropertiesUtil, Util util) {
		this.evmeRoService = evmeRoService;
		this.strategyRunnerHelper = runnerHelper;
		this.strategyCalculations = strategyCalculations;
		this.appPropertiesUtil = appPropertiesUtil;
		this.util = util;
	}

	/**
	 * Runs every active buy slot for one pair and returns the collected signals together with the
	 * FIFO and disable-buying flags. strategyData and the four maps are filled in place, one entry
	 * per evaluated slot under its strategy name; skipped slots leave them untouched.
	 * configSection, pair and index select which configured set is read, and the prefix "GLOBAL_"
	 * switches to global definitions. averageCalculator and currentPosition are dereferenced by
	 * the position-based cases (profit, DCA, liquidation, holding time); under PAIRS a null
	 * averageCalculator turns PROFITPERCENTAGE into an incorrect strategy instead.
	 */
	public GlobalStrategyBuyResult evaluateBuyStrategies(final ConfigSection configSection, final String prefix,
														 final String pdoValue, final int buyLimit, final String pair,
														 final int index, final Ticker ticker, final PositionEntity currentPosition,
														 final AverageCalculator averageCalculator, final Map<String, Boolean> strategyResultsMap,
														 final Map<String, Double> strategyEntryMap, final Map<String, Double> strategyCurrentValueMap,
														 final Map<String, WaitUntilData> waitUntilDataMap, final List<StrategyDataEntity> strategyData,
														 final RepositoryService repositoryService) {

		// Trade signals from SIGNAL slots that evaluated true and whose label is not excluded;
		// they are returned so the caller can act on the signals that fired.
		final List<TradeSignalEntity> signalStrategies = new ArrayList<>();

		// Both flags accumulate over all slots: once any slot sets one, it stays true for the rest
		// of the pass and is returned as is.
		boolean fifoStrategyActive = false;
		boolean disableBuying = false;

		/*
		 * GENERATE unique requestId
		 */
		final String requestId = RandomStringUtils.randomAlphanumeric(20);

		// Buy notes are written once per pass, before any slot is read.
		strategyRunnerHelper.getStrategyReader().writeBuyNotes(configSection, pair, index);

		/*
		 * FOR EVERY POSSIBLE STRATEGY
		 */
		for (char letter : EvmeRoService.strategyLetters) {

			// Slot name such as "GLOBAL_" + 'A' giving "GLOBAL_A"; it is the key used in all four
			// output maps and in the display name.
			final String strategyName = prefix + letter;

			TradeStrategyHolder tradeStrategyHolder;
			boolean strategyActive;

			// Global slots are looked up by name alone, other slots by section, pair and index. A
			// slot with no configured strategy is skipped entirely, so it produces no
			// StrategyDataEntity and no map entries.
			if(prefix.equals("GLOBAL_")) {
				strategyActive = strategyRunnerHelper.getStrategyReader().getXStrategy(strategyName) != null;
				if(!strategyActive) {
					continue;
				}
				tradeStrategyHolder = strategyRunnerHelper.getStrategyReader().getGlobalStrategyHolder(strategyName);
			} else {
				strategyActive = strategyRunnerHelper.getStrategyReader().getXBuyStrategy(configSection, pair, strategyName, index) != null;
				if(!strategyActive) {
					continue;
				}
				tradeStrategyHolder = strategyRunnerHelper.getStrategyReader().getBuyStrategyHolder(configSection, pair, strategyName, index);
			}

			// Direction, entry value and limit are read per slot; many cases below pass them to
			// evaluateBuyCondition, which compares the computed value against them.
			final BuyDirection buyDirection = strategyRunnerHelper.getStrategyReader().getBuyDirection(configSection, tradeStrategyHolder.getStrategy(), pair, strategyName, index);
			final double entryValue = strategyRunnerHelper.getStrategyReader().getFormulaValue(configSection, pair, strategyName, index);
			// The limit comes from the normalized formula value, while the entry value comes from
			// the plain formula value.
			final double entryValueLimit = strategyRunnerHelper.getStrategyReader().getNormalizedFormulaValue(configSection, pair, strategyName, index);
			// Candle options and the label offset are parsed from the strategy label and are also
			// stored on the data entity for display.
			final boolean onlyClosedCandles = strategyCalculations.isOnlyClosedCandles(tradeStrategyHolder.getStrategyLabel());
			final boolean heikinashiCandles = strategyCalculations.isHeikinAshiCandles(tradeStrategyHolder.getStrategyLabel());
			final int labelOffset = strategyCalculations.getLabelOffset(tradeStrategyHolder.getStrategyLabel(), true);

			StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.BUY, strategyName + ": " + tradeStrategyHolder.getStrategyDisplayName(), tradeStrategyHolder.getStrategy());
			strategyDataEntity.setOnlyClosedCandles(onlyClosedCandles);
			strategyDataEntity.setHeikinAshiCandles(heikinashiCandles);
			strategyDataEntity.setEntryValue(entryValue);
			strategyDataEntity.setEntryValueLimit(entryValueLimit);
			// The displayed offset is the larger of the label offset and the holder offset, but
			// the calculations below use only the holder offset.
			strategyDataEntity.setOffset(Math.max(labelOffset, tradeStrategyHolder.getOffset()));
			strategyDataEntity.setDecimals(strategyCalculations.getDecimals(
					strategyDataEntity.getDecimals(), tradeStrategyHolder.getStrategy(), tradeStrategyHolder.getStrategyLabel()));

			// Defaults to the evaluated pair; a strategy that names its own pair is calculated on
			// that pair's ticker instead.
			Ticker strategyTicker = ticker;
			String strategyPair = pair;
			/** GET OTHER TICKER PER STRATEGY */
			if (StringUtils.isNotBlank(tradeStrategyHolder.getPair())) {
				strategyPair = tradeStrategyHolder.getPair();
				strategyTicker = evmeRoService.getTickers().get(strategyPair);
				// No ticker for the strategy's pair: the slot is dropped silently, with no data
				// entity and no map entries for it.
				if (strategyTicker == null) {
					continue;
				}
			}

			ConditionResult conditionResult;
			// Every case assigns conditionResult; the shared bookkeeping after the switch then
			// records it for the slot.
			switch (tradeStrategyHolder.getStrategy()) {
				// A DISABLED slot never evaluates true and blocks buying for the whole pass
				// through the returned flag.
				case DISABLED: {
					conditionResult = ConditionResult.FALSE;
					disableBuying = true;
					break;
				}
				case PROFITPERCENTAGE: {

					// This strategy always works on the base pair's data. A different strategy
					// pair only raises a throttled notification, and evaluation still proceeds on
					// the base pair.
					if(!pair.equalsIgnoreCase(strategyPair)) {
						String errorMsg = "Indicator does not support strategy_pair";
						if(DisplayThrottle.tryNotifyLogged("INVALIDINDICATORFORDIFPAIR", errorMsg, 1, logger)) {
							EvmeRoService.addNotification(errorMsg);
						}
					}

					// Any PROFITPERCENTAGE slot marks FIFO as active, whatever its own result is.
					fifoStrategyActive = true;

					// Under PAIRS with no average data there is no profit to measure, so the slot
					// is shown as INCORRECT. The reassigned holder is also what updateSignalState
					// receives after the switch.
					if(configSection.equals(ConfigSection.PAIRS) && averageCalculator == null) {
						conditionResult = ConditionResult.FALSE;
						tradeStrategyHolder = new TradeStrategyHolder(StrategyType.INCORRECT);
						strategyDataEntity.setName(strategyName + ": " + tradeStrategyHolder.getStrategyDisplayName());
					}

					else if (entryValue == 0) {
						// An entry value of 0 makes the slot true without computing any profit.
						conditionResult = ConditionResult.TRUE;
					}

					/** Check for closing with percentage */
					else {
						// Live profit at the lowest ask, using average price and leverage but no
						// fee.
						double currentProfitPercent = strategyRunnerHelper.calculateProfitPercentSimple(
								averageCalculator.getAvgPrice().doubleValue(),
								strategyTicker.getLowestAsk().doubleValue(),
								averageCalculator.getLeverage().doubleValue());
						// With closed candles only, the latest candle value is used as the price,
						// and the slot stays FALSE until a candle opened after the last buy exists
						// and its value is not NaN.
						if (onlyClosedCandles) {
							Pair<Num, LocalDateTime> calculatedValue = strategyCalculations.getLatestCandleValue(tradeStrategyHolder.getStrategyLabel(), pair, tradeStrategyHolder.getOffset(), requestId);
							Num latestCandleValue = calculatedValue.getKey();
							LocalDateTime latestCandleOpenTime = calculatedValue.getValue();
							conditionResult = ConditionResult.FALSE;
							/** If new candles are pushed check for parameters */
							if (!latestCandleValue.isNaN() && averageCalculator.getLastBoughtDate() != null && latestCandleOpenTime.isAfter(averageCalculator.getLastBoughtDate())) {
								// Recomputed from the candle value, this time including the fee,
								// so a candle from before the last buy can never trigger the slot.
								currentProfitPercent = StrategyRunnerHelper.calculateProfitPercent(
										averageCalculator.getAvgPrice().doubleValue(),
										latestCandleValue.doubleValue(),
										averageCalculator.getFee().doubleValue(),
										averageCalculator.getLeverage().doubleValue());
								conditionResult = strategyCalculations.evaluateBuyCondition(
										NumConverter.toNum(currentProfitPercent),
										entryValue, entryValueLimit, strategyDataEntity, buyDirection, tradeStrategyHolder.isHighBand());
							}
						} else {
							conditionResult = strategyCalculations.evaluateBuyCondition(
									NumConverter.toNum(currentProfitPercent),
									entryValue, entryValueLimit, strategyDataEntity, buyDirection, tradeStrategyHolder.isHighBand());
						}
					}
					break;
				}
				case FIXEDPRICE: {
					// The fixed-price indicator value is compared with the entry value and limit,
					// and is stored for display.
					final Num currentValue = strategyCalculations.calculateIndicator(tradeStrategyHolder, strategyPair, strategyTicker, tradeStrategyHolder.getOffset(), 0.0, requestId).getCalculatedValue();
					conditionResult = strategyCalculations.evaluateBuyCondition(currentValue, entryValue, entryValueLimit, strategyDataEntity, buyDirection, tradeStrategyHolder.isHighBand());
					strategyDataEntity.setCurrentValue(currentValue.doubleValue());
					break;
				}
				case LASTDCABUY: {

					// LASTDCABUY needs the DCA buy history, so under PAIRS it is marked INCORRECT
					// and returns FALSE.
					if(configSection.equals(ConfigSection.PAIRS)) {
						conditionResult = ConditionResult.FALSE;
						tradeStrategyHolder = new TradeStrategyHolder(StrategyType.INCORRECT);
						strategyDataEntity.setName(strategyName + ": " + tradeStrategyHolder.getStrategyDisplayName());
					} else {
						List<PositionHistoryEntity> dcaBuysList = Collections.emptyList();

						//Only when higher
						if (index > 1) {
							// Only DCA-type buys, newest first, so element 0 is the most recent
							// DCA buy. At index 1 or lower the list stays empty and the average
							// price is the base.
							dcaBuysList = repositoryService.getHistory(HistoryType.BUY_HISTORY, pair)
									.stream()
									.filter(p -> StringUtils.equalsIgnoreCase(p.getType(), "DCA"))
									.sorted(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate, Comparator.reverseOrder()))
									.collect(Collectors.toList());
						}
						// The base rate starts at the average price and is replaced by the last
						// DCA buy price when that price is non-zero.
						double dcaRate = averageCalculator.getAvgPrice().doubleValue();
						double dcaRateLimit = 0;
						if (dcaBuysList.size() > 0) {
							final double lastBoughtPrice = dcaBuysList.get( 0 ).getCurrentPrice();
							if(lastBoughtPrice != 0.0) {
								dcaRate = lastBoughtPrice;
							}
						}
						/** Re default value if value is not set */
						double dcaValue = entryValue == -999.0 ? 0.0 : entryValue;
						// The limit is derived from the unadjusted base before the next step
						// scales dcaRate, so both percentages apply to the same base. Example:
						// base 90, limit -10 gives 81; value -5 then gives dcaRate 85.5.
						if(entryValueLimit != 0.0) {
							dcaRateLimit = dcaRate * (1.0 + entryValueLimit / 100.0);
						}
						if(dcaValue != 0.0) {
							dcaRate = dcaRate * (1.0 + dcaValue / 100.0);
						}
						/** As default this is down */
						BuyDirection direction = BuyDirection.DOWN;
						/** If shorting reverse this */
						if (EvmeRoService.isShorting()) {
							// This case ignores the configured buy direction: it triggers when the
							// ask falls to the rate, or rises to it when shorting.
							direction = BuyDirection.UP;
						}
						// Compares the lowest ask with the derived rate and limit.
						conditionResult = strategyCalculations.evaluateBuyCondition(
								NumConverter.toNum(strategyTicker.getLowestAsk()), dcaRate, dcaRateLimit, strategyDataEntity, direction, tradeStrategyHolder.isHighBand());
						strategyDataEntity.setCurrentValue(strategyTicker.getLowestAsk().doubleValue());
						// The entry value is replaced by the derived rate, so the entry map and
						// display show the price actually compared.
						strategyDataEntity.setEntryValue(dcaRate);
					}
					break;
				}
				case LASTSELL: {
					// Sell history of the base pair, newest sold date first; element 0 is the most
					// recent sell.
					List<PositionHistoryEntity> sellHistoryList = repositoryService.getHistory(HistoryType.SELL_HISTORY, pair)
							.stream()
							.sorted(Comparator.comparing(PositionHistoryEntity::getSoldDate, Comparator.reverseOrder()))
							.collect(Collectors.toList());
					// Stays 0 when there is no sell or its price is 0, and then the check below
					// leaves the slot FALSE. Example: last sell 50 with value -2 gives 49; limit
					// -4 gives 48.
					double lastSellRate = 0;
					double lastSellRateLimit = 0;
					if (sellHistoryList.size() > 0) {
						PositionHistoryEntity lastSellPositionHistoryEntity = sellHistoryList.get( 0 );
						final double lastSellPrice = lastSellPositionHistoryEntity.getCurrentPrice();
						if(lastSellPrice != 0.0) {
							lastSellRate = lastSellPrice;
						}
					}
					/** Re default value if value is not set */
					double lastSellValue = entryValue == -999.0 ? 0.0 : entryValue;
					if(entryValueLimit != 0.0) {
						lastSellRateLimit = lastSellRate * (1.0 + entryValueLimit / 100.0);
					}
					if(lastSellValue != 0.0) {
						lastSellRate = lastSellRate * (1.0 + lastSellValue / 100.0);
					}
					conditionResult = ConditionResult.FALSE;
					if(lastSellRate != 0.0) {
						conditionResult = strategyCalculations.evaluateBuyCondition(
								NumConverter.toNum(strategyTicker.getLowestAsk()), lastSellRate, lastSellRateLimit, strategyDataEntity, buyDirection, tradeStrategyHolder.isHighBand());
					}
					strategyDataEntity.setCurrentValue(strategyTicker.getLowestAsk().doubleValue());
					strategyDataEntity.setEntryValue(lastSellRate);
					break;
				}
				case LASTPENDING: {
					final String finalStrategyPair = strategyPair;
					// Pending history is filtered by the strategy pair rather than the base pair
					// and sorted newest first. The rate is the average price of that entry's
					// position history.
					List<PendingOrderHistoryEntity> pendingHistoryList = repositoryService.getAllPendingHistoryData()
							.stream()
							.filter(p -> StringUtils.equalsIgnoreCase(p.getCurrencyPair(), finalStrategyPair))
							.sorted(Comparator.comparing(PendingOrderHistoryEntity::getDate, Comparator.reverseOrder()))
							.collect(Collectors.toList());
					double pendingRate = 0;
					double pendingRateLimit = 0;
					if (pendingHistoryList.size() > 0) {
						PendingOrderHistoryEntity pendingOrderHistoryEntity = pendingHistoryList.get( 0 );
						final double pendingAvgPrice = pendingOrderHistoryEntity.getPositionHistoryEntity().getAvgPrice();
						if(pendingAvgPrice != 0.0) {
							pendingRate = pendingAvgPrice;
						}
					}
					/** Re default value if value is not set */
					double pendingValue = entryValue == -999.0 ? 0.0 : entryValue;
					if(entryValueLimit != 0.0) {
						pendingRateLimit = pendingRate * (1.0 + entryValueLimit / 100.0);
					}
					if(pendingValue != 0.0) {
						pendingRate = pendingRate * (1.0 + pendingValue / 100.0);
					}
					conditionResult = ConditionResult.FALSE;
					if(pendingRate != 0.0) {
						conditionResult = strategyCalculations.evaluateBuyCondition(
								NumConverter.toNum(strategyTicker.getLowestAsk()), pendingRate, pendingRateLimit, strategyDataEntity, buyDirection, tradeStrategyHolder.isHighBand());
					}
					strategyDataEntity.setCurrentValue(strategyTicker.getLowestAsk().doubleValue());
					strategyDataEntity.setEntryValue(pendingRate);
					break;
				}
				case SMAGAIN:
				case SMASPREAD:
				case EMAGAIN:
				case EMASPREAD:
				case DEMAGAIN:
				case DEMASPREAD:
				case HMAGAIN:
				case HMASPREAD:
				case TEMAGAIN:
				case TEMASPREAD:
				case WMAGAIN:
				case WMASPREAD:
				case VWMAGAIN:
				case VWMASPREAD:
				case SMMAGAIN:
				case SMMASPREAD: {
					// Moving-average gain and spread types are fully evaluated by
					// evaluateBuyMaGain, which also receives the data entity so it can fill in the
					// display values.
					conditionResult = strategyCalculations.evaluateBuyMaGain(
							tradeStrategyHolder.getStrategy(), tradeStrategyHolder.getStrategyLabel(), strategyPair, Double.valueOf(entryValue), entryValueLimit, strategyDataEntity, buyDirection, tradeStrategyHolder.isHighBand(), tradeStrategyHolder.getOffset(), requestId);
					break;
				}
				case SMACROSS:
				case EMACROSS:
				case DEMACROSS:
				case HMACROSS:
				case TEMACROSS:
				case WMACROSS:
				case VWMACROSS:
				case SMMACROSS: {
					// Moving-average cross types are delegated the same way, with the limit passed
					// boxed like the entry value.
					conditionResult = strategyCalculations.evaluateBuyMaCross(
							tradeStrategyHolder.getStrategy(), tradeStrategyHolder.getStrategyLabel(), strategyPair, Double.valueOf(entryValue), Double.valueOf(entryValueLimit), strategyDataEntity, buyDirection, tradeStrategyHolder.isHighBand(), tradeStrategyHolder.getOffset(), requestId);
					break;
				}
				case COMBIMAGAIN: {
					// The combined MA variant shares one evaluator; its boolean flag is false for
					// the gain form and true for the spread form below.
					conditionResult = strategyCalculations.evaluateBuyCombiMaGain(
							tradeStrategyHolder.getStrategyLabel(), strategyPair, Double.valueOf(entryValue), entryValueLimit, false, strategyDataEntity, buyDirection, tradeStrategyHolder.isHighBand(), tradeStrategyHolder.getOffset(), requestId);
					break;
				}
				case COMBIMASPREAD: {
					conditionResult = strategyCalculations.evaluateBuyCombiMaGain(
							tradeStrategyHolder.getStrategyLabel(), strategyPair, Double.valueOf(entryValue), entryValueLimit, true, strategyDataEntity, buyDirection, tradeStrategyHolder.isHighBand(), tradeStrategyHolder.getOffset(), requestId);

					break;
				}
				case COMBIMACROSS: {
					conditionResult = strategyCalculations.evaluateBuyCombiMaCross(
							tradeStrategyHolder.getStrategyLabel(), strategyPair, Double.valueOf(entryValue), Double.valueOf(entryValueLimit), strategyDataEntity, buyDirection, tradeStrategyHolder.isHighBand(), tradeStrategyHolder.getOffset(), requestId);
					break;
				}
				case STOCHRSICROSS: {
					// Stoch RSI crosses have their own evaluator, with the same argument pattern
					// as the MA evaluators.
					conditionResult = strategyCalculations.evaluateBuyStochRsiCross(
							tradeStrategyHolder.getStrategyLabel(), strategyPair, entryValue, entryValueLimit, strategyDataEntity, buyDirection, tradeStrategyHolder.isHighBand(), tradeStrategyHolder.getOffset(), requestId);
					break;
				}
				case MVWAPPERCENTAGE:
				case VWAPPERCENTAGE:
				case CHANGEPERCENTAGE:
				case LOWATRBAND:
				case HIGHATRBAND:
				case LOWKELTNERCHANNEL:
				case HIGHKELTNERCHANNEL:
				case FUNDINGRATE:
				case MACD:
				case MACDPERCENTAGE:
				case OBV:
				case PDHIGH:
				case PDCLOSE:
				case PDOPEN:
				case PDLOW:
				case CANDLE:
				case SMALINE:
				case EMALINE:
				case DEMALINE:
				case HMALINE:
                case TEMALINE:
				case WMALINE:
				case VWMALINE:
				case SMMALINE:
				case LOWBB:
				case HIGHBB:
				case ATRPERCENTAGE:
				case RSI:
				case MFI:
				case ADX:
				case PARABOLICSAR:
				case DEMARKREVERSAL:
				case PIVOTPOINT:
				case FIBONACCIREVERSAL:
				case LINEARREGRESSION:
				case STOCHRSIK:
				case STOCHRSID:
				case BBWIDTH:
				case STOCH:
				case BTCDOMINANCE:
				case CCI:
				case KDJ: {

					// Threshold indicators: one value is calculated for the strategy pair and
					// offset and compared with entry value and limit in the configured direction.
					final Num currentValue = strategyCalculations.calculateIndicator(tradeStrategyHolder, strategyPair, strategyTicker, tradeStrategyHolder.getOffset(), 0.0, requestId).getCalculatedValue();
					conditionResult = strategyCalculations.evaluateBuyCondition(currentValue, entryValue, entryValueLimit, strategyDataEntity, buyDirection, tradeStrategyHolder.isHighBand());

					break;
				}
				case RANGEFILTER: {
					// Range filter is an exact match: the slot is true only when the indicator
					// value equals the entry value. NaN never matches and is shown as 0.
					final Num currentValue = strategyCalculations.calculateIndicator(tradeStrategyHolder, strategyPair, strategyTicker, tradeStrategyHolder.getOffset(), 0.0, requestId).getCalculatedValue();
					strategyDataEntity.setEntryValue(entryValue);
					strategyDataEntity.setCurrentValue(currentValue.isNaN() ? 0 :currentValue.doubleValue());
					conditionResult = currentValue.doubleValue() == entryValue ? ConditionResult.TRUE : ConditionResult.FALSE;
					break;
				}
				case CIPHERTWISTER: {
					// CIPHERTWISTER's label method selects the mode: SIGNAL uses an exact match
					// like RANGEFILTER, and any other method uses the usual threshold comparison.
					final String buyMethod = strategyCalculations.getStrategyMethod(tradeStrategyHolder.getStrategyLabel());
					final Num currentValue = strategyCalculations.calculateIndicator(tradeStrategyHolder, strategyPair, strategyTicker, tradeStrategyHolder.getOffset(), 0.0, requestId).getCalculatedValue();
					if(buyMethod.equalsIgnoreCase("SIGNAL")) {
						strategyDataEntity.setEntryValue(entryValue);
						strategyDataEntity.setCurrentValue(currentValue.isNaN() ? 0 :currentValue.doubleValue());
						conditionResult = currentValue.doubleValue() == entryValue ? ConditionResult.TRUE : ConditionResult.FALSE;
					} else {
						conditionResult = strategyCalculations.evaluateBuyCondition(currentValue, entryValue, entryValueLimit, strategyDataEntity, buyDirection, tradeStrategyHolder.isHighBand());
					}
					break;
				}
				case SIGNAL: {
					// Looks up a buy signal for the label and strategy pair; buySignalCheck turns
					// it into the condition result.
					final TradeSignalEntity tradeSignal = strategyCalculations.findBuySignal(tradeStrategyHolder.getStrategyLabel(), strategyPair);
					conditionResult = strategyCalculations.buySignalCheck(tradeSignal, strategyTicker, strategyDataEntity, tradeStrategyHolder);
					// The client name is appended to the slot name when a signal exists and the
					// result is not FALSE_LBLM.
					if(tradeSignal != null && !conditionResult.equals(ConditionResult.FALSE_LBLM)) {
						/** ADD SIGNAL NAME TO SIGNAL DATA */
						strategyDataEntity.setName(strategyDataEntity.getName() + "-" + tradeSignal.getClientName());
					}
					// A firing signal is collected for the caller unless its label is configured
					// as excluded.
					if (conditionResult.getBoolean() && !strategyCalculations.isSignalExcluded(tradeStrategyHolder.getStrategyLabel())) {
						signalStrategies.add(tradeSignal);
					}
					break;
				}
				case WAITXCANDLES: {

					if(!pair.equalsIgnoreCase(strategyPair)) {
						String errorMsg = "Indicator does not support strategy_pair";
						if(DisplayThrottle.tryNotifyLogged("INVALIDINDICATORFORDIFPAIR", errorMsg, 1, logger)) {
							EvmeRoService.addNotification(errorMsg);
						}
					}

					// Wait state is stored in the caller's map under pair + label, so it persists
					// between passes for the same pair and label.
					WaitUntilData savedWaitUntilData = waitUntilDataMap.get(pair + tradeStrategyHolder.getStrategyLabel());

					// The entry value, truncated to a whole number, is the number of candles to
					// wait.
					Optional<WaitUntilData> currentWaitUntilData = strategyCalculations.getWaitUntilData(tradeStrategyHolder.getStrategyLabel(), pair, (long) entryValue, tradeStrategyHolder.getOffset(), requestId);

					conditionResult = ConditionResult.FALSE;
					// With a blank pdoValue or no current candle data, the slot stays FALSE and
					// the saved state is left untouched.
					if(currentWaitUntilData.isPresent() && StringUtils.isNotBlank(pdoValue)) {
						// The saved deadline is set on first use and reset whenever the configured
						// count changes; otherwise the first deadline is kept across passes.
						if(savedWaitUntilData == null || savedWaitUntilData.getOriginalBuyValue() != entryValue) {
							savedWaitUntilData = currentWaitUntilData.get();
							waitUntilDataMap.put(pair + tradeStrategyHolder.getStrategyLabel(), savedWaitUntilData);
						}
						// Candles shown is the count minus the periods still left. Example: count
						// 5, deadline 1000, current open 700, period 100 gives 5 - 3 = 2.
						long currentCandles = ((long)entryValue) - ((savedWaitUntilData.getWaitUtil() - currentWaitUntilData.get().getCurrentOpen())/currentWaitUntilData.get().getPeriod());
						// True only once the current time is strictly past the saved deadline.
						conditionResult = currentWaitUntilData.get().getCurrentTime() > savedWaitUntilData.getWaitUtil() ? ConditionResult.TRUE : ConditionResult.FALSE;
						strategyDataEntity.setCurrentValue(currentCandles);
						strategyDataEntity.setEntryValue(entryValue);
					}
					break;
				}

				case LIQPRICE: {

					if(!pair.equalsIgnoreCase(strategyPair)) {
						String errorMsg = "Indicator does not support strategy_pair";
						if(DisplayThrottle.tryNotifyLogged("INVALIDINDICATORFORDIFPAIR", errorMsg, 1, logger)) {
							EvmeRoService.addNotification(errorMsg);
						}
					}

					// The liquidation price comes from the current position, which must not be
					// null here.
					double liquidationPrice = currentPosition.getLiqPrice();

					/** If the shorting is NOT active and the liq price is ABOVE AVG price ignore */
					if(!EvmeRoService.isShorting() && liquidationPrice > averageCalculator.getAvgPrice().doubleValue()) {
						// Long positions only accept a liquidation price below the average, short
						// positions one above it; otherwise the price is zeroed and the slot stays
						// FALSE.
						liquidationPrice = 0;
					} else if(EvmeRoService.isShorting() && liquidationPrice < averageCalculator.getAvgPrice().doubleValue()) {
						liquidationPrice = 0;
					}

					double liqRangeDifference = 0;
					double entryLimitPrice = 0;

					// The distance between liquidation and average price is the base for both
					// percentages.
					liqRangeDifference = Math.abs(liquidationPrice - averageCalculator.getAvgPrice().doubleValue());

					// An entry value of -999 means no shift of the liquidation price.
					double liqEntryValue = entryValue == -999 ? 0.0 : entryValue;

					conditionResult = ConditionResult.FALSE;
					// Example: long, average 100, liquidation 80, distance 20; value 10 moves the
					// trigger to 82 and limit 5 sets the limit price to 81.
					if (liquidationPrice != 0.0) {

						/** Only set if it is not 0 */
						if(entryValueLimit != 0.0) {
							// The limit price is computed from the unshifted liquidation price,
							// before the entry value moves it.
							entryLimitPrice = liquidationPrice + (liqRangeDifference * (entryValueLimit/100.0));
						}
						if(liqEntryValue != 0.0) {
							liquidationPrice = liquidationPrice + (liqRangeDifference * (liqEntryValue/100.0));
						}

						/** This is default DOWN */
						conditionResult = strategyCalculations.evaluateBuyCondition(
								NumConverter.toNum(strategyTicker.getLowestAsk()), liquidationPrice, entryLimitPrice, strategyDataEntity, BuyDirection.DOWN, tradeStrategyHolder.isHighBand());

						/** Check here again on shorting when active overwrite bool */
						if (EvmeRoService.isShorting()) {
							// When shorting, the UP comparison replaces the DOWN result computed
							// just above; the configured buy direction is not used by this case.
							conditionResult = strategyCalculations.evaluateBuyCondition(
									NumConverter.toNum(strategyTicker.getLowestAsk()), liquidationPrice, entryLimitPrice, strategyDataEntity, BuyDirection.UP, tradeStrategyHolder.isHighBand());
						}

						/** Set back to strategy data */
						strategyDataEntity.setCurrentValue(strategyTicker.getLowestAsk().doubleValue());
						strategyDataEntity.setEntryValue(liquidationPrice);
					}

					break;
				}

				case CROSSOVER:
				case CROSSUNDER: {

					// The entry value is passed into the indicator calculation, which reports a
					// cross as a calculated value of 1.
					StrategyCalculationData calculatedData = strategyCalculations.calculateIndicator(tradeStrategyHolder, strategyPair, strategyTicker, tradeStrategyHolder.getOffset(), entryValue, requestId);

					// Anything other than exactly 1 counts as no cross.
					conditionResult = calculatedData.getCalculatedValue().equals(NumConverter.toNum(1)) ? ConditionResult.TRUE : ConditionResult.FALSE;
					strategyDataEntity.setCurrentValue(0);
					strategyDataEntity.setEntryValue(0);
					String extraInfo;
					// The detail text shows four values when value3 is non-zero, otherwise two
					// values plus the entry; current and entry values are zeroed because only this
					// text describes the result.
					if(!BigDecimal.ZERO.equals(calculatedData.getValue3())) {
						extraInfo = String.format(Locale.US,"Result: %s -- F: %s -- S: %s -- PF: %s -- PS: %s", conditionResult.getBoolean(), calculatedData.getValue1(), calculatedData.getValue2(), calculatedData.getValue3(), calculatedData.getValue4());
					} else {
						extraInfo = String.format(Locale.US,"Result: %s -- F: %s -- PF: %s -- Entry: %s", conditionResult.getBoolean(), calculatedData.getValue1(), calculatedData.getValue2(), entryValue);
					}
					strategyDataEntity.setExtraInfo(extraInfo);

					break;
				}

				case HOLDINGTIME: {

					if(!pair.equalsIgnoreCase(strategyPair)) {
						String errorMsg = "Indicator does not support strategy_pair";
						if(DisplayThrottle.tryNotifyLogged("INVALIDINDICATORFORDIFPAIR", errorMsg, 1, logger)) {
							EvmeRoService.addNotification(errorMsg);
						}
					}

					// Holding time needs position dates, so under PAIRS the slot is marked
					// INCORRECT and returns FALSE.
					if(configSection.equals(ConfigSection.PAIRS)) {
						conditionResult = ConditionResult.FALSE;
						tradeStrategyHolder = new TradeStrategyHolder(StrategyType.INCORRECT);
						strategyDataEntity.setName(strategyName + ": " + tradeStrategyHolder.getStrategyDisplayName());
					} else {
						String method = strategyCalculations.getStrategyMethod(tradeStrategyHolder.getStrategyLabel());
						LocalDateTime lastBoughtDate = averageCalculator.getLastBoughtDate();
						/** Override last buy date with firstbought date if the method is firstboughtdate */
						if(StringUtils.equalsIgnoreCase(method, "FIRSTBOUGHTDATE") && currentPosition.getFirstBoughtDate() != null) {
							// The first bought date replaces the last bought date only when the
							// method asks for it and the position has one; otherwise the last
							// bought date stays.
							lastBoughtDate = currentPosition.getFirstBoughtDate();
						}
						// Positions bought before the configured activation time (compared in UTC
						// epoch seconds) never trigger this strategy.
						if (lastBoughtDate != null && appPropertiesUtil.getHoldingtimeStrategyActivated() <= lastBoughtDate.toEpochSecond(ZoneOffset.UTC)) {
							// The entry value is in minutes. Example: value 90 and a buy two hours
							// ago gives TRUE; a buy 60 minutes ago gives FALSE.
							conditionResult = lastBoughtDate.isBefore(Util.getDateTime().minusMinutes((int) entryValue)) ? ConditionResult.TRUE : ConditionResult.FALSE;
							// The elapsed time since the chosen date is stored in seconds,
							// converted by GlobalState for display.
							strategyDataEntity.setCurrentValue(GlobalState.convertSeconds(ChronoUnit.SECONDS.between(lastBoughtDate, Util.getDateTime())));
						} else {
							conditionResult = ConditionResult.FALSE;
						}
					}

					break;
				}
				case TIMEOFDAY: {

					// Raw strings are read here, not the numeric formula values, because times of
					// day are parsed by Util.
					String entryTimeOfDay = strategyRunnerHelper.getStrategyReader().getXBuyValue(configSection, pair, strategyName, index);
					String entryLimitTimeOfDay = strategyRunnerHelper.getStrategyReader().getXBuyValueLimit(configSection, pair, strategyName, index);

					// Both strings are required; a missing one only raises a throttled notice and
					// the slot is FALSE.
					if(entryTimeOfDay == null || entryLimitTimeOfDay == null) {
						String errorMsg = "BOTH value and value_limit need to be set for TIMEOFDAY strategy";
						if(DisplayThrottle.tryNotifyLogged("INVALITIMEOFDAY", errorMsg, 1, logger)) {
							EvmeRoService.addNotification(errorMsg);
						}
						conditionResult = ConditionResult.FALSE;
					} else if((entryTimeOfDay.startsWith("ALL") && !entryLimitTimeOfDay.startsWith("ALL")) || (!entryTimeOfDay.startsWith("ALL") && entryLimitTimeOfDay.startsWith("ALL"))) {
						// Mixing an ALL value with a non-ALL value is rejected the same way.
						String errorMsg = "BOTH value and value_limit need to start with ALL when using ALL";
						if(DisplayThrottle.tryNotifyLogged("INVALITIMEOFDAY", errorMsg, 1, logger)) {
							EvmeRoService.addNotification(errorMsg);
						}
						conditionResult = ConditionResult.FALSE;
					} else {
						// The current UTC time is shifted to the configured offset, given in
						// seconds, so both times are compared in local time of day.
						final OffsetDateTime offsetDateTime = Util.getDateTime()
								.atOffset(ZoneOffset.UTC)
								.withOffsetSameInstant(ZoneOffset.ofTotalSeconds(util.getTimeZoneOffset()));

						final int resultTime = Util.parseTimeOfDay(entryTimeOfDay);
						final int resultLimitTime = Util.parseTimeOfDay(entryLimitTimeOfDay);
						// The ALL flag changes how the current time is encoded, so it matches the
						// encoding of the parsed value and limit.
						final int currentTime = Util.toTimeOfDayNumber(offsetDateTime, entryTimeOfDay.contains("ALL"));
						conditionResult = strategyCalculations.evaluateBuyCondition(Double.valueOf(currentTime), Double.valueOf(resultTime), Double.valueOf(resultLimitTime), strategyDataEntity, buyDirection, tradeStrategyHolder.isHighBand());

					}
					break;
				}

				default:
					// Types without a case here never evaluate true on the buy side.
					conditionResult = ConditionResult.FALSE;
			}

            /* OPTIONALLY OVERRIDE THE RESULT */
			if(strategyRunnerHelper.getStrategyReader().isBuyOnFirstSignal(configSection, pair, strategyName, index)) {
				// The first-signal option can override the result of any type, including slots
				// marked INCORRECT, and receives the possibly reassigned holder.
				conditionResult = strategyRunnerHelper.updateSignalState(configSection, pair, strategyDataEntity, tradeStrategyHolder.getStrategy(), conditionResult);
			}

			if (buyLimit > 1) {
				// This runs only for slots that reach the end of the loop body, so with no
				// evaluated slot FIFO stays false even when buyLimit exceeds 1.
				fifoStrategyActive = true;
			}

        	/* SAVE STRATEGY DATA */
			strategyDataEntity.setStrategyResult(conditionResult.getBoolean());
			// The same data entity is appended to the caller's list and mirrored into the three
			// maps; earlier entries under the same name are overwritten.
			strategyData.add(strategyDataEntity);
			strategyCurrentValueMap.put(strategyName, strategyDataEntity.getRawCurrentValue());
			strategyEntryMap.put(strategyName, strategyDataEntity.getEntryValue());
			strategyResultsMap.put(strategyName, conditionResult.getBoolean());
		}

        /* SHALL WE CALCULATE PERCENTAGE AS WELL WHEN USING COINBASEPRO */
		if(EvmeRoService.getActiveExchange().equals(Exchanges.COINBASEPRO)) {
			// On this exchange the ticker's percent change is filled from the change-percentage
			// indicator, as a fraction: 2.5 becomes 0.025. The caller's ticker object is modified.
			final double val = strategyCalculations.getIndicatorValue(StrategyType.CHANGEPERCENTAGE.name(), pair, 0, requestId).doubleValue();
			ticker.setPercentChange(BigDecimal.valueOf(NumberUtil.finiteOrZero(val) / 100D));
		}

		// Called only after every lookup tagged with requestId, including the exchange step
		// above.
		repositoryService.finishRequest(requestId, true);

		// Signals, FIFO flag and disable flag are returned; the per-slot detail is available only
		// through the maps and list passed in.
		return new GlobalStrategyBuyResult(signalStrategies, fifoStrategyActive, disableBuying);
	}

	/**
	 * Runs every active sell slot for one pair and returns the firing signals plus a
	 * disable-selling flag, filling strategyData and the four maps in place the same way as the
	 * buy pass. currentProfitPercentage is used directly by PROFITPERCENTAGE and GAIN, and
	 * reversalPositionEntityMap adds a rebuy's reversal gain to GAIN's exit level. Results are
	 * plain booleans, and unlike the buy pass there is no first-signal override and no FIFO flag.
	 */
	public GlobalStrategySellResult evaluateSellStrategies(final ConfigSection configSection, final String prefix,
														   final String entryValueString, final String pair, final double currentProfitPercentage,
														   final double highestValue, final int index, Ticker ticker,
														   final PositionEntity currentPosition, final AverageCalculator averageCalculator,
														   final Map<String, Boolean> strategyResultsMap, final Map<String, Double> strategyEntryMap,
														   final Map<String, Double> strategyCurrentValueMap, Map<String, WaitUntilData> waitUntilDataMap,
														   final List<StrategyDataEntity> strategyData, final Map<String, ReversalPositionEntity> reversalPositionEntityMap,
														   final RepositoryService repositoryService) {

		// Sell signals that fired and are not excluded, returned to the caller.
		final List<TradeSignalEntity> signalStrategies = new ArrayList<>();
		/* GENERATE unique requestId */
		final String requestId = RandomStringUtils.randomAlphanumeric(20);

		// Set by any DISABLED slot and kept for the rest of the pass.
		boolean disableSelling = false;

		// Sell notes are written once per pass, before the loop.
		strategyRunnerHelper.getStrategyReader().writeSellNotes(configSection, pair, index);
		for (char letter : EvmeRoService.strategyLetters) {
			final String strategyName = prefix + letter;
			// Inactive slots are skipped and produce no data entity or map entries.
			final boolean active = strategyRunnerHelper.getStrategyReader().getXSellStrategy(configSection, pair, strategyName, index) != null;
			if (active) {
				TradeSignalEntity tradeSignal = null;
				final TradeStrategyHolder tradeStrategyHolder =
						strategyRunnerHelper.getStrategyReader().getSellStrategyHolder(configSection, pair, strategyName, index);

				boolean resultBool;
				// Sell settings use the sell direction, an entry value with a default, and the
				// secondary formula value as the limit.
				final BuyDirection buyDirection = strategyRunnerHelper.getStrategyReader().getSellDirection(configSection, tradeStrategyHolder.getStrategy(), pair, strategyName, index);
				final double entryValue = strategyRunnerHelper.getStrategyReader().getFormulaValueWithDefault(configSection, pair, strategyName, index);
				final double entryValueLimit = strategyRunnerHelper.getStrategyReader().getSecondaryFormulaValue(configSection, pair, strategyName, index);
				final boolean onlyClosedCandles = strategyCalculations.isOnlyClosedCandles(tradeStrategyHolder.getStrategyLabel());
				final boolean heikinashiCandles = strategyCalculations.isHeikinAshiCandles(tradeStrategyHolder.getStrategyLabel());
				final int labelOffset = strategyCalculations.getLabelOffset(tradeStrategyHolder.getStrategyLabel(), true);

				String strategyPair = pair;
				Ticker strategyTicker = ticker;
				/** GET OTHER TICKER PER STRATEGY */
				if (StringUtils.isNotBlank(tradeStrategyHolder.getPair())) {
					// A strategy with its own pair uses that pair's ticker; if none is known the
					// slot is skipped before any data entity is built.
					strategyPair = tradeStrategyHolder.getPair();
					strategyTicker = evmeRoService.getTickers().get(strategyPair);
					if (strategyTicker == null) {
						continue;
					}
				}

				// Unlike the buy side, evaluateSellCondition does not receive the data entity, so
				// most cases below set the current value themselves.
				StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, strategyName + ": " + tradeStrategyHolder.getStrategyDisplayName(), tradeStrategyHolder.getStrategy());
				strategyDataEntity.setEntryValue(entryValue);
				strategyDataEntity.setEntryValueLimit(entryValueLimit);
				strategyDataEntity.setOnlyClosedCandles(onlyClosedCandles);
				strategyDataEntity.setHeikinAshiCandles(heikinashiCandles);
				strategyDataEntity.setOffset(Math.max(labelOffset, tradeStrategyHolder.getOffset()));
				strategyDataEntity.setDecimals(strategyCalculations.getDecimals(
						strategyDataEntity.getDecimals(), tradeStrategyHolder.getStrategy(), tradeStrategyHolder.getStrategyLabel()));

				switch (tradeStrategyHolder.getStrategy()) {
					// A DISABLED slot is false and blocks selling for the whole pass.
					case DISABLED: {
						resultBool = false;
						disableSelling = true;
						break;
					}
					case PROFITPERCENTAGE: {

						// Profit is measured on the base pair only; a different strategy pair just
						// triggers the throttled notice.
						if(!pair.equalsIgnoreCase(strategyPair)) {
							String errorMsg = "Indicator does not support strategy_pair";
							if(DisplayThrottle.tryNotifyLogged("INVALIDINDICATORFORDIFPAIR", errorMsg, 1, logger)) {
								EvmeRoService.addNotification(errorMsg);
							}
						}

						// Without closed-candle mode the caller's current profit is compared
						// directly.
						double profitPercentage = currentProfitPercentage;

						/** Check for closing with percentage */
						if (onlyClosedCandles) {
							// Closed-candle mode reads the latest candle with offset 0, whatever
							// offset the holder has.
							Pair<Num, LocalDateTime> calculatedValue = strategyCalculations.getLatestCandleValue(tradeStrategyHolder.getStrategyLabel(), pair, 0, requestId);
							Num sellValue = calculatedValue.getKey();
							LocalDateTime lastCandleOpen = calculatedValue.getValue();
							// Stays false until a non-NaN candle opened after the last buy; in
							// that case the displayed value is still the caller's profit.
							resultBool = false;
							/** If new candles are pushed check for parameters */
							if (!sellValue.isNaN() && averageCalculator.getLastBoughtDate() != null && lastCandleOpen.isAfter(averageCalculator.getLastBoughtDate())) {
								// Profit at the candle value, including fee and leverage.
								profitPercentage = StrategyRunnerHelper.calculateProfitPercent(averageCalculator.getAvgPrice().doubleValue(),
										sellValue.doubleValue(), averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue());
								resultBool = strategyCalculations.evaluateSellCondition(NumConverter.toNum(profitPercentage),
										entryValue, entryValueLimit, tradeStrategyHolder.getStrategy(), buyDirection, tradeStrategyHolder.isHighBand());
							}
						} else {
							resultBool = strategyCalculations.evaluateSellCondition(NumConverter.toNum(profitPercentage), entryValue, entryValueLimit, tradeStrategyHolder.getStrategy(), buyDirection, tradeStrategyHolder.isHighBand());
						}
						// The displayed value is the profit actually compared, or the caller's
						// profit when no new candle was available.
						strategyDataEntity.setCurrentValue(profitPercentage);
						break;
					}case MVWAPPERCENTAGE:
					case FIXEDPRICE:
					case VWAPPERCENTAGE:
					case CHANGEPERCENTAGE:
					case LOWATRBAND:
					case HIGHATRBAND:
					case LOWKELTNERCHANNEL:
					case HIGHKELTNERCHANNEL:
					case FUNDINGRATE:
					case MACD:
					case MACDPERCENTAGE:
					case OBV:
					case PDHIGH:
					case PDCLOSE:
					case PDOPEN:
					case PDLOW:
					case CANDLE:
					case SMALINE:
					case EMALINE:
					case DEMALINE:
					case HMALINE:
                    case TEMALINE:
					case WMALINE:
					case VWMALINE:
					case SMMALINE:
					case LOWBB:
					case HIGHBB:
					case ATRPERCENTAGE:
					case RSI:
					case MFI:
					case ADX:
					case PARABOLICSAR:
					case DEMARKREVERSAL:
					case PIVOTPOINT:
					case FIBONACCIREVERSAL:
					case LINEARREGRESSION:
					case STOCHRSIK:
					case STOCHRSID:
					case BBWIDTH:
					case STOCH:
					case BTCDOMINANCE:
					case CCI:
					case KDJ: {
						// One indicator value is compared with entry value and limit in the sell
						// direction and stored for display.
						final Num currentValue = strategyCalculations.calculateIndicator(tradeStrategyHolder, strategyPair, strategyTicker, tradeStrategyHolder.getOffset(), 0.0, requestId).getCalculatedValue();
						resultBool = strategyCalculations.evaluateSellCondition(currentValue, entryValue, entryValueLimit, tradeStrategyHolder.getStrategy(), buyDirection, tradeStrategyHolder.isHighBand());
						strategyDataEntity.setCurrentValue(currentValue.doubleValue());
						break;
					}
					case LASTDCABUY: {

						// Under PAIRS only the displayed name is changed to INCORRECT; the holder
						// itself stays as it is.
						if(configSection.equals(ConfigSection.PAIRS)) {
							resultBool = false;
							TradeStrategyHolder incorrectStrategyHolder = new TradeStrategyHolder(StrategyType.INCORRECT);
							strategyDataEntity.setName(strategyName + ": " + incorrectStrategyHolder.getStrategyDisplayName());
						} else {
							List<PositionHistoryEntity> dcaBuysList = Collections.emptyList();

							/** Only when higher */
							if (index > 1) {
								// Newest DCA buys first; at index 1 or lower the list stays empty
								// and the average price is the base.
								dcaBuysList = repositoryService.getHistory(HistoryType.BUY_HISTORY, pair)
										.stream()
										.filter(p -> StringUtils.equalsIgnoreCase(p.getType(), "DCA"))
										.sorted(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate, Comparator.reverseOrder()))
										.collect(Collectors.toList());
							}
							double dcaRate = averageCalculator.getAvgPrice().doubleValue();
							double dcaRateLimit = 0;
							if (dcaBuysList.size() > 0) {
								final double lastBoughtPrice = dcaBuysList.get( 0 ).getCurrentPrice();
								if(lastBoughtPrice != 0.0) {
									dcaRate = lastBoughtPrice;
								}
							}
							/** Re default value if value is not set */
							double dcaValue = entryValue == 999.0 ? 0.0 : entryValue;
							// The limit uses the unadjusted base rate, before the entry percentage
							// scales dcaRate. Example: base 100, value 5 gives 105; limit 10 gives
							// 110.
							if(entryValueLimit != 0.0) {
								dcaRateLimit = dcaRate * (1.0 + entryValueLimit / 100.0);
							}
							if(dcaValue != 0.0) {
								dcaRate = dcaRate * (1.0 + dcaValue / 100.0);
							}
							/** As default this is up (reversed for sell) */
							BuyDirection direction = BuyDirection.UP;
							/** If shorting reverse this */
							if (EvmeRoService.isShorting()) {
								// The default UP becomes DOWN when shorting; the configured sell
								// direction is not used by this case.
								direction = BuyDirection.DOWN;
							}
							// The lowest ask is compared with the derived rate and is stored as
							// the current value.
							resultBool = strategyCalculations.evaluateSellCondition(
									NumConverter.toNum(strategyTicker.getLowestAsk()), dcaRate, dcaRateLimit, tradeStrategyHolder.getStrategy(), direction, tradeStrategyHolder.isHighBand());
							strategyDataEntity.setCurrentValue(strategyTicker.getLowestAsk().doubleValue());
							strategyDataEntity.setEntryValue(dcaRate);
						}
						break;
					}
					case SMAGAIN:
					case SMASPREAD:
					case EMAGAIN:
					case EMASPREAD:
					case DEMAGAIN:
					case DEMASPREAD:
					case HMAGAIN:
					case HMASPREAD:
					case TEMAGAIN:
					case TEMASPREAD:
					case WMAGAIN:
					case WMASPREAD:
					case VWMAGAIN:
					case VWMASPREAD:
					case SMMAGAIN:
					case SMMASPREAD: {
						// MA gain and spread types are delegated along with the whole holder and
						// the data entity, which the evaluator can fill in.
						resultBool = strategyCalculations.evaluateSellMaGain(tradeStrategyHolder, strategyPair, Double.valueOf(entryValue), Double.valueOf(entryValueLimit), strategyDataEntity, tradeStrategyHolder.getStrategy(), buyDirection, tradeStrategyHolder.isHighBand(), tradeStrategyHolder.getOffset(), requestId);
						break;
					}
					case SMACROSS:
					case EMACROSS:
					case DEMACROSS:
					case HMACROSS:
					case TEMACROSS:
					case WMACROSS:
					case VWMACROSS:
					case SMMACROSS: {
						// Cross evaluators return a ConditionResult; only its boolean is kept on
						// the sell side.
						resultBool = strategyCalculations.evaluateSellMaCross(
								tradeStrategyHolder.getStrategy(), buyDirection, tradeStrategyHolder.isHighBand(), tradeStrategyHolder.getStrategyLabel(), strategyPair, entryValue, entryValueLimit, strategyDataEntity, tradeStrategyHolder.getOffset(), requestId).getBoolean();
						break;
					}
					case COMBIMAGAIN:
					case COMBIMASPREAD: {
						// Both combined MA variants share one evaluator, which gets the strategy
						// type rather than a spread flag.
						resultBool = strategyCalculations.evaluateSellCombiMaGain(tradeStrategyHolder, strategyPair, Double.valueOf(entryValue), Double.valueOf(entryValueLimit), strategyDataEntity, tradeStrategyHolder.getStrategy(), buyDirection, tradeStrategyHolder.isHighBand(), tradeStrategyHolder.getOffset(), requestId);
						break;
					}
					case COMBIMACROSS: {
						// Combined MA cross, reduced to its boolean.
						resultBool = strategyCalculations.evaluateSellCombiMaCross(tradeStrategyHolder.getStrategyLabel(), strategyPair, entryValue, entryValueLimit, strategyDataEntity, tradeStrategyHolder.getStrategy(), buyDirection, tradeStrategyHolder.isHighBand(), tradeStrategyHolder.getOffset(), requestId).getBoolean();
						break;
					}
					case STOCHRSICROSS: {
						// Stoch RSI cross, reduced to its boolean.
						resultBool = strategyCalculations.evaluateSellStochRsiCross(tradeStrategyHolder.getStrategyLabel(), strategyPair, entryValue, entryValueLimit, strategyDataEntity, tradeStrategyHolder.getStrategy(), buyDirection, tradeStrategyHolder.isHighBand(), tradeStrategyHolder.getOffset(), requestId).getBoolean();
						break;
					}
					case RANGEFILTER: {
						// Exact match against the entry value; NaN never matches.
						final Num currentValue = strategyCalculations.calculateIndicator(tradeStrategyHolder, strategyPair, strategyTicker, tradeStrategyHolder.getOffset(), 0.0, requestId).getCalculatedValue();
						resultBool = currentValue.doubleValue() == entryValue;
						strategyDataEntity.setCurrentValue(currentValue.doubleValue());
						break;
					}
					case CIPHERTWISTER: {
						final String buyMethod = strategyCalculations.getStrategyMethod(tradeStrategyHolder.getStrategyLabel());
						final Num currentValue = strategyCalculations.calculateIndicator(tradeStrategyHolder, strategyPair, strategyTicker, tradeStrategyHolder.getOffset(), 0.0, requestId).getCalculatedValue();
						// SIGNAL mode uses an exact match, and other methods use the threshold
						// comparison.
						if(buyMethod.equalsIgnoreCase("SIGNAL")) {
							resultBool = currentValue.doubleValue() == entryValue;
							strategyDataEntity.setCurrentValue(currentValue.doubleValue());
						} else {
							resultBool = strategyCalculations.evaluateSellCondition(currentValue, entryValue, entryValueLimit, tradeStrategyHolder.getStrategy(), buyDirection, tradeStrategyHolder.isHighBand());
							strategyDataEntity.setCurrentValue(currentValue.doubleValue());
						}
						break;
					}
					case SIGNAL: {
						// Looks up a sell signal for the label and strategy pair; sellSignalCheck
						// turns it into a condition result.
						tradeSignal = strategyCalculations.findSellSignal(tradeStrategyHolder.getStrategyLabel(), strategyPair);

						final ConditionResult conditionResult = strategyCalculations.sellSignalCheck(tradeSignal, strategyTicker, strategyDataEntity, tradeStrategyHolder);
						if (tradeSignal != null && !conditionResult.equals(ConditionResult.FALSE_LBLM)) {
							/** ADD SIGNAL NAME TO SIGNAL DATA */
							strategyDataEntity.setName(strategyDataEntity.getName() + "-" + tradeSignal.getClientName());
						}
						// Only the boolean of the check is kept, after the client name has been
						// appended to the slot name.
						resultBool = conditionResult.getBoolean();
						if(resultBool && !strategyCalculations.isSignalExcluded(tradeStrategyHolder.getStrategyLabel())) {
							signalStrategies.add( tradeSignal );
						}
						break;
					}
					case WAITXCANDLES: {

						if(!pair.equalsIgnoreCase(strategyPair)) {
							String errorMsg = "Indicator does not support strategy_pair";
							if(DisplayThrottle.tryNotifyLogged("INVALIDINDICATORFORDIFPAIR", errorMsg, 1, logger)) {
								EvmeRoService.addNotification(errorMsg);
							}
						}

						resultBool = false;
						// Same wait-state map and key as the buy pass, so buy and sell slots with
						// the same pair and label share one deadline.
						WaitUntilData savedWaitUntilData = waitUntilDataMap.get(pair + tradeStrategyHolder.getStrategyLabel());

						Optional<WaitUntilData> currentWaitUntilData = strategyCalculations.getWaitUntilData(tradeStrategyHolder.getStrategyLabel(), pair, (long) entryValue, tradeStrategyHolder.getOffset(), requestId);
						// A blank entryValueString or no current candle data leaves the slot false
						// and the saved state untouched.
						if(currentWaitUntilData.isPresent() && StringUtils.isNotBlank(entryValueString)) {
							// Reset the saved deadline when it is missing or the configured candle
							// count changed.
							if(savedWaitUntilData == null || savedWaitUntilData.getOriginalBuyValue() != entryValue) {
								savedWaitUntilData = currentWaitUntilData.get();
								waitUntilDataMap.put(pair + tradeStrategyHolder.getStrategyLabel(), savedWaitUntilData);
							}
							// Candles left, computed as in the buy pass: count minus remaining
							// periods until the saved deadline.
							long currentCandles = ((long)entryValue) - ((savedWaitUntilData.getWaitUtil() - currentWaitUntilData.get().getCurrentOpen())/currentWaitUntilData.get().getPeriod());
							resultBool = currentWaitUntilData.get().getCurrentTime() > savedWaitUntilData.getWaitUtil();
							strategyDataEntity.setCurrentValue(currentCandles);
							strategyDataEntity.setEntryValue(entryValue);
						}
						break;
					}
					case LIQPRICE: {

						if(!pair.equalsIgnoreCase(strategyPair)) {
							String errorMsg = "Indicator does not support strategy_pair";
							if(DisplayThrottle.tryNotifyLogged("INVALIDINDICATORFORDIFPAIR", errorMsg, 1, logger)) {
								EvmeRoService.addNotification(errorMsg);
							}
						}

						resultBool = false;
						// Here the liquidation price comes from the average data, not from the
						// position entity.
						double liquidationPrice = averageCalculator.getLiqPrice().doubleValue();

						/** If the shorting is NOT active and the liq price is ABOVE AVG price ignore */
						if(!EvmeRoService.isShorting() && liquidationPrice > averageCalculator.getAvgPrice().doubleValue()) {
							// A liquidation price on the wrong side of the average for the trade
							// direction is zeroed, which keeps the slot false.
							liquidationPrice = 0;
						} else if(EvmeRoService.isShorting() && liquidationPrice < averageCalculator.getAvgPrice().doubleValue()) {
							liquidationPrice = 0;
						}

						double liqRangeDifference = 0;
						double entryLimitPrice = 0;

						// The distance from the average price is the base for both percentage
						// shifts.
						liqRangeDifference = Math.abs(liquidationPrice - averageCalculator.getAvgPrice().doubleValue());

						// An entry value of 999 means no shift of the liquidation price.
						double liqEntryValue = entryValue == 999 ? 0.0 : entryValue;

						if (liquidationPrice != 0.0) {

							/** Only set if it is not 0 */
							if(entryValueLimit != 0.0) {
								// Example: average 100, liquidation 80, value 10 and limit 5 give
								// a trigger of 82 and a limit price of 81; the limit is computed
								// before the shift.
								entryLimitPrice = liquidationPrice + (liqRangeDifference * (entryValueLimit/100.0));
							}
							if(liqEntryValue != 0.0) {
								liquidationPrice = liquidationPrice + (liqRangeDifference * (liqEntryValue/100.0));
							}

							/** This is default DOWN */
							BuyDirection direction = BuyDirection.DOWN;

							/** If shorting reverse this */
							if (EvmeRoService.isShorting()) {
								direction = BuyDirection.UP;
							}

							// The direction is chosen once here, and the highest bid, not the ask,
							// is compared and stored.
							resultBool = strategyCalculations.evaluateSellCondition(
									NumConverter.toNum(strategyTicker.getHighestBid()), liquidationPrice, entryLimitPrice, tradeStrategyHolder.getStrategy(), direction, tradeStrategyHolder.isHighBand());

							/** Set back to strategy data */
							strategyDataEntity.setCurrentValue(strategyTicker.getHighestBid().doubleValue());
							strategyDataEntity.setEntryValue(liquidationPrice);
						}
						break;
					}

					case CROSSOVER:
					case CROSSUNDER: {

						// The entry value is passed into the indicator calculation, and a
						// calculated value of exactly 1 means the cross happened.
						StrategyCalculationData calculatedData = strategyCalculations.calculateIndicator(tradeStrategyHolder, strategyPair, strategyTicker, tradeStrategyHolder.getOffset(), entryValue, requestId);

						resultBool = calculatedData.getCalculatedValue().equals(NumConverter.toNum(1));
						String extraInfo;
						// Four values are shown when value3 is non-zero, otherwise two values plus
						// the entry.
						if(!BigDecimal.ZERO.equals(calculatedData.getValue3())) {
							extraInfo = String.format(Locale.US,"Result: %s -- F: %s -- S: %s -- PF: %s -- PS: %s", resultBool, calculatedData.getValue1(), calculatedData.getValue2(), calculatedData.getValue3(), calculatedData.getValue4());
						} else {
							extraInfo = String.format(Locale.US,"Result: %s -- F: %s -- PF: %s -- Entry: %s", resultBool, calculatedData.getValue1(), calculatedData.getValue2(), entryValue);
						}
						strategyDataEntity.setExtraInfo(extraInfo);
						strategyDataEntity.setCurrentValue(0);
						strategyDataEntity.setEntryValue(0);
						break;
					}

					case HOLDINGTIME: {

						if(!pair.equalsIgnoreCase(strategyPair)) {
							String errorMsg = "Indicator does not support strategy_pair";
							if(DisplayThrottle.tryNotifyLogged("INVALIDINDICATORFORDIFPAIR", errorMsg, 1, logger)) {
								EvmeRoService.addNotification(errorMsg);
							}
						}

						// The label method chooses which position date the holding time counts
						// from.
						String method = strategyCalculations.getStrategyMethod(tradeStrategyHolder.getStrategyLabel());
						LocalDateTime lastBoughtDate = averageCalculator.getLastBoughtDate();
						/** Override last buy date with firstbought date if the method is firstboughtdate */
						if(StringUtils.equalsIgnoreCase(method, "FIRSTBOUGHTDATE")) {
							// With FIRSTBOUGHTDATE the first bought date is used even when it is
							// null, and a null date makes the slot false below.
							lastBoughtDate = currentPosition.getFirstBoughtDate();
						}
						// Buys before the configured activation time are ignored; the comparison
						// is in UTC epoch seconds.
						if (lastBoughtDate!= null && appPropertiesUtil.getHoldingtimeStrategyActivated() <= lastBoughtDate.toEpochSecond(ZoneOffset.UTC)) {
							// The entry value is in minutes: true when the chosen date lies more
							// than that many minutes in the past.
							resultBool = lastBoughtDate.isBefore(Util.getDateTime().minusMinutes((int) entryValue));
							strategyDataEntity.setCurrentValue(GlobalState.convertSeconds(ChronoUnit.SECONDS.between(lastBoughtDate, Util.getDateTime())));
						} else {
							resultBool = false;
						}
						break;
					}
					case TIMEOFDAY: {

						// Times of day are read as raw sell strings and parsed by Util, as on the
						// buy side.
						String entryTimeOfDay = strategyRunnerHelper.getStrategyReader().getXSellValue(configSection, pair, strategyName, index);
						String entryLimitTimeOfDay = strategyRunnerHelper.getStrategyReader().getXSellValueLimit(configSection, pair, strategyName, index);

						// Missing strings or inconsistent ALL prefixes only raise a throttled
						// notice and make the slot false.
						if(entryTimeOfDay == null || entryLimitTimeOfDay == null) {
							String errorMsg = "BOTH value and value_limit need to be set for TIMEOFDAY strategy";
							if(DisplayThrottle.tryNotifyLogged("INVALITIMEOFDAY", errorMsg, 1, logger)) {
								EvmeRoService.addNotification(errorMsg);
							}
							resultBool = false;
						} else if((entryTimeOfDay.startsWith("ALL") && !entryLimitTimeOfDay.startsWith("ALL")) || (!entryTimeOfDay.startsWith("ALL") && entryLimitTimeOfDay.startsWith("ALL"))) {
							String errorMsg = "BOTH value and value_limit need to start with ALL when using ALL";
							if(DisplayThrottle.tryNotifyLogged("INVALITIMEOFDAY", errorMsg, 1, logger)) {
								EvmeRoService.addNotification(errorMsg);
							}
							resultBool = false;
						} else {
							// The current UTC time is moved to the configured offset before it is
							// converted into a time-of-day number.
							final OffsetDateTime offsetDateTime = Util.getDateTime()
											.atOffset(ZoneOffset.UTC)
											.withOffsetSameInstant(ZoneOffset.ofTotalSeconds(util.getTimeZoneOffset()));

							final int resultTime = Util.parseTimeOfDay(entryTimeOfDay);
							final int resultLimitTime = Util.parseTimeOfDay(entryLimitTimeOfDay);
							final int currentTime = Util.toTimeOfDayNumber(offsetDateTime, entryTimeOfDay.contains("ALL"));
							resultBool = strategyCalculations.evaluateSellCondition(Double.valueOf(currentTime), Double.valueOf(resultTime), Double.valueOf(resultLimitTime), tradeStrategyHolder.getStrategy(), buyDirection, tradeStrategyHolder.isHighBand());
							// Parsed entry, limit and current numbers are stored so the display
							// shows what was compared.
							strategyDataEntity.setEntryValue(resultTime);
							strategyDataEntity.setEntryValueLimit(resultLimitTime);
							strategyDataEntity.setCurrentValue(currentTime);
						}
						break;
					}
					case GAIN:
						// GAIN uses the caller's profit for the base pair, so a different strategy
						// pair only raises the notice.
						if(!pair.equalsIgnoreCase(strategyPair)) {
							String errorMsg = "Indicator does not support strategy_pair";
							if(DisplayThrottle.tryNotifyLogged("INVALIDINDICATORFORDIFPAIR", errorMsg, 1, logger)) {
								EvmeRoService.addNotification(errorMsg);
							}
						}

						/** ADD THE REBUY REVERSAL GAIN PROFIT TO THE EXIT PERCENTAGE */
						double exitPercentage = entryValue;
						// Example: entry 2 and a rebuy reversal gain of 1.5 give an exit level of
						// 3.5; without a rebuy entry for the pair it stays 2.
						if(reversalPositionEntityMap.containsKey(BuyMode.REBUY + "-" + pair)) {
							exitPercentage += reversalPositionEntityMap.get(BuyMode.REBUY + "-" + pair).getReversalGainProfit();
						}

						// True when profit has reached the exit level.
						resultBool = currentProfitPercentage >= exitPercentage;
						if(resultBool && entryValueLimit != 0.0) {
							// A non-zero limit acts as an upper bound: profit 4 with limit 5 stays
							// true, with limit 3 it becomes false.
							resultBool = currentProfitPercentage < entryValueLimit;
						}
						strategyDataEntity.setEntryValue(exitPercentage);
						strategyDataEntity.setCurrentValue(currentProfitPercentage);
						break;
					// Types not handled on the sell side are always false.
					default:
						resultBool = false;
				}

				// The result is recorded on the entity, appended to the caller's list and mirrored
				// into the three maps under the slot name.
				strategyDataEntity.setStrategyResult(resultBool);
				strategyData.add(strategyDataEntity);
				strategyCurrentValueMap.put(strategyName, strategyDataEntity.getRawCurrentValue());
				strategyEntryMap.put(strategyName, strategyDataEntity.getEntryValue());
				strategyResultsMap.put(strategyName, resultBool);
			}
		}

        /* SHALL WE CALCULATE PERCENTAGE AS WELL WHEN USING COINBASEPRO */
		if(EvmeRoService.getActiveExchange().equals(Exchanges.COINBASEPRO)) {
			// Same change-percentage fill as in the buy pass: the indicator value divided by 100
			// is stored on the caller's ticker.
			final double val = strategyCalculations.getIndicatorValue(StrategyType.CHANGEPERCENTAGE.name(), pair, 0, requestId).doubleValue();
			ticker.setPercentChange(BigDecimal.valueOf(NumberUtil.finiteOrZero(val) / 100D));
		}

		// Called only after every lookup tagged with requestId for this sell pass.
		repositoryService.finishRequest(requestId, true);

		// Only signals and the disable flag are returned; per-slot results are available through
		// the maps and list.
		return new GlobalStrategySellResult(signalStrategies, disableSelling);
	}

	/**
	 * Publishes every non-blank formula for this prefix and section into GlobalState, each one
	 * wrapped in parentheses, under its F-key and under its upper-cased label when that label is
	 * valid.
	 */
	public void registerFormulaStrategyValues(final String prefix,
											  final ConfigSection configSection) {
		// Keys are ordered longest first, and keys of equal length in reverse alphabetical order,
		// so anything walking the map meets a longer key before any shorter one it might contain.
		// Labels have at least 3 characters and therefore come before the 2-character F-keys.
		final Map<String, String> strategyLabelFormulaMap =
				new TreeMap<>(Comparator
						.comparingInt(String::length)
						.thenComparing(s -> s)
						.reversed());
		// Letters run in EvmeRoService.strategyLetters order, so if two letters share a label, the
		// later letter's formula replaces the earlier one.
		for (char letter : EvmeRoService.strategyLetters) {
			final String strategyLetter = letter + "";
			// Slots with a blank formula contribute neither an F-key nor a label.
			if(!StringUtils.isBlank(strategyRunnerHelper.getStrategyReader().getXFormula(configSection, prefix, strategyLetter))) {
				final String strategyLabel = strategyRunnerHelper.getStrategyReader().getXFormulaLabel(configSection, prefix, strategyLetter);
				final String formula = strategyRunnerHelper.getStrategyReader().getXFormula(configSection, prefix, strategyLetter);

				/** ADD THE FORMULA UNDER ITS F KEY AND, IF IT HAS ONE, UNDER ITS LABEL */
				strategyLabelFormulaMap.put("F" + strategyLetter, "(" + formula + ")");
				// A blank label adds no second key; a label shorter than 3 characters is only
				// reported through a throttled notice and is left out.
				if(StringUtils.isNotBlank(strategyLabel)) {
					if(strategyLabel.length() < 3) {
						String errorMsg = String.format(Locale.US,"Formula label name %s is too short, min 3 characters required", strategyLabel);
						if(DisplayThrottle.tryNotifyLogged("INVALIDFORMULALABEL", errorMsg, 5, logger)) {
							EvmeRoService.addNotification(errorMsg);
						}
					} else {
						// Labels are upper-cased with Locale.ROOT, so the key does not depend on
						// the default locale.
						strategyLabelFormulaMap.put(strategyLabel.toUpperCase(Locale.ROOT), "(" + formula + ")");
					}
				}
			}
		}
		// The whole map replaces any earlier one stored under prefix + section name, so formulas
		// removed from the configuration disappear on the next call.
		GlobalState.formulaStrategyValues.put(prefix + configSection.name(), strategyLabelFormulaMap);
	}
}
