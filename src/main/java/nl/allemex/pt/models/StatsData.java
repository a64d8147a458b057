package nl.allemex.pt.models;

/**
 * The "basic" block of the stats data, read from its JSON by field name.
 */
public class StatsData {
    private double totalProfitToday;
    private double totalProfitYesterday;
    private double totalProfitWeek;
    private double totalProfitPercToday;
    private double totalProfitPercYesterday;
    private double totalProfitPercWeek;
    private int totalSalesToday;
    private int totalSalesYesterday;
    private int totalSalesWeek;

    public double getTotalProfitToday() {
        return totalProfitToday;
    }

    public double getTotalProfitYesterday() {
        return totalProfitYesterday;
    }

    public double getTotalProfitWeek() {
        return totalProfitWeek;
    }

    public double getTotalProfitPercToday() {
        return totalProfitPercToday;
    }

    public double getTotalProfitPercYesterday() {
        return totalProfitPercYesterday;
    }

    public double getTotalProfitPercWeek() {
        return totalProfitPercWeek;
    }

    public int getTotalSalesToday() {
        return totalSalesToday;
    }

    public int getTotalSalesYesterday() {
        return totalSalesYesterday;
    }

    public int getTotalSalesWeek() {
        return totalSalesWeek;
    }
}
