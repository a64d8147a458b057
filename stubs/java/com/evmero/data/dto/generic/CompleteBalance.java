// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.dto.generic;

import com.evmero.data.core.DustState;
import com.evmero.data.core.PositionSide;

import java.math.BigDecimal;

/**
 * One asset's balance: available to trade, held by open orders, its value in BTC and whether it is dust.
 * A null dust state reads as UNKNOWN.
 */
public class CompleteBalance {

    private final String currencyPair;
    public final BigDecimal available;
    public final BigDecimal onOrders;
    private final BigDecimal btcValue;
    private final DustState dust;
    private final String portfolio;
    private final BigDecimal maxNotional;
    private PositionSide ptPositionSide = PositionSide.UNKNOWN;

    public CompleteBalance(String currencyPair, BigDecimal available, BigDecimal onOrders, BigDecimal btcValue, DustState dust) {
        this(currencyPair, available, onOrders, btcValue, dust, "", "0");
    }

    public CompleteBalance(String currencyPair, BigDecimal available, BigDecimal onOrders, BigDecimal btcValue, DustState dust,
                           String portfolio, String maxNotional) {
        this.currencyPair = currencyPair;
        this.available = available;
        this.onOrders = onOrders;
        this.btcValue = btcValue;
        this.dust = dust == null ? DustState.UNKNOWN : dust;
        this.portfolio = portfolio;
        this.maxNotional = new BigDecimal(maxNotional);
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public BigDecimal getAvailable() {
        return available;
    }

    public BigDecimal getOnOrders() {
        return onOrders;
    }

    public BigDecimal getBtcValue() {
        return btcValue;
    }

    public DustState getDust() {
        return dust;
    }

    public String getPortfolio() {
        return portfolio;
    }

    public BigDecimal getMaxNotional() {
        return maxNotional;
    }

    public PositionSide getPTPositionSide() {
        return ptPositionSide;
    }

    public void setPTPositionSide(PositionSide ptPositionSide) {
        this.ptPositionSide = ptPositionSide;
    }

    @Override
    public String toString() {
        return String.format("%s available=%s onOrders=%s btcValue=%s dust=%s", currencyPair, available, onOrders, btcValue, dust);
    }
}
