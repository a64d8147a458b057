package nl.allemex.pt.models;

import nl.allemex.pt.utils.types.MarketTrend;

/**
 * The market trend found by the auto-config task and the values it was derived from, as text.
 */
public class TrendData {
    private final MarketTrend trend;
    private final String values;

    public TrendData(MarketTrend trend, String values) {
        this.trend = trend;
        this.values = values;
    }

    public MarketTrend getTrend() {
        return trend;
    }

    public String getValues() {
        return values;
    }
}
