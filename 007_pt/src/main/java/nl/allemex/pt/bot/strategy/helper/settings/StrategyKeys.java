/*
 * Defines string constants, each starting with an underscore, that serve as key suffixes for
 * stored strategy setting values; the class has only static fields.
 */
package nl.allemex.pt.bot.strategy.helper.settings;

/**
 * 
 * <p>
 * Class with all the keys for storing strategy set values
 *
 */
public class StrategyKeys {

	public static final String CANDLE_PERIOD = "_candle_period";
	
	public static final String FAST_LENGTH = "_fast_length";
	
	public static final String SLOW_LENGTH = "_slow_length";
	
	public static final String CROSS_CANDLES = "_cross_candles";
	
	public static final String LENGTH = "_length";
	
	public static final String STD = "_std";
	
	/**
	 * K and D keep upper-case letters in their suffixes, unlike the other keys, so lookups must
	 * match that case.
	 */
	public static final String K = "_K";
	
	public static final String D = "_D";
	
	public static final String RSI_LENGTH = "_rsi_length";
	
	public static final String STOCH_LENGTH = "_stoch_length";
	
	public static final String SIGNAL = "_signal";
	
	public static final String KS_CANDLE_PERIOD = "_KS_candle_period";
	
	public static final String KS_LENGTH = "_KS_length";
}
