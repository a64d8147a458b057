/*
 * Collects the string keys used for strategy parameters; every value begins with an underscore.
 */
package nl.allemex.pt.bot.strategy.helper.params;

/**
 * Holds only public static final String constants, so it has no state and needs no instance.
 */
public class StrategyParams {

    public static final String CURRENCY_PAIR = "_currency_pair";
    public static final String CANDLE_PERIOD = "_candle_period";
    public static final String FAST_LENGTH = "_fast_length";
    public static final String SLOW_LENGTH = "_slow_length";
    /**
     * _slow_indicator is a prefix of _slow_indicator_label, and the fast pair below works the same
     * way. Code that matches keys with startsWith or contains cannot tell these apart.
     */
    public static final String SLOW_INDICATOR_LABEL = "_slow_indicator_label";
    public static final String SLOW_INDICATOR = "_slow_indicator";
    public static final String FAST_INDICATOR_LABEL = "_fast_indicator_label";
    public static final String FAST_INDICATOR = "_fast_indicator";
    public static final String CROSS_CANDLES = "_cross_candles";
    /**
     * _only_closed_candles is likewise a prefix of the period key on the next line.
     */
    public static final String ONLY_CLOSED_CANDLES = "_only_closed_candles";
    public static final String ONLY_CLOSED_CANDLES_PERIOD = "_only_closed_candles_period";
    public static final String CANDLE_TYPE = "_candle_type";
    public static final String LENGTH = "_length";
    public static final String STD = "_std";
    /**
     * K and D are the only values with uppercase letters, so a case-sensitive comparison against
     * _k or _d does not match them.
     */
    public static final String K = "_K";
    public static final String SMOOTH = "_smooth";
    public static final String D = "_D";
    /**
     * _type also ends _candle_type, _dc_type and _fibonacci_reversal_type, and _length ends many
     * keys such as _rsi_length. Suffix matching on these two is therefore ambiguous.
     */
    public static final String TYPE = "_type";
    public static final String K_FACTOR = "_k_factor";
    public static final String D_FACTOR = "_d_factor";
    public static final String DI_LENGTH = "_di_length";
    public static final String RSI_LENGTH = "_rsi_length";
    public static final String ATR_LENGTH = "_atr_length";
    public static final String STOCH_LENGTH = "_stoch_length";
    public static final String CHANNEL_LENGTH = "_channel_length";
    public static final String AVERAGE_LENGTH = "_average_length";
    public static final String SIGNAL = "_signal";
    public static final String SOURCE = "_source";
    public static final String CALCULATION_SOURCE = "_calculation_source";
    public static final String INDICATOR = "_indicator";
    public static final String MULTIPLIER = "_multiplier";
    public static final String OFFSET = "_offset";
    public static final String TOPX = "_topx";
    /**
     * _range is a prefix of _range_value and _range_length, just as _smooth is a prefix of the two
     * smooth-indicator keys.
     */
    public static final String RANGE = "_range";
    public static final String RANGE_VALUE = "_range_value";
    public static final String RANGE_LENGTH = "_range_length";
    public static final String RETURN_VALUE = "_return_value";
    public static final String START = "_start";
    public static final String INCREMENT = "_increment";
    public static final String MAX = "_max";
    public static final String USE_EMA = "_use_ema";
    public static final String SMOOTH_INDICATOR = "_smooth_indicator";
    public static final String SMOOTH_INDICATOR_LENGTH = "_smooth_indicator_length";
    public static final String TIME_LEVEL = "_time_level";
    public static final String PIVOT_LEVEL = "_pivot_level";
    public static final String FIBONACCI_FACTOR = "_fibonacci_factor";
    public static final String FIBONACCI_REVERSAL_TYPE = "_fibonacci_reversal_type";
    public static final String DC_LENGTH = "_dc_length";
    public static final String DC_TYPE = "_dc_type";
    public static final String DC_STRENGTH = "_dc_strength";
    public static final String DC_SLOPE = "_dc_slope";

}
