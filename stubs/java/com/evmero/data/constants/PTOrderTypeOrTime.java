// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.constants;

/**
 * GTC: a limit order that stays open until filled or cancelled; IOC: a limit order whose unfilled part is
 * cancelled at once; MARKET: fills at the current ask or bid; STOP_MARKET: waits until the price reaches the
 * stop, then fills as MARKET.
 */
public enum PTOrderTypeOrTime {
    GTC, IOC, MARKET, STOP_MARKET
}
