/*
 * Builds a SellMonitoringData from a JSON object: plain Gson fills the fields, then an optional
 * sellStrategy key becomes a StrategyData in the sell list. Any buyStrategy key is not read here.
 */
package nl.allemex.pt.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import nl.allemex.pt.models.SellMonitoringData;
import nl.allemex.pt.models.StrategyData;

public class SellMonitoringDataDeserializer extends MonitoringDataDeserializer<SellMonitoringData> {

    private static final SellMonitoringDataDeserializer INSTANCE = new SellMonitoringDataDeserializer();

    /**
     * Package-private access to the shared instance.
     */
    static SellMonitoringDataDeserializer getInstance() {
        return INSTANCE;
    }

    public SellMonitoringData parseSellMonitoring(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        final SellMonitoringData sellMonitoringData = gson.fromJson(json, SellMonitoringData.class);
        // The cast needs a JSON object. The triggerValue number, or 0 when it is absent, becomes
        // the strategy's entry value, as in the gain variant.
        final StrategyData sellStrategyData = parseSellStrategy((JsonObject) json);
        if (sellStrategyData != null) {
            sellStrategyData.setEntryValue(parseTriggerValue((JsonObject) json));
            sellMonitoringData.getSellStrategies().add(sellStrategyData);
        }
        return sellMonitoringData;
    }

    @Override
    public SellMonitoringData deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        return parseSellMonitoring(json, typeOfT, context);
    }
}
