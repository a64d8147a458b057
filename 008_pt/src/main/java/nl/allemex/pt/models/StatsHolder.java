package nl.allemex.pt.models;

import com.google.gson.JsonArray;

/**
 * Holds daily, daily TCV and monthly stats as Gson arrays. Each stays null until its setter is
 * called, and the getters return the stored array itself.
 */
public class StatsHolder {

    private JsonArray dailyStats;
    private JsonArray dailyTCVStats;
    private JsonArray monthlyStats;

    public JsonArray getDailyStats() {
        return dailyStats;
    }

    public JsonArray getDailyTCVStats() {
        return dailyTCVStats;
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

    public void setMonthlyStats(JsonArray monthlyStats) {
        this.monthlyStats = monthlyStats;
    }

}
