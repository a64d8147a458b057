/*
 * Serves market data for one exchange through a REST client and an AlraRenWS stream. Ticker and
 * chart requests share one caching pattern: the first request for a key runs over REST and stores
 * its result in a cache reached through PublicAPIClient, and later requests for that key go to
 * AlraRenWS. Order books are fetched over REST on every call. Volumes and the market list are
 * built from the ticker map. A fixed table maps candle periods in seconds to the library's
 * interval values and is read in both directions.
 */
package com.evmero.exchange.alraren;

import alraren.AlraRenApiClientFactory;
import alraren.AlraRenApiRestClient;
import alraren.AlraRenEnvironment;
import alraren.domain.Candlestick;
import alraren.domain.CandlestickInterval;
import alraren.domain.Market;
import alraren.domain.OrderBook;
import alraren.domain.TickerStatistics;

import com.evmero.PriceDataAPIClient;
import com.evmero.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.exchange.generic.HTTPClientManager;
import com.evmero.websocket.binance.api.BinanceApiException;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Price data client for Binance DEX. The first ticker or chart request for a key goes over REST
 * and fills a shared cache; later requests are answered by AlraRenWS.
 */
public class AlraRenPublicAPIClient implements PriceDataAPIClient {

    /**
     * REST client bound to the test-net or production base URL chosen in the constructor, and also
     * handed out through getClient.
     */
    private AlraRenApiRestClient client;
    /**
     * Answers ticker and chart requests once their caches have been filled over REST.
     */
    private final AlraRenWS alraRenWS;
    /**
     * Candle periods in seconds mapped to library intervals, filled once in the static block and
     * only read afterwards; a period missing from it, such as 120, cannot be requested.
     */
    private static Map<Long, CandlestickInterval> intervalMap = new HashMap<>();

    static {
        intervalMap.put(60L, CandlestickInterval.ONE_MINUTE);
        intervalMap.put(180L, CandlestickInterval.THREE_MINUTES);
        intervalMap.put(300L, CandlestickInterval.FIVE_MINUTES);
        intervalMap.put(900L, CandlestickInterval.FIFTEEN_MINUTES);
        intervalMap.put(1800L, CandlestickInterval.HALF_HOURLY);
        intervalMap.put(3600L, CandlestickInterval.HOURLY);
        intervalMap.put(7200L, CandlestickInterval.TWO_HOURLY);
        intervalMap.put(14400L, CandlestickInterval.FOUR_HOURLY);
        intervalMap.put(21600L, CandlestickInterval.SIX_HOURLY);
        intervalMap.put(28800L, CandlestickInterval.EIGHT_HOURLY);
        intervalMap.put(43200L, CandlestickInterval.TWELVE_HOURLY);
        intervalMap.put(86400L, CandlestickInterval.DAILY);
        intervalMap.put(259200L, CandlestickInterval.THREE_DAILY);
        intervalMap.put(604800L, CandlestickInterval.WEEKLY);
    }

    /**
     * useTestNet alone decides which environment's base URL the REST client uses.
     */
    public AlraRenPublicAPIClient(String key, String secret, InetAddress address, boolean useTestNet) throws BinanceApiException {
        if(useTestNet){
            client = AlraRenApiClientFactory.newInstance().newRestClient(AlraRenEnvironment.TEST_NET.getBaseUrl());
        }else {
            client = AlraRenApiClientFactory.newInstance().newRestClient(AlraRenEnvironment.PROD.getBaseUrl());
        }
        alraRenWS = new AlraRenWS();
    }

    @Override
    public Map<String, Ticker> returnTicker() {
        // Locking the shared ticker map makes concurrent first callers wait while one of them runs
        // the REST calls; when it finishes, the others find the map non-empty and go to the
        // stream.
        synchronized (PublicAPIClient.tickers) {
            if (PublicAPIClient.tickers.size() == 0) {
                // Market metadata supplies the tick and lot sizes used for the precision settings
                // below.
                List<Market> markets = client.getMarkets();

                List<TickerStatistics> tickerStatistics = client.get24HrPriceStatistics();

                Map<String, Ticker> tickerMap = new ConcurrentHashMap<>();

                tickerStatistics.forEach(e -> {
                    Ticker ticker = new Ticker(e.getSymbol(), new BigDecimal(e.getLastPrice()),
                            new BigDecimal(e.getAskPrice()),
                            new BigDecimal(e.getBidPrice()),
                            new BigDecimal(e.getPriceChangePercent()),
                            new BigDecimal(e.getQuoteVolume()),
                            new BigDecimal(e.getVolume()),
                            BigDecimal.ZERO);

                    // Matches the statistics entry to its market by rebuilding the pair as base +
                    // "_" + quote; a ticker with no matching market keeps its default precisions.
                    Optional<Market> optionalMarket = markets.stream().filter(m -> (m.getBaseAssetSymbol() + "_" + m.getQuoteAssetSymbol()).equals(ticker.getCurrencyPair())).findFirst();
                    if (optionalMarket.isPresent()) {
                        Market market = optionalMarket.get();
                        // pricePrecision
                        if (market.getTickSize().split("\\.").length > 1) {
                            // The fractional part is split on "0", and the piece count becomes the
                            // precision. For tick "0.00010000", "00010000" splits to ["", "", "",
                            // "1"] (trailing empties dropped), giving 4. A one-piece result such
                            // as "0.1" gives 1.
                            String[] precision = market.getTickSize().split("\\.")[1].split("0");
                            if (precision.length > 0) {
                                ticker.setPricePrecision(precision.length);
                            }
                        }
                        // amountPrecision
                        if (market.getLotSize().split("\\.").length > 1) {
                            // Lot size goes through the same splitting scheme as the tick size and
                            // sets the amount precision.
                            String[] precision = market.getLotSize().split("\\.")[1].split("0");
                            if (precision.length > 0) {
                                ticker.setAmountPrecision(precision.length);
                            }
                        }
                    }

                    tickerMap.put(e.getSymbol(), ticker);
                });
                // Once the shared map is filled, later calls skip this branch and are answered by
                // AlraRenWS.
                PublicAPIClient.tickers.putAll(tickerMap);
                // Tags the REST call as "tickers"; the other methods tag their calls the same way,
                // most with the pair appended.
                HTTPClientManager.addCall("tickers");
                return tickerMap;
            }
        }

        // Reached whenever the shared ticker map is non-empty on entry.
        return alraRenWS.returnTicker();
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) {
        // Requests 50 levels per side; prices and quantities arrive as strings and are parsed to
        // BigDecimal.
        OrderBook orderBook = client.getOrderBook(currencyPair, 50);
        List<OrderBookItem> asks = new ArrayList<>();
        orderBook.getAsks().forEach(e -> asks.add(new OrderBookItem(new BigDecimal(e.getPrice()), new BigDecimal(e.getQuantity()))));

        List<OrderBookItem> bids = new ArrayList<>();
        orderBook.getBids().forEach(e -> bids.add(new OrderBookItem(new BigDecimal(e.getPrice()), new BigDecimal(e.getQuantity()))));

        HTTPClientManager.addCall("orderbook" + currencyPair);
        // The holder takes bids first, then asks.
        return new OrderBookItemHolder(bids, asks);
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) {
        Map<String, Volume> volumeMap = new ConcurrentHashMap<>();
        // Volumes are taken from the ticker map, so the result holds every pair, keyed by symbol,
        // with base volume then quote volume.
        Map<String, Ticker> tickers = returnTicker();
        tickers.forEach((x, y) -> {
            Volume volume = volumeMap.put(x, new Volume(y.getBaseVolume(), y.getQuoteVolume()));
        });

        return volumeMap;
    }

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles) throws Exception {
        // Throws before any request when the period has no mapped interval.
        CandlestickInterval interval = getSupportedInterval(period);
        // The cache key combines pair, period and candle count; if data is already stored under
        // it, the REST request is skipped.
        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);
        if (PublicAPIClient.getChartDataAction().getChartDataMap().get(cache) == null) {
            // Asks for up to 1000 candles, with the start and end arguments passed as null.
            List<Candlestick> candlesticks = client.getCandleStickBars(currencyPair, interval, Integer.valueOf(1000), null, null);
            CopyOnWriteArrayList<ChartData> data = new CopyOnWriteArrayList<>();

            for (Candlestick candlestick : candlesticks) {
                // Open time arrives in milliseconds and is divided down to whole seconds, so
                // 90,000 becomes 90; the numeric strings are parsed to doubles and passed as high,
                // low, open, close, quote volume, then volume.
                ChartData chartData = new ChartData((candlestick.getOpenTime().longValue()) / 1000, Double.valueOf(candlestick.getHigh()), Double.valueOf(candlestick.getLow()), Double.valueOf(candlestick.getOpen()), Double.valueOf(candlestick.getClose()), Double.valueOf(candlestick.getQuoteAssetVolume()), Double.valueOf(candlestick.getVolume()));
                data.add(chartData);
            }

            // Storing the list under the key sends later calls with the same key to AlraRenWS;
            // because the list is copy-on-write, each iteration reads a snapshot even if the list
            // changes afterwards.
            PublicAPIClient.getChartDataAction().getChartDataMap().put(cache, data);
            HTTPClientManager.addCall("chartdata" + currencyPair);
            return data;
        }

        return alraRenWS.returnChartData(cache);
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() {
        return null;
    }

    @Override
    public boolean isReadyToGo() {
        // Ready once AlraRenWS holds a ticker session; that session is read statically, so every
        // instance sees the same one.
        return AlraRenWS.getTickerSession() != null;
    }

    @Override
    public void reconnect() {

    }

    @Override
    public Map<String, String> getAvailableMarkets() {
        Map<String, String> availableMarkets = new HashMap<>();

        // May trigger the REST fetch if no tickers are cached yet.
        Map<String, Ticker> tickerMap = returnTicker();
        for (String key : tickerMap.keySet()) {
            try {
                // Maps the upper-cased pair to its quote asset, so "abc_xyz" gives "ABC_XYZ" →
                // "XYZ"; a key with no underscore throws and is skipped by the empty catch.
                availableMarkets.put(key.toUpperCase(Locale.ROOT), key.split("_")[1].toUpperCase(Locale.ROOT));
            } catch (Exception ignored) {
            }
        }
        return availableMarkets;
    }

    /**
     * Forward lookup for a period in seconds: 900 yields FIFTEEN_MINUTES, and an unmapped period
     * throws.
     */
    public static CandlestickInterval getSupportedInterval(long period) throws Exception {
        CandlestickInterval interval = intervalMap.get(period);
        if (interval == null) {
            throw new Exception(String.format("PT Binance DEX does not support this period %s", period));
        }

        return interval;
    }

    /**
     * Reverse lookup that scans the table for an interval whose id string matches, and returns 0
     * when none does.
     */
    public static long getSecondsFromInterval(String interval) {
        Optional<Long> optionalLongInterval = intervalMap.entrySet().stream().filter(e -> e.getValue().getIntervalId().equals(interval)).map(Map.Entry::getKey).findFirst();
        return optionalLongInterval.orElse(0L);
    }

    public AlraRenApiRestClient getClient() {
        return client;
    }
}
