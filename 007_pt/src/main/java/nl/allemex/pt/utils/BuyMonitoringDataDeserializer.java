/*
 * Turns a JSON object into a BuyMonitoringData by letting plain Gson fill its fields, then
 * attaches one buy StrategyData built from the buyStrategy key when that key is present.
 */
package nl.allemex.pt.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import nl.allemex.pt.models.BuyMonitoringData;
import nl.allemex.pt.models.StrategyData;

public class BuyMonitoringDataDeserializer extends MonitoringDataDeserializer<BuyMonitoringData> {

    private static final BuyMonitoringDataDeserializer INSTANCE = new BuyMonitoringDataDeserializer();

    /**
     * Package-private, so only code in this package can fetch the shared instance.
     */
    static BuyMonitoringDataDeserializer getInstance() {
        return INSTANCE;
    }

    public BuyMonitoringData parseBuyMonitoring(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        final BuyMonitoringData buyMonitoringData = gson.fromJson(json, BuyMonitoringData.class);
        // The cast needs a JSON object, and the Gson-built object must already hold a mutable buy
        // strategy list for the add to work.
        final StrategyData buyStrategyData = parseBuyStrategy((JsonObject) json);
        if(buyStrategyData != null) {
            buyMonitoringData.getBuyStrategies().add(buyStrategyData);
        }
        return buyMonitoringData;
    }

    @Override
    public BuyMonitoringData deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        return parseBuyMonitoring(json, typeOfT, context);
    }
}
