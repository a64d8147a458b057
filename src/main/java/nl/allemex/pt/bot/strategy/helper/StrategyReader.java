/*
 * Turns raw trading settings into the numbers, flags, enums, lists and strategy holders the bot
 * uses. Each setting is read from ConfigKey for a section, a pair and, where it applies, a buy or
 * sell count. Plain values pass through normalizeValue, which strips percent signs, turns commas
 * into dots and uppercases, and are then parsed with a fallback such as 0. Any other non-blank
 * value is treated as a formula and sent to StrategyCalculations by evaluateFormulaValue or
 * evaluateFormulaBoolean. Each of those calls first removes a DYN- entry in
 * GlobalState.dynamicValuesDataMap, keyed by pair, section, side and setting, and writes it back
 * only when the formula gives a result of the expected kind. Cost settings ending in % are scaled
 * against available balance plus Util's total current value, and several getters also depend on
 * the exchange, test-mode and leverage flags that EvmeRoService reports.
 */
package nl.allemex.pt.bot.strategy.helper;

import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.BigDecimalUtil;
import com.evmero.data.utils.LogUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.models.ExpressionResult;
import nl.allemex.pt.models.TradeStrategyHolder;
import nl.allemex.pt.models.configs.CostConfig;
import nl.allemex.pt.models.configs.VolumeFilter;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.BigDecimalRangeUtil;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.NumberUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.BuyDirection;
import nl.allemex.pt.utils.types.ConfigKey;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.StopLossMode;
import nl.allemex.pt.utils.types.StrategyType;
import nl.allemex.pt.utils.types.ValueKind;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * A Spring bean built through its only constructor. Its fields are set once there; the only thing
 * these methods record is the DYN- detail entries in GlobalState.dynamicValuesDataMap.
 */
@Component
public class StrategyReader {
	private static final Logger log = LogManager.getLogger(StrategyReader.class);
	/**
	 * This instance is used only to fetch the order book in isSellWallDetected; every other
	 * EvmeRoService call in this class is static.
	 */
	private final EvmeRoService evmeRoService;

	/**
	 * Evaluates every setting value that is neither blank nor a plain number. evaluateExpression
	 * calls either its global or its per-pair entry point, depending on the side.
	 */
	private StrategyCalculations strategyCalculations;
	/**
	 * Supplies the total current value excluding balance, which is added to the available balance
	 * before any percentage cost is applied.
	 */
	private final Util util;

	public StrategyReader(EvmeRoService evmeRoService, StrategyCalculations strategyCalculations, Util util) {
		this.util = util;
		this.strategyCalculations = strategyCalculations;
		this.evmeRoService = evmeRoService;
	}

	/**
	 * Get an integer from a provided string.
	 * If unable to parse 0 will be returned
	 */
	public static int parseIntOrZero(String input) {
		// The input is not normalized, so "5%", "1,0" or " 5" all give 0, as do null and blank.
		return NumberUtils.toInt(input, 0);
	}

	public static double parseDoubleOrZero(String input) {
		// Unlike parseIntOrZero, the input goes through normalizeValue first, so "2,5%" reads as
		// 2.5. Null, blank and unparsable input give 0.
		return parseDouble(input, 0);
	}

	private static double parseDouble(String input, double defaultReturn) {
		// The default is returned for null, blank or unparsable text once normalized. For example,
		// parseDouble("abc", 999) gives 999.
		return NumberUtils.toDouble(normalizeValue(input), defaultReturn);
	}

	/**
	 * Cleans a setting value so that NumberUtils can parse it and so that formulas reach the
	 * evaluator in one uppercase form. Null and blank values are returned unchanged.
	 */
	private static String normalizeValue(String value) {
		if (StringUtils.isNotBlank(value)) {
			// The check is on the trimmed value, but replace then removes every % in the string,
			// not just the last one. So "1%:2%" becomes "1:2".
			if (value.trim().endsWith("%")) {
				value = value.replace("%", "");
			}
			// Handles colon-separated lists in which only some parts end in %. For example, "2%:3"
			// splits into "2%" and "3" and is rejoined as "2:3". A part whose % is not at its end
			// keeps it.
			if (value.split(":").length > 1) {
				String[] values = value.split(":");
				List<String> convertedValues = new ArrayList<>();
				for (String item : values) {
					if (item.trim().endsWith("%")) {
						item = item.replace("%", "");
					}
					convertedValues.add(item);
				}
				value = String.join(":", convertedValues);
			}
			// Lets a decimal comma parse, so "1,5" becomes "1.5". Any comma inside a formula also
			// becomes a dot before evaluation.
			value = value.replace(",", ".");
			// Locale.ROOT keeps the case mapping the same on every default locale. Without it,
			// letters such as i could map differently under some locales.
			value = value.toUpperCase(Locale.ROOT);
		}
		return value;
	}

	public double getCombinedCancelPending(ConfigSection section, String pair) {
		String formula = ConfigKey.COMBINED_CANCEL_PENDING_TRIGGER.getValueWithoutDefault(section, pair);
		// Evaluated on the PENDING side with scale 2. An unset value and a failed formula both
		// give 0.
		return evaluateValue(section, pair, "PENDING", formula, "CANCELCOMBINE", 2, 0);
	}

	public double getCancelPendingTrigger(ConfigSection section, String pair) {
		String formula = ConfigKey.CANCEL_PENDING_TRIGGER.getValueWithoutDefault(section, pair);
		return evaluateValue(section, pair, "PENDING", formula, "CANCELTRIGGER", 2, 0);
	}

	public double getPendingGainPercentage(ConfigSection section, String pair) {
		String formula = ConfigKey.PENDING_GAIN_PERCENTAGE.getValueWithoutDefault(section, pair);
		// Read per pair only, without a default, and evaluated on the SELL side. Unset gives 0.
		return evaluateValue(section, pair, "SELL", formula, "PENDINGGAIN", 2, 0);
	}

	public boolean isCancelPendingPreventBalanceMerge(ConfigSection section, String pair) {
		String formula = ConfigKey.CANCEL_PENDING_PREVENT_BALANCE_MERGE.getValueWithoutDefault(section, pair);

		// No formula support here: only the text "true" in any case gives true, and unset gives
		// false.
		return Boolean.parseBoolean(formula);
	}

	public String getStopLossTrigger(ConfigSection section, String pair, int buyTimes) {
		// Read per buy count. The normalized string is returned rather than a number, so "-5%"
		// comes back as "-5" and "1%:2%" as "1:2". Unset becomes "0".
		String stopLossTrigger = ConfigKey.STOP_LOSS_TRIGGER.getValueForIndex(section, pair, buyTimes);
		if (stopLossTrigger == null) {
			stopLossTrigger = "0";
		}
		return normalizeValue(stopLossTrigger);
	}

	public String getTrailingStopLossTrigger(ConfigSection section, String pair, int buyTimes) {
		// Same handling as getStopLossTrigger: unset becomes "0", otherwise the normalized text is
		// returned for the caller to interpret.
		String trailingStopLossTrigger = ConfigKey.TRAILING_STOP_LOSS_TRIGGER.getValueForIndex(section, pair, buyTimes);
		if (trailingStopLossTrigger == null) {
			trailingStopLossTrigger = "0";
		}
		return normalizeValue(trailingStopLossTrigger);
	}

	public double getTrailingStopLossTriggerArm(ConfigSection section, String pair, int buyTimes) {
		String formula = ConfigKey.TRAILING_STOP_LOSS_TRIGGER_ARM.getValueForIndex(section, pair, buyTimes);
		// Evaluated with returnNanOnError set. An unset value gives 0, but a formula that does not
		// produce a number gives NaN, so callers can tell a failed formula from a zero.
		return evaluateFormulaValue(section, pair, "SELL", formula, "TSLARM", 2, 0, true);
	}

	@Deprecated
	public double getLegacyStopValueA(ConfigSection section, String pair, int buyTimes) {
		// Kept only for callers. It ignores every argument and always returns 0.
		return 0;
	}

	@Deprecated
	public double getLegacyStopValueB(ConfigSection section, String pair, int buyTimes) {
		// Kept only for callers. It ignores every argument and always returns 0.
		return 0;
	}

	public double getMaxProfit(ConfigSection section, String pair, int buyTimes) {
		String formula = ConfigKey.MAX_PROFIT.getValueForIndex(section, pair, buyTimes);
		// Math.abs makes the sign irrelevant, so both "10" and "-10" give 10. Unset or a failed
		// formula gives 0.
		return Math.abs(evaluateValue(section, pair, "SELL", formula, "MAXPROFIT", 2, 0.0));
	}

	public double getPriceRiseTrigger(ConfigSection section) {
		// Read at section level with no pair, and not evaluated as a formula. So "2%" gives 2, and
		// a formula gives 0.
		String value = ConfigKey.PRICE_RISE_TRIGGER.getValue(section);
		return parseDoubleOrZero(value);
	}

	public double getPriceDropTrigger(ConfigSection section) {
		String value = ConfigKey.PRICE_DROP_TRIGGER.getValue(section);
		// Section-level plain number. Text that is not a number gives 0.
		return parseDoubleOrZero(value);
	}

	public double getPriceDropRecoverTrigger(ConfigSection section) {
		// Section-level plain number. Text that is not a number gives 0.
		String value = ConfigKey.PRICE_DROP_RECOVER_TRIGGER.getValue(section);
		return parseDoubleOrZero(value);
	}

	public double getPriceRiseRecoverTrigger(ConfigSection section) {
		// Section-level plain number. Text that is not a number gives 0.
		String value = ConfigKey.PRICE_RISE_RECOVER_TRIGGER.getValue(section);
		return parseDoubleOrZero(value);
	}

	public int getConsecutiveBuyTrigger(ConfigSection section) {
		// Parsed without normalization, so a decimal such as "3.5" gives 0 instead of 3.
		final String buyTrigger = ConfigKey.CONSECUTIVE_BUY_TRIGGER.getValue(section);
		return parseIntOrZero(buyTrigger);
	}

	public int getConsecutiveSellTrigger(ConfigSection section) {
		final String sellTrigger = ConfigKey.CONSECUTIVE_SELL_TRIGGER.getValue(section);
		return parseIntOrZero(sellTrigger);
	}

	public int getConsecutiveStopLossTrigger(ConfigSection section) {
		// Parsed without normalization. A non-integer gives 0.
		final String stopLossTrigger = ConfigKey.CONSECUTIVE_STOP_LOSS_TRIGGER.getValue(section);
		return parseIntOrZero(stopLossTrigger);
	}

	public int getConsecutiveStopLossTimeout(ConfigSection section) {
		// Parsed without normalization. A non-integer gives 0.
		final String stopLossTimeout = ConfigKey.CONSECUTIVE_STOP_LOSS_TIMEOUT.getValue(section);
		return parseIntOrZero(stopLossTimeout);
	}

	public double getFormulaValue(ConfigSection section, String pair, String side, int buyTimes) {
		// The raw X_BUY_VALUE for the label and buy count is parsed here, not evaluated as a
		// formula.
		String readValue = getXBuyValue(section, pair, side, buyTimes);
		if (readValue == null) {
			// -999 marks an absent X_BUY_VALUE. A value that is present but unparsable gives 0, so
			// callers can tell the two cases apart.
			return -999;
		}
		return parseDoubleOrZero(readValue);
	}

	public double getNormalizedFormulaValue(ConfigSection section, String pair, String side, int buyTimes) {
		// Reads the X_BUY_VALUE_LIMIT entry instead. Absent and unparsable both give 0.
		String readValue = getXBuyValueLimit(section, pair, side, buyTimes);
		return parseDoubleOrZero(readValue);
	}

	/**
	 * Get buper percentage or 100% on error of not found
	 *
	 * @param pair segment
	 * @param buyTimes       value
	 * @return the buyPercentage
	 */
	public double getBuyPercentage(String pair, int buyTimes) {
		// Always read from the DCA section. The default of 100 applies only when the value is
		// unset or blank; a formula that fails gives 0.
		String formula = ConfigKey.BUY_PERCENTAGE.getValueForIndex(ConfigSection.DCA, pair, buyTimes);
		return evaluateValue(ConfigSection.DCA, pair, "BUY", formula, "BUYPERCENTAGE", 2, 100);
	}

	public double getBuyCost(String pair, int buyTimes, double availableBuyBalance, CostConfig buyCostConfig) {
		// A missing config, or one whose value is 0, is replaced by a fresh read. So a caller
		// cannot force a zero cost by passing a zero config.
		if (buyCostConfig == null || buyCostConfig.getValue() == 0) {
			buyCostConfig = getBuyCostConfig(pair, buyTimes);
		}
		double buyCost = buyCostConfig.getValue();
		// For a percentage, the cost is that share of available balance plus the total value of
		// current holdings. For example, available 200, total 800 and 5% give (200 + 800) * 5 /
		// 100 = 50.
		if (buyCostConfig.isPercentage()) {
			double totalValue = util.getTotalCurrentValueExBalance();
			// A percentage of 0 or less skips the scaling and keeps the raw value. No DYN detail
			// is written in that case.
			if (buyCostConfig.getValue() > 0) {
				buyCost = Util.roundToNineDecimalsPrimitive(((availableBuyBalance + totalValue) * buyCostConfig.getValue()) / 100);
				// Rewrites the BUYCOST entry that getBuyCostConfig's evaluation may have placed
				// under the same DCA/BUY key, adding the computed cost and the percentage. Nothing
				// is stored when the formula was a plain number.
				storeDynamicValueDetails(ConfigSection.DCA, pair, "BUY", buyCostConfig.getFormula(), "BUYCOST", 4, buyCostConfig.getValue(), buyCost);
			}
		}
		return NumberUtil.finiteOrZero(buyCost);
	}

	public CostConfig getBuyCostConfig(String pair, int buyTimes) {
		String formula = ConfigKey.BUY_COST.getValueForIndex(ConfigSection.DCA, pair, buyTimes);
		CostConfig costConfig;
		// The % check is on the untrimmed string, so a trailing space keeps the value absolute.
		// Util.replaceLast removes only the final %, and the rest is evaluated as a number or a
		// formula.
		if (formula != null && formula.endsWith("%")) {
			formula = Util.replaceLast(formula, "%", "");
			double buyCost = evaluateValue(ConfigSection.DCA, pair, "BUY", formula, "BUYCOST", 4, 0);
			// The stripped text is kept as the formula so that storeDynamicValueDetails can later
			// show it with a % appended.
			costConfig = new CostConfig(buyCost, true, formula);
		} else {
			double buyCost = evaluateValue(ConfigSection.DCA, pair, "BUY", formula, "BUYCOST", 4, 0);
			costConfig = new CostConfig(buyCost, false, formula);
		}
		return costConfig;
	}

	public double getMaxCost(String pair, int buyTimes, double availableBuyBalance) {
		// Unlike getBuyCost and getInitialCost, this always reads the config fresh; no config can
		// be passed in.
		CostConfig maxCostConfig = getMaxCostConfig(pair, buyTimes);
		double maxBalance = maxCostConfig.getValue();
		if (maxCostConfig.isPercentage()) {
			double totalValue = util.getTotalCurrentValueExBalance();
			if (maxCostConfig.getValue() > 0) {
				// Example: available 100, total 900 and 20% give (100 + 900) * 20 / 100 = 200. The
				// result is rounded to nine decimals.
				maxBalance = Util.roundToNineDecimalsPrimitive(((availableBuyBalance + totalValue) * maxCostConfig.getValue())/100);
				storeDynamicValueDetails(ConfigSection.DCA, pair, "BUY", maxCostConfig.getFormula(), "MAXCOST", 4, maxCostConfig.getValue(), maxBalance);
			}
		}
		return maxBalance;
	}

	public double getInitialCost(String pair, double availableBuyBalance, CostConfig initialCostConfig) {
		// As in getBuyCost, a null or zero config is re-read from the pairs section.
		if (initialCostConfig == null || initialCostConfig.getValue() == 0) {
			initialCostConfig = getInitialCostConfig(pair);
		}
		double initialBalance = initialCostConfig.getValue();
		if (initialCostConfig.isPercentage()) {
			double totalValue = util.getTotalCurrentValueExBalance();
			if (initialCostConfig.getValue() > 0) {
				initialBalance = Util.roundToNineDecimalsPrimitive(((availableBuyBalance + totalValue) * initialCostConfig.getValue())/100);
				// If the scaled amount is a little more than what is available, it is lowered to
				// the available balance. For example, available 80, total 20 and 90% give 90; 80 /
				// 90 is about 0.89, which is above 0.7, so 80 is used. With available 50, 50 / 90
				// is about 0.56, and 90 stays.
				if (availableBuyBalance < initialBalance && availableBuyBalance/initialBalance > 0.7) {
					initialBalance = Math.min(availableBuyBalance, initialBalance);
				}
				// Recorded under the PAIRS section key, matching where getInitialCostConfig
				// evaluates INITIALCOST.
				storeDynamicValueDetails(ConfigSection.PAIRS, pair, "BUY", initialCostConfig.getFormula(), "INITIALCOST", 4, initialCostConfig.getValue(), initialBalance);
			}
		}

		// A positive max initial cost caps the result. A max of 0 or less leaves the initial cost
		// uncapped.
		double maxInitialCost = getMaxInitialCost(pair, availableBuyBalance);
		if (maxInitialCost > 0) {
			initialBalance = Math.min(initialBalance, maxInitialCost);
		}
		return initialBalance;
	}

	public CostConfig getKeepBalanceConfig(ConfigSection section) {
		CostConfig keepBalanceConfig;
		String value = ConfigKey.KEEP_BALANCE.getValue(section);
		// Same % handling as the cost configs, but the value is only parsed, never evaluated as a
		// formula.
		if (value != null && value.endsWith("%")) {
			value = Util.replaceLast(value, "%", "");
			double keepBalance = parseDoubleOrZero(value);
			keepBalanceConfig = new CostConfig(keepBalance, true, value);
		} else {
			double keepBalance = parseDoubleOrZero(value);
			keepBalanceConfig = new CostConfig(keepBalance, false, value);
		}
		return keepBalanceConfig;
	}

	public double getKeepBalance(ConfigSection section, double availableBuyBalance) {
		CostConfig keepBalanceConfig = getKeepBalanceConfig(section);
		double keepBalanceCost = keepBalanceConfig.getValue();
		if (keepBalanceConfig.isPercentage()) {
			double totalValue = util.getTotalCurrentValueExBalance();
			// There is no check for a positive value, so any percentage is scaled, and no DYN
			// detail is written. Example: available 500, total 500 and 10% give 100.
			keepBalanceCost = Util.roundToNineDecimals((availableBuyBalance + totalValue) * keepBalanceConfig.getValue() / 100);
		}
		return keepBalanceCost;
	}

	public double getPendingOrderPriceDrop(ConfigSection section, String pair) {
		final String formula = ConfigKey.PENDING_ORDER_PRICE_DROP_TRIGGER.getValueWithoutDefault(section, pair);
		// Always zero or negative: both "3" and "-3" give -3. Unset gives 0.
		return Math.abs(evaluateValue(section, pair, "SELL", formula, "PENDINGPRICEDROP", 2, 0)) * -1;
	}

	public double getTakeProfitPercentage(ConfigSection section, String pair, int buyTimes) {
		String formula = ConfigKey.TAKE_PROFIT_PERCENTAGE.getValueForIndex(section, pair, buyTimes);
		// Take-profit settings are evaluated per buy count on the SELL side. Unset or a failed
		// formula gives 0.
		return evaluateValue(section, pair, "SELL", formula, "TPP", 2, 0);
	}

	public double getTakeProfitResetPercentageMove(ConfigSection section, String pair, int buyTimes) {
		String formula = ConfigKey.TAKE_PROFIT_RESET_PERCENTAGE_MOVE.getValueForIndex(section, pair, buyTimes);
		return evaluateValue(section, pair, "SELL", formula, "TPPRESET", 2, 0);
	}

	public double getTakeProfitSafetyArm(ConfigSection section, String pair, int buyTimes) {
		String formula = ConfigKey.TAKE_PROFIT_SAFETY_ARM.getValueForIndex(section, pair, buyTimes);
		return evaluateValue(section, pair, "SELL", formula, "TPSARM", 2, 0);
	}

	public double getTakeProfitSafetyFire(ConfigSection section, String pair, int buyTimes) {
		String formula = ConfigKey.TAKE_PROFIT_SAFETY_FIRE.getValueForIndex(section, pair, buyTimes);
		return evaluateValue(section, pair, "SELL", formula, "TPSFIRE", 2, 0);
	}

	public String getSoxTakeProfitTarget(ConfigSection section, String pair, int buyTimes, int soxId) {
		// Looked up by buy count and sox id. Only the normalized text is returned, and it may be
		// null when unset, because normalizeValue passes null through.
		String soxTakeProfitTarget = ConfigKey.SOX_TAKE_PROFIT_TARGET.getValueForIndexAndBuyTimes(section, pair, buyTimes, soxId);
		soxTakeProfitTarget = normalizeValue(soxTakeProfitTarget);
		return soxTakeProfitTarget;
	}

	public double getSoxTakeProfitPortion(ConfigSection section, String pair, int buyTimes, int soxId) {
		String formula = ConfigKey.SOX_TAKE_PROFIT_PORTION.getValueForIndexAndBuyTimes(section, pair, buyTimes, soxId);
		// Evaluated on the SELL side. Unset or a failed formula gives 0.
		return evaluateValue(section, pair, "SELL", formula, "SOXTPPORTION", 2, 0);
	}

	public String getSoxStopLossTrigger(ConfigSection section, String pair, int buyTimes, int soxId) {
		String soxStopLossTrigger = ConfigKey.SOX_STOP_LOSS_TRIGGER.getValueForIndexAndBuyTimes(section, pair, buyTimes, soxId);
		soxStopLossTrigger = normalizeValue(soxStopLossTrigger);
		return soxStopLossTrigger;
	}

	public double getSoxStopLossPortion(ConfigSection section, String pair, int buyTimes, int soxId) {
		String formula = ConfigKey.SOX_STOP_LOSS_PORTION.getValueForIndexAndBuyTimes(section, pair, buyTimes, soxId);
		return evaluateValue(section, pair, "SELL", formula, "SOXSLPORTION", 2, 0);
	}

	public double getFormulaValueWithDefault(ConfigSection section, String pair, String side, int buyTimes) {
		String readValue = getXSellValue(section, pair, side, buyTimes);
		// Absent or unparsable X_SELL_VALUE text gives 999.
		return parseDouble(readValue, 999);
	}

	public double getSecondaryFormulaValue(ConfigSection section, String pair, String side, int buyTimes) {
		String readValue = getXSellValueLimit(section, pair, side, buyTimes);
		// An absent X_SELL_VALUE_LIMIT gives 0, the same as an unparsable one.
		if (readValue == null) {
			return 0;
		}
		return parseDoubleOrZero(readValue);
	}

	public double getMinBuyPrice(String pair) {
		// Read only from the pairs section, per pair and without a default. Unset gives 0.
		final String minBuyPrice = ConfigKey.MIN_BUY_PRICE.getValueWithoutDefault(ConfigSection.PAIRS, pair);
		return parseDoubleOrZero(minBuyPrice);
	}

	public double getMaxBuySpread(ConfigSection section, String pair, int buyTimes) {
		final String maxBuySpread = ConfigKey.MAX_BUY_SPREAD.getValueForIndex(section, pair, buyTimes);
		// Plain normalized number, not a formula. Unset gives 0.
		return parseDoubleOrZero(maxBuySpread);
	}

	public double getMinBuySpread(ConfigSection section, String pair, int buyTimes) {
		final String minBuySpread = ConfigKey.MIN_BUY_SPREAD.getValueForIndex(section, pair, buyTimes);
		return parseDoubleOrZero(minBuySpread);
	}

	public int getStopLossTimeout(ConfigSection section, String pair, int buyTimes) {
		String value = ConfigKey.STOP_LOSS_TIMEOUT.getValueForIndex(section, pair, buyTimes);
		// Not normalized. Non-integer text gives 0, and Math.abs drops any sign.
		return Math.abs(NumberUtils.toInt(value));
	}

	public int getBuyTimeout(ConfigSection section, String pair, int buyTimes) {
		String formula = ConfigKey.BUY_TIMEOUT.getValueForIndex(section, pair, buyTimes);
		// The evaluated value is cast to int, which truncates toward zero, and the sign is then
		// dropped. For example, -2.7 gives 2. Scale 0 affects only the DYN display.
		return Math.abs((int)evaluateValue(section, pair, "BUY", formula, "BUYTIMEOUT", 0, 0));
	}

	public int getBuyTimeoutAfterSell(ConfigSection section, String pair, int buyTimes) {
		String formula = ConfigKey.BUY_TIMEOUT_AFTER_SELL.getValueForIndex(section, pair, buyTimes);
		// Same truncate-then-abs rule as getBuyTimeout, recorded under the BUYTIMEOUTAS tag.
		return Math.abs((int)evaluateValue(section, pair, "BUY", formula, "BUYTIMEOUTAS", 0, 0));
	}

	public int getBuyTimeoutAfterNegativeSell(ConfigSection section, String pair, int buyTimes) {
		String timeout = ConfigKey.BUY_TIMEOUT_AFTER_NEGATIVE_SELL.getValueForIndex(section, pair, buyTimes);
		// Same truncate-then-abs rule, recorded under the BUYTIMEOUTANS tag.
		return Math.abs((int)evaluateValue(section, pair, "BUY", timeout, "BUYTIMEOUTANS", 0, 0));
	}

	public int getPendingOrderWaitTime(ConfigSection section, String pair) {
		final String pendingTimeout = ConfigKey.PENDING_ORDER_WAIT_TIME.getValueWithoutDefault(section, pair);
		// Integer only. Decimals, percent signs and formulas give 0.
		return parseIntOrZero(pendingTimeout);
	}

	public int getTakeProfitWaitTime(ConfigSection section, String pair, int buyTimes) {
		final String takeProfitWaitTime = ConfigKey.TAKE_PROFIT_WAIT_TIME.getValueForIndex(section, pair, buyTimes);
		// Integer only, read per buy count.
		return parseIntOrZero(takeProfitWaitTime);
	}

	public int getMaxTradingPairs(final ConfigSection section) {
		String formula = ConfigKey.MAX_TRADING_PAIRS.getValue(section);
		// Evaluated as a global formula under the pair name ALL, then truncated to an int. Unset
		// or a failed formula gives 0.
		return (int)evaluateGlobalValue(section, formula, "MTP", 0, 0);
	}

	public int getMaxTradingPairsBuyTimesStartCount() {
		final String maxTradingPairsBuyTimesStartCount = ConfigKey.MAX_TRADING_PAIRS_BUY_TIMES_START_COUNT.getValue(ConfigSection.DCA);
		// Always read from the DCA section.
		return parseIntOrZero(maxTradingPairsBuyTimesStartCount);
	}

	public int getMaxTradingPairsSoftCap(final ConfigSection section) {
		String formula = ConfigKey.MAX_TRADING_PAIRS_SOFT_CAP.getValue(section);
		// Global formula truncated to an int. Unset gives 0.
		return (int)evaluateGlobalValue(section, formula, "MTPSC", 0, 0);
	}

	public double getMaxTradingPairsSoftCapIgnoreProfit(final ConfigSection section) {
		String formula = ConfigKey.MAX_TRADING_PAIRS_SOFT_CAP_IGNORE_PROFIT.getValue(section);
		// Global formula keeping two decimals for the DYN display.
		return evaluateGlobalValue(section, formula, "MTPSCIP", 2, 0);
	}

	public boolean isMaxTradingPairsSoftCapIgnoreArmed(final ConfigSection section) {
		String value = ConfigKey.MAX_TRADING_PAIRS_SOFT_CAP_IGNORE_ARMED.getValue(section);
		// Only "true" in any case gives true. Unset gives false.
		return Boolean.parseBoolean(value);
	}

	public double getMaxTradingPairsIgnoreProfit() {
		String formula = ConfigKey.MAX_TRADING_PAIRS_IGNORE_PROFIT.getValue(ConfigSection.DCA);
		// Always read from the DCA section and evaluated as a global formula.
		return evaluateGlobalValue(ConfigSection.DCA, formula, "MTPIP", 2, 0);
	}

	/**
	 * Get MAX_TRADING_PAIRS_IGNORE_ARMED from config
	 *
	 * @return true or false
	 */
	public boolean isMaxTradingPairsIgnoreArmed() {
		final String maxTradingPairsIgnoreArmed = ConfigKey.MAX_TRADING_PAIRS_IGNORE_ARMED.getValue(ConfigSection.DCA);
		return Boolean.parseBoolean(maxTradingPairsIgnoreArmed);
	}

	public Map<Integer, Integer> getLevelXMaxTradingPairs() {
		// Map<LevelX, MTP>
		Map<Integer, Integer> levelXMaxTradingPairsMap = new ConcurrentHashMap<>();
		// Always fills exactly the levels 1 to 100. A level that is unset or holds a non-integer
		// maps to 9999, so callers can look up any of those levels without a null check.
		for (int levelX = 1; levelX <= 100; levelX++) {
			// No pair is passed, so only section-wide level values are read here.
			String levelXMaxTradingPairs = ConfigKey.LEVELX_MAX_TRADING_PAIRS.getValueForIndexAndBuyTimes(ConfigSection.DCA, null, levelX, 0);
			levelXMaxTradingPairsMap.put(levelX, NumberUtils.toInt(levelXMaxTradingPairs, 9999));
		}
		return levelXMaxTradingPairsMap;
	}

	/**
	 * Get Include Pending in MTP
	 *
	 * @return true or false
	 */
	public boolean isMaxTradingPairsIncludePending() {
		final String maxTradingPairsIncludePending = ConfigKey.MAX_TRADING_PAIRS_INCLUDE_PENDING.getValue(ConfigSection.PAIRS);
		return Boolean.parseBoolean(maxTradingPairsIncludePending);
	}

	public List<String> getMaxTradingPairsIgnoreList(ConfigSection section) {
		String mtpIgnoreListString = ConfigKey.MAX_TRADING_PAIRS_IGNORE.getValue(section);

		// An unset value gives an immutable empty list. Note that an empty string instead gives a
		// list holding one empty entry, because split returns the whole string.
		if (mtpIgnoreListString == null) {
			return Collections.emptyList();
		}

		// Entries are trimmed but keep their case and are not checked against any pair.
		return Arrays.stream(mtpIgnoreListString.split(","))
				.map(String::trim).collect(Collectors.toList());
	}

	public List<String> getTradingPairsBuyPriority(ConfigSection section) {
		// On OANDA no buy priority is used, whatever the setting says.
		if (EvmeRoService.getActiveExchange().equals(Exchanges.OANDA)) return Collections.emptyList();
		String buyPriorityListString = ConfigKey.TRADING_PAIRS_BUY_PRIORITY.getValue(section);
		if (buyPriorityListString == null) {
			return Collections.emptyList();
		}
		// Comma-separated and trimmed. The order of the setting is kept.
		return Arrays.stream(buyPriorityListString.split(",")).map(String::trim).collect(Collectors.toList());
	}

	/**
	 * Number of buy times after wich the bot will stop trying to buy
	 */
	public int getMaxBuyTimes(String currencyPair) {
		final String maxBuyTimes = ConfigKey.MAX_BUY_TIMES.getValueWithoutDefault(ConfigSection.DCA, currencyPair);
		// Read from the DCA section per pair. An unset or non-integer value gives 0.
		return parseIntOrZero(maxBuyTimes);
	}

	public String getPriceTriggerPair() {
		// Raw text, which may be null when unset.
		return ConfigKey.PRICE_TRIGGER_PAIR.getValue(ConfigSection.PAIRS);
	}

	public StopLossMode getPriceRiseTriggerAction(ConfigSection section) {
		String priceRiseTriggerAction = "";
		try {
			priceRiseTriggerAction = ConfigKey.PRICE_RISE_TRIGGER_ACTION.getValue(section);
			// Unset falls back to SOM. Enum names are case-sensitive, so "som" throws, gets
			// logged, and also ends in SOM.
			priceRiseTriggerAction = priceRiseTriggerAction == null ? "SOM" : priceRiseTriggerAction;
			return StopLossMode.valueOf(priceRiseTriggerAction);
		} catch (Exception e) {
			log.info("Invalid price rise trigger action {} using SOM instead ", priceRiseTriggerAction);
			return StopLossMode.SOM;
		}
	}

	/**
	 * Get X_STRATEGY in the pairs section.
	 */
	public String getXStrategy(String currencyPair) {
		// Read with an empty second argument and the pair in the label position, as the other
		// X_STRATEGY getters do.
		return ConfigKey.X_STRATEGY.getValueForLetter(ConfigSection.PAIRS, "",  currencyPair, 0);
	}

	/**
	 * Get X_STRATEGY_LABEL in the pairs section.
	 */
	public String getXStrategyLabel(String currencyPair) {
		return ConfigKey.X_STRATEGY_LABEL.getValueForLetter(ConfigSection.PAIRS, "",  currencyPair, 0);
	}

	/**
	 * Get X_STRATEGY_PAIR in the pairs section.
	 */
	public String getXStrategyPair(String currencyPair) {
		return ConfigKey.X_STRATEGY_PAIR.getValueForLetter(ConfigSection.PAIRS, "",  currencyPair, 0);
	}

	/**
	 * Get X_STRATEGY_OFFSET in the pairs section.
	 */
	public int getXStrategyOffset(String currencyPair) {
		String xStrategyOffset = ConfigKey.X_STRATEGY_OFFSET.getValueForLetter(ConfigSection.PAIRS, "",  currencyPair, 0);
		// Unset or non-integer text gives 0.
		return NumberUtils.toInt(xStrategyOffset);
	}

	/**
	 * Get X_FORMULA in the given section.
	 */
	public String getXFormula(ConfigSection section, String currencyPair, String formula) {
		return ConfigKey.X_FORMULA.getValueForLetter(section, currencyPair,  formula, 0);
	}

	/**
	 * Get X_FORMULA_LABEL in the given section.
	 */
	public String getXFormulaLabel(ConfigSection section, String currencyPair, String formula) {
		return ConfigKey.X_FORMULA_LABEL.getValueForLetter(section, currencyPair,  formula, 0);
	}

	/**
	 * Get X_BUY_STRATEGY in the given section.
	 */
	public String getXBuyStrategy(ConfigSection section, String currencyPair, String label, int buyTimes) {
		return ConfigKey.X_BUY_STRATEGY.getValueForLetter(section, currencyPair,  label, buyTimes);
	}

	public String getBuyStrategyFormula(ConfigSection section, String currencyPair, int buyTimes) {
		return ConfigKey.BUY_STRATEGY_FORMULA.getValueForIndex(section, currencyPair, buyTimes);
	}

	public String getBuyStrategyLevelXFormula(ConfigSection section, String currencyPair, int levelX, int buyTimes) {
		return ConfigKey.BUY_STRATEGY_LEVELX_FORMULA.getValueForIndexAndBuyTimes(section, currencyPair, levelX, buyTimes);
	}

	public int getBuyStrategyLevelXTimeout(ConfigSection section, String currencyPair, int levelX, int buyTimes) {
		// An unset or unparsable timeout gives 0; 5 gives 300.
		// *60 cuz the setting is in minutes
		return NumberUtils.toInt(ConfigKey.BUY_STRATEGY_LEVELX_TIMEOUT.getValueForIndexAndBuyTimes(section, currencyPair, levelX, buyTimes)) * 60;
	}

	public String getBuyStrategyLevelXResetFormula(ConfigSection section, String currencyPair, int levelX, int buyTimes) {
		return ConfigKey.BUY_STRATEGY_LEVELX_RESET_FORMULA.getValueForIndexAndBuyTimes(section, currencyPair, levelX, buyTimes);
	}

	/**
	 * Get X_BUY_STRATEGY_LABEL in the given section.
	 */
	public String getXBuyStrategyLabel(ConfigSection section, String currencyPair, String label, int buyTimes) {
		return ConfigKey.X_BUY_STRATEGY_LABEL.getValueForLetter(section, currencyPair,  label, buyTimes);
	}

	/**
	 * Get X_BUY_STRATEGY_PAIR in the given section.
	 */
	public String getXBuyStrategyPair(ConfigSection section, String currencyPair, String label, int buyTimes) {
		return ConfigKey.X_BUY_STRATEGY_PAIR.getValueForLetter(section, currencyPair, label, buyTimes);
	}

	/**
	 * Get X_BUY_STRATEGY_OFFSET in the given section.
	 */
	public int getXBuyStrategyOffset(ConfigSection section, String currencyPair, String label, int buyTimes) {
		String xBuyStrategyOffset = ConfigKey.X_BUY_STRATEGY_OFFSET.getValueForLetter(section, currencyPair,  label, buyTimes);
		// Unset or non-integer text gives 0.
		return NumberUtils.toInt(xBuyStrategyOffset);
	}

	/**
	 * Get X_SELL_STRATEGY in the given section.
	 */
	public String getXSellStrategy(ConfigSection section, String currencyPair, String label, int sellTimes) {
		return ConfigKey.X_SELL_STRATEGY.getValueForLetter(section, currencyPair, label, sellTimes);
	}

	public String getSellStrategyFormula(ConfigSection section, String currencyPair, int sellTimes) {
		return ConfigKey.SELL_STRATEGY_FORMULA.getValueForIndex(section, currencyPair, sellTimes);
	}

	public String getSellStrategyLevelXFormula(ConfigSection section, String currencyPair, int levelX, int sellTimes) {
		return ConfigKey.SELL_STRATEGY_LEVELX_FORMULA.getValueForIndexAndBuyTimes(section, currencyPair, levelX, sellTimes);
	}

	public int getSellStrategyLevelXTimeout(ConfigSection section, String currencyPair, int levelX, int sellTimes) {
		// *60 cuz the setting is in minutes
		return NumberUtils.toInt(ConfigKey.SELL_STRATEGY_LEVELX_TIMEOUT.getValueForIndexAndBuyTimes(section, currencyPair, levelX, sellTimes)) * 60;
	}

	public String getSellStrategyLevelXResetFormula(ConfigSection section, String currencyPair, int levelX, int sellTimes) {
		return ConfigKey.SELL_STRATEGY_LEVELX_RESET_FORMULA.getValueForIndexAndBuyTimes(section, currencyPair, levelX, sellTimes);
	}

	/**
	 * Get X_SELL_STRATEGY_LABEL in the given section.
	 */
	public String getXSellStrategyLabel(ConfigSection section, String currencyPair, String label, int sellTimes) {
		return ConfigKey.X_SELL_STRATEGY_LABEL.getValueForLetter(section, currencyPair, label, sellTimes);
	}

	/**
	 * Get X_SELL_STRATEGY_PAIR in the given section.
	 */
	public String getXSellStrategyPair(ConfigSection section, String currencyPair, String label, int sellTimes) {
		return ConfigKey.X_SELL_STRATEGY_PAIR.getValueForLetter(section, currencyPair, label, sellTimes);
	}

	/**
	 * Get X_SELL_STRATEGY_OFFSET in the given section.
	 */
	public int getXSellStrategyOffset(ConfigSection section, String currencyPair, String label, int sellTimes) {
		String xSellStrategyOffset = ConfigKey.X_SELL_STRATEGY_OFFSET.getValueForLetter(section, currencyPair, label, sellTimes);
		// Unset or non-integer text gives 0.
		return NumberUtils.toInt(xSellStrategyOffset);
	}

	/**
	 * Get DCA_ENABLED in the pairs section.
	 */
	public String getDcaEnabled(String currencyPair) {
		String dcaEnabled = ConfigKey.DCA_ENABLED.getValueWithoutDefault(ConfigSection.PAIRS, currencyPair);
		// An unset value means DCA is off.
		if (dcaEnabled == null) {
			return "false";
		}

		// Anything other than true or false is first tried as a number or numeric formula, for
		// example "3" gives "3.0". If that yields NaN, the same text is evaluated as a boolean
		// formula. Both attempts write under the DCAENABLED tag, so the boolean attempt replaces
		// the numeric one's entry.
		if (!StringUtils.equalsAnyIgnoreCase("false", dcaEnabled) && !StringUtils.equalsAnyIgnoreCase("true", dcaEnabled)) {
			double evaluatedDouble = evaluateFormulaValue(ConfigSection.PAIRS, currencyPair, "SELL", dcaEnabled, "DCAENABLED",  2, 0, true);
			if (Double.isNaN(evaluatedDouble)) {
				return String.valueOf(evaluateFormulaBoolean(ConfigSection.PAIRS, currencyPair, "SELL", dcaEnabled, "DCAENABLED"));
			}
			return String.valueOf(evaluatedDouble);
		}
		// "true" or "false" is returned in whatever case it was written, which parseBoolean
		// accepts.
		return dcaEnabled;
	}

	/**
	 * DCA is enabled for the pair when DCA_ENABLED is true or a non-zero profit trigger.
	 */
	public boolean isDcaEnabled(String currencyPair) {
		String dcaEnabled = getDcaEnabled(currencyPair);
		// A numeric result counts when it is non-zero, so "1.5" is enabled and "0.0" is not. Text
		// that is not a number reads as 0 here, so "false" counts only through parseBoolean.
		return Boolean.parseBoolean(dcaEnabled) || NumberUtils.toDouble(dcaEnabled) != 0;
	}

	/**
	 * Get X_SELL_VALUE in the given section.
	 */
	public String getXSellValue(ConfigSection section, String currencyPair, String label, int sellTimes) {
		return ConfigKey.X_SELL_VALUE.getValueForLetter(section, currencyPair,  label, sellTimes);
	}

	/**
	 * Get X_SELL_VALUE_LIMIT in the given section.
	 */
	public String getXSellValueLimit(ConfigSection section, String currencyPair, String label, int sellTimes) {
		return ConfigKey.X_SELL_VALUE_LIMIT.getValueForLetter(section, currencyPair,  label, sellTimes);
	}

	/**
	 * Get X_BUY_VALUE in the given section.
	 */
	public String getXBuyValue(ConfigSection section, String currencyPair, String label, int buyTimes) {
		return ConfigKey.X_BUY_VALUE.getValueForLetter(section, currencyPair,  label, buyTimes);
	}

	/**
	 * Get X_BUY_VALUE_LIMIT in the given section.
	 */
	public String getXBuyValueLimit(ConfigSection section, String currencyPair, String label, int buyTimes) {
		return ConfigKey.X_BUY_VALUE_LIMIT.getValueForLetter(section, currencyPair,  label, buyTimes);
	}


	/**
	 * How should the bot handle a pricetrigger in the config
	 */
	public StopLossMode getPriceDropTriggerAction(ConfigSection section) {
		String priceDropTriggerAction = "";
		try {
			priceDropTriggerAction = ConfigKey.PRICE_DROP_TRIGGER_ACTION.getValue(section);
			priceDropTriggerAction = priceDropTriggerAction == null ? "SOM" : priceDropTriggerAction;
			return StopLossMode.valueOf(priceDropTriggerAction);
		} catch (Exception e) {
			// Same SOM fallback as getPriceRiseTriggerAction: an unset or unknown name gives SOM.
			log.info("Invalid price dorp trigger action {} using SOM instead ", priceDropTriggerAction);
			return StopLossMode.SOM;
		}
	}

	/**
	 * How should the bot handle a consecutive buy trigger in the config
	 */
	public StopLossMode getConsecutiveBuyTriggerAction(ConfigSection section) {
		String triggerAction = "";
		try {
			triggerAction = ConfigKey.CONSECUTIVE_BUY_TRIGGER_ACTION.getValue(section);
			triggerAction = triggerAction == null ? "SOM" : triggerAction;
			// Unset or a name that does not match exactly gives SOM.
			return StopLossMode.valueOf(triggerAction);
		} catch (Exception e) {
			log.info("Invalid consectuvie buy trigger action {} using SOM instead ", triggerAction);
			return StopLossMode.SOM;
		}
	}

	/**
	 * How should the bot handle a consecutive stops trigger in the config
	 */
	public StopLossMode getConsecutiveStopLossTriggerAction(ConfigSection section) {
		String triggerAction = "";
		try {
			triggerAction = ConfigKey.CONSECUTIVE_STOP_LOSS_TRIGGER_ACTION.getValue(section);
			triggerAction = triggerAction == null ? "SOM" : triggerAction;
			// Unset or a name that does not match exactly gives SOM.
			return StopLossMode.valueOf(triggerAction);
		} catch (Exception e) {
			log.info("Invalid consectuvie stops trigger action {} using SOM instead ", triggerAction);
			return StopLossMode.SOM;
		}
	}

	public BigDecimal getBuyLeverage(final ConfigSection section, final String currencyPair, final int buyTimes) {
		// A positive account-wide leverage in GlobalState overrides every setting.
		if (GlobalState.accountLeverage != null && GlobalState.accountLeverage.doubleValue() > 0) {
			return GlobalState.accountLeverage;
		}
		String inputCurrencyPair = currencyPair;
		if (EvmeRoService.isTestMode() && EvmeRoService.getActiveExchange().equals(Exchanges.FTXFUTURES)) {
			// no per coin leverage in test mode on FTXFUTURES
			inputCurrencyPair = "NO_PER_COIN_LEVERAGE_ALLOWED";
		}
		String buyLeverage = ConfigKey.BUY_LEVERAGE.getValueForIndex(section, inputCurrencyPair, buyTimes);
		// A DCA lookup with no value on a leverage exchange falls back to the pairs section. The
		// recursion stops there because that call is not for DCA.
		if (section.equals(ConfigSection.DCA) && buyLeverage == null && EvmeRoService.isLeverageExchange()) {
			return getBuyLeverage(ConfigSection.PAIRS, inputCurrencyPair, buyTimes);
		}
		if (buyLeverage != null && EvmeRoService.isLeverageExchange()) {
			// A configured leverage of 0 or less means no leverage, so 1 is returned. Otherwise
			// the value is evaluated with scale 0 and wrapped as a BigDecimal.
			if (BigDecimalUtil.createBigDecimal(buyLeverage).doubleValue() <= 0) {
				return BigDecimal.ONE;
			}
			return BigDecimalUtil.createBigDecimal(evaluateValue(section, inputCurrencyPair, "BUY", buyLeverage, "BUYLEVERAGE", 0, 0));
		}
		// On exchanges without leverage, or when nothing is set, the leverage is 1.
		return BigDecimal.ONE;
	}

	public BigDecimal getBuyIsolatedMarginValue(ConfigSection section, String currencyPair) {
		String buyIsoMarginPercentage = ConfigKey.BUY_ISOLATED_MARGIN_PERCENTAGE.getValueWithoutDefault(section, currencyPair);
		// Only applies on leverage exchanges and when the value is set. In every other case the
		// result is 0.
		if (buyIsoMarginPercentage != null && EvmeRoService.isLeverageExchange()) {
			return BigDecimalUtil.createBigDecimal(evaluateValue(section, currencyPair, "BUY", buyIsoMarginPercentage, "ISOMARGIN", 2, 0));


		}
		return BigDecimal.ZERO;
	}

	public LeverageMarginType getBuyMarginType(final ConfigSection section, final String currencyPair, final int buyTimes) {
		// In test mode the margin type is forced: ISOLATED when the exchange cannot select it, and
		// CROSSED on FTXFUTURES. Configured values are ignored in those cases.
		if (EvmeRoService.isTestMode() && !EvmeRoService.isMarginTypeSelectable()) {
			return LeverageMarginType.ISOLATED;
		}
		if (EvmeRoService.isTestMode() && EvmeRoService.getActiveExchange().equals(Exchanges.FTXFUTURES)) {
			return LeverageMarginType.CROSSED;
		}

		String buyMarginType = ConfigKey.BUY_MARGIN_TYPE.getValueForIndex(section, currencyPair, buyTimes);
		if (buyMarginType != null && EvmeRoService.isLeverageExchange()) {
			// Uppercased before the lookup, so "isolated" and "ISOLATED" match alike.
			LeverageMarginType marginType = LeverageMarginType.getEnum(buyMarginType.toUpperCase(Locale.ROOT));
			if (marginType.equals(LeverageMarginType.UNKNOWN)) {
				String warnMessage = String.format(Locale.US, "buy margin type %s is not valid, using UNKNOWN instead", buyMarginType);
				// The warning is throttled by LogUtil.cachedErrorLog under a fixed key, and a
				// notification is sent only when that call returns true.
				if (LogUtil.cachedErrorLog("INVALIBUYMARGINTYPE", warnMessage, 5, log)) {
					EvmeRoService.addNotification(warnMessage);
				}
				marginType = LeverageMarginType.UNKNOWN;
			}
			return marginType;
		}
		// With nothing configured, test mode defaults to CROSSED, and a live run returns UNKNOWN.
		if (EvmeRoService.isTestMode()) {
			return LeverageMarginType.CROSSED;
		}
		return LeverageMarginType.UNKNOWN;
	}

	public TradeStrategyHolder getGlobalStrategyHolder(String currencyPair) {
		String xStrategy = getXStrategy(currencyPair);

		// An unset global strategy yields INCORRECT instead of being parsed. The label, pair and
		// offset are still read and put in the holder.
		StrategyType strategyType = StrategyType.INCORRECT;
		if (xStrategy != null) {
			strategyType = StrategyType.parse("global", xStrategy);
		}

		String xStrategyLabel = getXStrategyLabel(currencyPair);
		String xStrategyPair = getXStrategyPair(currencyPair);
		int xStrategyOffset = getXStrategyOffset(currencyPair);

		return new TradeStrategyHolder(xStrategyLabel, strategyType, xStrategyPair, xStrategyOffset);
	}

	public TradeStrategyHolder getBuyStrategyHolder(ConfigSection section, String currencyPair, String label, int buyTimes) {
		String xBuyStrategy = getXBuyStrategy(section, currencyPair, label, buyTimes);
		// Unlike the global holder, the buy strategy text is passed to StrategyType.parse even
		// when it is null.
		StrategyType strategyType = StrategyType.parse("buy", xBuyStrategy);

		String xBuyStrategyLabel = getXBuyStrategyLabel(section, currencyPair, label, buyTimes);
		String xBuyStrategyPair = getXBuyStrategyPair(section, currencyPair, label, buyTimes);
		int xBuyStrategyOffset = getXBuyStrategyOffset(section, currencyPair, label, buyTimes);

		return new TradeStrategyHolder(xBuyStrategyLabel, strategyType, xBuyStrategyPair, xBuyStrategyOffset);
	}

	public BuyDirection getBuyDirection(ConfigSection section, StrategyType strategyType, String currencyPair, String label, int testNumber) {
		String buyDirection = ConfigKey.X_BUY_STRATEGY_DIRECTION.getValueForLetter(section, currencyPair,  label, testNumber);
		// A blank direction falls back to the strategy type's own default, or to DEFAULT when no
		// type is given. Otherwise the text is parsed.
		if (StringUtils.isBlank(buyDirection)) {
			if (strategyType != null) {
				return strategyType.getDefaultBuyDirection();
			} else  {
				return BuyDirection.DEFAULT;
			}
		} else {
			return BuyDirection.parse(buyDirection);
		}
	}

	public BuyDirection getSellDirection(ConfigSection section, StrategyType strategyType, String currencyPair, String label, int testNumber) {
		String sellDirection = ConfigKey.X_SELL_STRATEGY_DIRECTION.getValueForLetter(section, currencyPair,  label, testNumber);
		// Same fallback order as getBuyDirection, using the type's default sell direction.
		if (StringUtils.isBlank(sellDirection)) {
			if (strategyType != null) {
				return strategyType.getDefaultSellDirection();
			} else  {
				return BuyDirection.DEFAULT;
			}
		} else {
			return BuyDirection.parse(sellDirection);
		}
	}

	public TradeStrategyHolder getSellStrategyHolder(ConfigSection section, String currencyPair, String label, int sellTimes) {
		String xSellStrategy = getXSellStrategy(section, currencyPair, label, sellTimes);
		// As with buy, the sell strategy text is parsed without a null check.
		StrategyType strategyType = StrategyType.parse("sell", xSellStrategy);

		String xSellStrategyLabel = getXSellStrategyLabel(section, currencyPair, label, sellTimes);
		String xSellStrategyPair = getXSellStrategyPair(section, currencyPair, label, sellTimes);
		int xSellStrategyOffset = getXSellStrategyOffset(section, currencyPair, label, sellTimes);

		return new TradeStrategyHolder(xSellStrategyLabel, strategyType, xSellStrategyPair, xSellStrategyOffset);
	}



	private CostConfig getInitialCostConfig(String currencyPair) {
		CostConfig initialCostConfig;
		String value = ConfigKey.INITIAL_COST.getValueWithoutDefault(ConfigSection.PAIRS, currencyPair);
		// Same % split as getBuyCostConfig, for the pair-level INITIAL_COST without a default.
		if (value != null && value.endsWith("%")) {
			value = Util.replaceLast(value, "%", "");
			double initialCost = evaluateValue(ConfigSection.PAIRS, currencyPair, "BUY", value, "INITIALCOST", 4, 0);
			initialCostConfig = new CostConfig(initialCost, true, value);
		} else {
			double initialCost = evaluateValue(ConfigSection.PAIRS, currencyPair, "BUY", value, "INITIALCOST", 4, 0);
			initialCostConfig = new CostConfig(initialCost, false, value);
		}
		return initialCostConfig;
	}

	/**
	 * Applies the same percentage scaling and the same 0.7 clamp toward the available balance as
	 * getInitialCost. A value of 0 or less in the end means no cap there.
	 */
	public double getMaxInitialCost(String currencyPair, double availableBuyBalance) {
		CostConfig maxInitialCostConfig = getMaxInitialCostConfig(currencyPair);
		double maxInitialCost = maxInitialCostConfig.getValue();
		if (maxInitialCostConfig.isPercentage()) {
			double totalValue = util.getTotalCurrentValueExBalance();
			if (maxInitialCostConfig.getValue() > 0) {
				maxInitialCost = Util.roundToNineDecimalsPrimitive(((availableBuyBalance + totalValue) * maxInitialCostConfig.getValue())/100);
				// Example: available 70, total 30 and 80% give 80; 70 / 80 is 0.875, so the cap
				// becomes 70.
				if (availableBuyBalance < maxInitialCost && availableBuyBalance/maxInitialCost > 0.7) {
					maxInitialCost = Math.min(availableBuyBalance, maxInitialCost);
				}
				storeDynamicValueDetails(ConfigSection.PAIRS, currencyPair, "BUY", maxInitialCostConfig.getFormula(), "MAXINITIALCOST", 4, maxInitialCostConfig.getValue(), maxInitialCost);
			}
		}
		return maxInitialCost;
	}

	private CostConfig getMaxInitialCostConfig(String currencyPair) {
		CostConfig maxInitialCostConfig;
		String value = ConfigKey.MAX_INITIAL_COST.getValueWithoutDefault(ConfigSection.PAIRS, currencyPair);
		// Pair-level MAX_INITIAL_COST, with the same % handling as INITIAL_COST.
		if (value != null && value.endsWith("%")) {
			value = Util.replaceLast(value, "%", "");
			double maxInitialCost = evaluateValue(ConfigSection.PAIRS, currencyPair, "BUY", value, "MAXINITIALCOST", 4, 0);
			maxInitialCostConfig = new CostConfig(maxInitialCost, true, value);
		} else {
			double maxInitialCost = evaluateValue(ConfigSection.PAIRS, currencyPair, "BUY", value, "MAXINITIALCOST", 4, 0);
			maxInitialCostConfig = new CostConfig(maxInitialCost, false, value);
		}
		return maxInitialCostConfig;
	}

	private CostConfig getMaxCostConfig(String currencyPair, int buyTimes) {
		CostConfig maxCostConfig;
		// Read per buy count from the DCA section.
		String value = ConfigKey.MAX_COST.getValueForIndex(ConfigSection.DCA, currencyPair, buyTimes);
		if (value != null && value.endsWith("%")) {
			value = Util.replaceLast(value, "%", "");
			double maxCost = evaluateValue(ConfigSection.DCA, currencyPair, "BUY", value, "MAXCOST", 4, 0);
			maxCostConfig = new CostConfig(maxCost, true, value);
		} else {
			double maxCost = evaluateValue(ConfigSection.DCA, currencyPair, "BUY", value, "MAXCOST", 4, 0);
			maxCostConfig = new CostConfig(maxCost, false, value);
		}
		return maxCostConfig;
	}

	/**
	 * Get MIN_BUY_VOLUME or 0 on error of not found
	 *
	 * @param section segment from
	 * @param currencyPair        segment
	 * @param buyTimes            value
	 * @return the MIN_BUY_VOLUME
	 */
	public VolumeFilter getMinBuyVolume(ConfigSection section, String currencyPair, int buyTimes) {
		// On OANDA the volume filter is always 0.
		if (EvmeRoService.getActiveExchange().equals(Exchanges.OANDA)) return new VolumeFilter(0);
		final String minBuyVolumeSetting = ConfigKey.MIN_BUY_VOLUME.getValueForIndex(section, currencyPair, buyTimes);

		// A prefix of TOP in any case means a ranking filter. For example, "top20" gives a filter
		// flagged true with 20. Text after the prefix that is not an integer gives 0.
		if (StringUtils.startsWithIgnoreCase(minBuyVolumeSetting, "TOP")) {
			return new VolumeFilter(true, NumberUtils.toInt(minBuyVolumeSetting.toUpperCase(Locale.ROOT).replace("TOP", "")));
		}

		// Otherwise a plain integer minimum. Unset or unparsable gives 0.
		return new VolumeFilter(NumberUtils.toInt(minBuyVolumeSetting));
	}

	/**
	 * Get MAX_BUY_VOLUME or 0 on error of not found
	 *
	 * @param section            segment from
	 * @param currencyPair       segment
	 * @param buyTimes           value
	 * @return the MAX_BUY_VOLUME
	 */
	public VolumeFilter getMaxBuyVolume(ConfigSection section, String currencyPair, int buyTimes) {
		// On OANDA the volume filter is always 0.
		if (EvmeRoService.getActiveExchange().equals(Exchanges.OANDA)) return new VolumeFilter(0);
		final String maxBuyVolumeSetting = ConfigKey.MAX_BUY_VOLUME.getValueForIndex(section, currencyPair, buyTimes);

		// A prefix of LAST in any case means a ranking filter, for example "LAST10" gives 10.
		// Otherwise a plain integer.
		if (StringUtils.startsWithIgnoreCase(maxBuyVolumeSetting, "LAST")) {
			return new VolumeFilter(true, NumberUtils.toInt(maxBuyVolumeSetting.toUpperCase(Locale.ROOT).replace("LAST", "")));
		}

		return new VolumeFilter(NumberUtils.toInt(maxBuyVolumeSetting));
	}

	public boolean isTradingEnabled(String currencyPair) {
		final String tradeEnabled = ConfigKey.TRADING_ENABLED.getValueWithoutDefault(ConfigSection.PAIRS, currencyPair);
		if (tradeEnabled != null) {
			// Is pair specific trading enabled setting so use that setting.
			return Boolean.parseBoolean(tradeEnabled);
		}

		// Without a pair setting, a disabled-pair match wins over the enabled-pairs list.
		if (isDisabledPair(currencyPair)) {
			return false;
		}

		// The global switch must be true, and then the pair must be covered by ENABLED_PAIRS: ALL,
		// an exact coin name, or a % wildcard. Unset ENABLED_PAIRS counts as ALL.
		final boolean tradingEnabled = Boolean.parseBoolean(ConfigKey.TRADING_ENABLED.getValue(ConfigSection.PAIRS));
		String enabledPairs = ConfigKey.ENABLED_PAIRS.getValue(ConfigSection.PAIRS);
		enabledPairs = (enabledPairs == null ? "ALL" : enabledPairs);

		return tradingEnabled && ("ALL".equalsIgnoreCase(enabledPairs) || matchesPairList(enabledPairs, currencyPair) || matchesPairWildcard(enabledPairs, currencyPair));
	}

	public boolean isDisabledPair(final String currencyPair) {
		String disabledPairs = ConfigKey.DISABLED_PAIRS.getValue(ConfigSection.PAIRS);
		// An unset list becomes NONE, which holds no wildcard and only matches a coin named
		// exactly that.
		disabledPairs = (disabledPairs == null ? "NONE" : disabledPairs);
		return (matchesPairList(disabledPairs, currencyPair) || matchesPairWildcard(disabledPairs, currencyPair));
	}

	public boolean isHiddenPair(String pair) {
		String hiddenPairs = ConfigKey.HIDDEN_PAIRS.getValue(ConfigSection.PAIRS);
		// Hidden pairs support ALL and exact names but no wildcards. A pair is hidden only while
		// trading is not enabled for it.
		boolean isHiddenPair = "ALL".equalsIgnoreCase(hiddenPairs) || matchesPairList(hiddenPairs, pair);
		return isHiddenPair && !isTradingEnabled(pair);
	}

	private List<String> getDebugDyns() {
		String debugDyns = ConfigKey.DEBUG_DYNS.getValue(ConfigSection.PAIRS);
		// Unset gives a list with one empty entry. The list goes to the evaluator for each
		// per-pair formula.
		if (debugDyns == null) debugDyns = "";
		return Arrays.stream(debugDyns.split(",")).map(String::trim).collect(Collectors.toList());
	}

	public boolean isDebugOrders() {
		return Boolean.parseBoolean(ConfigKey.DEBUG_ORDERS.getValue(ConfigSection.PAIRS));
	}

	public boolean isDebugSignals() {
		return Boolean.parseBoolean(ConfigKey.DEBUG_SIGNALS.getValue(ConfigSection.PAIRS));
	}

	private boolean matchesPairList(final String pairList, final String currencyPair) {
		if (pairList == null) {
			return false;
		}

		// Compares each trimmed entry, ignoring case, with the coin part that Util.getCoinCurrency
		// takes from the pair.
		return Arrays.stream(pairList.split(",")).anyMatch(checkPair -> checkPair.trim().equalsIgnoreCase(Util.getCoinCurrency(currencyPair)));
	}

	private boolean matchesPairWildcard(final String pairs, final String pair) {
		if (pairs == null) {
			return false;
		}

		// Only entries containing % are treated as patterns. Plain names are left to
		// matchesPairList.
		return Arrays.stream(pairs.split(","))
				.filter(wildcard -> wildcard.contains("%"))
				.anyMatch(symbol -> {
					// The entry is uppercased and each % becomes .*. For example, "bt%" becomes
					// "(BT.*)", which matches a coin BTC. The coin name itself is not uppercased,
					// so the regex match is case-sensitive on its side.
					String checkSymbol = "(" + symbol.toUpperCase(Locale.ROOT).trim() + ")";
					checkSymbol = checkSymbol.replace("%", ".*");
					return Util.getCoinCurrency(pair).matches(checkSymbol);
				});
	}

	public boolean isWithinChangeRange(ConfigSection section, String currencyPair, Ticker value, int buyTimes) {
		// On OANDA every change passes.
		if (EvmeRoService.getActiveExchange().equals(Exchanges.OANDA)) return true;
		final String min = ConfigKey.BUY_MIN_CHANGE_PERCENTAGE.getValueForIndex(section, currencyPair, buyTimes);
		final String max = ConfigKey.BUY_MAX_CHANGE_PERCENTAGE.getValueForIndex(section, currencyPair, buyTimes);

		// The ticker's percent change is scaled by 100 before the comparison, so 0.035 becomes 3.5
		// and is checked against bounds such as "2%" and "5%" after they are normalized to 2 and
		// 5.
		return BigDecimalRangeUtil.isWithinRange(value.getPercentChange().multiply(BigDecimal.valueOf(100)), BigDecimalUtil.createBigDecimal(normalizeValue(min)), BigDecimalUtil.createBigDecimal(normalizeValue(max)));
	}

	public boolean isBuyOnFirstSignal(ConfigSection section, String currencyPair, String label, int buyTimes) {
		// Only "true" in any case gives true. Unset gives false.
		final String value = ConfigKey.X_BUY_ON_FIRST_SIGNAL.getValueForLetter(section, currencyPair, label, buyTimes);

		return Boolean.parseBoolean(value);
	}

	@Deprecated
	public boolean isStopBeforeComplete() {
		final String value = ConfigKey.STOP_BEFORE_COMPLETE.getValue(ConfigSection.DCA);
		if (StringUtils.isBlank(value)) {
			return true; // default is true for this setting
		}
		return Boolean.parseBoolean(value);
	}

	public boolean isStopInactivePairs() {
		return Boolean.parseBoolean(ConfigKey.STOP_INACTIVE_PAIRS.getValue(ConfigSection.DCA));
	}

	public boolean isSellWallDetected(ConfigSection section, String currencyPair, int buyTimes) {
		final String orderbookDepth = ConfigKey.SELL_WALL_ORDERBOOK_DEPTH.getValueForIndex(section, currencyPair, buyTimes);
		final String diffPercentage = ConfigKey.SELL_WALL_DIFF_PERCENTAGE.getValueForIndex(section, currencyPair, buyTimes);
		// Depth counts ask levels and is read without normalization. Either setting at 0 or
		// unparsable turns the check off.
		final int priceExtractionDepth = NumberUtils.toInt(orderbookDepth);
		final double diffTriggerPercentage = parseDoubleOrZero(diffPercentage);

		if (priceExtractionDepth == 0 || diffTriggerPercentage == 0.00d) {
			return false;
		}

		// Only the ask side is examined.
		List<OrderBookItem> orderbook = evmeRoService.getOrderBook(currencyPair).getAsks();

		// Values are notional amounts, quantity times rate, over the first depth asks. An empty
		// book gives no maximum and no wall.
		OptionalDouble maxPrice = orderbook.stream().limit(priceExtractionDepth).mapToDouble(value -> value.getQuantity().multiply(value.getRate()).doubleValue()).max();
		if (!maxPrice.isPresent()) {
			return false;
		}

		// Every level whose notional equals the maximum is left out of the average. So a book
		// where all levels are equal, or a single level, has no average and reports no wall.
		OptionalDouble avgOtherPrice = orderbook.stream()
				.limit(priceExtractionDepth)
				.filter(value -> value.getQuantity().multiply(value.getRate()).doubleValue() != maxPrice.getAsDouble())
				.mapToDouble(value -> value.getQuantity().multiply(value.getRate()).doubleValue()).average();
		if (!avgOtherPrice.isPresent()) {
			return false;
		}

		// The largest ask as a percentage of the average of the others. For example, notionals 10,
		// 10 and 50 give 50 / 10 * 100 = 500, which triggers with a setting of 300.
		final double diff = maxPrice.getAsDouble() / avgOtherPrice.getAsDouble() * 100;
		return diff > diffTriggerPercentage;
	}

	public boolean isCombinePendingOrders(final ConfigSection section, final String currencyPair) {
		final String combinePendingOrders = ConfigKey.COMBINE_PENDING_ORDERS.getValueWithoutDefault(section, currencyPair);
		// Unlike most flags here, unset means combining is on.
		if (combinePendingOrders == null) return true;
		return Boolean.parseBoolean(combinePendingOrders);
	}

	public boolean isSellOnlyModeEnabled(final ConfigSection section, final String currencyPair) {
		final String sellOnlyMode = ConfigKey.SELL_ONLY_MODE_ENABLED.getValueWithoutDefault(section, currencyPair);
		return Boolean.parseBoolean(sellOnlyMode);
	}

	public boolean isPanicSellEnabled(final ConfigSection section, final String currencyPair) {
		final String panicSellEnabled = ConfigKey.PANIC_SELL_ENABLED.getValueWithoutDefault(section, currencyPair);
		return Boolean.parseBoolean(panicSellEnabled);
	}

	public TradeStrategyHolder getAutoConfigStrategyHolder(AppPropertiesUtil appProperties) {
		// A blank property means DISABLED, and the text is uppercased before parsing.
		String autoConfigStrategy = appProperties.getAutoConfigStrategy();
		if (StringUtils.isBlank(autoConfigStrategy)) {
			autoConfigStrategy = "DISABLED";
		}

		StrategyType strategyType = StrategyType.parse("AUTO_CONFIG", autoConfigStrategy.toUpperCase(Locale.ROOT));
		// The label defaults to the enum name of the parsed type unless the properties give a
		// non-blank label.
		String autoConfigStrategyLabel = strategyType.name();

		if (StringUtils.isNotBlank(appProperties.getAutoConfigStrategyLabel())) {
			autoConfigStrategyLabel = appProperties.getAutoConfigStrategyLabel();
		}

		return new TradeStrategyHolder(autoConfigStrategyLabel, strategyType);
	}

	public double getReversalStartTrigger(ConfigSection section, String currencyPair, int buyTimes) {
		String formula = ConfigKey.REVERSAL_START_TRIGGER.getValueForIndex(section, currencyPair, buyTimes);
		return evaluateValue(section, currencyPair, "SELL", formula, "REVERSALSTART", 2, 0.0);
	}

	public double getReversalRebuyDropTrigger(String currencyPair, String side) {
		String formula = ConfigKey.REVERSAL_REBUY_DROP_TRIGGER.getValueWithoutDefault(ConfigSection.PAIRS, currencyPair);
		// The caller's side is used as the evaluation side. The result is always zero or negative,
		// so "2" and "-2" both give -2.
		return Math.abs(evaluateValue(ConfigSection.PAIRS, currencyPair, side, formula, "REVERSALDROPREBUY", 2, 0.0)) * -1.0;
	}

	/**
	 * Checks whether the reversal rebuy drop trigger is set to a formula instead of a number.
	 */
	public boolean hasNonNumericReversalDrop(ConfigSection section, String currencyPair) {
		// Reads the raw setting without normalization, so "2%" or "1,5" count as non-numeric here,
		// although evaluateValue would read them as plain numbers.
		final String drop = Util.getConfigOrDefault(section, currencyPair, "reversal_rebuy_drop_trigger");
		return StringUtils.isNotBlank(drop) && !NumberUtils.isParsable(drop);
	}

	public double getReversalRebuyRiseTrigger(String currencyPair) {
		String formula = ConfigKey.REVERSAL_REBUY_RISE_TRIGGER.getValueWithoutDefault(ConfigSection.PAIRS, currencyPair);
		// Evaluated on the REVERSAL side and always zero or negative.
		return Math.abs(evaluateValue(ConfigSection.PAIRS, currencyPair, "REVERSAL", formula, "REVERSALRISEREBUY", 2, 0.0)) * -1.0;
	}

	public int getReversalRebuyExpiration(String currencyPair) {
		String formula = ConfigKey.REVERSAL_REBUY_EXPIRATION.getValueWithoutDefault(ConfigSection.PAIRS, currencyPair);
		double value = evaluateValue(ConfigSection.PAIRS, currencyPair, "REVERSAL", formula, "REVERSALREBUYEXPIRATION", 0, 0.0);
		// The sign is dropped before rounding, so -2.5 becomes 2.5 and then rounds to 3.
		return (int)Math.round(Math.abs(value));
	}

	public int getReversalRebuyTimeout(String currencyPair) {
		String formula = ConfigKey.REVERSAL_REBUY_TIMEOUT.getValueWithoutDefault(ConfigSection.PAIRS, currencyPair);
		double value = evaluateValue(ConfigSection.PAIRS, currencyPair, "REVERSAL", formula, "REVERSALREBUYTIMEOUT", 0, 0.0);
		// Same abs-then-round rule, so 1.4 gives 1 and -1.6 gives 2.
		return (int)Math.round(Math.abs(value));
	}

	public int getBuyWithinTimePeriod(final ConfigSection section, final String currencyPair) {
		// Integer only. Unset gives 0.
		return NumberUtils.toInt(ConfigKey.BUY_WITHIN_TIME_PERIOD.getValueWithoutDefault(section, currencyPair));
	}

	public int getSellWithinTimePeriod(final ConfigSection section, final String currencyPair) {
		return NumberUtils.toInt(ConfigKey.SELL_WITHIN_TIME_PERIOD.getValueWithoutDefault(section, currencyPair));
	}

	public double getTrailingProfit(final ConfigSection section, final String currencyPair, final int buyTimes) {
		String formula = ConfigKey.TRAILING_PROFIT.getValueForIndex(section, currencyPair, buyTimes);
		// A failed formula gives NaN, and abs keeps NaN, which callers such as
		// isTrailingProfitArmed treat as not armed. Unset gives 0.
		return Math.abs(evaluateFormulaValue(section, currencyPair, "SELL", formula,  "TRAILINGPROFIT", 3, 0.0, true));
	}

	public String getTrailingProfitReboundCount(final ConfigSection section, final String currencyPair, final int buyTimes) {
		// Raw text, which may be null.
		return ConfigKey.TRAILING_PROFIT_REBOUND_COUNT.getValueForIndex(section, currencyPair, buyTimes);
	}

	public boolean isTrailingProfitArmed(final ConfigSection section, final String currencyPair, final int buyTimes) {
		// Re-evaluates the formula, which also refreshes its DYN entry. Only a real number above 0
		// arms it.
		double trailingProfit = getTrailingProfit(section, currencyPair, buyTimes);
		return !Double.isNaN(trailingProfit) && trailingProfit > 0;
	}

	public boolean isTrailingProfitEnabled(final ConfigSection section, final String currencyPair, final int buyTimes) {
		String enabledFormula = ConfigKey.TRAILING_PROFIT_ENABLED_FORMULA.getValueForIndex(section, currencyPair, buyTimes);
		// A blank formula means enabled. Otherwise only a boolean formula result of true enables
		// it.
		if (StringUtils.isBlank(enabledFormula)) {
			return true;
		}
		return  evaluateFormulaBoolean(section, currencyPair, "SELL", enabledFormula,  "TPENBFORMULA");
	}

	public boolean isTrailingProfitResetWithStrategies(final ConfigSection section, final String currencyPair, final int buyTimes) {
		String resetFormula = ConfigKey.TRAILING_PROFIT_RESET_WITH_STRATEGIES.getValueForIndex(section, currencyPair, buyTimes);
		// Blank text and formulas without a boolean result give false.
		return  evaluateFormulaBoolean(section, currencyPair, "SELL", resetFormula,  "TPRESET");
	}

	public double getTrailingBuy(final ConfigSection section, final String currencyPair, final int buyTimes) {
		String formula = ConfigKey.TRAILING_BUY.getValueForIndex(section, currencyPair, buyTimes);

		// Same NaN-on-error behavior as getTrailingProfit, on the BUY side.
		return  Math.abs(evaluateFormulaValue(section, currencyPair, "BUY", formula,  "TRAILINGBUY", 3, 0.0, true));
	}

	public String getTrailingBuyReboundCount(final ConfigSection section, final String currencyPair, final int buyTimes) {
		return ConfigKey.TRAILING_BUY_REBOUND_COUNT.getValueForIndex(section, currencyPair, buyTimes);
	}

	public boolean isTrailingBuyArmed(final ConfigSection section, final String currencyPair, final int buyTimes) {
		// Re-evaluates the formula. NaN and 0 both leave it unarmed.
		double trailingBuy = getTrailingBuy(section, currencyPair, buyTimes);
		return !Double.isNaN(trailingBuy) && trailingBuy > 0;
	}

	public boolean isTrailingBuyEnabled(final ConfigSection section, final String currencyPair, final int buyTimes) {
		String enabledFormula = ConfigKey.TRAILING_BUY_ENABLED_FORMULA.getValueForIndex(section, currencyPair, buyTimes);
		// Blank means enabled, as for trailing profit.
		if (StringUtils.isBlank(enabledFormula)) {
			return true;
		}
		return  evaluateFormulaBoolean(section, currencyPair, "BUY", enabledFormula,  "TBENBFORMULA");
	}

	public boolean isTrailingBuyResetWithStrategies(final ConfigSection section, final String currencyPair, final int buyTimes) {
		String resetFormula = ConfigKey.TRAILING_BUY_RESET_WITH_STRATEGIES.getValueForIndex(section, currencyPair, buyTimes);
		// Blank or a non-boolean result gives false.
		return  evaluateFormulaBoolean(section, currencyPair, "BUY", resetFormula,  "TBRESET");
	}

	public String getBuyNotificationFormula(final ConfigSection section, final String currencyPair, final int buyTimes) {
		return ConfigKey.BUY_NOTIFICATION_FORMULA.getValueForIndex(section, currencyPair, buyTimes);

	}

	public int getBuyNotificationDelay(final ConfigSection section, final String currencyPair, final int buyTimes) {
		// Integer only. Unset gives 0.
		return NumberUtils.toInt(ConfigKey.BUY_NOTIFICATION_DELAY.getValueForIndex(section, currencyPair, buyTimes));
	}

	public String getSellNotificationFormula(final ConfigSection section, final String currencyPair, final int sellTimes) {
		return ConfigKey.SELL_NOTIFICATION_FORMULA.getValueForIndex(section, currencyPair, sellTimes);

	}

	public int getSellNotificationDelay(final ConfigSection section, final String currencyPair, final int sellTimes) {
		// Integer only. Unset gives 0.
		return NumberUtils.toInt(ConfigKey.SELL_NOTIFICATION_DELAY.getValueForIndex(section, currencyPair, sellTimes));
	}

	/**
	 * Get BUY_SLIPPAGE_PERCENTAGE or 0.0 on error of not found
	 *
	 * @param section      segment from
	 * @param currencyPair segment
	 * @param buyTimes     value
	 * @return the BUY_SLIPPAGE_PERCENTAGE
	 */
	public double getBuySlippage(final ConfigSection section, final String currencyPair, final int buyTimes, AppPropertiesUtil util) {
		// Both automated tests and test mode get no slippage.
		if (EvmeRoService.isRunningTests() || EvmeRoService.isTestMode()) {
			return 0;
		}
		if (util.getBuyOrderTypeOrTime().equals(PTOrderTypeOrTime.MARKET)) {
			// no slippage for MARKET orders
			return 0;
		}

		// Any sign is dropped. Unset, blank or unparsable text reads as 0 and then gets a default
		// below.
		double buy_slippage_percentage = Math.abs(parseDouble(ConfigKey.BUY_SLIPPAGE_PERCENTAGE.getValueForIndex(section, currencyPair, buyTimes), 0.00D));

		if (!EvmeRoService.isTestMode()) {
			// A zero value is replaced by 0.005 on leverage exchanges and by 0.01 elsewhere. So
			// the result is never 0 once this point is reached.
			if (buy_slippage_percentage == 0.00D && EvmeRoService.isLeverageExchange()) {
				// default slippage on leverage exchanges when not set by user
				buy_slippage_percentage = 0.005D;
			} else if (buy_slippage_percentage == 0.00D ) {
				// default slippage when not set by user
				buy_slippage_percentage = 0.01D;
			}
		}

		return Math.abs(buy_slippage_percentage);
	}

	/**
	 * Get SERVICE_UNAVAILABLE_TIMEOUT
	 *
	 * @return the SERVICE_UNAVAILABLE_TIMEOUT
	 */
	public int getServiceUnavailableTimeout() {
		return NumberUtils.toInt(ConfigKey.SERVICE_UNAVAILABLE_TIMEOUT.getValue(ConfigSection.PAIRS));
	}

	/**
	 * Get SELL_SLIPPAGE_PERCENTAGE or 0.0 on error of not found
	 *
	 * @param section      segment from
	 * @param currencyPair segment
	 * @param buyTimes     value
	 * @return the SELL_SLIPPAGE_PERCENTAGE
	 */
	public double getSellSlippage(final ConfigSection section, final String currencyPair, final int buyTimes, AppPropertiesUtil util) {
		// Unlike buy slippage, test mode alone does not zero it; only automated tests do.
		if (EvmeRoService.isRunningTests()) {
			return 0;
		}
		if (util.getSellOrderTypeOrTime().equals(PTOrderTypeOrTime.MARKET)) {
			// no slippage for MARKET orders
			return 0;
		}

		double sell_slippage_percentage = Math.abs(parseDouble(ConfigKey.SELL_SLIPPAGE_PERCENTAGE.getValueForIndex(section, currencyPair, buyTimes), 0.00D));

		// Same defaults as buy: 0.005 on leverage exchanges, otherwise 0.01.
		if (sell_slippage_percentage == 0.00D && EvmeRoService.isLeverageExchange()) {
			// default slippage on leverage exchanges when not set by user
			sell_slippage_percentage = 0.005D;
		} else if (sell_slippage_percentage == 0.00D) {
			// default slippage when not set by user
			sell_slippage_percentage = 0.01D;
		}

		return Math.abs(sell_slippage_percentage);
	}

	public void writeBuyNotes(ConfigSection section, String currencyPair, int buyTimes) {
		// Evaluates five note formulas only for their side effect. The numbers are discarded, and
		// each formula with a numeric result leaves a DYN-BUYNOTE entry in
		// GlobalState.dynamicValuesDataMap. ConfigKey.valueOf throws if a matching constant is
		// absent.
		for (int buyNote = 1; buyNote <= 5; buyNote++) {
			ConfigKey configKey = ConfigKey.valueOf("BUY_NOTE" + buyNote);
			String buyNoteFormula = configKey.getValueForIndex(section, currencyPair, buyTimes);
			evaluateValue(section, currencyPair, "BUY", buyNoteFormula, "BUYNOTE" + buyNote, 4, 0.0);
		}
	}

	public void writeSellNotes(ConfigSection section, String currencyPair, int buyTimes) {
		// Same as writeBuyNotes for five SELL_NOTE formulas, keyed per buy count.
		for (int sellNote = 1; sellNote <= 5; sellNote++) {
			ConfigKey configKey = ConfigKey.valueOf("SELL_NOTE" + sellNote);
			String sellNoteFormula = configKey.getValueForIndex(section, currencyPair, buyTimes);
			evaluateValue(section, currencyPair, "SELL", sellNoteFormula, "SELLNOTE" + sellNote, 4, 0.0);
		}
	}

	/**
	 * Returns boolean whether creation of trailing stop loss order for leverage trades should be
	 * immediately created at exchange. (When in PRODUCTION only and not test mode)
	 *
	 * @return create a exchange order taken from properties file or false
	 */
	public boolean isTrailingStopLossCreateExchangeOrder(ConfigSection section, String currencyPair) {
		// Only live runs on leverage exchanges read the setting. Everywhere else the answer is
		// false.
		if (!EvmeRoService.isTestMode() && EvmeRoService.isLeverageExchange()) {
			return Boolean.parseBoolean(ConfigKey.TRAILING_STOP_LOSS_CREATE_EXCHANGE_ORDER.getValueWithoutDefault(section, currencyPair));
		}
		return false;
	}

	/**
	 * Returns boolean whether creation of stop loss order for leverage trades should be
	 * immediately created at exchange. (When in PRODUCTION only and not test mode)
	 *
	 * @return create a exchange order taken from properties file or false
	 */
	public boolean isStopLossCreateExchangeOrder(ConfigSection section, String currencyPair) {
		// Only live runs on leverage exchanges read the setting. Everywhere else the answer is
		// false.
		if (!EvmeRoService.isTestMode() && EvmeRoService.isLeverageExchange()) {
			return Boolean.parseBoolean(ConfigKey.STOP_LOSS_CREATE_EXCHANGE_ORDER.getValueWithoutDefault(section, currencyPair));
		}
		return false;
	}

	/**
	 * Returns boolean whether creation of take profit safety order for leverage trades should be
	 * immediately created at exchange. (When in PRODUCTION only and not test mode)
	 *
	 * @return create a exchange order taken from properties file or false
	 */
	public boolean isTakeProfitSafetyCreateExchangeOrder(ConfigSection section, String currencyPair) {
		// Only live runs on leverage exchanges read the setting. Everywhere else the answer is
		// false.
		if (!EvmeRoService.isTestMode() && EvmeRoService.isLeverageExchange()) {
			return Boolean.parseBoolean(ConfigKey.TAKE_PROFIT_SAFETY_CREATE_EXCHANGE_ORDER.getValueWithoutDefault(section, currencyPair));
		}
		return false;
	}


	/**
	 * Store dynamic values details
	 */
	private void storeDynamicValueDetails(ConfigSection section, String currencyPair, String pairSide, String valueFormula, String tag, int scale, double configuredValue, double calculatedValue) {
		// only entries already present in the map are updated
		String dynamicValuesKey = currencyPair + section + pairSide + tag;
		// The key is built the same way as in evaluateFormulaValue, so the percentage detail
		// replaces the entry its formula evaluation just wrote. A plain-number percentage leaves
		// no entry, and nothing is added.
		if (GlobalState.dynamicValuesDataMap.containsKey(dynamicValuesKey)) {
			// The formula is shown with % appended, then the computed value rounded to the given
			// scale, then the configured percentage with two decimals.
			String formulaDetails = String.format(Locale.US, "FORMULA: %s%% -- CV: %s (%.2f%%)", valueFormula, Util.roundToScale(new BigDecimal(Double.toString(calculatedValue)), scale), configuredValue);

			StrategyDataEntity dynamicValuesData = new StrategyDataEntity();
			dynamicValuesData.setName("DYN-" + tag);
			dynamicValuesData.setExtraInfo(formulaDetails);
			GlobalState.dynamicValuesDataMap.put(dynamicValuesKey, dynamicValuesData);
		}
	}

	/**
	 * Global settings are evaluated under the pair name ALL with side GLOBAL. That choice sends
	 * them to the global evaluator and gives them their own DYN keys, for example ALL, the
	 * section, GLOBAL and MTP.
	 */
	private double evaluateGlobalValue(ConfigSection section, String value, String setting, int scale, double defaultValue) {
		return evaluateFormulaValue(section, "ALL", "GLOBAL", value, setting, scale, defaultValue, false);
	}

	private double evaluateValue(ConfigSection section, String currencyPair, String pairSide, String value, String setting, int scale, double defaultValue) {
		return evaluateFormulaValue(section, currencyPair, pairSide, value, setting, scale, defaultValue, false);
	}

	/**
	 * Blank and plain numeric values are parsed directly, using the default only when nothing
	 * parses. Other values are evaluated as formulas. Only a formula that returns a number
	 * produces a value and a DYN entry. Any other outcome gives NaN or 0 depending on
	 * returnNanOnError, never defaultValue.
	 */
	private double evaluateFormulaValue(ConfigSection section, String currencyPair, String pairSide, String value, String setting, int scale, double defaultValue, boolean returnNanOnError) {
		String dynamicValuesKey = currencyPair + section + pairSide + setting;
		// The old entry is removed first so that a setting changed to a plain number, or a formula
		// that now fails, does not keep showing an outdated detail.
		GlobalState.dynamicValuesDataMap.remove(dynamicValuesKey);
		double calculatedValue = defaultValue;
		value = normalizeValue(value);
		// Numbers go straight to parseDouble. For example, "2,5%" becomes "2.5" and returns 2.5
		// without calling the evaluator.
		if (StringUtils.isBlank(value) || NumberUtils.isParsable(value)) {
			return parseDouble(value, defaultValue);
		}
		// The normalized, uppercase text is what reaches the evaluator.
		ExpressionResult result = evaluateExpression(section, currencyPair, pairSide, value, setting);
		if (result.getType().equals(ValueKind.DOUBLE)) {
			calculatedValue = (double)result.getResult();
			// Infinite or NaN results are shown as 0.0 in the detail text.
			if (Double.isInfinite(calculatedValue) || Double.isNaN(calculatedValue)) {
				calculatedValue = 0.0;
			}
			String formulaDetails = String.format(Locale.US, "FORMULA: %s -- CV: %s", value, Util.roundToScale(new BigDecimal(Double.toString(calculatedValue)), scale));
			StrategyDataEntity dynamicValuesData = new StrategyDataEntity();
			dynamicValuesData.setName("DYN-" + setting);
			dynamicValuesData.setExtraInfo(formulaDetails);
			GlobalState.dynamicValuesDataMap.put(dynamicValuesKey, dynamicValuesData);
		}

		// if something was returned return it.
		if (result.getType().equals(ValueKind.DOUBLE)) {
			return (Double) result.getResult();
		}

		// A result of NOTHING or BOOLEAN lands here, for example when the evaluator threw.
		if (returnNanOnError) {
			return Double.NaN;
		} else {
			return 0;
		}
	}

	/**
	 * Blank text or true/false in any case is parsed directly, so blank gives false without
	 * evaluation. Other text is evaluated, and only a BOOLEAN result is used and recorded.
	 * Anything else gives false.
	 */
	private boolean evaluateFormulaBoolean(ConfigSection section, String currencyPair, String pairSide, String value, String setting) {
		String dynamicValuesKey = currencyPair + section + pairSide + setting;
		GlobalState.dynamicValuesDataMap.remove(dynamicValuesKey);
		boolean calculatedValue;
		if (StringUtils.isBlank(value) || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return Boolean.parseBoolean(value);
		}
		ExpressionResult result = evaluateExpression(section, currencyPair, pairSide, value, setting);
		if (result.getType().equals(ValueKind.BOOLEAN)) {
			calculatedValue = (boolean) result.getResult();

			String formulaDetails = String.format(Locale.US, "FORMULA: %s -- CV: %s", value, calculatedValue);
			StrategyDataEntity dynamicValuesData = new StrategyDataEntity();
			dynamicValuesData.setName("DYN-" + setting);
			dynamicValuesData.setExtraInfo(formulaDetails);
			GlobalState.dynamicValuesDataMap.put(dynamicValuesKey, dynamicValuesData);

			return calculatedValue;
		}

		return false;
	}

	private ExpressionResult evaluateExpression(ConfigSection section, String currencyPair, String pairSide, String value, String setting) {
		// NOTHING is returned for blank input and when evaluation throws, so callers never receive
		// a null result.
		ExpressionResult result = new ExpressionResult(ValueKind.NOTHING, "");
		value = normalizeValue(value);
		if (StringUtils.isNotBlank(value)) {
			try {
				// The GLOBAL side goes to the global evaluator with only the pair and formula.
				// Every other side also passes the setting, section, side and the DEBUG_DYNS list.
				if ("GLOBAL".equalsIgnoreCase(pairSide)) {
					result = strategyCalculations.evaluateGlobalExpression(currencyPair, value);
				} else {
					result = strategyCalculations.evaluateExpression(setting, currencyPair, section, pairSide, value, getDebugDyns());
				}


			} catch (Exception e) {
				String errorMessage = String.format(Locale.US, "Problem: %s -- %s", value, e.getMessage());
				// Errors are keyed by the formula text, so each distinct bad formula is throttled
				// on its own. A notification is added only when the cached logger reports it as
				// logged.
				if (LogUtil.cachedErrorLog("INVALID" + value, errorMessage, 1, log)) {
					EvmeRoService.addNotification(errorMessage);
				}
			}
		}
		return result;
	}
}
