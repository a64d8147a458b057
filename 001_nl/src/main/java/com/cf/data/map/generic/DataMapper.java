/*
 * Turns raw exchange responses into the program's generic model types, for one exchange chosen
 * when the object is built. Each public method switches on that exchange, hands the raw input to
 * the matching per-exchange mapper, and passes the parsed result to a shared DataConverter that
 * builds the generic objects. Exchanges a method does not handle fall through to a
 * RuntimeException. The Binance chart and ticker paths also read static state on DataConverter, so
 * what earlier calls left there decides which conversion runs next.
 */
package com.cf.data.map.generic;

import com.cf.data.map.binance.BinanceDataMapper;
import com.cf.data.map.bittrex.BittrexDataMapper;
import com.cf.data.map.poloniex.PoloniexDataMapper;
import com.cf.data.model.bittrex.BittrexMarketSummary;
import com.cf.data.model.generic.CancelOrderResult;
import com.cf.data.model.generic.ChartData;
import com.cf.data.model.generic.ChartDataCache;
import com.cf.data.model.generic.CompleteBalance;
import com.cf.data.model.generic.DailyInfo;
import com.cf.data.model.generic.ExchangeInfo;
import com.cf.data.model.generic.FeeInfo;
import com.cf.data.model.generic.OpenOrder;
import com.cf.data.model.generic.OrderBookItem;
import com.cf.data.model.generic.OrderResult;
import com.cf.data.model.generic.Ticker;
import com.cf.data.model.generic.TradeHistory;
import com.cf.data.model.generic.Volume;
import com.cf.data.model.poloniex.PoloniexCancelOrderResult;
import com.cf.data.model.poloniex.PoloniexCompleteBalance;
import com.cf.data.model.poloniex.PoloniexFeeInfo;
import com.cf.data.model.poloniex.PoloniexOrderResult;
import com.cf.data.model.poloniex.PoloniexTicker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.webcerebrium.binance.api.BinanceApi;
import com.webcerebrium.binance.api.BinanceApiException;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DataMapper {

    private static final DateTimeFormatter DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * One mapper per exchange is created for each instance, but only the one matching the exchange
     * field is ever called.
     */
    private final PoloniexDataMapper poloniexDataMapper = new PoloniexDataMapper();
    private final BittrexDataMapper bittrexDataMapper = new BittrexDataMapper();
    private final BinanceDataMapper binanceDataMapper = new BinanceDataMapper();
    /**
     * Shared by every branch; its static chartDataMap and tickers also steer the Binance chart and
     * ticker paths.
     */
    private final DataConverter dataConverter = new DataConverter();
    /**
     * Stays null unless the exchange is BINANCE and the client builds without error; read only
     * through binanceApi().
     */
    private BinanceApi binance = null;

    /**
     * The error raised while building the Binance client, kept so later Binance calls can report it.
     */
    private BinanceApiException binanceError = null;

    /**
     * Fixed at construction; every method switches on it, so a null value would make each switch
     * throw NullPointerException.
     */
    private final Exchange exchange;

    /**
     * Only BINANCE does any work here; POLONIEX breaks at once, and other values such as BITTREX
     * match no case and leave both Binance fields null.
     */
    public DataMapper(final Exchange exchange, final String apiKey, final String secret) {
        this.exchange = exchange;
        switch (exchange) {
            case POLONIEX:
                break;
            case BINANCE:
                try {
                    this.binance = new BinanceApi(apiKey, secret);
                } catch (final BinanceApiException e) {
                    // If BinanceApiException is thrown, it is kept and binance stays null.
                    // The BINANCE ticker methods below then throw with it as the cause.
                    this.binanceError = e;
                    break;
                }
                break;
        }
    }

    /**
     * Gives the Binance client or fails fast. If the exchange was never BINANCE, the exception is
     * thrown with a null cause because binanceError was never set.
     */
    private BinanceApi binanceApi() {
        if (binance == null) {
            throw new IllegalStateException("Binance client could not be created", binanceError);
        }
        return binance;
    }

    /**
     * Only the BINANCE branch uses currency, startTime and period; the other branches build their
     * list from market alone.
     */
    public List<ChartData> mapChartData(final String currency, final String market, final long startTime, final int period) {
        switch (exchange) {
            case POLONIEX:
                final List poloniexChartDataList = poloniexDataMapper.mapChartData(market);
                return dataConverter.convertChartData(poloniexChartDataList);
            case BITTREX:
                final List bittrexChartDataList = bittrexDataMapper.mapChartData(market);
                return dataConverter.convertChartDatatrex(bittrexChartDataList);
            case BINANCE:
                // The key is built from currency, startTime and period. A null lookup in
                // DataConverter.chartDataMap means no candles are stored for it yet, so the full
                // REST candle array is parsed. Otherwise the market text is read as one websocket
                // candle and converted against the entry already stored.
                final ChartDataCache cache = new ChartDataCache(currency, startTime, period);
                if (DataConverter.chartDataMap.get(cache) == null) {
                    final JsonArray candleStickList = binanceDataMapper.mapChartData(market);
                    return dataConverter.convertChartDataBinance(cache, candleStickList);
                } else {
                    final JsonObject candleStickWS = binanceDataMapper.mapChartDataWS(market);
                    return dataConverter.convertChartDataBinanceWS(cache, candleStickWS);
                }
            default:
                throw new RuntimeException("Not Implemented - mapChartData");
        }
    }

    /**
     * Only POLONIEX is handled; any other exchange leaves the switch and reaches the throw below.
     */
    public FeeInfo mapFeeInfo(final String market) {
        switch (exchange) {
            case POLONIEX:
                final PoloniexFeeInfo poloniexFeeInfo = poloniexDataMapper.mapFeeInfo(market);
                return dataConverter.convertFeeInfo(poloniexFeeInfo);
        }
        throw new RuntimeException("Not Implemented - mapFeeInfo");
    }

    public Ticker mapTickerForCurrency(final String currency, final String market) {
        switch (exchange) {
            case POLONIEX:
                final PoloniexTicker poloniexTicker = poloniexDataMapper.mapTickerForCurrency(currency, market);
                return dataConverter.convertTicker(poloniexTicker);
            case BITTREX:
                final BittrexMarketSummary bittrexTicker = bittrexDataMapper.mapTickerForCurrency(currency, market);
                return dataConverter.convertTicker(bittrexTicker);
            case BINANCE:
                final JsonObject candleStickTicker = binanceDataMapper.mapTickerForCurrency(currency, market);
                // The price comes from the client's price map, cast to BigDecimal. If the map has
                // no entry for currency, BigDecimal.ZERO is passed instead, so a missing symbol
                // gives a zero price rather than an error.
                return dataConverter.convertTickerBinance(candleStickTicker, (BigDecimal) binanceApi().pricesMap().getOrDefault(currency, BigDecimal.ZERO));
            default:
                throw new RuntimeException("Not Implemented - mapTickerForCurrency");
        }
    }

    public Map<String, Ticker> mapTickersForCurrency(final String market) {
        switch (exchange) {
            case POLONIEX:
                final Map<String, PoloniexTicker> poloniexTickers = poloniexDataMapper.mapTickersForCurrency(market);
                return dataConverter.convertTickers(poloniexTickers);
            case BITTREX:
                final List<BittrexMarketSummary> bittrexTickers = bittrexDataMapper.mapTickersForCurrency(market);
                return dataConverter.convertTicker(bittrexTickers);
            case BINANCE:
                // The input is parsed the same way in both branches; only the conversion differs.
                final JsonArray binanceTickers = binanceDataMapper.mapTickersForCurrency(market);
                // An empty DataConverter.tickers means nothing has been converted yet, so the
                // first call combines the data with the client's full price map. Later calls take
                // the websocket conversion, which needs no price map.
                if (DataConverter.tickers.size() == 0) {
                    return dataConverter.convertTickerBinance(binanceTickers, binanceApi().pricesMap());
                } else {
                    return dataConverter.convertTickerBinanceWS(binanceTickers);
                }
            default:
                throw new RuntimeException("Not Implemented - mapTickersForCurrency");
        }
    }

    /**
     * Only POLONIEX can list markets; the result is the mapper's list, returned as is.
     */
    public List<String> mapMarkets(final String market) {
        switch (exchange) {
            case POLONIEX:
                return poloniexDataMapper.mapMarkets(market);
        }
        throw new RuntimeException("Not Implemented - mapMarkets");
    }

    /**
     * Poloniex picks the currency while parsing. Binance and Bittrex parse every balance in value,
     * and the converter then selects currency from that array.
     */
    public CompleteBalance mapCompleteBalanceResultForCurrency(final String currency, final String value) {
        switch (exchange) {
            case POLONIEX:
                final PoloniexCompleteBalance poloniexCompleteBalance = poloniexDataMapper.mapCompleteBalanceResultForCurrency(currency, value);
                return dataConverter.convertCompleteBalance(poloniexCompleteBalance);
            case BINANCE:
                final JsonArray completeBalanceBinance = binanceDataMapper.mapCompleteBalances(value);
                return dataConverter.convertCompleteBalanceBinance(currency, completeBalanceBinance);
            case BITTREX:
                final JsonArray completeBalanceBittrex = bittrexDataMapper.mapCompleteBalances(value);
                return dataConverter.convertCompleteBalanceTrex(currency, completeBalanceBittrex);
        }
        throw new RuntimeException("Not Implemented - mapCompleteBalanceResultForCurrency");
    }

    /**
     * The currency argument is ignored for POLONIEX and passed to the converter for Bittrex and
     * Binance.
     */
    public Map<String, CompleteBalance> mapCompleteBalances(final String currency, final String value) {
        switch (exchange) {
            case POLONIEX:
                final Map<String, PoloniexCompleteBalance> poloniexCompleteBalances = poloniexDataMapper.mapCompleteBalances(value);
                return dataConverter.convertCompleteBalances(poloniexCompleteBalances);
            case BITTREX:
                final JsonArray completeBalanceBittrex = bittrexDataMapper.mapCompleteBalances(value);
                return dataConverter.convertCompleteBalancesTrex(currency, completeBalanceBittrex);
            case BINANCE:
                final JsonArray completeBalanceBinance = binanceDataMapper.mapCompleteBalances(value);
                return dataConverter.convertCompleteBalancesBinance(currency, completeBalanceBinance);
        }
        throw new RuntimeException("Not Implemented - mapCompleteBalances");
    }

    public Map<String, Double> mapBalances(final String currency, final String value) {
        switch (exchange) {
            case POLONIEX:
                // Poloniex balances come straight from the mapper with no conversion step.
                return poloniexDataMapper.mapBalances(value);
            case BINANCE:
                final JsonArray completeBalanceBinance = binanceDataMapper.mapCompleteBalances(value);
                return dataConverter.convertBalancesBinance(currency, completeBalanceBinance);
            case BITTREX:
                final JsonArray completeBalanceBittrex = bittrexDataMapper.mapCompleteBalances(value);
                return dataConverter.convertBalancesTrex(currency, completeBalanceBittrex);
        }
        throw new RuntimeException("Not Implemented - mapBalances");
    }

    /**
     * Only POLONIEX and BITTREX are handled; BINANCE reaches the throw.
     */
    public List<OpenOrder> mapOpenOrders(final String market) {
        switch (exchange) {
            case POLONIEX:
                final List poloniexOpenOrders = poloniexDataMapper.mapOpenOrders(market);
                return dataConverter.convertOpenOrders(poloniexOpenOrders);
            case BITTREX:
                final JsonArray openOrdersJson = bittrexDataMapper.mapOpenOrders(market);
                return dataConverter.convertOpenOrdersTrex(openOrdersJson);
        }
        throw new RuntimeException("Not Implemented - mapOpenOrders");
    }

    /**
     * All three exchanges are handled, each by its own order-book converter; the map returned is
     * whatever that converter builds.
     */
    public Map<String, List<OrderBookItem>> mapOrderBook(final String market) {
        switch (exchange) {
            case POLONIEX:
                final JsonObject orderBookJson = poloniexDataMapper.mapOrderBook(market);
                return dataConverter.convertOrderBook(orderBookJson);
            case BITTREX:
                final JsonObject bittrexOrderBookJson = bittrexDataMapper.mapOrderBook(market);
                return dataConverter.convertOrderBookTrex(bittrexOrderBookJson);
            case BINANCE:
                final JsonObject binanceOrderBookJson = binanceDataMapper.mapOrderBook(market);
                return dataConverter.convertOrderBookBinance(binanceOrderBookJson);
        }
        throw new RuntimeException("Not Implemented - mapOpenOrders");
    }

    /**
     * value is the raw response for all markets, and each converter groups the orders into a map.
     */
    public Map<String, List<OpenOrder>> mapAllOpenOrders(final String value) {
        switch (exchange) {
            case POLONIEX:
                final Map alloOpenOrdersPoloniex = poloniexDataMapper.mapAllOpenOrders(value);
                return dataConverter.convertAllOpenOrders(alloOpenOrdersPoloniex);
            case BINANCE:
                final JsonArray alloOpenOrdersBinance = binanceDataMapper.mapAllOpenOrders(value);
                return dataConverter.convertAllOpenOrdersBinance(alloOpenOrdersBinance);
            case BITTREX:
                final JsonArray alloOpenOrdersBittrex = bittrexDataMapper.mapAllOpenOrders(value);
                return dataConverter.convertAllOpenOrdersTrex(alloOpenOrdersBittrex);
        }
        throw new RuntimeException("Not Implemented - mapAllOpenOrders");
    }

    /**
     * Only the BINANCE converter receives market, so the other two build their trades from the
     * parsed response alone.
     */
    public List<TradeHistory> mapTradeHistory(final String market, final String value) {
        switch (exchange) {
            case POLONIEX:
                final List tradeHistoryPoloniex = poloniexDataMapper.mapTradeHistory(value);
                return dataConverter.convertTradeHistory(tradeHistoryPoloniex);
            case BINANCE:
                final JsonArray tradeHistoryBinance = binanceDataMapper.mapTradeHistory(value);
                return dataConverter.convertTradeHistoryBinance(market, tradeHistoryBinance);
            case BITTREX:
                final JsonArray tradeHistoryBittrex = bittrexDataMapper.mapTradeHistory(value);
                return dataConverter.convertTradeHistoryTrex(tradeHistoryBittrex);
        }
        throw new RuntimeException("Not Implemented - mapTradeHistory");
    }

    /**
     * The Poloniex branch parses into a raw Map and hands it to an overload of
     * convertAllTradeHistoryTrex, the same method name used for the Bittrex JsonArray.
     */
    public Map<String, List<TradeHistory>> mapAllTradeHistory(final String market, final String value) {
        switch (exchange) {
            case POLONIEX:
                final Map allTradeHistoryPoloniex = poloniexDataMapper.mapAllTradeHistory(value);
                return dataConverter.convertAllTradeHistoryTrex(allTradeHistoryPoloniex);
            case BINANCE:
                final JsonArray allTradeHistoryBinance = binanceDataMapper.mapAllTradeHistory(value);
                return dataConverter.convertAllTradeHistoryBinance(market, allTradeHistoryBinance);
            case BITTREX:
                final JsonArray allTradeHistoryBittrex = bittrexDataMapper.mapAllTradeHistory(value);
                return dataConverter.convertAllTradeHistoryTrex(allTradeHistoryBittrex);
        }
        throw new RuntimeException("Not Implemented - mapAllTradeHistory");
    }

    /**
     * request is the raw response to a placed order, not an order to send. Each exchange parses it
     * into its own shape before conversion.
     */
    public OrderResult mapTradeOrder(final String request) {
        switch (exchange) {
            case POLONIEX:
                final PoloniexOrderResult tradeOrderPoloniex = poloniexDataMapper.mapTradeOrder(request);
                return dataConverter.convertOrderResult(tradeOrderPoloniex);
            case BINANCE:
                final JsonObject tradeOrderBinance = binanceDataMapper.mapTradeOrder(request);
                return dataConverter.convertOrderResultBinance(tradeOrderBinance);
            case BITTREX:
                final JsonObject tradeOrderBittrex = bittrexDataMapper.mapTradeOrder(request);
                return dataConverter.convertOrderResultTrex(tradeOrderBittrex);
        }
        throw new RuntimeException("Not Implemented - mapTradeOrder");
    }

    /**
     * Only BINANCE and BITTREX can look up a single order; POLONIEX reaches the throw.
     */
    public OrderResult mapGetOrder(final String orderId) {
        switch (exchange) {
            case BINANCE:
                final JsonObject getOrderBinance = binanceDataMapper.mapGetOrder(orderId);
                return dataConverter.convertGetOrderBinance(getOrderBinance);
            case BITTREX:
                final JsonObject getOrderBittrex = bittrexDataMapper.mapGetOrder(orderId);
                return dataConverter.convertGetOrderTrex(getOrderBittrex);
        }
        throw new RuntimeException("Not Implemented - mapTradeOrder");
    }

    /**
     * Only the Poloniex branch parses the response. Binance and Bittrex return a fixed result
     * built from 1, BigDecimal.ONE and an empty string.
     */
    public CancelOrderResult mapCancelOrder(final String request) {
        switch (exchange) {
            case POLONIEX:
                final PoloniexCancelOrderResult cancelOrderResult = poloniexDataMapper.mapCancelOrder(request);
                return dataConverter.convertCancelOrderResult(cancelOrderResult);
            case BITTREX:
                // A response equal to "null", in any letter case, returns here. Any other text has
                // no break and falls through into the BINANCE case, which returns the same fixed
                // result.
                if (request.equalsIgnoreCase("null")) {
                    return new CancelOrderResult(1, BigDecimal.ONE, "");
                }
            case BINANCE:
                return new CancelOrderResult(1, BigDecimal.ONE, "");
        }
        throw new RuntimeException("Not Implemented - mapCancelOrder");
    }

    /**
     * Binance volume comes from the mapper's map24hInfo parse of value, and the converter takes
     * market to key the result. Poloniex and Bittrex use convertVolume overloads for a Map and a
     * List.
     */
    public Map<String, Volume> map24hVolume(final String market, final String value) {
        switch (exchange) {
            case POLONIEX:
                final Map dailyVolumePoloniex = poloniexDataMapper.map24hVolume(value);
                return dataConverter.convertVolume(dailyVolumePoloniex);
            case BINANCE:
                final JsonObject dailyVolumeBinance = binanceDataMapper.map24hInfo(value);
                return dataConverter.convertVolumeBinance(market, dailyVolumeBinance);
            case BITTREX:
                final List dailyVolumeBittrex = bittrexDataMapper.map24hVolume(value);
                return dataConverter.convertVolume(dailyVolumeBittrex);
        }
        throw new RuntimeException("Not Implemented - map24hInfo");
    }

    /**
     * Poloniex and Bittrex return an empty immutable map, not an exception, so callers can treat
     * their missing exchange info as no entries.
     */
    public Map<String, ExchangeInfo> mapExchangeInfo(final String symbol) {
        switch (exchange) {
            case POLONIEX:
                return Collections.emptyMap();
            case BINANCE:
                final JsonObject exchangeInfoBinance = binanceDataMapper.mapExchangeInfo(symbol);
                return dataConverter.convertExchangeInfoBinance(exchangeInfoBinance);
            case BITTREX:
                return Collections.emptyMap();
        }
        throw new RuntimeException("Not Implemented - mapExchangeInfo");
    }

    /**
     * Optional.ofNullable turns a null from the Binance converter into an empty Optional, matching
     * what Poloniex and Bittrex return.
     */
    public Optional<DailyInfo> map24hInfo(final String symbol) {
        switch (exchange) {
            case POLONIEX:
                return Optional.empty();
            case BINANCE:
                final JsonObject dailyInfoBinance = binanceDataMapper.map24hInfo(symbol);
                return Optional.ofNullable(dataConverter.convertDailyInfoBinance(dailyInfoBinance));
            case BITTREX:
                return Optional.empty();
        }
        throw new RuntimeException("Not Implemented - map24hInfo");
    }
}
