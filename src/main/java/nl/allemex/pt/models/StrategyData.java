/*
 * Holds one strategy's trade side and name, its entry, entry limit, trigger, current and
 * current-percentage values, a decimals count and a positive flag. The constructor sets decimals
 * once from the strategy type, and no setter exists for it. All other fields have plain getters
 * and setters. EvmeRoData copies every one of these fields into a StrategyDataEntity during
 * migration.
 */
package nl.allemex.pt.models;

import nl.allemex.pt.utils.types.StrategyType;
import nl.allemex.pt.utils.types.TradeSide;

public class StrategyData {

    private TradeSide type;
    private String name;
    private double entryValue;
    private double entryValueLimit;
    private double triggerValue;
    private double currentValue;
    private double currentValuePercentage;
    /**
     * Written only by the constructor; stays 0 when no strategy type is given.
     */
    private int decimals;
    /**
     * Kept as text rather than a boolean; starts as the string false, and setPositive accepts any
     * string.
     */
    private String positive = Boolean.toString(false);

    /**
     * Chooses decimals from the strategy type. MACD gets 9, RSI and STOCH get 0, and the BB types
     * get 1. The cross, spread and gain types get 2, OBV gets 3, STOCHRSIK and STOCHRSID get 5,
     * and unlisted types get 8. A null strategy skips the switch and leaves
     * decimals at 0.
     */
    public StrategyData(TradeSide type, String name, StrategyType strategy) {
        this.type = type;
        this.name = name;
        if (strategy != null) {
            // Example: LOWBB hits its own case and gives 1, while a type matched by no case falls
            // to default and gets 8.
            switch (strategy) {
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
                case STOCHRSID:
                    this.decimals = 5;
                    break;
                case STOCHRSICROSS:
                    this.decimals = 2;
                    break;
                case STOCH:
                    this.decimals = 0;
                    break;
                case EMACROSS:
                case SMACROSS:
                case DEMACROSS:
                case HMACROSS:
                    this.decimals = 2;
                    break;
                case EMASPREAD:
                case SMASPREAD:
                case DEMASPREAD:
                case HMASPREAD:
                    this.decimals = 2;
                    break;
                case EMAGAIN:
                case SMAGAIN:
                case DEMAGAIN:
                case HMAGAIN:
                    this.decimals = 2;
                    break;
                case OBV:
                    this.decimals = 3;
                    break;
                case GAIN:
                    this.decimals = 2;
                    break;
                default: {
                    this.decimals = 8;
                }
            }
        }
    }

    /**
     * Passes a null type, which skips the decimals switch, so decimals stays 0.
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
