/*
 * Defines the contract for exchange WebSocket clients. Implementers must supply only
 * onCandlestickEvent1 and onAllMarketTickersEvent. The other candlestick slots and the depth
 * subscription default to returning null, and subKlineEvent defaults to doing nothing.
 */
package com.evmero.websocket;

import java.io.Closeable;
import java.util.Set;

import okhttp3.WebSocket;

public interface ApiWebSocketClient extends Closeable {

    Closeable onCandlestickEvent1(final String channel);

    /**
     * A null result from any of these defaults means that no socket was opened.
     */
    default Closeable onCandlestickEvent2(final String channel) {
        return null;
    }

    default Closeable onCandlestickEvent3(final String channel) {
        return null;
    }

    default Closeable onCandlestickEvent4(final String channel) {
        return null;
    }

    default Closeable onCandlestickEvent5(final String channel) {
        return null;
    }

    default Closeable onCandlestickEvent6(final String channel) {
        return null;
    }

    default Closeable onDepthEvent(final Set<String> channel, final int num) {
        return null;
    }

    default void subKlineEvent(final String channel, final WebSocket webSocket) {

    }

    Closeable onAllMarketTickersEvent(final Set<String> allTickers);
}
