/*
 * Shared base for the monitoring JSON deserializers. Subclasses let the plain Gson instance fill
 * the fields, then use these helpers to read strategy names and the trigger value from the same
 * object.
 */
package nl.allemex.pt.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import nl.allemex.pt.models.MonitoringData;
import nl.allemex.pt.models.StrategyData;
import nl.allemex.pt.utils.types.StrategyType;

public abstract class MonitoringDataDeserializer<T extends MonitoringData> implements JsonDeserializer<T> {

    /**
     * Has no custom adapters registered, so fromJson here never calls back into these
     * deserializers.
     */
    protected static final Gson gson = new GsonBuilder().create();

    /**
     * Returns null when the key is absent, so callers skip adding a strategy.
     */
    protected StrategyData parseBuyStrategy(final JsonObject obj) {
        final JsonElement strategyRef = obj.get("buyStrategy");
        if(strategyRef == null) {
            return null;
        }
        return new StrategyData(StrategyType.BUY, strategyRef.getAsString());
    }

    protected StrategyData parseSellStrategy(final JsonObject obj) {
        final JsonElement strategyRef = obj.get("sellStrategy");
        if(strategyRef == null) {
            return null;
        }
        return new StrategyData(StrategyType.SELL, strategyRef.getAsString());
    }

    protected double parseTriggerValue(final JsonObject obj) {
        final JsonElement strategyRef = obj.get("triggerValue");
        // An absent key gives 0, and {"triggerValue":2.5} gives 2.5.
        return strategyRef != null ? strategyRef.getAsDouble() : 0;
    }
}
