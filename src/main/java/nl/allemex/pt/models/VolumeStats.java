package nl.allemex.pt.models;

/**
 * Traded volume, profit in the market currency and profit percentage over one period, with the
 * number of records it covers.
 */
public class VolumeStats {
    private final double volume;
    private final double profitMarket;
    private final double profitPercentage;
    private int totalRecords;

    public VolumeStats(double volume, double profitMarket, double profitPercentage) {
        this.volume = volume;
        this.profitMarket = profitMarket;
        this.profitPercentage = profitPercentage;
    }

    public double getVolume() {
        return volume;
    }

    public double getProfitMarket() {
        return profitMarket;
    }

    public double getProfitPercentage() {
        return profitPercentage;
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(int totalRecords) {
        this.totalRecords = totalRecords;
    }
}
