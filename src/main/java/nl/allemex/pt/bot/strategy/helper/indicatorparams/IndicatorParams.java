/*
 * Defines string constants for indicator parameter names. Every value starts with an underscore,
 * and the class holds nothing besides these constants.
 */
package nl.allemex.pt.bot.strategy.helper.indicatorparams;

public class IndicatorParams {

    public static final String CANDLE_PERIOD = "_candle_period";
    public static final String FAST_LENGTH = "_fast_length";
    public static final String SLOW_LENGTH = "_slow_length";
    public static final String CROSS_CANDLES = "_cross_candles";
    public static final String LENGTH = "_length";
    public static final String STD = "_std";
    public static final String K = "_K";
    public static final String D = "_D";
    public static final String RSI_LENGTH = "_rsi_length";
    public static final String STOCH_LENGTH = "_stoch_length";
    public static final String SIGNAL = "_signal";
    /**
     * The KS entries keep the uppercase "KS" inside their values, unlike most other names here.
     */
    public static final String KS_CANDLE_PERIOD = "_KS_candle_period";
    public static final String KS_LENGTH = "_KS_length";
    public static final String SOURCE = "_source";
    public static final String INDICATOR = "_indicator";
    public static final String MULTIPLIER = "_multiplier";
    public static final String OFFSET = "_offset";

}
