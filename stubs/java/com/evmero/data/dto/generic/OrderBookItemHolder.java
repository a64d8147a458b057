// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.dto.generic;

import java.util.List;

/**
 * An order book: bids from the highest price down, asks from the lowest price up.
 */
public class OrderBookItemHolder {

    private final List<OrderBookItem> bids;
    private final List<OrderBookItem> asks;

    public OrderBookItemHolder(List<OrderBookItem> bids, List<OrderBookItem> asks) {
        this.bids = bids;
        this.asks = asks;
    }

    public List<OrderBookItem> getBids() {
        return bids;
    }

    public List<OrderBookItem> getAsks() {
        return asks;
    }
}
