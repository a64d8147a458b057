package nl.allemex.pt.models;

import com.google.gson.JsonArray;

/**
 * Holds daily, daily TCV, daily cumulative profit and monthly stats as Gson arrays. Each stays
 * null until its setter is called, and the getters return the stored array itself.
 */
public class StatsHolder {

    private JsonArray dailyStats;
    private JsonArray dailyTCVStats;
    private JsonArray dailyPnLStats;
    private JsonArray monthlyStats;

    public JsonArray getDailyStats() {
        return dailyStats;
    }

    public JsonArray getDailyTCVStats() {
        return dailyTCVStats;
    }

    public JsonArray getDailyPnLStats() {
        return dailyPnLStats;
    }

    public JsonArray getMonthlyStats() {
        return monthlyStats;
    }

    public void setDailyStats(JsonArray dailyStats) {
        this.dailyStats = dailyStats;
    }

    public void setDailyTCVStats(JsonArray dailyTCVStats) {
        this.dailyTCVStats = dailyTCVStats;
    }

    public void setDailyPnLStats(JsonArray dailyPnLStats) {
        this.dailyPnLStats = dailyPnLStats;
    }

    public void setMonthlyStats(JsonArray monthlyStats) {
        this.monthlyStats = monthlyStats;
    }

}
