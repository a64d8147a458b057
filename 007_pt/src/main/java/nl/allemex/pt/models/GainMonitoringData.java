/*
 * Adds one combined profit value to MonitoringData, stored and read through a plain setter and
 * getter.
 */
package nl.allemex.pt.models;

import java.io.Serializable;

public class GainMonitoringData extends MonitoringData implements Serializable {
    /**
     * Reads 0.0 until setCombinedProfit is called; Java serialization includes it.
     */
    private double combinedProfit;

    public void setCombinedProfit(double combinedProfit) {
        this.combinedProfit = combinedProfit;
    }

    public double getCombinedProfit() {
        return combinedProfit;
    }

}
