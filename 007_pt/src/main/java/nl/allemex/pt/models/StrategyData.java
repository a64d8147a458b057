/*
 * Mutable holder for one strategy's entry, limit, trigger and current values on a buy or sell
 * side, plus how many decimals those values are shown with. The constructor picks the decimal
 * count from the strategy type, and every other value is set later through setters.
 */
package nl.allemex.pt.models;

import nl.allemex.pt.utils.enums.StrategyType;
import nl.allemex.pt.utils.enums.TradeSide;

public class StrategyData {

    private TradeSide type;
    private String name;
    private double entryValue;
    private double entryValueLimit;
    private double triggerValue;
    private double currentValue;
    private double currentValuePercentage;
    /**
     * There is no setter, so it stays at the value the constructor chose; that value is 0 when no
     * strategy type is given.
     */
    private int decimals;
    /**
     * Stored as the text "false" or "true" rather than a boolean, and setPositive accepts any
     * string.
     */
    private String positive = Boolean.toString(false);

    public StrategyData(TradeSide type, String name, StrategyType strategyType) {
        this.type = type;
        this.name = name;

        // A switch on a null enum would throw, so this check skips it and leaves decimals at its
        // default of 0.
        if (strategyType != null) {
            switch (strategyType) {
                // Example: MACD gets 9 decimals, RSI and STOCH get 0, HIGHBB, LOWBB and BBWIDTH
                // get 1, and the cross, spread and gain types get 2.
                case RSI:
                    this.decimals = 0;
                    break;
                case MACD:
                    this.decimals = 9;
                    break;
                case HIGHBB:
                    this.decimals = 1;
                    break;
                case LOWBB:
                    this.decimals = 1;
                    break;
                case BBWIDTH:
                    this.decimals = 1;
                    break;
                case STOCHRSIK:
                    this.decimals = 5;
                    break;
                case STOCHRSID:
                    this.decimals = 5;
                    break;
                case STOCHRSI:
                    this.decimals = 8;
                    break;
                case STOCHRSICROSS:
                    this.decimals = 2;
                    break;
                case STOCH:
                    this.decimals = 0;
                    break;
                case EMACROSS:
                    this.decimals = 2;
                    break;
                case SMACROSS:
                    this.decimals = 2;
                    break;
                case EMASPREAD:
                    this.decimals = 2;
                    break;
                case SMASPREAD:
                    this.decimals = 2;
                    break;
                case EMAGAIN:
                    this.decimals = 2;
                    break;
                case SMAGAIN:
                    this.decimals = 2;
                    break;
                case ANDERSON:
                    this.decimals = 3;
                    break;
                case OBV:
                    this.decimals = 3;
                    break;
                case GAIN:
                    this.decimals = 2;
                    break;
                case LOSS:
                    this.decimals = 2;
                    break;
                // Any StrategyType constant without its own case gets 8 decimals.
                default:
                    this.decimals = 8;
                    break;
            }
        }
    }

    /**
     * Delegates with a null strategy type, so decimals stays 0.
     */
    public StrategyData(TradeSide type, String name) {
        this(type, name, null);
    }

    public TradeSide getType() {
        return type;
    }

    public void setType(TradeSide type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getEntryValue() {
        return entryValue;
    }

    public void setEntryValue(double entryValue) {
        this.entryValue = entryValue;
    }

    public double getEntryValueLimit() {
        return entryValueLimit;
    }

    public void setEntryValueLimit(double entryValueLimit) {
        this.entryValueLimit = entryValueLimit;
    }

    public double getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(double currentValue) {
        this.currentValue = currentValue;
    }

    public double getCurrentValuePercentage() {
        return currentValuePercentage;
    }

    public void setCurrentValuePercentage(double currentValuePercentage) {
        this.currentValuePercentage = currentValuePercentage;
    }

    public String getPositive() {
        return positive;
    }

    public void setPositive(String positive) {
        this.positive = positive;
    }

    public int getDecimals() {
        return decimals;
    }

    public double getTriggerValue() {
        return triggerValue;
    }

    public void setTriggerValue(double triggerValue) {
        this.triggerValue = triggerValue;
    }
}
