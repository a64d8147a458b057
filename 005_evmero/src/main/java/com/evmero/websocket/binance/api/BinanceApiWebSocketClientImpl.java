/*
 * Opens Binance WebSocket subscriptions through one shared OkHttpClient and routes the parsed
 * messages into PublicAPIClient. The six candlestick slots each connect to the combined-stream
 * endpoint, turn every message into a ChartData and hand it to the chart data action. The ticker
 * subscription connects to the raw endpoint, normalizes each ticker and writes it into the static
 * PublicAPIClient.tickers map. Each subscription keeps its own listener field and last-update
 * timestamp, which outside code reads and resets through the public accessors. Every socket is
 * shut down through the Closeable its subscribe call returned, not through close().
 */
package com.evmero.websocket.binance.api;

import com.evmero.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataHolder;
import com.evmero.data.dto.generic.ChartDataStream;
import com.evmero.data.dto.generic.Interval;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.exchange.Util;
import com.evmero.websocket.ApiWebSocketClient;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** API client implementation for communicating with Binance API via Web Sockets. */
public class BinanceApiWebSocketClientImpl implements ApiWebSocketClient, Closeable {

    private static final Logger log = LogManager.getLogger(BinanceApiWebSocketClientImpl.class);
    /**
     * Shared by every socket this class opens; each subscribe call asks it for a new WebSocket.
     */
    private final OkHttpClient client;
    /**
     * Acts as the guard for onAllMarketTickersEvent: while it is non-null, that method opens no
     * new ticker socket. Only resetTickerListener clears it.
     */
    private BinanceApiWebSocketListener tickersListener;
    /**
     * Each onCandlestickEventN call overwrites the matching field without looking at the old
     * value. The earlier socket can then be reached only through the Closeable that earlier call
     * returned.
     */
    private BinanceApiWebSocketListener chartDataListener1;
    private BinanceApiWebSocketListener chartDataListener2;
    private BinanceApiWebSocketListener chartDataListener3;
    private BinanceApiWebSocketListener chartDataListener4;
    private BinanceApiWebSocketListener chartDataListener5;
    private BinanceApiWebSocketListener chartDataListener6;
    /**
     * Stays null until the first ticker message has been parsed and stored. A message that fails
     * to parse leaves it unchanged.
     */
    private LocalDateTime lastTickerUpdate = null;
    /**
     * Each slot's stamp is set once when the subscription starts and again after every candle is
     * delivered successfully. A message that throws leaves the stamp where it was.
     */
    private LocalDateTime lastChart1Update = null;
    private LocalDateTime lastChart2Update = null;
    private LocalDateTime lastChart3Update = null;
    private LocalDateTime lastChart4Update = null;
    private LocalDateTime lastChart5Update = null;
    private LocalDateTime lastChart6Update = null;

    public BinanceApiWebSocketClientImpl(OkHttpClient client) {

        this.client = client;
    }

    @Override
    public Closeable onCandlestickEvent1(String channel) {
        // The stamp is taken before connecting, so the slot reports a time even if no message ever
        // arrives.
        lastChart1Update = Util.getDateTime();
        // The assignment expression stores the new listener in chartDataListener1 and also passes
        // it as the argument. The channel text is appended directly to the combined-stream URL.
        return createNewStreamWebSocket(
                channel,
                chartDataListener1 =
                        new BinanceApiWebSocketListener<>(
                                value -> {
                                    // Any exception from the cast, the parse, a null field or a
                                    // split index is logged here and the message is dropped. The
                                    // stamp is not advanced in that case.
                                    try {
                                        String message = (String) value;
                                        // String.replace works on the whole raw JSON text, so
                                        // every quoted "T" changes, whether it is a key or a
                                        // value. The parsed object therefore sees that field under
                                        // "CT" instead.
                                        message = message.replace("\"T\"", "\"CT\"");
                                        // The reader type comes from
                                        // Util.getChartDataStreamType(). Util.getMapper() is the
                                        // mapper that is shared for every parse in this class.
                                        var chartDataStream =
                                                ((ChartDataStream)
                                                        Util.getMapper()
                                                                .readerFor(Util.getChartDataStreamType())
                                                                .readValue(message));

                                        var chartDataHolder = chartDataStream.getChartDataHolder();
                                        var cd = chartDataHolder.getChartData();
                                        // The date is divided as a long, so the fraction is
                                        // dropped. For example, 123456789 becomes 123456. The
                                        // BigDecimal fields are narrowed to double and the stream
                                        // name is kept, because the routing below depends on it.
                                        var chartData =
                                                new ChartData(
                                                        cd.getDate().longValue() / 1_000L,
                                                        cd.getHigh().doubleValue(),
                                                        cd.getLow().doubleValue(),
                                                        cd.getOpen().doubleValue(),
                                                        cd.getClose().doubleValue(),
                                                        cd.getVolume().doubleValue(),
                                                        cd.getQuoteVolume().doubleValue(),
                                                        chartDataStream.getStream());


                                        // For a stream named "btcusdt@kline_1m", splitting on "@"
                                        // gives ["btcusdt", "kline_1m"], so currency becomes
                                        // "BTCUSDT". Splitting on "_" gives ["btcusdt@kline",
                                        // "1m"], so bInterval becomes "1m". A name with no "_" in
                                        // it throws ArrayIndexOutOfBoundsException, which the
                                        // catch below then logs.
                                        var streamName = chartData.getStream();
                                        var firstSplit = streamName.split("@");
                                        var secondSplit = streamName.split("_");
                                        var currency = firstSplit[0].toUpperCase();
                                        var bInterval = secondSplit[1];
                                        // The looked-up Interval is turned into seconds by
                                        // getIntervalSeconds. An Interval that has no case in that
                                        // method yields 0, and the candle is still delivered with
                                        // that 0.
                                        var longInterval =
                                                getIntervalSeconds(Interval.lookup(bInterval));

                                        // The candle is handed on together with its upper-cased
                                        // symbol and its interval in seconds.
                                        PublicAPIClient.getChartDataAction()
                                                .action(currency, longInterval, chartData);
                                        // This point is reached only when the action returned
                                        // without throwing.
                                        lastChart1Update = Util.getDateTime();
                                    } catch (Exception e) {
                                        log.error("ChartData error {}", e);
                                    }
                                }));
    }

    @Override
    public Closeable onCandlestickEvent2(String channel) {
        // This slot runs the same pipeline as slot 1. Its state is chartDataListener2 and
        // lastChart2Update.
        lastChart2Update = Util.getDateTime();
        return createNewStreamWebSocket(
                channel,
                chartDataListener2 =
                        new BinanceApiWebSocketListener<>(
                                value -> {
                                    try {
                                        String message = (String) value;
                                        // The same whole-text rename of "T" to "CT" as in slot 1
                                        // happens here before parsing.
                                        message = message.replace("\"T\"", "\"CT\"");
                                        var chartDataStream =
                                                ((ChartDataStream)
                                                        Util.getMapper()
                                                                .readerFor(Util.getChartDataStreamType())
                                                                .readValue(message));

                                        var chartDataHolder = chartDataStream.getChartDataHolder();
                                        var cd = chartDataHolder.getChartData();
                                        var chartData =
                                                new ChartData(
                                                        cd.getDate().longValue() / 1_000L,
                                                        cd.getHigh().doubleValue(),
                                                        cd.getLow().doubleValue(),
                                                        cd.getOpen().doubleValue(),
                                                        cd.getClose().doubleValue(),
                                                        cd.getVolume().doubleValue(),
                                                        cd.getQuoteVolume().doubleValue(),
                                                        chartDataStream.getStream());


                                        // The symbol comes from the text before "@" and the
                                        // interval from the text after the first "_".
                                        var streamName = chartData.getStream();
                                        var firstSplit = streamName.split("@");
                                        var secondSplit = streamName.split("_");
                                        var currency = firstSplit[0].toUpperCase();
                                        var bInterval = secondSplit[1];
                                        var longInterval =
                                                getIntervalSeconds(Interval.lookup(bInterval));

                                        PublicAPIClient.getChartDataAction()
                                                .action(currency, longInterval, chartData);
                                        // The stamp advances only after a successful delivery.
                                        lastChart2Update = Util.getDateTime();
                                    } catch (Exception e) {
                                        log.error("ChartData error {}", e);
                                    }
                                }));
    }

    @Override
    public Closeable onCandlestickEvent3(String channel) {
        // This slot runs the same pipeline as slot 1. Its state is chartDataListener3 and
        // lastChart3Update.
        lastChart3Update = Util.getDateTime();
        return createNewStreamWebSocket(
                channel,
                chartDataListener3 =
                        new BinanceApiWebSocketListener<>(
                                value -> {
                                    try {
                                        String message = (String) value;
                                        message = message.replace("\"T\"", "\"CT\"");
                                        var chartDataStream =
                                                ((ChartDataStream)
                                                        Util.getMapper()
                                                                .readerFor(Util.getChartDataStreamType())
                                                                .readValue(message));

                                        var chartDataHolder = chartDataStream.getChartDataHolder();
                                        var cd = chartDataHolder.getChartData();
                                        var chartData =
                                                new ChartData(
                                                        cd.getDate().longValue() / 1_000L,
                                                        cd.getHigh().doubleValue(),
                                                        cd.getLow().doubleValue(),
                                                        cd.getOpen().doubleValue(),
                                                        cd.getClose().doubleValue(),
                                                        cd.getVolume().doubleValue(),
                                                        cd.getQuoteVolume().doubleValue(),
                                                        chartDataStream.getStream());


                                        // The symbol and interval are split out of the stream name
                                        // in the same way as in slot 1.
                                        var streamName = chartData.getStream();
                                        var firstSplit = streamName.split("@");
                                        var secondSplit = streamName.split("_");
                                        var currency = firstSplit[0].toUpperCase();
                                        var bInterval = secondSplit[1];
                                        var longInterval =
                                                getIntervalSeconds(Interval.lookup(bInterval));

                                        PublicAPIClient.getChartDataAction()
                                                .action(currency, longInterval, chartData);
                                        lastChart3Update = Util.getDateTime();
                                    } catch (Exception e) {
                                        log.error("ChartData error {}", e);
                                    }
                                }));
    }

    @Override
    public Closeable onCandlestickEvent4(String channel) {
        // This slot runs the same pipeline as slot 1. Its state is chartDataListener4 and
        // lastChart4Update.
        lastChart4Update = Util.getDateTime();
        return createNewStreamWebSocket(
                channel,
                chartDataListener4 =
                        new BinanceApiWebSocketListener<>(
                                value -> {
                                    try {
                                        String message = (String) value;
                                        message = message.replace("\"T\"", "\"CT\"");
                                        var chartDataStream =
                                                ((ChartDataStream)
                                                        Util.getMapper()
                                                                .readerFor(Util.getChartDataStreamType())
                                                                .readValue(message));

                                        var chartDataHolder = chartDataStream.getChartDataHolder();
                                        var cd = chartDataHolder.getChartData();
                                        var chartData =
                                                new ChartData(
                                                        cd.getDate().longValue() / 1_000L,
                                                        cd.getHigh().doubleValue(),
                                                        cd.getLow().doubleValue(),
                                                        cd.getOpen().doubleValue(),
                                                        cd.getClose().doubleValue(),
                                                        cd.getVolume().doubleValue(),
                                                        cd.getQuoteVolume().doubleValue(),
                                                        chartDataStream.getStream());


                                        // The symbol and interval are split out of the stream name
                                        // in the same way as in slot 1.
                                        var streamName = chartData.getStream();
                                        var firstSplit = streamName.split("@");
                                        var secondSplit = streamName.split("_");
                                        var currency = firstSplit[0].toUpperCase();
                                        var bInterval = secondSplit[1];
                                        var longInterval =
                                                getIntervalSeconds(Interval.lookup(bInterval));

                                        PublicAPIClient.getChartDataAction()
                                                .action(currency, longInterval, chartData);
                                        lastChart4Update = Util.getDateTime();
                                    } catch (Exception e) {
                                        log.error("ChartData error {}", e);
                                    }
                                }));
    }

    @Override
    public Closeable onCandlestickEvent5(String channel) {
        // This slot runs the same pipeline as slot 1. Its state is chartDataListener5 and
        // lastChart5Update.
        lastChart5Update = Util.getDateTime();
        return createNewStreamWebSocket(
                channel,
                chartDataListener5 =
                        new BinanceApiWebSocketListener<>(
                                value -> {
                                    try {
                                        String message = (String) value;
                                        message = message.replace("\"T\"", "\"CT\"");
                                        var chartDataStream =
                                                ((ChartDataStream)
                                                        Util.getMapper()
                                                                .readerFor(Util.getChartDataStreamType())
                                                                .readValue(message));

                                        var chartDataHolder = chartDataStream.getChartDataHolder();
                                        var cd = chartDataHolder.getChartData();
                                        var chartData =
                                                new ChartData(
                                                        cd.getDate().longValue() / 1_000L,
                                                        cd.getHigh().doubleValue(),
                                                        cd.getLow().doubleValue(),
                                                        cd.getOpen().doubleValue(),
                                                        cd.getClose().doubleValue(),
                                                        cd.getVolume().doubleValue(),
                                                        cd.getQuoteVolume().doubleValue(),
                                                        chartDataStream.getStream());


                                        // The symbol and interval are split out of the stream name
                                        // in the same way as in slot 1.
                                        var streamName = chartData.getStream();
                                        var firstSplit = streamName.split("@");
                                        var secondSplit = streamName.split("_");
                                        var currency = firstSplit[0].toUpperCase();
                                        var bInterval = secondSplit[1];
                                        var longInterval =
                                                getIntervalSeconds(Interval.lookup(bInterval));

                                        PublicAPIClient.getChartDataAction()
                                                .action(currency, longInterval, chartData);
                                        lastChart5Update = Util.getDateTime();
                                    } catch (Exception e) {
                                        log.error("ChartData error {}", e);
                                    }
                                }));
    }

    @Override
    public Closeable onCandlestickEvent6(String channel) {
        // This slot runs the same pipeline as slot 1. Its state is chartDataListener6 and
        // lastChart6Update.
        lastChart6Update = Util.getDateTime();
        return createNewStreamWebSocket(
                channel,
                chartDataListener6 =
                        new BinanceApiWebSocketListener<>(
                                value -> {
                                    try {
                                        String message = (String) value;
                                        message = message.replace("\"T\"", "\"CT\"");
                                        var chartDataStream =
                                                ((ChartDataStream)
                                                        Util.getMapper()
                                                                .readerFor(Util.getChartDataStreamType())
                                                                .readValue(message));

                                        var chartDataHolder = chartDataStream.getChartDataHolder();
                                        var cd = chartDataHolder.getChartData();
                                        var chartData =
                                                new ChartData(
                                                        cd.getDate().longValue() / 1_000L,
                                                        cd.getHigh().doubleValue(),
                                                        cd.getLow().doubleValue(),
                                                        cd.getOpen().doubleValue(),
                                                        cd.getClose().doubleValue(),
                                                        cd.getVolume().doubleValue(),
                                                        cd.getQuoteVolume().doubleValue(),
                                                        chartDataStream.getStream());


                                        // The symbol and interval are split out of the stream name
                                        // in the same way as in slot 1.
                                        var streamName = chartData.getStream();
                                        var firstSplit = streamName.split("@");
                                        var secondSplit = streamName.split("_");
                                        var currency = firstSplit[0].toUpperCase();
                                        var bInterval = secondSplit[1];
                                        var longInterval =
                                                getIntervalSeconds(Interval.lookup(bInterval));

                                        PublicAPIClient.getChartDataAction()
                                                .action(currency, longInterval, chartData);
                                        // The stamp advances only after a successful delivery.
                                        lastChart6Update = Util.getDateTime();
                                    } catch (Exception e) {
                                        log.error("ChartData error {}", e);
                                    }
                                }));
    }


    /**
     * A socket opens only while tickersListener is null, and the call then returns that socket's
     * Closeable. Every later call returns null without connecting, until resetTickerListener is
     * called. The caller's allTickers set is captured and changed by every message.
     */
    @Override
    public Closeable onAllMarketTickersEvent(final Set<String> allTickers) {

        if (tickersListener == null) {
            // This channel is appended to the raw /ws path, so messages arrive unwrapped rather
            // than inside a stream envelope.
            String channel = "!ticker@arr";

            return createNewWebSocket(
                    channel,
                    tickersListener =
                            new BinanceApiWebSocketListener<>(
                                    value -> {
                                        String message = (String) value;
                                        // Short keys are widened before parsing: "l" becomes
                                        // "low", "A" becomes "AskAmount" and "B" becomes
                                        // "BidAmount". Because the replace works on the whole
                                        // text, any string value equal to one of these letters
                                        // changes too.
                                        message = message.replace("\"l\"", "\"low\"");
                                        message = message.replace("\"A\"", "\"AskAmount\"");
                                        message = message.replace("\"B\"", "\"BidAmount\"");
                                        // A fresh map is built for each message and keyed by
                                        // currency pair.
                                        Map<String, Ticker> tickerMap = new HashMap<>();
                                        try {

                                            // If parsing fails the message is logged and dropped.
                                            // No ticker changes and lastTickerUpdate stays as is.
                                            List<Ticker> converted = (List<Ticker>) Util.getMapper().readerFor(Util.getTickerListType())
                                                    .readValue(message);

                                            // If a message holds the same pair twice, the later
                                            // entry replaces the earlier one. The value returned
                                            // by put is not used.
                                            converted.forEach(e -> {
                                                Ticker ticker = tickerMap.put(e.getCurrencyPair(), e);
                                            });
                                        } catch (IOException e) {
                                            // Only IOException is caught here. Other exceptions
                                            // raised in this callback, such as a
                                            // ClassCastException or an exception inside
                                            // combineTickerBinanceWS, are not caught in this
                                            // lambda.
                                            log.error("Ticker error {}", e);
                                            return;
                                        }
                                        // The caller's set keeps every pair ever seen on this
                                        // socket. Nothing here ever removes a pair from it.
                                        allTickers.addAll(tickerMap.keySet());

                                        // Pairs missing from this message are skipped, so their
                                        // earlier entries in PublicAPIClient.tickers stay as they
                                        // were.
                                        for (String tickerName : allTickers) {
                                            if ((tickerMap.get(tickerName) == null))
                                                continue; // ignore

                                            // The stored value is the normalized copy built by
                                            // combineTickerBinanceWS, not the parsed ticker
                                            // itself.
                                            PublicAPIClient.tickers.put(tickerName,
                                                    combineTickerBinanceWS(tickerMap.get(tickerName)));
                                        }
                                        // The stamp advances only after every pair in the message
                                        // has been written.
                                        lastTickerUpdate = Util.getDateTime();
                                    }));
        }
        // This point is reached only when a ticker listener already exists.
        return null;
    }


    /**
     * Builds the URL as the raw /ws base, then "/", then the channel.
     */
    private Closeable createNewWebSocket(
            String channel, BinanceApiWebSocketListener<?> listener) {
        String streamingUrl = String.format("%s/%s", "wss://stream.binance.com:9443/ws", channel);
        Request request = new Request.Builder().url(streamingUrl).build();
        WebSocket webSocket = null;
        // If newWebSocket throws, webSocket is still null at the catch. The method then falls
        // through and returns null.
        try {
            webSocket = client.newWebSocket(request, listener);
        } catch (Exception e) {
            if (webSocket != null)
                webSocket.close(1000, "Exception");
        }

        // A websocket has been established.
        if (webSocket != null) {
            WebSocket finalWebSocket = webSocket;
            // The returned Closeable calls the listener's onClosing directly, asks OkHttp to close
            // with code 1000 (normal closure in the WebSocket protocol) and no reason, and then
            // calls onClosed directly.
            return () -> {
                int code = 1000;
                listener.onClosing(finalWebSocket, code, null);
                finalWebSocket.close(1000, null);
                listener.onClosed(finalWebSocket, code, null);
            };
        }

        // A null return means no socket was created.
        return null;
    }

    /**
     * The channel is appended after "streams=" with no separator, so the caller must pass the
     * complete stream list. Binance separates multiple streams with "/". On this endpoint every
     * message is wrapped with its stream name, which the candlestick parsing depends on.
     */
    private Closeable createNewStreamWebSocket(
            String channel, BinanceApiWebSocketListener<?> listener) {
        String streamingUrl = String.format("%s%s", "wss://stream.binance.com:9443/stream?streams=", channel);
        Request request = new Request.Builder().url(streamingUrl).build();
        WebSocket webSocket = null;
        // Failure works as in createNewWebSocket: a throwing newWebSocket leaves webSocket null,
        // and the method returns null.
        try {
            webSocket = client.newWebSocket(request, listener);
        } catch (Exception e) {
            if (webSocket != null)
                webSocket.close(1000, "Exception");
        }

        // A websocket has been established.
        if (webSocket != null) {
            WebSocket finalWebSocket = webSocket;
            // Shutdown happens in the same order as for raw sockets: onClosing, then close(1000),
            // then onClosed.
            return () -> {
                int code = 1000;
                listener.onClosing(finalWebSocket, code, null);
                finalWebSocket.close(1000, null);
                listener.onClosed(finalWebSocket, code, null);
            };
        }

        return null;
    }


    /**
     * Builds a new Ticker from the parsed one. The percent change is rescaled to a fraction, and
     * the final field is always zero.
     */
    private Ticker combineTickerBinanceWS(Ticker tickerWS) {
        BigDecimal ask = BigDecimal.ZERO;
        BigDecimal bid = BigDecimal.ZERO;
        BigDecimal quoteVolume = BigDecimal.ZERO;
        BigDecimal baseVolume = BigDecimal.ZERO;
        BigDecimal priceChangePercentage = BigDecimal.ZERO;
        BigDecimal lastPrice = BigDecimal.ZERO;


        // A null ticker leaves every value at zero. The loop in onAllMarketTickersEvent already
        // skips null entries, though.
        if (tickerWS != null) {
            ask = tickerWS.getLowestAsk();
            bid = tickerWS.getHighestBid();
            quoteVolume = tickerWS.getQuoteVolume();
            baseVolume = tickerWS.getBaseVolume();
            priceChangePercentage = tickerWS.getPercentChange();
            lastPrice = tickerWS.getLast();
        }

        // Six significant digits with HALF_UP rounding. For example, 2.5 becomes 0.025, and
        // 1.234567 becomes 0.01234567, which rounds to 0.0123457. A null percent change throws
        // NullPointerException at the divide.
        MathContext mc = new MathContext(6, RoundingMode.HALF_UP);
        BigDecimal percChange = priceChangePercentage.divide(BigDecimal.valueOf(100), mc);

        // The BigDecimal values are passed through as read, in the order last, ask, bid, change,
        // base volume, quote volume.
        return new Ticker(
                lastPrice, ask, bid, percChange, baseVolume, quoteVolume, BigDecimal.ZERO);
    }

    /**
     * Maps a candle interval to its length in seconds. For example, FOUR_HOURS gives 4 × 3600 =
     * 14400. A null interval makes the switch throw NullPointerException, which the chart
     * callbacks catch and log.
     */
    private long getIntervalSeconds(Interval interval) {

        switch (interval) {
            case ONE_MIN:
                return 60;
            case THREE_MIN:
                return 180;
            case FIVE_MIN:
                return 300;
            case FIFTEEN_MIN:
                return 900;
            case THIRTY_MIN:
                return 1800;
            case ONE_HOUR:
                return 3600;
            case TWO_HOURS:
                return 7200;
            case FOUR_HOURS:
                return 14400;
            case SIX_HOURS:
                return 21600;
            case ONE_DAY:
                return 86400;
            default:
                // Any other Interval constant maps to 0, which callers receive as if it were a
                // real interval length.
                return 0;
        }
    }


    /**
     * Only clears the guard, so the next onAllMarketTickersEvent opens a second socket. The
     * existing ticker socket stays open until its Closeable is called.
     */
    public void resetTickerListener() {
        tickersListener = null;
    }

    /**
     * No socket is closed here. The onCandlestickEventN methods never read these fields, so
     * clearing them affects only the getters until each slot is subscribed again.
     */
    public void resetChartDataListener() {
        chartDataListener1 = null;
        chartDataListener2 = null;
        chartDataListener3 = null;
        chartDataListener4 = null;
        chartDataListener5 = null;
        chartDataListener6 = null;
    }

    /**
     * Only logs. No socket is closed, and each subscription must be shut down through the
     * Closeable its subscribe call returned.
     */
    @Override
    public void close() {
        log.info("Close was called");
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Returns null until onAllMarketTickersEvent has connected, and again after
     * resetTickerListener.
     */
    public BinanceApiWebSocketListener getTickersListener() {
        return tickersListener;
    }

    /**
     * Each chart listener getter returns null until its slot has been subscribed, and again after
     * resetChartDataListener.
     */
    public BinanceApiWebSocketListener getChartDataListener1() {
        return chartDataListener1;
    }

    public BinanceApiWebSocketListener getChartDataListener2() {
        return chartDataListener2;
    }

    public BinanceApiWebSocketListener getChartDataListener3() {
        return chartDataListener3;
    }

    public BinanceApiWebSocketListener getChartDataListener4() {
        return chartDataListener4;
    }

    public BinanceApiWebSocketListener getChartDataListener5() {
        return chartDataListener5;
    }

    public BinanceApiWebSocketListener getChartDataListener6() {
        return chartDataListener6;
    }

    /**
     * Returns null until the first ticker message has been stored.
     */
    public LocalDateTime getLastTickerUpdate() {
        return lastTickerUpdate;
    }

    /**
     * Each chart stamp is non-null from the first subscribe call of its slot onward, unless it is
     * reset through its setter.
     */
    public LocalDateTime getLastChart1Update() {
        return lastChart1Update;
    }

    public LocalDateTime getLastChart2Update() {
        return lastChart2Update;
    }

    public LocalDateTime getLastChart3Update() {
        return lastChart3Update;
    }

    public LocalDateTime getLastChart4Update() {
        return lastChart4Update;
    }

    public LocalDateTime getLastChart5Update() {
        return lastChart5Update;
    }

    public LocalDateTime getLastChart6Update() {
        return lastChart6Update;
    }

    /**
     * Outside code can overwrite a stamp through these setters. The next successful message in
     * that slot replaces the value again.
     */
    public void setLastTickerUpdate(LocalDateTime lastTickerUpdate) {
        this.lastTickerUpdate = lastTickerUpdate;
    }

    public void setLastChart1Update(LocalDateTime lastChart1Update) {
        this.lastChart1Update = lastChart1Update;
    }

    public void setLastChart2Update(LocalDateTime lastChart2Update) {
        this.lastChart2Update = lastChart2Update;
    }

    public void setLastChart3Update(LocalDateTime lastChart3Update) {
        this.lastChart3Update = lastChart3Update;
    }

    public void setLastChart4Update(LocalDateTime lastChart4Update) {
        this.lastChart4Update = lastChart4Update;
    }

    public void setLastChart5Update(LocalDateTime lastChart5Update) {
        this.lastChart5Update = lastChart5Update;
    }

    public void setLastChart6Update(LocalDateTime lastChart6Update) {
        this.lastChart6Update = lastChart6Update;
    }
}
