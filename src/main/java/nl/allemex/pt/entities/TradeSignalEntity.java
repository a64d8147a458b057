/*
 * A JPA entity that stores one trade signal: the pair, amount, price, action, source, timing and
 * processing flags, plus a free-form JSON string in extraData. Only the string is persisted. The
 * parsed JsonObject is a transient cache that the copy constructor fills up front and that
 * getLeverage and getCost fill on demand. setExtraData clears that cache so the next read parses
 * the new text. getCurrencyPair returns the pair normalised through Util, while getRawCurrencyPair
 * returns the stored text unchanged.
 */
package nl.allemex.pt.entities;

import com.google.gson.JsonObject;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

import nl.allemex.pt.bot.strategy.helper.StrategyReader;
import nl.allemex.pt.models.configs.CostConfig;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.OrderSource;
import nl.allemex.pt.utils.types.TradeAction;

@Entity
public class TradeSignalEntity {

    @Id
    private String id;
    private String clientName;
    private String currencyPair;
    private double amount;
    private String label;
    private double price;
    private TradeAction type;
    private OrderSource mode;
    private long creationTime;
    private long validUntil;
    private boolean processed;
    private boolean serverInformed;
    private String exchange;
    private boolean skipNotification;
    private String extraData;
    /**
     * Parsed form of extraData, kept out of the database. After an entity is loaded it stays null
     * until getLeverage or getCost parses it. getExtraDataObject returns the cache as it is and
     * never parses.
     */
    @Transient
    private JsonObject extraDataObject;

    public TradeSignalEntity() {
    }

    /**
     * Copies every persisted field except two. processed is forced to false so the copy is handled
     * afresh, and skipNotification is not copied, so it keeps its default of false.
     */
    public TradeSignalEntity(TradeSignalEntity source) {
        this.id = source.getId();
        this.clientName = source.getClientName();
        this.currencyPair = source.getCurrencyPair();
        this.amount = source.getAmount();
        this.label = source.getLabel();
        this.price = source.getPrice();
        this.type = source.getType();
        this.mode = source.getMode();
        this.creationTime = source.getCreationTime();
        this.validUntil = source.getValidUntil();
        this.processed = false;
        this.serverInformed = source.isServerInformed();
        this.exchange = source.getExchange();
        this.extraData = source.getExtraData();
        // A parse failure is swallowed and leaves the cache null, so getLeverage and getCost try
        // parsing again when called.
        try {
            this.extraDataObject = GsonProvider.getGson().fromJson(this.extraData, JsonObject.class);
        } catch (Exception ignored) {
        }
    }

    public String getCurrencyPair() {
        // Rebuilds the name from its base and coin parts, so callers see the format Util produces
        // whatever spelling was stored.
        return Util.formatPairName(Util.getBaseCurrency(currencyPair), Util.getCoinCurrency(currencyPair));
    }

    /**
     * Returns 0 when extraData is absent, cannot be parsed, or has no "leverage" key. For example,
     * {"leverage": 5} gives 5.
     */
    public int getLeverage() {
        if (extraDataObject == null) {
            try {
                this.extraDataObject = GsonProvider.getGson().fromJson(this.extraData, JsonObject.class);
            } catch (Exception e) {
                return 0;
            }
        }
        // The null check is still needed after parsing, because Gson returns null for null input
        // instead of throwing.
        if (extraDataObject != null && extraDataObject.has("leverage")) {
            return extraDataObject.get("leverage").getAsInt();
        }
        return 0;
    }

    /**
     * The default is a cost of 0.0 that is not a percentage. It is returned when extraData cannot
     * be parsed or has no "cost" key.
     */
    public CostConfig getCost() {
        boolean isCostInPercent = false;
        CostConfig costConfig = new CostConfig(0.0D, isCostInPercent, "");
        if (extraDataObject == null) {
            try {
                this.extraDataObject = GsonProvider.getGson().fromJson(this.extraData, JsonObject.class);
            } catch (Exception e) {
                return costConfig;
            }
        }

        if (extraDataObject != null && extraDataObject.has("cost")) {
            String costString = extraDataObject.get("cost").getAsString();
            // A trailing "%" marks the cost as a percentage. For example, "0.5%" becomes 0.5 in
            // percent, while "2" stays an absolute 2. replace strips every "%" in the text, not
            // just the last one.
            if (costString != null && costString.endsWith("%")) {
                costString = costString.replace("%", "");
                isCostInPercent = true;
            }
            costConfig = new CostConfig(StrategyReader.parseDoubleOrZero(costString), isCostInPercent, "");
        }

        return costConfig;
    }

    public String getRawCurrencyPair() {
        return currencyPair;
    }

    public String getId() {
        return this.id;
    }

    public String getClientName() {
        return this.clientName;
    }

    public double getAmount() {
        return this.amount;
    }

    public String getLabel() {
        return this.label;
    }

    public double getPrice() {
        return this.price;
    }

    public TradeAction getType() {
        return this.type;
    }

    public OrderSource getMode() {
        return this.mode;
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public long getValidUntil() {
        return this.validUntil;
    }

    public boolean isProcessed() {
        return this.processed;
    }

    public boolean isServerInformed() {
        return this.serverInformed;
    }

    public String getExchange() {
        return this.exchange;
    }

    public boolean isSkipNotification() {
        return this.skipNotification;
    }

    public String getExtraData() {
        return this.extraData;
    }

    public JsonObject getExtraDataObject() {
        return this.extraDataObject;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setType(TradeAction type) {
        this.type = type;
    }

    public void setMode(OrderSource mode) {
        this.mode = mode;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public void setValidUntil(long validUntil) {
        this.validUntil = validUntil;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public void setServerInformed(boolean serverInformed) {
        this.serverInformed = serverInformed;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public void setSkipNotification(boolean skipNotification) {
        this.skipNotification = skipNotification;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
        // Clearing the cache makes the next getLeverage or getCost parse the new string; without
        // it they would keep reading the old values.
        this.extraDataObject = null;
    }

    /**
     * This sets only the cache. extraData itself is left unchanged, so the stored string and this
     * object can differ until setExtraData is called.
     */
    public void setExtraDataObject(JsonObject extraDataObject) {
        this.extraDataObject = extraDataObject;
    }


}
