/*
 * Carries a snapshot of balances, current-value totals, market and exchange strings, a price with
 * its percent change, a time-zone offset, a SettingsData reference and a map of extra keys.
 * Nothing is computed here: each setter overwrites one field and each getter returns it as stored,
 * so no call order is needed and values are never checked against one another. Object fields such
 * as settings and the extra map are held by reference, so whoever passes them in shares them with
 * this object.
 */
package nl.allemex.pt.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Data holder whose fields are all boxed types. Any value that was never set stays null, so
 * callers must check before unboxing.
 */
public class DataServiceData {
    /**
     * Any balance may be set to null or to a value that disagrees with the totals below; the class
     * does no sums or checks.
     */
    private Double pairsBalance;
    private Double dCABalance;
    private Double realBalance;
    private Double startBalance;
    /**
     * The four totals are independent fields, so updating one leaves the others unchanged.
     */
    private Double totalPairsCurrentValue;
    private Double totalDCACurrentValue;
    private Double totalPendingCurrentValue;
    private Double totalDustCurrentValue;
    private String version;
    private String market;
    private String sitename;
    private String exchangeUrl;
    private String exchange;
    /**
     * The fields start with a lower-case letter, while the accessors are getBTCUSDTPrice and
     * getDCABalance. Tools that map by property name see the accessor form.
     */
    private Double bTCUSDTPrice;
    private Double bTCUSDTPercChange;
    /**
     * Kept as text; no parsing or validation happens here, so a malformed offset is stored as
     * given.
     */
    private String timeZoneOffset;
    private SettingsData settings;
    /**
     * Starts as an empty, mutable HashMap, so extra keys can be added without first creating a
     * map.
     */
    private Map<String, Object> additionalProperties = new HashMap<>();

    /**
     * The no-argument constructor leaves every field null except additionalProperties, so an
     * instance is normally filled in through the setters after creation.
     */
    public DataServiceData() {
    }

    public Double getPairsBalance() {
        return this.pairsBalance;
    }

    public Double getDCABalance() {
        return this.dCABalance;
    }

    public Double getRealBalance() {
        return this.realBalance;
    }

    public Double getStartBalance() {
        return this.startBalance;
    }

    public Double getTotalPairsCurrentValue() {
        return this.totalPairsCurrentValue;
    }

    public Double getTotalDCACurrentValue() {
        return this.totalDCACurrentValue;
    }

    public Double getTotalPendingCurrentValue() {
        return this.totalPendingCurrentValue;
    }

    public Double getTotalDustCurrentValue() {
        return this.totalDustCurrentValue;
    }

    public String getVersion() {
        return this.version;
    }

    public String getMarket() {
        return this.market;
    }

    public String getSitename() {
        return this.sitename;
    }

    public String getExchangeUrl() {
        return this.exchangeUrl;
    }

    public String getExchange() {
        return this.exchange;
    }

    public Double getBTCUSDTPrice() {
        return this.bTCUSDTPrice;
    }

    public Double getBTCUSDTPercChange() {
        return this.bTCUSDTPercChange;
    }

    public String getTimeZoneOffset() {
        return this.timeZoneOffset;
    }

    /**
     * Returns the stored reference, so changes made to that SettingsData object are seen by every
     * holder of it.
     */
    public SettingsData getSettings() {
        return this.settings;
    }

    /**
     * Returns the stored map itself, so changes made through the result change this object.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setPairsBalance(Double pairsBalance) {
        this.pairsBalance = pairsBalance;
    }

    public void setDCABalance(Double dCABalance) {
        this.dCABalance = dCABalance;
    }

    public void setRealBalance(Double realBalance) {
        this.realBalance = realBalance;
    }

    public void setStartBalance(Double startBalance) {
        this.startBalance = startBalance;
    }

    public void setTotalPairsCurrentValue(Double totalPairsCurrentValue) {
        this.totalPairsCurrentValue = totalPairsCurrentValue;
    }

    public void setTotalDCACurrentValue(Double totalDCACurrentValue) {
        this.totalDCACurrentValue = totalDCACurrentValue;
    }

    public void setTotalPendingCurrentValue(Double totalPendingCurrentValue) {
        this.totalPendingCurrentValue = totalPendingCurrentValue;
    }

    public void setTotalDustCurrentValue(Double totalDustCurrentValue) {
        this.totalDustCurrentValue = totalDustCurrentValue;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public void setSitename(String sitename) {
        this.sitename = sitename;
    }

    public void setExchangeUrl(String exchangeUrl) {
        this.exchangeUrl = exchangeUrl;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    /**
     * The setter name uses the upper-case form of the field; a null argument is kept and later
     * returned by getBTCUSDTPrice().
     */
    public void setBTCUSDTPrice(Double bTCUSDTPrice) {
        this.bTCUSDTPrice = bTCUSDTPrice;
    }

    /**
     * Stores the percent change as given, with no range check, so a value such as 150 or -3 is
     * returned unchanged.
     */
    public void setBTCUSDTPercChange(Double bTCUSDTPercChange) {
        this.bTCUSDTPercChange = bTCUSDTPercChange;
    }

    public void setTimeZoneOffset(String timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    /**
     * Stores the given reference without copying; passing null makes getSettings() return null.
     */
    public void setSettings(SettingsData settings) {
        this.settings = settings;
    }

    /**
     * Replaces the whole map. Passing null here makes getAdditionalProperties() return null.
     */
    public void setAdditionalProperties(Map<String, Object> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }
}
