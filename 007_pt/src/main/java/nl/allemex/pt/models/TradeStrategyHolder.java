/*
 * Pairs a StrategyType with an upper-cased label and a display name, both fixed in the
 * constructor. When no label is given, the label comes from the strategy's family and the display
 * name is the enum name. Equality and hashing use only the label and the strategy.
 */
package nl.allemex.pt.models;

import java.util.Locale;
import java.util.Objects;

import nl.allemex.pt.utils.enums.StrategyType;

/**
 * Holds a strategy together with its label and display name.
 *
 * strategyLabel: the given label in upper case, or a label derived from the strategy (eg BB, EMA, SMA)
 * strategy: enum representing the strategy
 * strategyDisplayName: the given label in upper case, or the strategy's name
 *
 */
public class TradeStrategyHolder {

    private static final String BB = "BB";
    private static final String EMA = "EMA";
    private static final String SMA = "SMA";

    private String strategyLabel;
    private String strategyDisplayName;
    private StrategyType strategy;

    /**
     * Passing a null label makes both the label and the display name come from the strategy, so
     * the strategy must be non-null here.
     */
    public TradeStrategyHolder(StrategyType strategy) {
        this(null, strategy);
    }

    public TradeStrategyHolder(String strategyLabel, StrategyType strategy) {
        // With a null label, EMACROSS gives label "EMA" and display name "EMACROSS". With label
        // "ema" both become "EMA". A given label skips every use of strategy, so strategy may then
        // be null.
        this.strategyLabel = strategyLabel == null ? convertStrategyToLabel(strategy) : strategyLabel.toUpperCase(Locale.ROOT);
        this.strategyDisplayName = strategyLabel == null ? strategy.name() : strategyLabel.toUpperCase(Locale.ROOT);
        this.strategy = strategy;
    }

    /**
     * Maps each Bollinger, EMA and SMA variant to its shared family label. Any other type falls
     * back to its own enum name.
     */
    private String convertStrategyToLabel(StrategyType strategy) {
        switch (strategy) {
            case HIGHBB:
                return BB;
            case LOWBB:
                return BB;
            case BBWIDTH:
                return BB;
            case EMACROSS:
                return EMA;
            case SMACROSS:
                return SMA;
            case EMASPREAD:
                return EMA;
            case SMASPREAD:
                return SMA;
            case EMAGAIN:
                return EMA;
            case SMAGAIN:
                return SMA;
            default:
                return strategy.name();
        }
    }

    /**
     * The display name is left out of equality. new TradeStrategyHolder(EMACROSS) and new
     * TradeStrategyHolder("ema", EMACROSS) are equal even though their display names are
     * "EMACROSS" and "EMA".
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TradeStrategyHolder that = (TradeStrategyHolder) o;
        return Objects.equals(strategyLabel, that.strategyLabel) &&
                strategy == that.strategy;
    }

    @Override
    public int hashCode() {
        return Objects.hash(strategyLabel, strategy);
    }

    public String getStrategyLabel() {
        return strategyLabel;
    }

    public String getStrategyDisplayName() {
        return strategyDisplayName;
    }

    public StrategyType getStrategy() {
        return strategy;
    }
}
