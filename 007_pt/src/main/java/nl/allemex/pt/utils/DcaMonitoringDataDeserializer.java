/*
 * Builds a DCAMonitoringData from a JSON object: plain Gson fills the fields, then optional
 * buyStrategy and sellStrategy keys each become a StrategyData added to the matching list. Both
 * strategies get the same triggerValue as their trigger value, or 0 when that key is missing.
 */
package nl.allemex.pt.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import nl.allemex.pt.models.DCAMonitoringData;
import nl.allemex.pt.models.StrategyData;

public class DcaMonitoringDataDeserializer extends MonitoringDataDeserializer<DCAMonitoringData> {

    private static final DcaMonitoringDataDeserializer INSTANCE = new DcaMonitoringDataDeserializer();

    static DcaMonitoringDataDeserializer getInstance() {
        return INSTANCE;
    }

    public DCAMonitoringData parseDcaMonitoring(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        final DCAMonitoringData dcaMonitoringData = gson.fromJson(json, DCAMonitoringData.class);
        // The cast needs a JSON object, and any other element fails here. Example:
        // {"buyStrategy":"x","triggerValue":1.5} adds one buy strategy with trigger 1.5 and no
        // sell strategy.
        final StrategyData buyStrategyData = parseBuyStrategy((JsonObject) json);
        if (buyStrategyData != null) {
            buyStrategyData.setTriggerValue(parseTriggerValue((JsonObject) json));
            dcaMonitoringData.getBuyStrategies().add(buyStrategyData);
        }
        final StrategyData sellStrategyData = parseSellStrategy((JsonObject) json);
        if (sellStrategyData != null) {
            sellStrategyData.setTriggerValue(parseTriggerValue((JsonObject) json));
            dcaMonitoringData.getSellStrategies().add(sellStrategyData);
        }
        return dcaMonitoringData;
    }

    @Override
    public DCAMonitoringData deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        return parseDcaMonitoring(json, typeOfT, context);
    }
}
