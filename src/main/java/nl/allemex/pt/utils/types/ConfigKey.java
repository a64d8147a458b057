/*
 * Defines each configuration key with four flags that steer how its value is resolved and how a
 * regular expression for its property names is built. getValueWithDefault first turns the key name
 * into a concrete property name by putting a letter or a number in place of X. It then queries the
 * Util lookups in a fixed order (buy-count suffixed, grouped, DEFAULT, plain) and returns the
 * first non-null result. The shorter getters only fix some of its arguments. buildPattern
 * assembles a regex for a key and section, compiles it, and caches it in a static map shared by
 * every constant.
 */
package nl.allemex.pt.utils.types;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import nl.allemex.pt.utils.Util;

public enum ConfigKey {

	/**
	 * Constructor arguments in order: scope, hasDefault, hasBuyTimes, replaceXWithNumbers,
	 * replaceXWithLetters; the lookup and pattern methods below read these flags.
	 */
	MARKET(ConfigScope.PAIRS, false, false, false, false),

	SHORTING(ConfigScope.PAIRS, false, false, false, false),

	SERVICE_UNAVAILABLE_TIMEOUT(ConfigScope.PAIRS, false, false, false, false),

	AUTO_LEVERAGE_CALCULATION(ConfigScope.PAIRS, false, false, false, false),

	USE_BOT_PRICE_CALCULATION(ConfigScope.PAIRS, false, false, false, false),

	PAIR_MIN_LISTED_DAYS(ConfigScope.PAIRS, false, false, false, false),

	PAIR_MAX_LISTED_DAYS(ConfigScope.PAIRS, false, false, false, false),

	PAIR_EXPIRES_AFTER_DAYS(ConfigScope.PAIRS, false, false, false, false),

	TRADING_ENABLED(ConfigScope.PAIRS, true, false, false, false),

	DCA_ENABLED(ConfigScope.PAIRS, true, false, false, false),

	HIDDEN_PAIRS(ConfigScope.PAIRS, false, false, false, false),

	DEBUG_DYNS(ConfigScope.PAIRS, false, false, false, false),

	DEBUG_ORDERS(ConfigScope.PAIRS, false, false, false, false),

	DEBUG_SIGNALS(ConfigScope.PAIRS, false, false, false, false),

	DEBUG_TRADEHISTORY(ConfigScope.PAIRS, false, false, false, false),

	ENABLED_PAIRS(ConfigScope.PAIRS, false, false, false, false),

	DISABLED_PAIRS(ConfigScope.PAIRS, false, false, false, false),

	/**
	 * The X in GROUPX is replaced by a number; without the default flag its value comes from
	 * getDcaConfigString, and buildPattern adds no group prefix.
	 */
	GROUPX_PAIRS(ConfigScope.BOTH, false, false, true, false),

	MAX_TRADING_PAIRS_INCLUDE_PENDING(ConfigScope.PAIRS, false, false, false, false),

	MAX_TRADING_PAIRS_IGNORE(ConfigScope.BOTH, false, false, false, false),

	PRICE_TRIGGER_PAIR(ConfigScope.PAIRS, false, false, false, false),

	MAX_TRADING_PAIRS(ConfigScope.BOTH, false, false, false, false),

	MAX_TRADING_PAIRS_BUY_TIMES_START_COUNT(ConfigScope.DCA, false, false, false, false),

	MAX_TRADING_PAIRS_IGNORE_PROFIT(ConfigScope.DCA, false, false, false, false),

	MAX_TRADING_PAIRS_IGNORE_ARMED(ConfigScope.DCA, false, false, false, false),

	MAX_TRADING_PAIRS_SOFT_CAP(ConfigScope.PAIRS, false, false, false, false),

	MAX_TRADING_PAIRS_SOFT_CAP_IGNORE_PROFIT(ConfigScope.PAIRS, false, false, false, false),

	MAX_TRADING_PAIRS_SOFT_CAP_IGNORE_ARMED(ConfigScope.PAIRS, false, false, false, false),

	LEVELX_MAX_TRADING_PAIRS(ConfigScope.DCA, false, false, true, false),

	TRADING_PAIRS_BUY_PRIORITY(ConfigScope.BOTH, false, false, false, false),

	STOP_BEFORE_COMPLETE(ConfigScope.DCA, false, false, false, false),

	STOP_INACTIVE_PAIRS(ConfigScope.DCA, false, false, false, false),

	COMBINED_CANCEL_PENDING_TRIGGER(ConfigScope.BOTH, true, false, false, false),

	CANCEL_PENDING_TRIGGER(ConfigScope.BOTH, true, false, false, false),

	PENDING_GAIN_PERCENTAGE(ConfigScope.BOTH, true, false, false, false),

	CANCEL_PENDING_PREVENT_BALANCE_MERGE(ConfigScope.BOTH, true, false, false, false),

	PENDING_ORDER_PRICE_DROP_TRIGGER(ConfigScope.BOTH, true, false, false, false),

	PENDING_ORDER_WAIT_TIME(ConfigScope.BOTH, true, false, false, false),

	COMBINE_PENDING_ORDERS(ConfigScope.BOTH, true, false, false, false),

	SELL_ONLY_MODE_ENABLED(ConfigScope.BOTH, true, false, false, false),

	PANIC_SELL_ENABLED(ConfigScope.BOTH, true, false, false, false),

	STOP_LOSS_TRIGGER(ConfigScope.BOTH, true, true, false, false),

	STOP_LOSS_TIMEOUT(ConfigScope.BOTH, true, true, false, false),

	STOP_LOSS_CREATE_EXCHANGE_ORDER(ConfigScope.BOTH, true, false, false, false),

	TRAILING_STOP_LOSS_TRIGGER(ConfigScope.BOTH, true, true, false, false),

	TRAILING_STOP_LOSS_TRIGGER_ARM(ConfigScope.BOTH, true, true, false, false),

	TRAILING_STOP_LOSS_CREATE_EXCHANGE_ORDER(ConfigScope.BOTH, true, false, false, false),

	BUY_SLIPPAGE_PERCENTAGE(ConfigScope.BOTH, true, true, false, false),

	SELL_SLIPPAGE_PERCENTAGE(ConfigScope.BOTH, true, true, false, false),

	MAX_PROFIT(ConfigScope.BOTH, true, true, false, false),

	PRICE_RISE_TRIGGER_ACTION(ConfigScope.BOTH, false, false, false, false),

	/**
	 * Buy-count flag without a default: in the DCA section a suffixed getDcaConfigString lookup
	 * wins over the bare key, while other sections read only the bare key.
	 */
	PRICE_RISE_TRIGGER(ConfigScope.BOTH, false, true, false, false),

	PRICE_RISE_RECOVER_TRIGGER(ConfigScope.BOTH, false, true, false, false),

	PRICE_DROP_TRIGGER_ACTION(ConfigScope.BOTH, false, true, false, false),

	PRICE_DROP_TRIGGER(ConfigScope.BOTH, false, true, false, false),

	PRICE_DROP_RECOVER_TRIGGER(ConfigScope.BOTH, false, true, false, false),

	BUY_PERCENTAGE(ConfigScope.DCA, true, true, false, false),

	BUY_COST(ConfigScope.DCA, true, true, false, false),


	MAX_COST(ConfigScope.DCA, true, true, false, false),

	MAX_INITIAL_COST(ConfigScope.PAIRS, true, true, false, false),

	INITIAL_COST(ConfigScope.PAIRS, true, true, false, false),


	KEEP_BALANCE(ConfigScope.BOTH, false, false, false, false),

	TAKE_PROFIT_PERCENTAGE(ConfigScope.BOTH, true, true, false, false),

	TAKE_PROFIT_RESET_PERCENTAGE_MOVE(ConfigScope.BOTH, true, true, false, false),

	TAKE_PROFIT_WAIT_TIME(ConfigScope.BOTH, true, true, false, false),

	TAKE_PROFIT_SAFETY_ARM(ConfigScope.BOTH, true, true, false, false),

	TAKE_PROFIT_SAFETY_FIRE(ConfigScope.BOTH, true, true, false, false),

	TAKE_PROFIT_SAFETY_CREATE_EXCHANGE_ORDER(ConfigScope.BOTH, true, false, false, false),

	SELL_WALL_ORDERBOOK_DEPTH(ConfigScope.BOTH, true, true, false, false),

	SELL_WALL_DIFF_PERCENTAGE(ConfigScope.BOTH, true, true, false, false),

	MIN_BUY_VOLUME(ConfigScope.BOTH, true, true, false, false),

	MAX_BUY_VOLUME(ConfigScope.BOTH, true, true, false, false),

	MIN_BUY_PRICE(ConfigScope.BOTH, true, true, false, false),

	MIN_BUY_SPREAD(ConfigScope.BOTH, true, true, false, false),

	MAX_BUY_SPREAD(ConfigScope.BOTH, true, true, false, false),

	MAX_BUY_TIMES(ConfigScope.DCA, true, true, false, false),


	BUY_TIMEOUT(ConfigScope.DCA, true, true, false, false),

	BUY_TIMEOUT_AFTER_SELL(ConfigScope.PAIRS, true, true, false, false),

	BUY_TIMEOUT_AFTER_NEGATIVE_SELL(ConfigScope.PAIRS, true, true, false, false),

	BUY_MIN_CHANGE_PERCENTAGE(ConfigScope.BOTH, true, true, false, false),

	BUY_MAX_CHANGE_PERCENTAGE(ConfigScope.BOTH, true, true, false, false),


	CONSECUTIVE_BUY_TRIGGER_ACTION(ConfigScope.BOTH, false, false, false, false),

	CONSECUTIVE_BUY_TRIGGER(ConfigScope.BOTH, false, false, false, false),

	CONSECUTIVE_SELL_TRIGGER(ConfigScope.BOTH, false, false, false, false),

	CONSECUTIVE_STOP_LOSS_TRIGGER_ACTION(ConfigScope.BOTH, false, false, false, false),

	CONSECUTIVE_STOP_LOSS_TRIGGER(ConfigScope.BOTH, false, false, false, false),

	CONSECUTIVE_STOP_LOSS_TIMEOUT(ConfigScope.BOTH, false, false, false, false),

	BUY_LEVERAGE(ConfigScope.BOTH, true, true, false, false),

	BUY_ISOLATED_MARGIN_PERCENTAGE(ConfigScope.BOTH, true, false, false, false),

	BUY_MARGIN_TYPE(ConfigScope.BOTH, true, true, false, false),

	BUY_STRATEGY_FORMULA(ConfigScope.BOTH, true, true, false, false),

	SELL_STRATEGY_FORMULA(ConfigScope.BOTH, true, true, false, false),

	BUY_NOTIFICATION_FORMULA(ConfigScope.BOTH, true, true, false, false),

	BUY_NOTIFICATION_DELAY(ConfigScope.BOTH, true, true, false, false),

	SELL_NOTIFICATION_FORMULA(ConfigScope.BOTH, true, true, false, false),

	SELL_NOTIFICATION_DELAY(ConfigScope.BOTH, true, true, false, false),

	SOX_TAKE_PROFIT_TARGET(ConfigScope.BOTH, true, true, true, false),

	SOX_TAKE_PROFIT_PORTION(ConfigScope.BOTH, true, true, true, false),

	SOX_STOP_LOSS_TRIGGER(ConfigScope.BOTH, true, true, true, false),

	SOX_STOP_LOSS_PORTION(ConfigScope.BOTH, true, true, true, false),

	BUY_STRATEGY_LEVELX_RESET_FORMULA(ConfigScope.BOTH, true, true, true, false),

	BUY_STRATEGY_LEVELX_FORMULA(ConfigScope.BOTH, true, true, true, false),

	BUY_STRATEGY_LEVELX_TIMEOUT(ConfigScope.BOTH, true, true, true, false),

	/**
	 * Letter keys: getValueForLetter swaps the X for the given letter, while a null letter leaves
	 * X literally in the looked-up name.
	 */
	X_BUY_STRATEGY(ConfigScope.BOTH, true, true, false, true),

	X_BUY_STRATEGY_DIRECTION(ConfigScope.BOTH, true, true, false, true),

	X_BUY_STRATEGY_LABEL(ConfigScope.BOTH, true, true, false, true),

	X_BUY_STRATEGY_PAIR(ConfigScope.BOTH, true, true, false, true),

	X_BUY_STRATEGY_OFFSET(ConfigScope.BOTH, true, true, false, true),

	X_BUY_ON_FIRST_SIGNAL(ConfigScope.BOTH, true, true, false, true),

	X_BUY_VALUE(ConfigScope.BOTH, true, true, false, true),

	X_BUY_VALUE_LIMIT(ConfigScope.BOTH, true, true, false, true),

	SELL_STRATEGY_LEVELX_RESET_FORMULA(ConfigScope.BOTH, true, true, true, false),

	SELL_STRATEGY_LEVELX_FORMULA(ConfigScope.BOTH, true, true, true, false),

	SELL_STRATEGY_LEVELX_TIMEOUT(ConfigScope.BOTH, true, true, true, false),

	X_SELL_STRATEGY(ConfigScope.BOTH, true, true, false, true),

	X_SELL_STRATEGY_DIRECTION(ConfigScope.BOTH, true, true, false, true),

	X_SELL_STRATEGY_LABEL(ConfigScope.BOTH, true, true, false, true),

	X_SELL_STRATEGY_PAIR(ConfigScope.BOTH, true, true, false, true),

	X_SELL_STRATEGY_OFFSET(ConfigScope.BOTH, true, true, false, true),

	X_SELL_VALUE(ConfigScope.BOTH, true, true, false, true),

	X_SELL_VALUE_LIMIT(ConfigScope.BOTH, true, true, false, true),

	/**
	 * Pairs-scoped with no default, so its pattern never gets the DCA_ or group prefix, only the
	 * letter alternation.
	 */
	X_STRATEGY(ConfigScope.PAIRS, false, false, false, true),

	X_STRATEGY_LABEL(ConfigScope.PAIRS, false, false, false, true),

	X_STRATEGY_PAIR(ConfigScope.PAIRS, false, false, false, true),

	X_STRATEGY_OFFSET(ConfigScope.PAIRS, false, false, false, true),

	X_FORMULA(ConfigScope.BOTH, true, false, false, true),

	X_FORMULA_LABEL(ConfigScope.BOTH, true, false, false, true),


	REVERSAL_START_TRIGGER(ConfigScope.BOTH, true, true, false, false),

	REVERSAL_REBUY_DROP_TRIGGER(ConfigScope.PAIRS, true, false, false, false),

	REVERSAL_REBUY_RISE_TRIGGER(ConfigScope.PAIRS, true, false, false, false),

	REVERSAL_REBUY_EXPIRATION(ConfigScope.PAIRS, true, false, false, false),

	REVERSAL_REBUY_TIMEOUT(ConfigScope.PAIRS, true, false, false, false),

	BUY_WITHIN_TIME_PERIOD(ConfigScope.BOTH, true, false, false, false),

	SELL_WITHIN_TIME_PERIOD(ConfigScope.BOTH, true, false, false, false),

	TRAILING_PROFIT(ConfigScope.BOTH, true, true, false, false),

	TRAILING_PROFIT_REBOUND_COUNT(ConfigScope.BOTH, true, true, false, false),

	TRAILING_PROFIT_RESET_WITH_STRATEGIES(ConfigScope.BOTH, true, true, false, false),

	TRAILING_PROFIT_ENABLED_FORMULA(ConfigScope.BOTH, true, true, false, false),

	TRAILING_BUY(ConfigScope.BOTH, true, true, false, false),

	TRAILING_BUY_REBOUND_COUNT(ConfigScope.BOTH, true, true, false, false),

	TRAILING_BUY_RESET_WITH_STRATEGIES(ConfigScope.BOTH, true, true, false, false),

	TRAILING_BUY_ENABLED_FORMULA(ConfigScope.BOTH, true, true, false, false),

	BUY_NOTE1(ConfigScope.BOTH, true, true, false, false),

	BUY_NOTE2(ConfigScope.BOTH, true, true, false, false),

	BUY_NOTE3(ConfigScope.BOTH, true, true, false, false),

	BUY_NOTE4(ConfigScope.BOTH, true, true, false, false),

	BUY_NOTE5(ConfigScope.BOTH, true, true, false, false),

	SELL_NOTE1(ConfigScope.BOTH, true, true, false, false),

	SELL_NOTE2(ConfigScope.BOTH, true, true, false, false),

	SELL_NOTE3(ConfigScope.BOTH, true, true, false, false),

	SELL_NOTE4(ConfigScope.BOTH, true, true, false, false),

	SELL_NOTE5(ConfigScope.BOTH, true, true, false, false);

	/**
	 * Decides the DCA_ prefix in buildPattern: always for DCA scope, only in the DCA section for
	 * BOTH, never for PAIRS.
	 */
	private final ConfigScope configType;
	/**
	 * When true, values come from the grouped and DEFAULT lookups and patterns get a group-name
	 * prefix; when false, getDcaConfigString is used instead.
	 */
	private final boolean hasDefault;
	/**
	 * When true, a name with suffix _N for the buy count is looked up in the DCA section, and
	 * patterns accept trailing digits and underscores.
	 */
	private final boolean hasBuyTimes;
	/**
	 * Only the first X becomes the number: LEVELX_MAX_TRADING_PAIRS with 2 gives
	 * LEVEL2_MAX_TRADING_PAIRS, leaving the X in MAX intact.
	 */
	private final boolean replaceXWithNumbers;
	/**
	 * Every X becomes the letter, so X_BUY_VALUE with A gives A_BUY_VALUE.
	 */
	private final boolean replaceXWithLetters;

	/**
	 * Compiled patterns keyed by section name, defaultsOnly flag and key name joined, e.g.
	 * DCAfalseBUY_PERCENTAGE; one map serves all constants and threads.
	 */
	private static Map<String, Pattern> patternMap = new ConcurrentHashMap<>();

	ConfigKey(ConfigScope configType, boolean hasDefault, boolean hasBuyTimes,
			boolean replaceXWithNumbers, boolean replaceXWithLetters) {
		this.configType = configType;
		this.hasDefault = hasDefault;
		this.hasBuyTimes = hasBuyTimes;
		this.replaceXWithNumbers = replaceXWithNumbers;
		this.replaceXWithLetters = replaceXWithLetters;
	}

	/**
	 * Empty default, no letter, number and buy count 0, with the DEFAULT fallbacks enabled.
	 */
	public String getValue (ConfigSection section) {
		return getValueWithDefault(section, "", null, 0, 0, false);
	}

	/**
	 * Passing true skips both getDefaultConfigString fallbacks, so only the grouped, suffixed and
	 * plain lookups can supply a value.
	 */
	public String getValueWithDefault (ConfigSection section, String defaultValue) {
		return getValueWithDefault(section, defaultValue, null, 0, 0, true);
	}

	/**
	 * Like getValue but the caller's default is handed to the grouped lookup; DEFAULT fallbacks
	 * stay enabled.
	 */
	public String getValueWithoutDefault (ConfigSection section, String defaultValue) {
		return getValueWithDefault(section, defaultValue, null, 0, 0, false);
	}

	/**
	 *
	 * @param section
	 * @param defaultValue
	 * @param number
	 * @return value if exists or else a existing default value else null
	 */
	public String getValueForIndex(ConfigSection section, String defaultValue, int number) {
		// The number argument lands in the buyTimes slot while number stays 0, so it selects the
		// _N suffix and a numbered X becomes 0.
		return getValueWithDefault(section, defaultValue, null, 0, number, false);
	}


	public String getValueForIndexAndBuyTimes(ConfigSection section, String defaultValue, int number, int buyTimes) {
		// Both slots filled: SOX_STOP_LOSS_TRIGGER with number 1 and buyTimes 4 looks up
		// SO1_STOP_LOSS_TRIGGER and, in the DCA section, SO1_STOP_LOSS_TRIGGER_4.
		return getValueWithDefault(section, defaultValue, null, number, buyTimes, false);
	}

	/**
	 * keys of type X_ prefix
	 * @param section
	 * @param defaultValue
	 * @param letter
	 * @return value if exists or else a existing default value else null
	 */
	public String getValueForLetter(ConfigSection section, String defaultValue, String letter, int buyTimes) {
		// Number is fixed at 0; the letter is used only by keys carrying the letter flag.
		return getValueWithDefault(section, defaultValue, letter, 0, buyTimes, false);
	}

	public String getValueWithDefault(ConfigSection section, String defaultValue,
			String letter, int number, int buyTimes, boolean addDefaultsOnly) {

		String defaultConfigValue = null;
		String keyName = this.name();
		// The letter is applied only when it is non-null and the key allows it.
		if(letter != null && replaceXWithLetters)
			keyName = keyName.replace("X", letter);
		if(replaceXWithNumbers)
			keyName = keyName.replaceFirst("X", number+"");

		String pairValue = null;
		String preValue = null;
		String buyTimesValue = null;
		String defaultBasedOnBuyTimesValue = null;
		String buytimesConfigValue = null;

		// With a default, the grouped lookup runs first; the DEFAULT lookup of the bare name
		// happens only when that found nothing and addDefaultsOnly is false.
		if(hasDefault && !addDefaultsOnly) {
			preValue = Util.getGroupedConfigString(section, defaultValue, keyName);
			if(preValue==null)
				defaultConfigValue = Util.getDefaultConfigString(section, keyName);

		}
		else if(hasDefault)
			preValue = Util.getGroupedConfigString(section, defaultValue, keyName);
		else
			pairValue = Util.getDcaConfigString(section, keyName);

		// Suffixed lookups happen only in the DCA section; in other sections buyTimes has no
		// effect.
		if(hasBuyTimes) { // lookup for buytimes_N keys

			// With a default, the _N name goes through the grouped lookup; DEFAULT _N is tried
			// only when neither grouped lookup found a value.
			if((hasDefault && section.equals(ConfigSection.DCA) && !addDefaultsOnly) ) {
				buyTimesValue = Util.getGroupedConfigString(section, defaultValue, keyName+"_"+buyTimes);
				if(preValue==null && buyTimesValue==null) {
					defaultBasedOnBuyTimesValue = Util.getDefaultConfigString(section, keyName+"_"+buyTimes);
				}
			}
			else if(hasDefault && section.equals(ConfigSection.DCA))
				buyTimesValue = Util.getGroupedConfigString(section, defaultValue, keyName+"_"+buyTimes);
			else if(section.equals(ConfigSection.DCA))
				buytimesConfigValue = Util.getDcaConfigString(section, keyName+"_"+buyTimes);
		}

		// Precedence: grouped _N, grouped bare, DEFAULT _N, plain _N, plain bare, DEFAULT bare;
		// null if every lookup made returned null. BUY_PERCENTAGE in DCA with buyTimes 3 returns
		// grouped BUY_PERCENTAGE_3 even when grouped BUY_PERCENTAGE is also set.
		if(buyTimesValue != null)
			return buyTimesValue;

		if(preValue != null)
			return preValue;

		if(defaultBasedOnBuyTimesValue != null)
			return defaultBasedOnBuyTimesValue;

		if(buytimesConfigValue != null)
			return buytimesConfigValue;

		if(pairValue != null)
			return pairValue;

		return defaultConfigValue;
	}

	/**
	 * Pattern that requires a group-name prefix rather than accepting DEFAULT_.
	 */
	public Pattern getPattern(ConfigSection section) {
		return buildPattern(section, false);
	}

	/**
	 * Example: BUY_PERCENTAGE in the DCA section without defaultsOnly yields
	 * (([a-zA-Z0-9]+([_-]){0,1}[a-zA-Z0-9]+)_)DCA_BUY_PERCENTAGE([0-9_]+)*, matching
	 * ABC_DCA_BUY_PERCENTAGE_2.
	 */
	public Pattern buildPattern(ConfigSection section, boolean defaultsOnly) {

		// Later calls with the same section, flag and key return the cached Pattern instead of
		// rebuilding it.
		if(patternMap.containsKey(section.name() + defaultsOnly+this.name()))
			return patternMap.get(section.name() + defaultsOnly+this.name());
		String pattern = this.name();
		// && binds tighter than ||, so DCA-scoped keys get DCA_ in every section and BOTH-scoped
		// keys only in the DCA section.
		if(configType.equals(ConfigScope.DCA) ||
				section.equals(ConfigSection.DCA) && configType.equals(ConfigScope.BOTH) ) // if dca section and type is both or it is of type dca
			pattern = "DCA_"+pattern;
		// The group prefix needs at least two alphanumerics, optionally split by one _ or -;
		// defaultsOnly instead accepts DEFAULT_ or any alphanumeric run followed by _.
		if(hasDefault) {
			if(!defaultsOnly)
				pattern="(([a-zA-Z0-9]+([_-]){0,1}[a-zA-Z0-9]+)_)"+pattern;
			else
				pattern="(DEFAULT_|([a-zA-Z0-9]+_))"+pattern;
		}
		// The prefixes contain no capital X, so the first X replaced is the one inside the key
		// name.
		if(replaceXWithNumbers)
			pattern = pattern.replaceFirst("X", "([0-9]+)");
		// The letter slot matches one letter or GLOBAL_ plus letters, e.g. A_BUY_STRATEGY or
		// GLOBAL_TREND_BUY_STRATEGY.
		if(replaceXWithLetters)
			pattern = pattern.replace("X", "(([a-zA-Z]{1})|GLOBAL_([a-zA-Z]+))");

		// The starred group can match nothing, so the bare name is accepted as well as suffixes
		// like _3.
		if(hasBuyTimes)
			pattern = pattern+"([0-9_]+)*";
		Pattern compiledPattern = Pattern.compile(pattern);
		patternMap.put(section.name() + defaultsOnly+this.name(), compiledPattern);
		return compiledPattern;
	}

	/**
	 * Getters return the constructor flags unchanged.
	 */
	public ConfigScope getConfigType() {
		return configType;
	}

	public boolean isHasDefault() {
		return hasDefault;
	}

	public boolean isHasBuyTimes() {
		return hasBuyTimes;
	}

	public boolean isReplaceXWithNumbers() {
		return replaceXWithNumbers;
	}

	public boolean isReplaceXWithLetters() {
		return replaceXWithLetters;
	}
}
