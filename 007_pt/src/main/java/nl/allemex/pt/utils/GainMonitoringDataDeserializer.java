/*
 * Builds a GainMonitoringData from a JSON object: plain Gson fills the fields, then optional
 * buyStrategy and sellStrategy keys each become a StrategyData in the matching list. Unlike the
 * DCA variant, the triggerValue number is stored as each strategy's entry value, not its trigger
 * value.
 */
package nl.allemex.pt.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import nl.allemex.pt.models.GainMonitoringData;
import nl.allemex.pt.models.StrategyData;

public class GainMonitoringDataDeserializer extends MonitoringDataDeserializer<GainMonitoringData> {

    private static final GainMonitoringDataDeserializer INSTANCE = new GainMonitoringDataDeserializer();

    static GainMonitoringDataDeserializer getInstance() {
        return INSTANCE;
    }

    public GainMonitoringData parseGainMonitoring(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        final GainMonitoringData gainMonitoringData = gson.fromJson(json, GainMonitoringData.class);
        final StrategyData buyStrategyData = parseBuyStrategy((JsonObject) json);
        if (buyStrategyData != null) {
            // Example: {"sellStrategy":"s"} with no triggerValue gives a sell strategy with entry
            // value 0 and leaves the buy list as Gson built it.
            buyStrategyData.setEntryValue(parseTriggerValue((JsonObject) json));
            gainMonitoringData.getBuyStrategies().add(buyStrategyData);
        }
        final StrategyData sellStrategyData = parseSellStrategy((JsonObject) json);
        if (sellStrategyData != null) {
            sellStrategyData.setEntryValue(parseTriggerValue((JsonObject) json));
            gainMonitoringData.getSellStrategies().add(sellStrategyData);
        }
        return gainMonitoringData;
    }

    @Override
    public GainMonitoringData deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        return parseGainMonitoring(json, typeOfT, context);
    }
}
