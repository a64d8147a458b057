// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.core;

import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.constants.TransferType;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.IncomeInfo;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.PositionInfo;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

/**
 * Client of one exchange account. Here the exchange is simulated in this JVM (SimulatedExchange), the same
 * markets and prices for every exchange name, named in each exchange's style (see getPairFormat).
 * <p>
 * Settings (Java system properties), read when first needed:
 * <ul>
 * <li>exchange.sim.accounts - the accounts the exchange holds, "key:secret,key2:secret2"
 * (default "demo-key:demo-secret"); any other key or secret is refused. BITPANDA checks the key only.</li>
 * <li>exchange.sim.balances - what each account (per exchange, key and subaccount) starts with,
 * "USDT:1000,BTC:0.05" by default.</li>
 * <li>exchange.sim.quotes - the quote currencies of the markets listed, "USDT,BTC" by default (any of
 * BTC, ETH, BNB, USDT, USDC, BUSD, USD, EUR).</li>
 * <li>exchange.sim.seed - seed of the price walks (default 1); exchange.sim.fee - fee percent per fill
 * (default 0.1), paid in the quote currency.</li>
 * </ul>
 * Refusals (wrong key, unknown market, amount or price off the market's steps, too small, balance too low)
 * throw PTHandledException with the exchange's message.
 * <p>
 * The futures exchanges (and a spot exchange's client with margin trading on) trade the account's futures account
 * (see FuturesAccount): balances are its margin wallet (the dollar currencies) and its positions (one coin balance a
 * position, the long when a market holds both), orders open and reduce positions, and the fills are the futures
 * account's. The futures exchanges list the markets quoted in dollar currencies only.
 */
public class TradingAPIClient {

    private static final String ALL = "ALL";
    private static final EnumSet<Exchanges> FUTURES = EnumSet.of(Exchanges.BINANCEFUTURES, Exchanges.BINANCEFUTURESCOIN, Exchanges.BITMEX,
            Exchanges.BYBIT, Exchanges.BYBITFUTURES, Exchanges.KUCOINFUTURES, Exchanges.FTXFUTURES, Exchanges.OANDA);
    private final SimulatedExchange exchange = SimulatedExchange.INSTANCE;
    private final Exchanges exchangeName;
    private final String apiKey;
    private final String apiSecret;
    private final String subaccount;
    private final String pairFormat;
    private final Map<String, SimulatedExchange.Market> markets = new LinkedHashMap<>();
    private boolean marginTrading;

    /**
     * memo, broker and forceCustomExchange are not used by the simulated exchange. With checkCredentials
     * the credentials are checked at once (a wrong key throws here), else at the first private call.
     */
    public TradingAPIClient(Exchanges exchange, String apiKey, String apiSecret, String memo, String subaccount,
                            boolean broker, boolean forceCustomExchange, boolean checkCredentials) {
        this.exchangeName = exchange;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.subaccount = subaccount;
        switch (exchange) {
            case KUCOIN:
            case FTX:
                pairFormat = "%c/%b";
                break;
            case COINBASEPRO:
            case BITTREX:
            case BITTREXUS:
            case FTXFUTURES:
                pairFormat = "%c-%b";
                break;
            case BITPANDA:
            case OANDA:
            case POLONIEX:
                pairFormat = "%c_%b";
                break;
            default:
                pairFormat = "%c%b";
        }
        for (SimulatedExchange.Market market : this.exchange.markets) {
            if (FUTURES.contains(exchange) && !SimulatedExchange.dollar(market.quote)) {
                continue;
            }
            markets.put(pairFormat.replace("%c", market.coin).replace("%b", market.quote), market);
        }
        if (checkCredentials) {
            account();
        }
    }

    /**
     * With margin trading on, a spot exchange's client trades and reads the account's futures account.
     */
    public void setMarginTrading(boolean marginTrading) {
        this.marginTrading = marginTrading;
    }

    private boolean futures() {
        return FUTURES.contains(exchangeName) || marginTrading;
    }

    /**
     * How this exchange names a market: %c stands for the traded coin, %b for the quote currency.
     */
    public String getPairFormat() {
        return pairFormat;
    }

    /**
     * Every market by name, with its quote currency ("ETHBTC" -> "BTC").
     */
    public Map<String, String> getAvailableMarkets() {
        Map<String, String> result = new LinkedHashMap<>();
        markets.forEach((name, market) -> result.put(name, market.quote));
        return result;
    }

    /**
     * The fee percent charged on every fill (0.1 = 0.1 %).
     */
    public BigDecimal getFee() {
        return exchange.feeRate.movePointRight(2);
    }

    /**
     * Every market's ticker; each read moves the prices.
     */
    public Map<String, Ticker> returnTicker() {
        HTTPClientManager.addCall(exchangeName + " ticker");
        Map<String, Ticker> tickers = new LinkedHashMap<>();
        synchronized (exchange) {
            markets.forEach((name, market) -> {
                exchange.read(market);
                int dayAgo = Math.max(0, market.size - 1 - 1440);
                double open = market.close[dayAgo];
                Volume volume = volume(market);
                Ticker ticker = new Ticker(name, market.last(), market.ask(), market.bid(),
                        BigDecimal.valueOf((market.close[market.size - 1] - open) / open).setScale(6, RoundingMode.HALF_UP),
                        volume.getBaseVolume(), volume.getQuoteVolume(), BigDecimal.ONE.movePointLeft(market.amountPrecision),
                        futures() ? exchange.fundingRate(market) : null);
                ticker.setBase(market.quote);
                ticker.setCurrency(market.coin);
                ticker.setAmountPrecision(market.amountPrecision);
                ticker.setPricePrecision(market.pricePrecision);
                tickers.put(name, ticker);
            });
        }
        return tickers;
    }

    /**
     * Every market's volume of the last 24 hours (the last 1440 one-minute bars).
     */
    public Map<String, Volume> return24hVolume() {
        HTTPClientManager.addCall(exchangeName + " volume");
        Map<String, Volume> volumes = new LinkedHashMap<>();
        synchronized (exchange) {
            markets.forEach((name, market) -> {
                exchange.read(market);
                volumes.put(name, volume(market));
            });
        }
        return volumes;
    }

    /**
     * Twenty price levels a side around the current ask and bid, a tenth of a percent apart.
     */
    public OrderBookItemHolder returnOrderBook(String currencyPair) {
        HTTPClientManager.addCall(exchangeName + " orderbook " + currencyPair);
        SimulatedExchange.Market market = market(currencyPair);
        List<OrderBookItem> bids = new ArrayList<>();
        List<OrderBookItem> asks = new ArrayList<>();
        synchronized (exchange) {
            exchange.read(market);
            Random random = new Random(Double.doubleToLongBits(market.close[market.size - 1]));
            for (int level = 0; level < 20; level++) {
                BigDecimal step = BigDecimal.ONE.add(BigDecimal.valueOf(level, 3));
                BigDecimal bid = market.bid().divide(step, market.pricePrecision, RoundingMode.FLOOR);
                BigDecimal ask = market.ask().multiply(step).setScale(market.pricePrecision, RoundingMode.CEILING);
                bids.add(new OrderBookItem(bid, depth(market, random)));
                asks.add(new OrderBookItem(ask, depth(market, random)));
            }
        }
        return new OrderBookItemHolder(bids, asks);
    }

    /**
     * Candles of period seconds (a multiple of 60) from the one holding start (epoch seconds) on, at most
     * limit, oldest first; the last one is still open.
     */
    public List<ChartData> returnChartData(String currencyPair, long period, long start, int limit) {
        HTTPClientManager.addCall(exchangeName + " chartdata " + currencyPair);
        SimulatedExchange.Market market = market(currencyPair);
        if (period <= 0 || period % 60 != 0) {
            throw new PTHandledException("Invalid interval.");
        }
        List<ChartData> candles = new ArrayList<>();
        synchronized (exchange) {
            exchange.read(market);
            long candleStart = Math.max(start - Math.floorMod(start, period), market.firstMinute * 60);
            candleStart -= Math.floorMod(candleStart, period);
            for (; candleStart <= market.lastMinute() * 60 && candles.size() < limit; candleStart += period) {
                int from = (int) Math.max(0, candleStart / 60 - market.firstMinute);
                int to = (int) Math.min(market.size, (candleStart + period) / 60 - market.firstMinute);
                if (from >= to) {
                    continue;
                }
                double high = 0;
                double low = Double.MAX_VALUE;
                double volume = 0;
                double quoteVolume = 0;
                for (int i = from; i < to; i++) {
                    high = Math.max(high, market.high[i]);
                    low = Math.min(low, market.low[i]);
                    volume += market.volume[i];
                    quoteVolume += market.volume[i] * market.close[i];
                }
                double open = from == 0 ? market.close[0] : market.close[from - 1];
                candles.add(new ChartData(candleStart, high, low, open, market.close[to - 1], quoteVolume, volume));
            }
        }
        return candles;
    }

    /**
     * The trading rules of every market: amount step, price tick and minimum order value (quote currency).
     */
    public ExchangeInfoHolder getExchangeInfo() {
        HTTPClientManager.addCall(exchangeName + " exchangeinfo");
        Map<String, ExchangeInfo> amount = new LinkedHashMap<>();
        Map<String, ExchangeInfo> price = new LinkedHashMap<>();
        Map<String, ExchangeInfo> minimum = new LinkedHashMap<>();
        markets.forEach((name, market) -> {
            amount.put(name, new ExchangeInfo(BigDecimal.ONE.movePointLeft(market.amountPrecision)));
            price.put(name, new ExchangeInfo(market.tick()));
            minimum.put(name, new ExchangeInfo(market.minNotional));
        });
        return new ExchangeInfoHolder(amount, price, minimum);
    }

    /**
     * The account's balance of every asset the exchange lists, valued at the current prices.
     */
    public Map<String, CompleteBalance> returnCompleteBalances() {
        HTTPClientManager.addCall(exchangeName + " balances");
        Map<String, CompleteBalance> balances = new LinkedHashMap<>();
        synchronized (exchange) {
            SimulatedExchange.Account account = account();
            if (futures()) {
                return futuresBalances(account);
            }
            TreeSet<String> assets = new TreeSet<>(account.available.keySet());
            markets.values().forEach(market -> {
                assets.add(market.coin);
                assets.add(market.quote);
            });
            Map<String, String> quotes = getAvailableMarkets();
            for (String asset : assets) {
                BigDecimal available = account.get(account.available, asset);
                BigDecimal onOrders = account.get(account.onOrders, asset);
                BigDecimal total = available.add(onOrders);
                DustState dust = exchange.isDust(asset, total) ? DustState.TRUE : DustState.FALSE;
                CompleteBalance balance = new CompleteBalance(asset, available, onOrders, exchange.value(asset, total, "BTC"), dust);
                if (dust == DustState.FALSE && !quotes.containsValue(asset)) {
                    balance.setPTPositionSide(PositionSide.LONG);
                }
                balances.put(asset, balance);
            }
        }
        return balances;
    }

    /**
     * The account's resting orders of currencyPair (its key always present), or of every market for "ALL".
     */
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) {
        HTTPClientManager.addCall(exchangeName + " openorders " + currencyPair);
        Map<String, List<OpenOrder>> result = new LinkedHashMap<>();
        synchronized (exchange) {
            SimulatedExchange.Account account = account();
            if (!ALL.equals(currencyPair)) {
                market(currencyPair);
                result.put(currencyPair, new ArrayList<>());
            }
            for (SimulatedExchange.Order order : account.orders.values()) {
                String name = name(order.market);
                if (order.status.equals("open") && (order.side != null) == futures() && (ALL.equals(currencyPair) || name.equals(currencyPair))) {
                    OpenOrder openOrder = new OpenOrder(order.number, order.buy ? "buy" : "sell", order.price, order.amount, order.amount.multiply(order.price));
                    openOrder.setExchangeType(order.type == PTOrderTypeOrTime.STOP_MARKET ? "STOP_MARKET" : "LIMIT");
                    result.computeIfAbsent(name, n -> new ArrayList<>()).add(openOrder);
                }
            }
        }
        return result;
    }

    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) {
        return returnTradeHistory(currencyPair, 1000);
    }

    /**
     * The account's fills of currencyPair (its key always present), or of every market for "ALL"; newest
     * first, at most limit per market.
     */
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) {
        return fills(" tradehistory ", currencyPair, limit, false);
    }

    private Map<String, List<TradeHistory>> fills(String call, String currencyPair, int limit, boolean liquidations) {
        HTTPClientManager.addCall(exchangeName + call + currencyPair);
        Map<String, List<TradeHistory>> result = new LinkedHashMap<>();
        synchronized (exchange) {
            SimulatedExchange.Account account = account();
            if (!ALL.equals(currencyPair)) {
                market(currencyPair);
                result.put(currencyPair, new ArrayList<>());
            }
            Map<SimulatedExchange.Market, List<TradeHistory>> fills = liquidations ? account.futures.liquidations
                    : futures() ? account.futures.trades : account.trades;
            fills.forEach((market, trades) -> {
                String name = name(market);
                if (ALL.equals(currencyPair) || name.equals(currencyPair)) {
                    result.put(name, new ArrayList<>(trades.subList(0, Math.min(limit, trades.size()))));
                }
            });
        }
        return result;
    }

    /**
     * Buys amount of the coin: at the ask for MARKET, at most at price otherwise (see PTOrderTypeOrTime).
     */
    public OrderResult buy(String currencyPair, BigDecimal price, BigDecimal amount, PTOrderTypeOrTime orderType) {
        return place(currencyPair, true, price, amount, orderType, null, null, null);
    }

    /**
     * A buy of the futures account on the position of positionSide (hedge mode; one-way mode ignores it), after
     * setting the market's leverage and margin type (null: unchanged; the whole account's leverage on FTXFUTURES).
     * A spot client without margin trading places a spot buy.
     */
    public OrderResult buy(String currencyPair, BigDecimal price, BigDecimal amount, PTOrderTypeOrTime orderType, BigDecimal leverage,
                           LeverageMarginType marginType, PositionSide positionSide) {
        return place(currencyPair, true, price, amount, orderType, leverage, marginType, positionSide);
    }

    /**
     * Sells amount of the coin: at the bid for MARKET, at least at price otherwise; STOP_MARKET sells once
     * the bid falls to price.
     */
    public OrderResult sell(String currencyPair, BigDecimal price, BigDecimal amount, PTOrderTypeOrTime orderType) {
        return place(currencyPair, false, price, amount, orderType, null, null, null);
    }

    /**
     * A sell of the futures account, as the futures buy.
     */
    public OrderResult sell(String currencyPair, BigDecimal price, BigDecimal amount, PTOrderTypeOrTime orderType, BigDecimal leverage,
                            LeverageMarginType marginType, PositionSide positionSide) {
        return place(currencyPair, false, price, amount, orderType, leverage, marginType, positionSide);
    }

    /**
     * Cancels a resting order of the account (the exchange finds it by its number whatever orderType says);
     * success 0 when no such order rests any more.
     */
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) {
        HTTPClientManager.addCall(exchangeName + " cancelorder " + currencyPair);
        synchronized (exchange) {
            SimulatedExchange.Order order = order(currencyPair, orderNumber);
            return new CancelOrderResult(order != null && exchange.cancel(order) ? 1 : 0);
        }
    }

    /**
     * The state of one of the account's orders: its fills, the amount unfilled and whether it is finished.
     */
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) {
        HTTPClientManager.addCall(exchangeName + " getorder " + currencyPair);
        synchronized (exchange) {
            SimulatedExchange.Order order = order(currencyPair, orderNumber);
            if (order == null) {
                throw new PTHandledException("Order does not exist.");
            }
            return result(order);
        }
    }

    private OrderResult place(String currencyPair, boolean buy, BigDecimal price, BigDecimal amount, PTOrderTypeOrTime orderType,
                              BigDecimal leverage, LeverageMarginType marginType, PositionSide positionSide) {
        HTTPClientManager.addCall(exchangeName + (buy ? " buy " : " sell ") + currencyPair);
        synchronized (exchange) {
            SimulatedExchange.Account account = account();
            return result(futures() ? exchange.placeFutures(account, market(currencyPair), buy, price, amount, orderType, leverage, marginType,
                    positionSide, exchangeName == Exchanges.FTXFUTURES) : exchange.place(account, market(currencyPair), buy, price, amount, orderType));
        }
    }

    /**
     * The open positions of the account's futures account.
     */
    public List<PositionInfo> returnPositions() {
        HTTPClientManager.addCall(exchangeName + " positions");
        List<PositionInfo> result = new ArrayList<>();
        synchronized (exchange) {
            FuturesAccount futures = account().futures;
            for (FuturesAccount.Position position : futures.positions) {
                BigDecimal mark = position.market.last();
                result.add(new PositionInfo(name(position.market), position.amount, position.entry, mark,
                        futures.liqPrice(exchange, position), position.leverage, position.marginType, position.margin, position.profit(mark), position.opened));
            }
        }
        return result;
    }

    /**
     * The liquidation fills of the futures account in currencyPair (its key always present), or in every market for
     * "ALL"; newest first.
     */
    public Map<String, List<TradeHistory>> returnLiquidations(String currencyPair) {
        return fills(" liquidations ", currencyPair, Integer.MAX_VALUE, true);
    }

    /**
     * The funding fees booked on the futures account's positions, newest first.
     */
    public List<IncomeInfo> returnFundingFees() {
        HTTPClientManager.addCall(exchangeName + " income");
        List<IncomeInfo> result = new ArrayList<>();
        synchronized (exchange) {
            for (FuturesAccount.Income income : account().futures.income) {
                result.add(new IncomeInfo(name(income.market), income.amount, income.time, income.id));
            }
        }
        return result;
    }

    /**
     * Whether the futures account is in hedge mode (a long and a short per market).
     */
    public boolean getDualSidePosition() {
        synchronized (exchange) {
            return account().futures.dualSide;
        }
    }

    /**
     * Switches hedge mode; refused when it is already so, and while the futures account holds a position or an
     * open order.
     */
    public boolean setDualSidePosition(boolean dualSide) {
        HTTPClientManager.addCall(exchangeName + " positionside");
        synchronized (exchange) {
            SimulatedExchange.Account account = account();
            if (account.futures.dualSide == dualSide) {
                throw new PTHandledException("No need to change position side.");
            }
            if (!account.futures.positions.isEmpty() || account.orders.values().stream().anyMatch(o -> o.side != null && o.status.equals("open"))) {
                throw new PTHandledException("Position side cannot be changed if there exists position.");
            }
            account.futures.dualSide = dualSide;
            return true;
        }
    }

    /**
     * Moves amount of a dollar currency between the spot wallet and the futures wallet; refused above what the
     * source has available (for the futures wallet: less the margin its positions hold).
     */
    public boolean transfer(String asset, BigDecimal amount, TransferType transferType) {
        HTTPClientManager.addCall(exchangeName + " transfer " + asset);
        synchronized (exchange) {
            SimulatedExchange.Account account = account();
            if (!SimulatedExchange.dollar(asset)) {
                throw new PTHandledException("Invalid asset " + asset);
            }
            if (amount == null || amount.signum() <= 0) {
                throw new PTHandledException("Invalid amount.");
            }
            boolean toFutures = transferType == TransferType.SPOT_TO_FUTURES;
            BigDecimal source = toFutures ? account.get(account.available, asset) : account.futures.available(asset);
            if (source.compareTo(amount) < 0) {
                throw new PTHandledException("Balance not sufficient.");
            }
            account.add(account.available, asset, toFutures ? amount.negate() : amount);
            account.futures.add(asset, toFutures ? amount : amount.negate());
            return true;
        }
    }

    /**
     * What a transfer of transferType could move of each dollar currency: the spot wallet's available amount, or
     * the futures wallet's (less the margin its positions hold).
     */
    public Map<String, BigDecimal> returnTransferableBalances(TransferType transferType) {
        HTTPClientManager.addCall(exchangeName + " transferable");
        Map<String, BigDecimal> result = new LinkedHashMap<>();
        synchronized (exchange) {
            SimulatedExchange.Account account = account();
            for (String asset : SimulatedExchange.USD_PRICES.keySet()) {
                if (SimulatedExchange.dollar(asset)) {
                    BigDecimal amount = transferType == TransferType.SPOT_TO_FUTURES ? account.get(account.available, asset) : account.futures.available(asset);
                    result.put(asset, amount.max(BigDecimal.ZERO));
                }
            }
        }
        return result;
    }

    /**
     * The leverage brackets of every market of a futures client; none for a spot client.
     */
    public Map<String, BracketHolder> returnLeverageBrackets() {
        HTTPClientManager.addCall(exchangeName + " brackets");
        Map<String, BracketHolder> result = new LinkedHashMap<>();
        if (futures()) {
            markets.forEach((name, market) -> result.put(name, FuturesAccount.bracketHolder(exchange, market)));
        }
        return result;
    }

    /**
     * The leverage of the whole account on exchanges that have one (FTXFUTURES); null elsewhere.
     */
    public BigDecimal getAccountLeverage() {
        if (exchangeName != Exchanges.FTXFUTURES) {
            return null;
        }
        synchronized (exchange) {
            return account().futures.leverage(null);
        }
    }

    public String getAccountId() {
        synchronized (exchange) {
            return account().id;
        }
    }

    /**
     * Every coin the exchange holds with the account's free and locked spot balance and the networks it is
     * deposited and withdrawn on (see CoinNetworks).
     */
    public JsonArray returnCoinInformation() {
        HTTPClientManager.addCall(exchangeName + " coins");
        synchronized (exchange) {
            return CoinNetworks.coins(exchange, account());
        }
    }

    /**
     * The account's deposit address of coin on network (see CoinNetworks); refused for a coin or network the
     * exchange does not have.
     */
    public JsonObject returnDepositAddress(String coin, String network) {
        HTTPClientManager.addCall(exchangeName + " depositaddress " + coin);
        synchronized (exchange) {
            return CoinNetworks.address(account(), coin, network);
        }
    }

    /**
     * The futures account's balances: each dollar currency with what is available for new positions, and each
     * coin with its open position (the long when the market holds both): its amount (resting orders do not hold
     * it), its side and the largest position its leverage allows.
     */
    private Map<String, CompleteBalance> futuresBalances(SimulatedExchange.Account account) {
        FuturesAccount futures = account.futures;
        Map<String, CompleteBalance> balances = new LinkedHashMap<>();
        TreeSet<String> coins = new TreeSet<>();
        markets.values().forEach(market -> coins.add(market.coin));
        for (String asset : SimulatedExchange.USD_PRICES.keySet()) {
            if (SimulatedExchange.dollar(asset)) {
                BigDecimal available = futures.available(asset);
                balances.put(asset, new CompleteBalance(asset, available, BigDecimal.ZERO, exchange.value(asset, available, "BTC"), DustState.FALSE));
            }
        }
        for (String coin : coins) {
            FuturesAccount.Position position = futures.positions.stream().filter(p -> p.market.coin.equals(coin))
                    .min((a, b) -> a.side.compareTo(b.side)).orElse(null);
            if (position == null) {
                balances.put(coin, new CompleteBalance(coin, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, DustState.TRUE));
                continue;
            }
            double maxNotional = FuturesAccount.bracketHolder(exchange, position.market).getMaxNotional(position.leverage.doubleValue());
            CompleteBalance balance = new CompleteBalance(coin, position.amount, BigDecimal.ZERO, exchange.value(coin, position.amount, "BTC"),
                    exchange.isDust(coin, position.amount) ? DustState.TRUE : DustState.FALSE, "", BigDecimal.valueOf(maxNotional).toPlainString());
            balance.setPTPositionSide(position.side);
            balances.put(coin, balance);
        }
        return balances;
    }

    private OrderResult result(SimulatedExchange.Order order) {
        boolean open = order.status.equals("open");
        BigDecimal unfilled = order.status.equals("filled") ? BigDecimal.ZERO : order.amount;
        String error = order.status.equals("expired") ? "Order expired unfilled" : "";
        return new OrderResult(order.number, new ArrayList<>(order.trades), unfilled, error, !open);
    }

    private SimulatedExchange.Order order(String currencyPair, String orderNumber) {
        SimulatedExchange.Market market = market(currencyPair);
        SimulatedExchange.Order order = account().orders.get(orderNumber);
        return order != null && order.market == market ? order : null;
    }

    private SimulatedExchange.Account account() {
        return exchange.account(exchangeName, apiKey, apiSecret, subaccount, exchangeName == Exchanges.BITPANDA);
    }

    private SimulatedExchange.Market market(String currencyPair) {
        SimulatedExchange.Market market = markets.get(currencyPair);
        if (market == null) {
            throw new PTHandledException("Invalid symbol " + currencyPair);
        }
        return market;
    }

    private String name(SimulatedExchange.Market market) {
        return pairFormat.replace("%c", market.coin).replace("%b", market.quote);
    }

    private Volume volume(SimulatedExchange.Market market) {
        double base = 0;
        double quote = 0;
        for (int i = Math.max(0, market.size - 1440); i < market.size; i++) {
            base += market.volume[i];
            quote += market.volume[i] * market.close[i];
        }
        return new Volume(BigDecimal.valueOf(base).setScale(market.amountPrecision, RoundingMode.HALF_UP),
                BigDecimal.valueOf(quote).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros());
    }

    private BigDecimal depth(SimulatedExchange.Market market, Random random) {
        double quoteValue = market.minNotional.doubleValue() * (5 + 200 * random.nextDouble());
        return BigDecimal.valueOf(quoteValue / market.close[market.size - 1]).setScale(market.amountPrecision, RoundingMode.HALF_UP);
    }
}
