/*
 * Converts exchange-specific data into the generic model types (ChartData, Ticker,
 * CompleteBalance, OpenOrder, TradeHistory, OrderResult, Volume, ExchangeInfo, DailyInfo and
 * order-book lists). The sources are Poloniex and Bittrex model objects and raw Gson
 * JsonArray/JsonObject payloads. Most methods build a fresh result from their argument, but all
 * instances share two static maps. The Binance ticker converters accumulate into tickers, and
 * chartDataMap holds candle lists that convertChartDataBinance stores and
 * convertChartDataBinanceWS later edits in place, so the REST call must run first for a given
 * cache key. The balance converters all go through two private JSON helpers, and the static
 * getBaseCurrency/getCurrency split market names into their two currency codes.
 */
package com.cf.data.map.generic;

import com.cf.data.model.bittrex.BittrexChartData;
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
import com.cf.data.model.poloniex.PoloniexChartData;
import com.cf.data.model.poloniex.PoloniexCompleteBalance;
import com.cf.data.model.poloniex.PoloniexFeeInfo;
import com.cf.data.model.poloniex.PoloniexOpenOrder;
import com.cf.data.model.poloniex.PoloniexOrderResult;
import com.cf.data.model.poloniex.PoloniexTicker;
import com.cf.data.model.poloniex.PoloniexTradeHistory;
import com.cf.data.model.poloniex.PoloniexVolume;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.allemex.pt.client.generic.BinanceWSTicker;

import org.apache.commons.lang3.ObjectUtils;

public class DataConverter {

    /**
     * Shared by every instance. The Binance ticker converters write into this map and return the
     * map itself, so callers hold a live view, and symbols missing from a later batch keep their
     * earlier Ticker.
     */
    public static Map<String, Ticker> tickers = new HashMap<>();
    /**
     * Candle lists keyed by ChartDataCache, so lookups depend on that type's equals and hashCode.
     * Entries are replaced wholesale by convertChartDataBinance and edited in place by
     * convertChartDataBinanceWS.
     */
    public static Map<ChartDataCache, List<ChartData>> chartDataMap = new HashMap<>();

    /**
     * Parses zone-less timestamps. The fraction field has a minimum width of zero, so values with
     * no fractional part and values with up to nine fraction digits after the point both parse.
     */
    private static final DateTimeFormatter DTF = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd'T'HH:mm:ss")
            .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).toFormatter();


    /**
     * Converters for poloniex
     */
    public List<ChartData> convertChartData(List<PoloniexChartData> data) {
        // Each candle field is copied one to one. A null argument yields an immutable empty list,
        // so callers must not add to the result in that case.
        List<ChartData> chartData = new ArrayList<>();
        if (data == null) {
            return Collections.emptyList();
        }

        for (PoloniexChartData p : data) {
            chartData.add(new ChartData(p.date, p.high, p.low, p.open, p.close, p.volume, p.quoteVolume, p.weightedAverage));
        }
        return chartData;
    }

    /**
     * The T timestamp is read as UTC and turned into epoch seconds. BV fills the slot the Poloniex
     * mapper gives to volume, and V fills quoteVolume. No weighted average is available, so it is
     * 0.0, and a null argument gives an immutable empty list.
     */
    public List<ChartData> convertChartDatatrex(List<BittrexChartData> data) {
        List<ChartData> chartData = new ArrayList<>();
        if (data == null) {
            return Collections.emptyList();
        }

        for (BittrexChartData p : data) {
            chartData.add(new ChartData(p.T.toEpochSecond(ZoneOffset.UTC), p.H, p.L, p.O, p.C, p.BV, p.V, 0.0));
        }
        return chartData;
    }

    /**
     * Reads each kline array by position. Index 0 is the open time in milliseconds, reduced to
     * seconds by integer division (60000 becomes 60). Indices 2, 3, 1 and 4 feed high, low, open
     * and close. Index 7 goes to the volume slot and index 5 to the quoteVolume slot.
     */
    public List<ChartData> convertChartDataBinance(ChartDataCache cache, JsonArray data) {
        List<ChartData> chartData = new ArrayList<>();
        for (JsonElement dat: data) {
            JsonArray array = dat.getAsJsonArray();
            chartData.add(new ChartData((array.get(0).getAsLong() / 1000), array.get(2).getAsDouble(), array.get(3).getAsDouble(), array.get(1).getAsDouble(), array.get(4).getAsDouble(), array.get(7).getAsBigDecimal(), array.get(5).getAsBigDecimal(), 0.0));
        }

        // Overwrites any earlier list for this key. The stored list is the same object returned,
        // so later WebSocket updates through convertChartDataBinanceWS change the list the caller
        // already holds.
        chartDataMap.put(cache, chartData);
        return chartData;
    }

    public List<ChartData> convertChartDataBinanceWS(ChartDataCache cache, JsonObject s) {
            // Precondition: convertChartDataBinance must already have stored a non-empty list for
            // this cache. The default here is an immutable empty list, and reading its last
            // element or adding to it would throw.
            List<ChartData> chartData = chartDataMap.getOrDefault(cache, Collections.emptyList());
            if (s != null && s.has("k")) {
                JsonObject t = s.get("k").getAsJsonObject();
                // The kline object uses the same slot mapping as the REST arrays. Start time t is
                // in milliseconds and is divided by 1000, q goes to volume and v goes to
                // quoteVolume.
                ChartData data = new ChartData(t.get("t").getAsLong() / 1000, t.get("h").getAsDouble(), t.get("l").getAsDouble(), t.get("o").getAsDouble(), t.get("c").getAsDouble(), t.get("q").getAsBigDecimal(), t.get("v").getAsBigDecimal(), 0.0);

                // A newest candle with the same start second is the still-open candle being
                // refreshed, so it is dropped and the new copy appended, leaving the size
                // unchanged. A new start second instead trims the oldest entry once 500 are held.
                // For example, 500 entries plus a new candle become 499 and then 500 again.
                ChartData oldData = chartData.get(chartData.size() - 1);
                if (oldData.date == data.date) {
                    chartData.remove(oldData);
                } else {
                    if (chartData.size() >= 500) {
                        chartData.remove(0);
                    }
                }
                chartData.add(data);
            }

        // When s is null or has no "k" member, the stored list is returned untouched.
        return chartData;
    }

    public FeeInfo convertFeeInfo(PoloniexFeeInfo feeInfo) {
        // Each fee field is copied one to one.
        return new FeeInfo(feeInfo.makerFee, feeInfo.takerFee, feeInfo.thirtyDayVolume, feeInfo.nextTier);
    }

    public Ticker convertTicker(PoloniexTicker ticker) {
        // The seventh Ticker argument is zero here. The Bittrex list overload fills that slot with
        // MinTradeSize.
        return new Ticker(ticker.last, ticker.lowestAsk, ticker.highestBid, ticker.percentChange, ticker.baseVolume, ticker.quoteVolume, BigDecimal.ZERO);
    }

    /**
     * Converters for bittrex
     */
    public Ticker convertTicker(BittrexMarketSummary bittrexMarketSummary) {
        // Percent change and the seventh slot are left at zero. Only the list overload below
        // computes a change from PrevDay.
        return new Ticker(bittrexMarketSummary.Summary.Last, bittrexMarketSummary.Summary.Ask, bittrexMarketSummary.Summary.Bid, BigDecimal.ZERO, bittrexMarketSummary.Summary.BaseVolume, bittrexMarketSummary.Summary.Volume, BigDecimal.ZERO);
    }

    public Map<String, Ticker> convertTickers(Map<String, PoloniexTicker> tickers) {
        // Builds a new map with the same keys, converting each ticker through the single-ticker
        // overload.
        Map<String, Ticker> tickerMap = new HashMap<>();
        for (Map.Entry<String, PoloniexTicker> entry : tickers.entrySet()) {
            Ticker ticker = convertTicker(entry.getValue());
            tickerMap.put(entry.getKey(), ticker);
        }
        return tickerMap;
    }

    public Map<String, Ticker> convertTicker(List<BittrexMarketSummary> bittrexMarketSummaries) {
        // This local map shadows the static tickers field, so this overload leaves the shared map
        // alone.
        Map<String, Ticker> tickers = new HashMap<>();

        for (BittrexMarketSummary bittrexMarketSummary : bittrexMarketSummaries) {
            try {
                // A MathContext is needed because a non-terminating quotient such as 2/3 would
                // make BigDecimal.divide throw without one. The quotient is rounded to six
                // significant digits before 1 is subtracted. For example, Last 2 and PrevDay 3
                // give 0.666667 - 1 = -0.333333, and Last 1.05 and PrevDay 1.00 give 0.05.
                MathContext mc = new MathContext(6, RoundingMode.HALF_UP);
                BigDecimal change = bittrexMarketSummary.Summary.Last.divide(bittrexMarketSummary.Summary.PrevDay, mc).subtract(BigDecimal.valueOf(1));
                Ticker ticker = new Ticker(bittrexMarketSummary.Summary.Last, bittrexMarketSummary.Summary.Ask, bittrexMarketSummary.Summary.Bid, change, bittrexMarketSummary.Summary.BaseVolume, bittrexMarketSummary.Summary.Volume, bittrexMarketSummary.Market.MinTradeSize);
                tickers.put(bittrexMarketSummary.Summary.MarketName, ticker);
            } catch (Exception ignored) {
            }
        }
        return tickers;
    }

    public Ticker convertTickerBinance(JsonObject ticker, BigDecimal dayChange) {
        // The first Ticker slot, where the Poloniex mapper puts the last price, receives the
        // dayChange argument. Percent change, both volumes and the seventh slot are zero.
        BigDecimal ask = ticker.get("askPrice").getAsBigDecimal();
        BigDecimal bid = ticker.get("bidPrice").getAsBigDecimal();
        return new Ticker(dayChange, ask, bid, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public Ticker convertTickerBinanceWS(JsonObject ticker, BigDecimal dayChange) {
        // The a and b members fill the ask and bid slots. The q and v members go to the two volume
        // slots in the same order as the REST candle mapping.
        BigDecimal a = ticker.get("a").getAsBigDecimal();
        BigDecimal b = ticker.get("b").getAsBigDecimal();
        BigDecimal q = ticker.get("q").getAsBigDecimal();
        BigDecimal v = ticker.get("v").getAsBigDecimal();
        BigDecimal P = ticker.get("P").getAsBigDecimal();
        MathContext mc = new MathContext(6, RoundingMode.HALF_UP);
        // Turns the percent figure into a fraction rounded to six significant digits. For example,
        // "2.5" becomes 0.025 and "-1.234567" becomes -0.0123457.
        P = P.divide(BigDecimal.valueOf(100), mc);

        return new Ticker(dayChange, a, b, P, q, v, BigDecimal.ZERO);
    }


    public Map<String, Ticker> convertTickerBinance(JsonArray tickerObjects, Map<String, BigDecimal> priceMap) {
        // Results go into the static tickers map and that map is returned. A symbol absent from
        // priceMap gets zero in the first slot.
        for (JsonElement tick: tickerObjects) {
            JsonObject ticket = tick.getAsJsonObject();
            String market = ticket.get("symbol").getAsString();
            Ticker ticker = convertTickerBinance(tick.getAsJsonObject(), priceMap.getOrDefault(market, BigDecimal.ZERO));
            tickers.put(market, ticker);
        }
        return tickers;
    }

    public Map<String, Ticker> convertTickerBinanceWS(JsonArray data) {
        // A null array returns the shared map unchanged. The prices come from the static priceMap
        // of BinanceWSTicker, defaulting to zero.
        if (data != null) {
            for (JsonElement tick : data) {
                // This is a break, not a skip: the first element without "s" ends the loop, and
                // every later element in the array is ignored.
                if (!tick.getAsJsonObject().has("s")) {
                    break;
                }
                String market = tick.getAsJsonObject().get("s").getAsString();
                Ticker ticker = convertTickerBinanceWS(tick.getAsJsonObject(), BinanceWSTicker.priceMap.getOrDefault(market, BigDecimal.ZERO));
                tickers.put(market, ticker);
            }
        }
        return tickers;
    }

    public CompleteBalance convertCompleteBalance(PoloniexCompleteBalance completeBalance) {
        // The available amount is passed as both the first and the second CompleteBalance
        // argument. The two JSON helpers fill these slots the same way.
        return new CompleteBalance(completeBalance.available, completeBalance.available, completeBalance.onOrders, completeBalance.btcValue);
    }

    public CompleteBalance convertCompleteBalanceTrex(String currency, JsonArray completeBalanceBittrex) {
        // Takes the text before the first "-", so "BTC-LTC" gives "BTC". The helper uses this
        // value only for its "ETH" and "USDT" cases.
        String base = currency.split("-")[0];

        // The lookup key is the whole argument, while the helper's map is keyed by each entry's
        // Currency. A missing key gets a new empty CompleteBalance, so the result is never null.
        CompleteBalance balance = jsonToCompeteBalance(base, completeBalanceBittrex).computeIfAbsent(currency, s -> new CompleteBalance());
        return balance;
    }

    public CompleteBalance convertCompleteBalanceBinance(String currency, JsonArray role) {
        // For example, "LTCBTC" gives "LTC". The Binance helper does not read its currency
        // argument, and the lookup below uses the whole argument against asset keys, creating an
        // empty CompleteBalance when absent.
        String base = getCurrency(currency);
        return jsonToCompeteBalanceBinance(base, role).computeIfAbsent(currency, s -> new CompleteBalance());
    }

    public Map<String, Double> convertBalancesTrex(String currency, JsonArray completeBalanceBitterex) {
        Map<String, CompleteBalance> balanceMap = jsonToCompeteBalance(currency, completeBalanceBitterex);
        Map<String, Double> balances = new HashMap<>();
        // Only the available amount is kept, converted to double, so digits beyond double
        // precision are lost.
        balanceMap.forEach((key, value) -> balances.put(key, value.available.doubleValue()));

        return balances;
    }

    public Map<String, CompleteBalance> convertCompleteBalances(Map<String, PoloniexCompleteBalance> completeBalanceMap) {
        // Builds a new map with the same keys, converting each balance through
        // convertCompleteBalance.
        Map<String, CompleteBalance> balanceMap = new HashMap<>();
        for (Map.Entry<String, PoloniexCompleteBalance> entry : completeBalanceMap.entrySet()) {
            CompleteBalance balance = convertCompleteBalance(entry.getValue());
            balanceMap.put(entry.getKey(), balance);
        }
        return balanceMap;
    }

    public Map<String, CompleteBalance> convertCompleteBalancesBinance(String market, JsonArray completeBalanceBinance) {
        // The result is keyed by each element's asset code, and the market argument plays no part
        // in it.
        return jsonToCompeteBalanceBinance(market, completeBalanceBinance);
    }

    private Map<String, CompleteBalance> jsonToCompeteBalanceBinance(String currency,  JsonArray balanceList) {
        Map<String, CompleteBalance> completeBalanceMap = new HashMap<>();

        // Every element must carry "free", "locked" and "asset". The fourth value is always zero,
        // and a repeated asset overwrites the earlier one.
        for (JsonElement balanceElement : balanceList) {
            JsonObject balance = balanceElement.getAsJsonObject();
            BigDecimal available = balance.get("free").getAsBigDecimal();
            BigDecimal onOrder = balance.get("locked").getAsBigDecimal();

            BigDecimal inBtc = BigDecimal.ZERO;

            completeBalanceMap.put(balance.get("asset").getAsString(), new CompleteBalance(available, available, onOrder, inBtc));
        }

        return completeBalanceMap;
    }

    public Map<String, Double> convertBalancesBinance(String currency, JsonArray completeBalanceBinance) {
        Map<String, CompleteBalance> balanceMap = jsonToCompeteBalanceBinance(currency, completeBalanceBinance);
        Map<String, Double> balances = new HashMap<>();
        // Only free amounts are kept, as doubles keyed by asset.
        balanceMap.forEach((key, value) -> balances.put(key, value.available.doubleValue()));

        return balances;
    }

    public Map<String, CompleteBalance> convertCompleteBalancesTrex(String market, JsonArray completeBalanceBittrex) {
        // Returns the helper's map keyed by each entry's Balance.Currency.
        return jsonToCompeteBalance(market, completeBalanceBittrex);
    }

    private Map<String, CompleteBalance> jsonToCompeteBalance(String currency, JsonArray balanceList) {
        Map<String, CompleteBalance> completeBalanceMap = new HashMap<>();

        // First pass: the fiat quote is the Bid of the last element whose FiatMarket is an object,
        // and later elements overwrite earlier ones. Every element must have a FiatMarket member,
        // because get returns null for a missing key.
        double usdtQuote = 0;
        for (JsonElement balanceElement : balanceList) {
            JsonObject balance = balanceElement.getAsJsonObject();
            if (balance.get("FiatMarket").isJsonObject()) {
                JsonObject market = balance.get("FiatMarket").getAsJsonObject();
                usdtQuote = market.get("Bid").getAsBigDecimal().doubleValue();
            }
        }

        // Second pass. Each element also needs Balance (with Available, Pending and Currency) and
        // BitcoinMarket. EthereumMarket is read only when currency is "ETH", because &&
        // short-circuits.
        for (JsonElement balanceElement : balanceList) {
            JsonObject balance = balanceElement.getAsJsonObject();
            JsonObject j = balance.get("Balance").getAsJsonObject();
            BigDecimal available = j.get("Available").getAsBigDecimal();
            BigDecimal onOrder = j.get("Pending").getAsBigDecimal();

            BigDecimal inBtc = BigDecimal.ZERO;
            if (balance.get("BitcoinMarket").isJsonObject()) {
                JsonObject market = balance.get("BitcoinMarket").getAsJsonObject();
                inBtc = market.get("Bid").getAsBigDecimal().multiply(available);
            }

            // When currency is "ETH" and an EthereumMarket quote exists, its Bid times available
            // replaces the BitcoinMarket value computed above.
            if (currency.equals("ETH") && balance.get("EthereumMarket").isJsonObject()) {
                JsonObject market = balance.get("EthereumMarket").getAsJsonObject();
                inBtc = market.get("Bid").getAsBigDecimal().multiply(available);
            }

            // BigDecimal.equals compares scale, so a product such as 0.00000000 is not equal to
            // ZERO and skips the fiat branch. The else branch runs whenever this test fails, so
            // for "USDT" even a non-zero BitcoinMarket value is replaced by available times
            // usdtQuote. For example, available 10 and usdtQuote 2.0 give 20.0.
            if (inBtc.equals(BigDecimal.ZERO) && balance.get("FiatMarket").isJsonObject()) {
                JsonObject market = balance.get("FiatMarket").getAsJsonObject();
                inBtc = market.get("Bid").getAsBigDecimal().multiply(available);
            } else if (currency.equals("USDT")) {
                inBtc = available.multiply(BigDecimal.valueOf(usdtQuote));
            }

            // A repeated Currency overwrites the earlier entry.
            completeBalanceMap.put(j.get("Currency").getAsString(), new CompleteBalance(available, available, onOrder, inBtc));
        }

        return completeBalanceMap;
    }

    public List<OpenOrder> convertOpenOrders(List<PoloniexOpenOrder> poloniexOpenOrders) {
        // Each order field is copied one to one, preserving order.
        List<OpenOrder> openOrders = new ArrayList<>();

        for (PoloniexOpenOrder openOrder : poloniexOpenOrders) {
            openOrders.add(new OpenOrder(openOrder.orderNumber, openOrder.type, openOrder.rate, openOrder.amount, openOrder.total));
        }
        return openOrders;
    }

    public Map<String, List<OpenOrder>> convertAllOpenOrders(Map<String, List<PoloniexOpenOrder>> stringListMap) {
        // Builds a new map with the same market keys, converting each list through
        // convertOpenOrders.
        Map<String, List<OpenOrder>> openOrderMap = new HashMap<>();

        for (Map.Entry<String, List<PoloniexOpenOrder>> row : stringListMap.entrySet()) {
            List<OpenOrder> openOrders = convertOpenOrders(row.getValue());
            openOrderMap.put(row.getKey(), openOrders);
        }
        return openOrderMap;
    }

    public List<TradeHistory> convertTradeHistory(List<PoloniexTradeHistory> tradeHistory) {
        // Each trade field is copied one to one, preserving order.
        List<TradeHistory> tradeHistoryList = new ArrayList<>();

        for (PoloniexTradeHistory history : tradeHistory) {
            tradeHistoryList.add(new TradeHistory(history.globalTradeID, history.tradeID, history.date, history.rate, history.amount, history.total, history.fee, history.orderNumber, history.type, history.category));
        }
        return tradeHistoryList;
    }

    public Map<String, List<TradeHistory>> convertAllTradeHistoryTrex(Map<String, List<PoloniexTradeHistory>> stringListMap) {
        // Takes Poloniex lists despite the name, and builds a new map with the same keys.
        Map<String, List<TradeHistory>> openOrderMap = new HashMap<>();

        for (Map.Entry<String, List<PoloniexTradeHistory>> row : stringListMap.entrySet()) {
            List<TradeHistory> openOrders = convertTradeHistory(row.getValue());
            openOrderMap.put(row.getKey(), openOrders);
        }
        return openOrderMap;
    }

    public List<TradeHistory> convertTradeHistoryTrex(JsonArray completeHistory) {
        // Keeps the input order. Each element is mapped by getTradeHistory.
        List<TradeHistory> tradeHistoryList = new ArrayList<>();

        for (JsonElement jsonElement : completeHistory) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            tradeHistoryList.add(getTradeHistory(jsonObject));
        }
        return tradeHistoryList;
    }

    public List<TradeHistory> convertTradeHistoryBinance(String currency, JsonArray completeHistory) {
        // Inserting at index 0 reverses the input, so trades a, b, c come out as c, b, a.
        List<TradeHistory> tradeHistoryList = new ArrayList<>();

        for (JsonElement jsonElement : completeHistory) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            tradeHistoryList.add(0, getTradeHistoryBinance(currency, jsonObject));
        }
        return tradeHistoryList;
    }

    public Map<String, List<TradeHistory>> convertAllTradeHistoryTrex(JsonArray completeHistoryAll) {
        // Groups trades by their Exchange member and keeps the input order within each market.
        Map<String, List<TradeHistory>> tradeHistoryHashMap = new HashMap<>();

        for (JsonElement jsonElement : completeHistoryAll) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            String market = jsonObject.get("Exchange").getAsString();
            tradeHistoryHashMap.computeIfAbsent(market, s -> new ArrayList<>());

            TradeHistory tradeHistory = getTradeHistory(jsonObject);
            tradeHistoryHashMap.get(market).add(tradeHistory);
        }
        return tradeHistoryHashMap;
    }

    public Map<String, List<TradeHistory>> convertAllTradeHistoryBinance(String market, JsonArray completeHistoryAll) {
        // Every trade goes under the single given market key, in reversed input order. An empty
        // array yields an empty map with no key at all.
        Map<String, List<TradeHistory>> tradeHistoryHashMap = new HashMap<>();

        for (JsonElement jsonElement : completeHistoryAll) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            tradeHistoryHashMap.computeIfAbsent(market, s -> new ArrayList<>());

            TradeHistory tradeHistory = getTradeHistoryBinance(market, jsonObject);
            tradeHistoryHashMap.get(market).add(0, tradeHistory);
        }
        return tradeHistoryHashMap;
    }

    private TradeHistory getTradeHistory(JsonObject jsonObject) {
        // The timestamp is parsed without a zone by DTF. The side test is case-sensitive, so only
        // an OrderType containing "BUY" counts as a buy.
        LocalDateTime localDateTime = LocalDateTime.parse(jsonObject.get("TimeStamp").getAsString(), DTF);
        String side = jsonObject.get("OrderType").getAsString().contains("BUY") ? "buy" : "sell";
        double price = jsonObject.get("Price").getAsDouble();
        double commission = jsonObject.get("Commission").getAsDouble();

        // Commission is added for buys and subtracted for sells. For example, Price 0.5 and
        // Commission 0.00125 give 0.50125 for a buy and 0.49875 for a sell. The result fills the
        // total slot, and the fee slot is fixed at "0".
        double priceMinComm = side.equals("buy") ? price + commission : price - commission;


        // Only the filled part counts: Quantity 10 with QuantityRemaining 4 gives 6.0, written as
        // "6.0" by Double.toString.
        double amount = jsonObject.get("Quantity").getAsDouble() - jsonObject.get("QuantityRemaining").getAsDouble();

        return new TradeHistory(0L, jsonObject.get("OrderUuid").getAsString(), localDateTime,
                jsonObject.get("PricePerUnit").getAsString(), Double.toString(amount), String.valueOf(priceMinComm), "0",
                jsonObject.get("OrderUuid").getAsString(), side, "");
    }

    private TradeHistory getTradeHistoryBinance(String market, JsonObject jsonObject) {
        // The millisecond time is turned into an Instant via Calendar and expressed as a UTC
        // LocalDateTime.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(jsonObject.get("time").getAsLong());
        LocalDateTime localDateTime = LocalDateTime.ofInstant(c.toInstant(), ZoneId.of("UTC"));
        String side = jsonObject.get("isBuyer").getAsBoolean() ? "buy" : "sell";
        // The variable named price holds qty. priceMinComm is price times qty, so price 0.002 and
        // qty 50 give roughly 0.1.
        double price = jsonObject.get("qty").getAsDouble();
        double priceMinComm = jsonObject.get("price").getAsDouble() * price;

        String commAsset = jsonObject.get("commissionAsset").getAsString();

        double commFinal = 0;

        // A fee charged in "BNB" counts as zero unless the market argument is exactly "BNB".
        // Otherwise the fee becomes a fraction: commission over qty for buys (0.05 over 50 gives
        // 0.001) and commission over the total for sells. Double division by zero gives Infinity
        // or NaN rather than an exception.
        if (commAsset.equals("BNB") && !market.equals(commAsset)) {
            commFinal = 0;
        } else {
            if (side.equals("buy")) {
                commFinal = jsonObject.get("commission").getAsDouble() / price;
            } else {
                commFinal = jsonObject.get("commission").getAsDouble() / priceMinComm;
            }
        }


        return new TradeHistory(0L, jsonObject.get("id").getAsString(), localDateTime,
                jsonObject.get("price").getAsString(), Double.toString(price), String.valueOf(priceMinComm), String.valueOf(commFinal),
                jsonObject.get("id").getAsString(), side, "");
    }

    private OpenOrder getOpenOrder(JsonObject jsonObject) {
        // Both doubles go through BigDecimal.valueOf, which uses their shortest decimal text. The
        // total is Limit times Quantity, and the type is the raw OrderType string, not normalised
        // to buy or sell.
        BigDecimal rate = BigDecimal.valueOf(jsonObject.get("Limit").getAsDouble());
        BigDecimal amount = BigDecimal.valueOf(jsonObject.get("Quantity").getAsDouble());
        BigDecimal total = rate.multiply(amount);

        return new OpenOrder(jsonObject.get("OrderUuid").getAsString(), jsonObject.get("OrderType").getAsString(), rate, amount, total);
    }

    private OpenOrder getOpenOrderBinance(JsonObject jsonObject) {
        // The total uses origQty, the original quantity, not what remains. The side is kept as the
        // raw string.
        BigDecimal rate = BigDecimal.valueOf(jsonObject.get("price").getAsDouble());
        BigDecimal amount = BigDecimal.valueOf(jsonObject.get("origQty").getAsDouble());
        BigDecimal total = rate.multiply(amount);

        return new OpenOrder(jsonObject.get("orderId").getAsString(), jsonObject.get("side").getAsString(), rate, amount, total);
    }

    public List<OpenOrder> convertOpenOrdersTrex(JsonArray orders) {
        // Keeps the input order, mapping each element with getOpenOrder.
        List<OpenOrder> openOrders = new ArrayList<>();

        for (JsonElement JSONobject : orders) {
            JsonObject jsonObject = JSONobject.getAsJsonObject();
            openOrders.add(getOpenOrder(jsonObject));
        }
        return openOrders;
    }

    public Map<String, List<OrderBookItem>> convertOrderBookTrex(JsonObject orderBookData) {
        // Both keys are seeded with immutable empty lists, so the map always holds "buy" and
        // "sell" even when the payload lacks one side.
        Map<String, List<OrderBookItem>> orderBookItems = new HashMap<>();
        orderBookItems.put("buy", Collections.emptyList());
        orderBookItems.put("sell", Collections.emptyList());
        JsonElement buyOrders = orderBookData.get("buy");
        if (buyOrders != null) {
            orderBookItems.put("buy", (List<OrderBookItem>) convertOrderBookItemsTrex(buyOrders.getAsJsonArray()));
        }
        JsonElement askOrders = orderBookData.get("sell");
        if (askOrders != null) {
            orderBookItems.put("sell", (List<OrderBookItem>) convertOrderBookItemsTrex(askOrders.getAsJsonArray()));
        }
        return orderBookItems;
    }

    public Map<String, List<OrderBookItem>> convertOrderBookBinance(JsonObject orderBookData) {
        // Maps "bids" to the "buy" key and "asks" to the "sell" key, defaulting both to immutable
        // empty lists.
        Map<String, List<OrderBookItem>> orderBookItems = new HashMap<>();
        orderBookItems.put("buy", Collections.emptyList());
        orderBookItems.put("sell", Collections.emptyList());
        JsonElement buyOrders = orderBookData.get("bids");
        if (buyOrders != null) {
            orderBookItems.put("buy", (List<OrderBookItem>) convertOrderBookItemsBinance(buyOrders.getAsJsonArray()));
        }
        JsonElement askOrders = orderBookData.get("asks");
        if (askOrders != null) {
            orderBookItems.put("sell", (List<OrderBookItem>) convertOrderBookItemsBinance(askOrders.getAsJsonArray()));
        }
        return orderBookItems;
    }

    private List<OrderBookItem> convertOrderBookItemsTrex(JsonArray items) {
        // Each item is an object with Quantity and Rate. OrderBookItem takes the amount first and
        // the price second.
        List<OrderBookItem> bookItems = new ArrayList<>();
        for (JsonElement jsonElement : items) {
            BigDecimal amount = jsonElement.getAsJsonObject().get("Quantity").getAsBigDecimal();
            BigDecimal price = jsonElement.getAsJsonObject().get("Rate").getAsBigDecimal();

            bookItems.add(new OrderBookItem(amount, price));
        }
        return bookItems;
    }

    private List<OrderBookItem> convertOrderBookItemsBinance(JsonArray items) {
        // Each item is an array of price then amount, so ["0.0123","4.5"] gives amount 4.5 at
        // price 0.0123. Extra array elements are ignored.
        List<OrderBookItem> bookItems = new ArrayList<>();
        for (JsonElement jsonElement : items) {
            BigDecimal price = jsonElement.getAsJsonArray().get(0).getAsBigDecimal();
            BigDecimal amount = jsonElement.getAsJsonArray().get(1).getAsBigDecimal();

            bookItems.add(new OrderBookItem(amount, price));
        }
        return bookItems;
    }

    public Map<String, List<OpenOrder>> convertAllOpenOrdersTrex(JsonArray orders) {
        // Groups open orders by their Exchange member, keeping the input order within each market.
        Map<String, List<OpenOrder>> openOrderMap = new HashMap<>();

        for (JsonElement JSONobject : orders) {
            JsonObject jsonObject = JSONobject.getAsJsonObject();
            String market = jsonObject.get("Exchange").getAsString();

            openOrderMap.computeIfAbsent(market, s -> new ArrayList<>());

            OpenOrder order = getOpenOrder(jsonObject);

            openOrderMap.get(market).add(order);

        }
        return openOrderMap;
    }

    public Map<String, List<OpenOrder>> convertAllOpenOrdersBinance(JsonArray orders) {
        // Groups open orders by symbol, keeping the input order within each market.
        Map<String, List<OpenOrder>> openOrderMap = new HashMap<>();

        for (JsonElement JSONobject : orders) {
            JsonObject jsonObject = JSONobject.getAsJsonObject();
            String market = jsonObject.get("symbol").getAsString();

            openOrderMap.computeIfAbsent(market, s -> new ArrayList<>());

            OpenOrder order = getOpenOrderBinance(jsonObject);

            openOrderMap.get(market).add(order);

        }
        return openOrderMap;
    }

    public OrderResult convertOrderResult(PoloniexOrderResult orderResult) {
        // Null fields get defaults: the order number "0" (then toString), an empty trade list,
        // zero unfilled amount and error "0". This uses the four-argument OrderResult constructor.
        return new OrderResult(ObjectUtils.defaultIfNull(orderResult.orderNumber, "0").toString(), ObjectUtils.defaultIfNull(orderResult.resultingTrades, Collections.emptyList()),
                ObjectUtils.defaultIfNull(orderResult.amountUnfilled, BigDecimal.ZERO), ObjectUtils.defaultIfNull(orderResult.error, "0"));
    }

    public CancelOrderResult convertCancelOrderResult(PoloniexCancelOrderResult cancelOrderResult) {
        // Each field is copied one to one.
        return new CancelOrderResult(cancelOrderResult.success, cancelOrderResult.amount, cancelOrderResult.message);
    }

    public OrderResult convertOrderResultTrex(JsonObject orderResult) {
        // A missing OrderId leaves "0". The fifth argument is true exactly when the id ends up as
        // "0".
        JsonElement jsonObject = orderResult.get("OrderId");
        String orderId = "0";
        if (jsonObject != null) {
            orderId = jsonObject.getAsString();
        }
        return new OrderResult(orderId, Collections.emptyList(),
                BigDecimal.ZERO, "", "0".equals(orderId));
    }

    public OrderResult convertOrderResultBinance(JsonObject orderResult) {
        // A missing orderId leaves "0". getAsString gives the text of a numeric id, and the last
        // argument is true only when that text is "0".
        JsonElement jsonObject = orderResult.get("orderId");
        String orderId = "0";
        if (jsonObject != null) {
            orderId = jsonObject.getAsString();
        }
        return new OrderResult(orderId, Collections.emptyList(),
                BigDecimal.ZERO, "", "0".equals(orderId));
    }

    public OrderResult convertGetOrderTrex(JsonObject order) {
        // PricePerUnit must be present, because get returns null for a missing key. Only an
        // explicit JSON null falls back to an empty string.
        String orderId = order.get("OrderUuid").getAsString();
        List<TradeHistory> tradeHistory = new ArrayList<>();

        LocalDateTime localDateTime = LocalDateTime.parse(order.get("Opened").getAsString(), DTF);
        BigDecimal quantity = order.get("Quantity").getAsBigDecimal();
        BigDecimal remaining = order.get("QuantityRemaining").getAsBigDecimal();
        BigDecimal amount = quantity.subtract(remaining);

        String rate = order.get("Price").getAsString();
        String fee = order.get("CommissionPaid").getAsString();
        String side = order.get("Type").getAsString();

        String perUnit = "";
        if (!order.get("PricePerUnit").isJsonNull()) {
            perUnit = order.get("PricePerUnit").getAsString();
        }

        // A trade entry is added only when something filled. For example, Quantity 10 with
        // QuantityRemaining 10 adds none, while QuantityRemaining 4 adds one with amount 6. The
        // rate slot gets PricePerUnit, the total slot Price and the fee slot CommissionPaid.
        if (remaining.doubleValue() < quantity.doubleValue()) {
            tradeHistory.add(
                    new TradeHistory(0L, "", localDateTime, perUnit,
                            amount.toString(),
                            rate, fee, orderId, side, ""));
        }
        return new OrderResult(orderId, tradeHistory, remaining, "", true);
    }

    public OrderResult convertGetOrderBinance(JsonObject order) {
        String orderId = order.get("orderId").getAsString();
        List<TradeHistory> tradeHistory = new ArrayList<>();

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(order.get("time").getAsLong());
        // The order time in milliseconds becomes a UTC LocalDateTime via Calendar.
        LocalDateTime localDateTime = LocalDateTime.ofInstant(c.toInstant(), ZoneId.of("UTC"));
        BigDecimal quantity = order.get("origQty").getAsBigDecimal();
        BigDecimal amount = order.get("executedQty").getAsBigDecimal();
        // Worked out as an exact decimal difference.
        BigDecimal remaining = quantity.subtract(amount);

        String rate = order.get("price").getAsString();
        String fee = "0";
        String side = order.get("side").getAsString();


        // A trade entry is added only when executedQty is positive. For example, origQty 10 and
        // executedQty 2.5 give remaining 7.5 and one entry of "2.5". The rate slot is empty, the
        // total slot holds price and the fee is "0".
        if (amount.doubleValue() > 0) {
            tradeHistory.add(
                    new TradeHistory(0L, "", localDateTime, "",
                            amount.toString(),
                            rate, fee, orderId, side, ""));
        }
        return new OrderResult(orderId, tradeHistory, remaining, "", true);
    }

    public Map<String, Volume> convertVolume(Map<String, PoloniexVolume> volumeMap) {
        // Copies each volume into a new map under the same key.
        Map<String, Volume> newVolumeMap = new HashMap<>();

        for (Map.Entry<String, PoloniexVolume> entry : volumeMap.entrySet()) {
            Volume volume = new Volume(entry.getValue().baseVolume, entry.getValue().currencyVolume, entry.getValue().rawData);
            newVolumeMap.put(entry.getKey(), volume);
        }
        return newVolumeMap;
    }

    public Map<String, Volume> convertVolume(List<BittrexMarketSummary> bittrexMarketSummaries) {
        Map<String, Volume> volumes = new HashMap<>();

        for (BittrexMarketSummary bittrexMarketSummary : bittrexMarketSummaries) {
            // Summary.toString() serves as the raw data. A repeated MarketName overwrites the
            // earlier volume.
            Volume volume = new Volume(bittrexMarketSummary.Summary.BaseVolume, bittrexMarketSummary.Summary.Volume, bittrexMarketSummary.Summary.toString());
            volumes.put(bittrexMarketSummary.Summary.MarketName, volume);
        }

        return volumes;
    }

    public Map<String, Volume> convertVolumeBinance(String market, JsonObject jsonObject) {
        // Returns a single-entry map: quoteVolume fills the first Volume slot and volume the
        // second.
        Map<String, Volume> volume = new HashMap<>();
        volume.put(market, new Volume(jsonObject.get("quoteVolume").getAsBigDecimal(), jsonObject.get("volume").getAsBigDecimal(), ""));
        return volume;
    }

    public Map<String, ExchangeInfo> convertExchangeInfoBinance(JsonObject jsonObject) {
        Map<String, ExchangeInfo> exchangeInfoMap = new HashMap<>();
        for (JsonElement jsonElement : jsonObject.get("symbols").getAsJsonArray()) {
            JsonObject exObject = jsonElement.getAsJsonObject();
            String market = exObject.get("symbol").getAsString();
            BigDecimal tickSize = BigDecimal.ZERO;
            BigDecimal stepSize = BigDecimal.ZERO;
            BigDecimal minNotional = BigDecimal.ZERO;

            // Scans every filter, and each one must have a filterType. A filter type that appears
            // twice keeps its last value, and a missing type leaves zero.
            for (JsonElement elem : exObject.get("filters").getAsJsonArray()) {
                if (elem.getAsJsonObject().get("filterType").getAsString().equals("PRICE_FILTER")) {
                    tickSize = elem.getAsJsonObject().get("tickSize").getAsBigDecimal();
                }

                if (elem.getAsJsonObject().get("filterType").getAsString().equals("LOT_SIZE")) {
                    stepSize = elem.getAsJsonObject().get("stepSize").getAsBigDecimal();
                }

                if (elem.getAsJsonObject().get("filterType").getAsString().equals("MIN_NOTIONAL")) {
                    minNotional = elem.getAsJsonObject().get("minNotional").getAsBigDecimal();
                }
            }
            exchangeInfoMap.put(market, new ExchangeInfo(tickSize, stepSize, minNotional, ""));
        }

        return exchangeInfoMap;
    }

    public DailyInfo convertDailyInfoBinance(JsonObject jsonObject) {
        BigDecimal priceChange = jsonObject.get("priceChange").getAsBigDecimal();
        BigDecimal priceChangePercent = jsonObject.get("priceChangePercent").getAsBigDecimal();
        MathContext mc = new MathContext(6, RoundingMode.HALF_UP);
        // Turns the percent into a fraction rounded to six significant digits, so "3.75" becomes
        // 0.0375. priceChange is passed through unchanged.
        priceChangePercent = priceChangePercent.divide(BigDecimal.valueOf(100), mc);

        return new DailyInfo(priceChange, priceChangePercent);
    }

    public Map<String, List<OrderBookItem>> convertOrderBook(JsonObject orderBookData) {
        // Seeds "buy" and "sell" with immutable empty lists, then fills them from "bids" and
        // "asks" when present.
        Map<String, List<OrderBookItem>> orderBookItems = new HashMap<>();
        orderBookItems.put("buy", Collections.emptyList());
        orderBookItems.put("sell", Collections.emptyList());
        JsonElement buyOrders = orderBookData.get("bids");
        if (buyOrders != null) {
            orderBookItems.put("buy", (List<OrderBookItem>) convertOrderBookItems(buyOrders.getAsJsonArray()));
        }
        JsonElement askOrders = orderBookData.get("asks");
        if (askOrders != null) {
            orderBookItems.put("sell", (List<OrderBookItem>) convertOrderBookItems(askOrders.getAsJsonArray()));
        }
        return orderBookItems;
    }

    private List<OrderBookItem> convertOrderBookItems(JsonArray items) {
        // Same positional mapping as the Binance book helper: index 0 is the price and index 1 the
        // amount.
        List<OrderBookItem> bookItems = new ArrayList<>();
        for (JsonElement jsonElement : items) {
            BigDecimal amount = jsonElement.getAsJsonArray().get(1).getAsBigDecimal();
            BigDecimal price = jsonElement.getAsJsonArray().get(0).getAsBigDecimal();

            bookItems.add(new OrderBookItem(amount, price));
        }
        return bookItems;
    }

    public static String getBaseCurrency(String market) {
        // Without a separator, the suffixes are checked in the order BTC, ETH, BNB, USDT, so
        // "LTCBTC" gives "BTC" and "ETHBTC" also gives "BTC". An unmatched name such as "XYZ" is
        // returned whole.
        if (!market.contains("-") && !market.contains("_")) {
            if (market.endsWith("BTC")) {
                return "BTC";
            } else if (market.endsWith("ETH")) {
                return "ETH";
            } else if (market.endsWith("BNB")) {
                return "BNB";
            } else if (market.endsWith("USDT")) {
                return "USDT";
            }
            return market;
        }
        // With a separator, the part before the first "-" or "_" is returned: "BTC-LTC" and
        // "BTC_LTC" both give "BTC".
        return market.split("[-_]")[0];
    }

    public static String getCurrency(String market) {
        // Mirrors getBaseCurrency but returns the other half. Without a separator, the first
        // matching suffix is stripped, so "LTCUSDT" gives "LTC". A name with no known suffix comes
        // back whole.
        if (!market.contains("-") && !market.contains("_")) {
            if (market.endsWith("BTC")) {
                // Only the trailing quote code is removed.
                // "LTCBTC" gives "LTC".
                return market.substring(0, market.length() - "BTC".length());
            } else if (market.endsWith("ETH")) {
                return market.substring(0, market.length() - "ETH".length());
            } else if (market.endsWith("BNB")) {
                return market.substring(0, market.length() - "BNB".length());
            } else if (market.endsWith("USDT")) {
                return market.substring(0, market.length() - "USDT".length());
            }
            return market;
        }
        // "BTC-LTC" gives "LTC". A name such as "BTC-" splits into one element, because trailing
        // empty strings are dropped, so index 1 throws ArrayIndexOutOfBoundsException.
        return market.split("[-_]")[1];
    }
}
