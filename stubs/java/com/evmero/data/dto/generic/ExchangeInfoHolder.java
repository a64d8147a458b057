// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.dto.generic;

import java.util.Map;

/**
 * The trading rules of every market, by market name: amount step, price tick and minimum order value
 * (in the quote currency).
 */
public class ExchangeInfoHolder {

    private final Map<String, ExchangeInfo> amountInfo;
    private final Map<String, ExchangeInfo> priceInfo;
    private final Map<String, ExchangeInfo> minimumInfo;

    public ExchangeInfoHolder(Map<String, ExchangeInfo> amountInfo, Map<String, ExchangeInfo> priceInfo, Map<String, ExchangeInfo> minimumInfo) {
        this.amountInfo = amountInfo;
        this.priceInfo = priceInfo;
        this.minimumInfo = minimumInfo;
    }

    public Map<String, ExchangeInfo> getAmountInfo() {
        return amountInfo;
    }

    public Map<String, ExchangeInfo> getPriceInfo() {
        return priceInfo;
    }

    public Map<String, ExchangeInfo> getMinimumInfo() {
        return minimumInfo;
    }
}
