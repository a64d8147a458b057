// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.dto.generic;

import java.util.List;

/**
 * The leverage brackets of a futures market, from the smallest notional cap up. Each bracket allows up to
 * maxLeverage for positions up to notionalCap, and holds the maintenance rate and amount of that bracket.
 */
public class BracketHolder {

    private final List<Bracket> brackets;

    public BracketHolder(List<Bracket> brackets) {
        this.brackets = brackets;
    }

    /**
     * The maintenance amount of the bracket of value; 0 without brackets.
     */
    public double getMaintenanceAmount(double value) {
        return brackets.isEmpty() ? 0 : bracketOf(value).maintenanceAmount;
    }

    /**
     * The maintenance rate of the bracket of value; 0 without brackets.
     */
    public double getMaintenanceMarginRate(double value) {
        return brackets.isEmpty() ? 0 : bracketOf(value).maintenanceMarginRate;
    }

    /**
     * The first bracket whose cap is above value, or the last one when none is.
     */
    private Bracket bracketOf(double value) {
        for (Bracket bracket : brackets) {
            if (value < bracket.notionalCap) {
                return bracket;
            }
        }
        return brackets.get(brackets.size() - 1);
    }

    /**
     * The highest notional cap among the brackets that allow leverage; 0 when none does.
     */
    public double getMaxNotional(double leverage) {
        double max = 0;
        for (Bracket bracket : brackets) {
            if (bracket.maxLeverage >= leverage) {
                max = Math.max(max, bracket.notionalCap);
            }
        }
        return max;
    }

    public double getMaxLeverage() {
        return brackets.stream().mapToDouble(b -> b.maxLeverage).max().orElse(0);
    }

    public static class Bracket {
        private final double notionalCap;
        private final double maxLeverage;
        private final double maintenanceMarginRate;
        private final double maintenanceAmount;

        public Bracket(double notionalCap, double maxLeverage, double maintenanceMarginRate, double maintenanceAmount) {
            this.notionalCap = notionalCap;
            this.maxLeverage = maxLeverage;
            this.maintenanceMarginRate = maintenanceMarginRate;
            this.maintenanceAmount = maintenanceAmount;
        }
    }
}
