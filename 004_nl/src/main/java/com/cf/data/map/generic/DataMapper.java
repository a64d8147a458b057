/*
 * Turns raw exchange responses into the generic model types for one exchange, which is fixed when
 * the object is built. Each public method switches on that exchange, asks the matching
 * per-exchange mapper to fetch or parse the data, and passes the result to a DataConverter method
 * that builds the generic objects. For Binance the converter's static chartDataMap and tickers
 * collections decide between cached, REST and websocket data. A BinanceApi client is created only
 * for Binance, and only ticker mapping needs it. Pairs of exchange and method with no case end in
 * a RuntimeException, though some return fixed or empty results instead.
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

import nl.allemex.pt.client.generic.BinanceWSTicker;
import nl.allemex.pt.client.generic.HTTPClientManager;

public class DataMapper {

    private static final DateTimeFormatter DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final PoloniexDataMapper poloniexDataMapper;
    private final BittrexDataMapper bittrexDataMapper;
    private final BinanceDataMapper binanceDataMapper;
    private final DataConverter dataConverter;
    /**
     * Fixed for the life of the object; every method switches on it, so a null exchange makes the
     * constructor's switch throw NullPointerException.
     */
    private final Exchange exchange;
    private BinanceApi binance;
    /**
     * Holds the exception from a failed client creation, so a later call can report the real cause
     * instead of only a null client.
     */
    private BinanceApiException binanceError;

    public DataMapper(Exchange exchange, String apiKey, String apiSecret) {
        // All three mappers are built whatever the exchange, so only the switch below and the one
        // in each method decide which of them is used.
        poloniexDataMapper = new PoloniexDataMapper();
        bittrexDataMapper = new BittrexDataMapper();
        binanceDataMapper = new BinanceDataMapper();
        dataConverter = new DataConverter();
        this.exchange = exchange;

        switch (exchange) {
            case BINANCE:
            	try {
					// Uses the shared websocket client from HTTPClientManager. On failure binance
					// stays null and the error is kept in binanceError.
					binance = new BinanceApi( apiKey, apiSecret,HTTPClientManager.getWebsocketClientInstance());
					
				} catch (BinanceApiException e) {
					// kept, and reported where the client is needed
					binanceError = e;
				}
                break;
            default:
                break;
        }
    }

    public List<ChartData> mapChartData(final String warehouseChartKey, final String exchangeApiPair, final long intervalMilis, final int period) {
        List poloniexChartData = null;
        JsonArray chartDataBinance = null;
        // Equal key, interval and period give an equal cache key, which matters only for the
        // Binance lookup below; the other exchanges use just exchangeApiPair.
        ChartDataCache cacheKey = new ChartDataCache(warehouseChartKey, intervalMilis, period);

        switch (exchange) {
            case POLONIEX:
            	
            	poloniexChartData = poloniexDataMapper.mapChartData(exchangeApiPair);
                return dataConverter.convertChartData(poloniexChartData);
            case BINANCE:
                // A cache hit returns the stored list at once, with no request to the exchange. On
                // a miss the data is fetched and passed to the converter together with the same
                // key.
                if (DataConverter.chartDataMap.get(cacheKey) == null) {
                	chartDataBinance = binanceDataMapper.mapChartData(exchangeApiPair);

				} else {
					return DataConverter.chartDataMap.get(cacheKey);
				}

                return dataConverter.convertChartDataBinance(cacheKey, chartDataBinance);
            case BITTREX:
            	List bittrexChartData = null;
            	// Like Poloniex, Bittrex ignores intervalMilis and period and converts whatever
            	// the mapper returns for the pair.
            	bittrexChartData = bittrexDataMapper.mapChartData(exchangeApiPair);
                return dataConverter.convertChartDatatrex(bittrexChartData);
            default:
                throw new RuntimeException("Not Implemented - mapChartData");
        }
    }

    public FeeInfo mapFeeInfo(final String warehouseChartKey) {
        PoloniexFeeInfo poloniexFeeInfo;

        switch (exchange) {
            case POLONIEX:
                poloniexFeeInfo = poloniexDataMapper.mapFeeInfo(warehouseChartKey);
                // Poloniex is the only exchange with fee info; every other exchange throws.
                return dataConverter.convertFeeInfo(poloniexFeeInfo);
            default:
                throw new RuntimeException("Not Implemented - mapFeeInfo");
        }
    }

    public Ticker mapTickerForCurrency(final String warehouseChartKey, final String exchangeApiPair) {
        PoloniexTicker poloniexTicker = null;
        BittrexMarketSummary bittrexTicker = null;
        JsonObject tickerBinance = null;

        switch (exchange) {
            case POLONIEX:
                poloniexTicker = poloniexDataMapper.mapTickerForCurrency(warehouseChartKey, exchangeApiPair);
                return dataConverter.convertTicker(poloniexTicker);
            case BINANCE:
                tickerBinance = binanceDataMapper.mapTickerForCurrency(warehouseChartKey, exchangeApiPair);
                // The price comes from BinanceWSTicker.pricesMap, keyed by warehouseChartKey. If
                // that map has no entry yet, the ticker is built with a price of BigDecimal.ZERO.
                return dataConverter.convertTickerBinance(tickerBinance, BinanceWSTicker.pricesMap.getOrDefault(warehouseChartKey, BigDecimal.ZERO));
            case BITTREX:
            	bittrexTicker = bittrexDataMapper.mapTickerForCurrency(warehouseChartKey, exchangeApiPair);
            	return dataConverter.convertTicker(bittrexTicker);
            default:
                throw new RuntimeException("Not Implemented - mapTickerForCurrency");
        }
    }

    public Map<String, Ticker> mapTickersForCurrency(final String warehouseChartKey) {
        Map<String, PoloniexTicker> poloniexTickers = null;
        List<BittrexMarketSummary> bittrexTickers = null;
        JsonArray tickersBinance = null;

        switch (exchange) {
            case POLONIEX:
                poloniexTickers = poloniexDataMapper.mapTickersForCurrency(warehouseChartKey);
                return dataConverter.convertTickers(poloniexTickers);
            case BINANCE:
                // The ticker data is fetched before the client check below, so it is requested
                // even when the REST client is missing.
                tickersBinance = binanceDataMapper.mapTickersForCurrency(warehouseChartKey);
                // While the converter's static tickers collection is empty, prices come from the
                // REST client. Once it holds entries, the websocket-based conversion is used and
                // binance is not needed.
                if (DataConverter.tickers.size() == 0) {
                	if (binance == null) {
                		// The stored creation error is attached as the cause, so the original
                		// failure shows in the stack trace.
                		throw new IllegalStateException("Binance client could not be created", binanceError);
                	}
                	return dataConverter.convertTickerBinance(tickersBinance, binance.pricesMap());
                }else {
                	return dataConverter.convertTickerBinanceWS(tickersBinance);
                }
            case BITTREX:
            	bittrexTickers = bittrexDataMapper.mapTickersForCurrency(warehouseChartKey);
            	return dataConverter.convertTicker(bittrexTickers);
            default:
                throw new RuntimeException("Not Implemented - mapTickersForCurrency");
        }
    }

    public List<String> mapMarkets(final String warehouseChartKey) {
        switch (exchange) {
            case POLONIEX:
                // Poloniex markets come back from the mapper as-is, with no converter step; every
                // other exchange throws.
                return poloniexDataMapper.mapMarkets(warehouseChartKey);
            default:
                throw new RuntimeException("Not Implemented - mapMarkets");
        }
    }

    public CompleteBalance mapCompleteBalanceResultForCurrency(final String currencyKey, final String warehouseChartKey) {
        PoloniexCompleteBalance poloniexCompleteBalance = null;
        JsonArray completeBalanceBinance = null;
        JsonArray completeBalanceTrex = null;

        switch (exchange) {
            case POLONIEX:
                poloniexCompleteBalance = poloniexDataMapper.mapCompleteBalanceResultForCurrency(currencyKey, warehouseChartKey);
                return dataConverter.convertCompleteBalance(poloniexCompleteBalance);
            case BINANCE:
            	// For Binance and Bittrex the whole balance set is fetched using
            	// warehouseChartKey, and the converter picks out the entry for currencyKey.
            	completeBalanceBinance = binanceDataMapper.mapCompleteBalances(warehouseChartKey);
                return dataConverter.convertCompleteBalanceBinance(currencyKey, completeBalanceBinance);
            case BITTREX:
            	completeBalanceTrex = bittrexDataMapper.mapCompleteBalances(warehouseChartKey);
            	return dataConverter.convertCompleteBalanceTrex(currencyKey, completeBalanceTrex);
            default:
                throw new RuntimeException("Not Implemented - mapCompleteBalanceResultForCurrency");
        }
    }

    public Map<String, CompleteBalance> mapCompleteBalances(final String warehouseChartKey, final String currencyKey) {
        Map<String, PoloniexCompleteBalance> poloniexCompleteBalances = null;
        JsonArray completeBalanceBinance= null;
        JsonArray completeBalanceTrex = null;

        switch (exchange) {
            case POLONIEX:
                // Here the mappers receive currencyKey and the converters receive
                // warehouseChartKey, the opposite of the single-currency method above; keep this
                // order when adding an exchange.
                poloniexCompleteBalances = poloniexDataMapper.mapCompleteBalances(currencyKey);
                return dataConverter.convertCompleteBalances(poloniexCompleteBalances);
            case BINANCE:
            	completeBalanceBinance =  binanceDataMapper.mapCompleteBalances(currencyKey);
            	return dataConverter.convertCompleteBalancesBinance(warehouseChartKey, completeBalanceBinance);
            case BITTREX:
            	completeBalanceTrex = bittrexDataMapper.mapCompleteBalances(currencyKey);
            	return dataConverter.convertCompleteBalancesTrex(warehouseChartKey, completeBalanceTrex);
            default:
                throw new RuntimeException("Not Implemented - mapCompleteBalances");
        }
    }

    public Map<String, Double> mapBalances(final String warehouseChartKey, final String currencyKey) {
        JsonArray balancesBinance = null;
        JsonArray balancesTrex = null;

        switch (exchange) {
            case POLONIEX:
                // Poloniex already returns the Map of Double, so it skips the converter; Binance
                // and Bittrex reuse the complete-balance fetch and reduce it.
                return poloniexDataMapper.mapBalances(currencyKey);
            case BINANCE:
            	balancesBinance = binanceDataMapper.mapCompleteBalances(currencyKey);
            	return dataConverter.convertBalancesBinance(warehouseChartKey, balancesBinance);
            case BITTREX:
            	balancesTrex = bittrexDataMapper.mapCompleteBalances(currencyKey);
            	return dataConverter.convertBalancesTrex(warehouseChartKey, balancesTrex);
            default:
                throw new RuntimeException("Not Implemented - mapBalances");
        }
    }

    public List<OpenOrder> mapOpenOrders(final String warehouseChartKey) {
        List poloniexOpenOrderResults = null;
        JsonArray openOrdersTrex = null;

        // Binance has no case here, so it falls to default and throws.
        switch (exchange) {
            case POLONIEX:
                poloniexOpenOrderResults = poloniexDataMapper.mapOpenOrders(warehouseChartKey);
                return dataConverter.convertOpenOrders(poloniexOpenOrderResults);
            case BITTREX:
            	openOrdersTrex = bittrexDataMapper.mapOpenOrders(warehouseChartKey);
            	return dataConverter.convertOpenOrdersTrex(openOrdersTrex);
            default:
                throw new RuntimeException("Not Implemented - mapOpenOrders");
        }
    }

    public Map<String, List<OrderBookItem>> mapOrderBook(final String warehouseChartKey) {
        JsonObject orderBookResultBinance = null;
        JsonObject orderBookResultPoloniex = null;
        JsonObject orderBookResultTrex = null;

        // All three exchanges are handled; only an exchange outside these three reaches the
        // exception.
        switch (exchange) {
        case BINANCE:
            orderBookResultBinance = binanceDataMapper.mapOrderBook(warehouseChartKey);
            return dataConverter.convertOrderBookBinance(orderBookResultBinance);
        case POLONIEX:
            orderBookResultPoloniex = poloniexDataMapper.mapOrderBook(warehouseChartKey);
            return dataConverter.convertOrderBook(orderBookResultPoloniex);
        case BITTREX:
        	orderBookResultTrex = bittrexDataMapper.mapOrderBook(warehouseChartKey);
        	return dataConverter.convertOrderBookTrex(orderBookResultTrex);
        default:
            throw new RuntimeException("Not Implemented - mapOpenOrders");
        }
    }

    public Map<String, List<OpenOrder>> mapAllOpenOrders(final String warehouseChartKey) {
        Map poloniexOpenOrderResults = null;
        JsonArray allOpenOrdersBinance = null;
        JsonArray allOpenOrdersTrex = null;

        switch (exchange) {
            case POLONIEX:
                // The raw Map is passed on untyped, and the converter builds the per-market lists
                // of OpenOrder.
                poloniexOpenOrderResults = poloniexDataMapper.mapAllOpenOrders(warehouseChartKey);
                return dataConverter.convertAllOpenOrders(poloniexOpenOrderResults);
            case BINANCE:
            	allOpenOrdersBinance = binanceDataMapper.mapAllOpenOrders(warehouseChartKey);
            	return dataConverter.convertAllOpenOrdersBinance(allOpenOrdersBinance);
            case BITTREX:
            	allOpenOrdersTrex = bittrexDataMapper.mapAllOpenOrders(warehouseChartKey);
            	return dataConverter.convertAllOpenOrdersTrex(allOpenOrdersTrex);
            default:
                throw new RuntimeException("Not Implemented - mapAllOpenOrders");
        }
    }

    public List<TradeHistory> mapTradeHistory(final String warehouseChartKey, final String currencyChartKey) {
        List poloniexTradeHistory = null;
        JsonArray tradeHistoryBinance = null;
        JsonArray tradeHistoryTrex = null;

        switch (exchange) {
            case POLONIEX:
                // Every mapper is queried with currencyChartKey only. Among the converters, only
                // the Binance one also receives warehouseChartKey.
                poloniexTradeHistory = poloniexDataMapper.mapTradeHistory(currencyChartKey);
                return dataConverter.convertTradeHistory(poloniexTradeHistory);
            case BINANCE:
            	tradeHistoryBinance = binanceDataMapper.mapTradeHistory(currencyChartKey);
            	return dataConverter.convertTradeHistoryBinance(warehouseChartKey, tradeHistoryBinance);
            case BITTREX:
            	tradeHistoryTrex = bittrexDataMapper.mapTradeHistory(currencyChartKey);
            	return dataConverter.convertTradeHistoryTrex(tradeHistoryTrex);
            default:
                throw new RuntimeException("Not Implemented - mapTradeHistory");
        }
    }

    public Map<String, List<TradeHistory>> mapAllTradeHistory(final String warehouseChartKey, final String currencyChartKey) {
        Map poloniexTradeHistory = null;
        JsonArray allTradeHistoryBinance = null;
        JsonArray allTradeHistoryTrex = null;

        switch (exchange) {
            case POLONIEX:
                poloniexTradeHistory = poloniexDataMapper.mapAllTradeHistory(currencyChartKey);
                // The Poloniex case passes its Map to the same convertAllTradeHistoryTrex used for
                // Bittrex below.
                return dataConverter.convertAllTradeHistoryTrex(poloniexTradeHistory);
            case BINANCE:
                allTradeHistoryBinance = binanceDataMapper.mapAllTradeHistory(currencyChartKey);
                return dataConverter.convertAllTradeHistoryBinance(warehouseChartKey, allTradeHistoryBinance);
            case BITTREX:
            	allTradeHistoryTrex = bittrexDataMapper.mapAllTradeHistory(currencyChartKey);
                return dataConverter.convertAllTradeHistoryTrex(allTradeHistoryTrex);
            default:
                throw new RuntimeException("Not Implemented - mapAllTradeHistory");
        }
    }

    public OrderResult mapTradeOrder(final String json) {
        PoloniexOrderResult poloniexTradeOrderResult = null;
        // Shared by the Binance and Bittrex cases, since both mappers return a JsonObject for the
        // converter.
        JsonObject orderResult = null;

        switch (exchange) {
            case POLONIEX:
                poloniexTradeOrderResult = poloniexDataMapper.mapTradeOrder(json);
                return dataConverter.convertOrderResult(poloniexTradeOrderResult);
            case BINANCE:
            	orderResult = binanceDataMapper.mapTradeOrder(json);
            	return dataConverter.convertOrderResultBinance(orderResult);
            case BITTREX:
            	orderResult = bittrexDataMapper.mapTradeOrder(json);
            	return dataConverter.convertOrderResultTrex(orderResult);
            default:
                throw new RuntimeException("Not Implemented - mapTradeOrder");
        }
    }

    public OrderResult mapGetOrder(final String json) {
        JsonObject orderResultBinance = null;
        JsonObject orderResultTrex = null;

        // Poloniex has no case here, so it throws like any other unlisted exchange.
        switch (exchange) {
            case BINANCE:
            	orderResultBinance = binanceDataMapper.mapGetOrder(json);
            	return dataConverter.convertGetOrderBinance(orderResultBinance);
            case BITTREX:
            	orderResultTrex = bittrexDataMapper.mapGetOrder(json);
            	return dataConverter.convertGetOrderTrex(orderResultTrex);
            default:
                throw new RuntimeException("Not Implemented - mapTradeOrder");
        }
    }

    public CancelOrderResult mapCancelOrder(final String json) {
        PoloniexCancelOrderResult poloniexCancelOrderResult = null;

        switch (exchange) {
            case POLONIEX:
                poloniexCancelOrderResult = poloniexDataMapper.mapCancelOrder(json);
                return dataConverter.convertCancelOrderResult(poloniexCancelOrderResult);
            // Binance leaves the switch and gets the fixed result at the end of the method without
            // the response being read.
            case BINANCE:
                break;
            case BITTREX:
            	// A literal "null" response in any letter case yields the same fixed result as any
            	// other Bittrex response, since the break leads to the identical return below. A
            	// null json throws NullPointerException here.
            	if (json.equalsIgnoreCase("null")) {
					return new CancelOrderResult(1, BigDecimal.ONE, "");
				}
                break;
            default:
                throw new RuntimeException("Not Implemented - mapCancelOrder");
        }
        // The fixed result for Binance and Bittrex is CancelOrderResult(1, BigDecimal.ONE, "")
        // whatever the exchange sent.
        return new CancelOrderResult(1, BigDecimal.ONE, "");
    }

    public Map<String, Volume> map24hVolume(final String warehouseChartKey, final String currencyKey) {
        Map<String, Map<String, BigDecimal>> poloniex24hVolume = null;
        JsonObject volume = null;
        List<BittrexMarketSummary> volumeTrex = null;
        
        switch (exchange) {
            case POLONIEX:
                poloniex24hVolume = poloniexDataMapper.map24hVolume(currencyKey);
                return dataConverter.convertVolume(poloniex24hVolume);
            case BINANCE:
                // Binance volume comes from the 24-hour info request, and the converter takes
                // warehouseChartKey to build the Volume map.
                volume = binanceDataMapper.map24hInfo(currencyKey);
                return dataConverter.convertVolumeBinance(warehouseChartKey, volume);
            case BITTREX:
            	volumeTrex = bittrexDataMapper.map24hVolume(currencyKey);
            	return dataConverter.convertVolume(volumeTrex);
            default:
                throw new RuntimeException("Not Implemented - map24hInfo");
        }
    }

    public Map<String, ExchangeInfo> mapExchangeInfo(final String warehouseChartKey) {

        switch (exchange) {
            case BINANCE:
            	// Only Binance returns exchange info. Poloniex and Bittrex break out and get the
            	// empty map below instead of an exception.
            	JsonObject basicInfo = binanceDataMapper.mapExchangeInfo(warehouseChartKey);
            	return dataConverter.convertExchangeInfoBinance(basicInfo);
            case POLONIEX:
            	break;
            case BITTREX:
            	break;
            default:
                throw new RuntimeException("Not Implemented - mapExchangeInfo");
        }
        // Collections.emptyMap is immutable, so a caller that tries to add to it gets
        // UnsupportedOperationException.
        return Collections.emptyMap();
    }

    public Optional<DailyInfo> map24hInfo(final String warehouseChartKey) {

        switch (exchange) {
            case BINANCE:
            	JsonObject dailyInfo = binanceDataMapper.map24hInfo(warehouseChartKey);
            	// ofNullable turns a null from the converter into an empty Optional, so callers
            	// never receive null.
            	return Optional.ofNullable(dataConverter.convertDailyInfoBinance(dailyInfo));
            case POLONIEX:
            	break;
            case BITTREX:
            	break;
            default:
                throw new RuntimeException("Not Implemented - map24hInfo");
        }
        // Poloniex and Bittrex reach this point and always get an empty Optional; only an exchange
        // outside the three listed throws.
        return Optional.empty();
    }
}
