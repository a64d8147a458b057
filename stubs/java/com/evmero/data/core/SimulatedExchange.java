// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.core;

import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.exceptions.PTHandledException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The simulated exchange behind every {@link TradingAPIClient}: one set of markets whose prices walk (seeded,
 * one 1-minute bar per minute for the last days, and a small step on every read), and accounts whose orders
 * fill against those prices. All state is guarded by this object's lock. Settings: see TradingAPIClient.
 */
final class SimulatedExchange {

    private static final int HISTORY_MINUTES = 14 * 1440;
    private static final double MINUTE_VOLATILITY = 0.001;
    private static final double READ_VOLATILITY = 0.0003;
    private static final double HALF_SPREAD = 0.00025;
    private static final double MIN_ORDER_USD = 10;
    static final Map<String, Double> USD_PRICES = new LinkedHashMap<>();

    static {
        String[] prices = {"BTC:30000", "ETH:1900", "BNB:240", "XRP:0.5", "ADA:0.3", "SOL:22", "DOGE:0.07", "LTC:90",
                "DOT:5", "LINK:6.5", "TRX:0.08", "MATIC:0.7", "USDT:1", "USDC:1", "BUSD:1", "USD:1", "EUR:1.08"};
        for (String price : prices) {
            USD_PRICES.put(price.split(":")[0], Double.parseDouble(price.split(":")[1]));
        }
    }

    static final SimulatedExchange INSTANCE = new SimulatedExchange();

    final List<Market> markets = new ArrayList<>();
    final BigDecimal feeRate;
    private final Map<String, Account> accounts = new TreeMap<>();
    // An exchange never hands out an order number twice; the program keeps per-order files in ./data
    // across restarts, so numbering starts from the clock instead of again at the same number.
    private long nextOrderNumber = System.currentTimeMillis();

    private SimulatedExchange() {
        long seed = Long.parseLong(System.getProperty("exchange.sim.seed", "1"));
        feeRate = new BigDecimal(System.getProperty("exchange.sim.fee", "0.1")).movePointLeft(2);
        for (String quote : System.getProperty("exchange.sim.quotes", "USDT,BTC").split(",")) {
            quote = quote.trim();
            if (!USD_PRICES.containsKey(quote)) {
                continue;
            }
            for (String coin : USD_PRICES.keySet()) {
                if (!coin.equals(quote) && !dollar(coin) && !coin.equals("EUR")) {
                    markets.add(new Market(coin, quote, seed));
                }
            }
        }
    }

    /**
     * The account for these credentials, opened with the start balances on first use; refused unless
     * exchange.sim.accounts lists key:secret (on keyOnly exchanges the key alone).
     */
    synchronized Account account(Exchanges exchange, String key, String secret, String subaccount, boolean keyOnly) {
        boolean listed = false;
        for (String entry : System.getProperty("exchange.sim.accounts", "demo-key:demo-secret").split(",")) {
            String[] parts = entry.trim().split(":", 2);
            listed |= key != null && !key.isBlank() && parts[0].equals(key)
                    && (keyOnly || (parts.length == 2 && parts[1].equals(secret)));
        }
        if (!listed) {
            throw new PTHandledException("Invalid API-key, IP, or permissions for action.");
        }
        return accounts.computeIfAbsent(exchange + "|" + key + "|" + (subaccount == null ? "" : subaccount), k -> {
            Account account = new Account(String.valueOf(10_000_001L + accounts.size()));
            for (String entry : System.getProperty("exchange.sim.balances", "USDT:1000,BTC:0.05").split(",")) {
                String[] parts = entry.trim().split(":");
                account.add(account.available, parts[0], new BigDecimal(parts[1]));
                account.futures.add(parts[0], new BigDecimal(parts[1]));
            }
            return account;
        });
    }

    /**
     * Moves market's price by one read (after filling any minutes since the last read), fills the
     * resting orders the new price reaches, then charges funding and liquidates on the futures accounts.
     */
    synchronized void read(Market market) {
        market.advance(System.currentTimeMillis() / 60_000);
        market.step(READ_VOLATILITY);
        for (Order order : new ArrayList<>(market.resting)) {
            BigDecimal ask = market.ask();
            BigDecimal bid = market.bid();
            // A stop is reached once the price has come up (buy) or down (sell) to it, a limit the other way.
            boolean stop = order.type == PTOrderTypeOrTime.STOP_MARKET;
            if ((order.buy ? ask : bid).compareTo(order.price) * (order.buy == stop ? 1 : -1) < 0) {
                continue;
            }
            market.resting.remove(order);
            BigDecimal price = stop ? (order.buy ? ask : bid) : order.price;
            if (order.side != null) {
                try {
                    fillFutures(order, price);
                } catch (PTHandledException e) {
                    order.status = "expired";
                }
                continue;
            }
            order.account.add(order.account.onOrders, order.lockedAsset(), order.locked.negate());
            order.account.add(order.account.available, order.lockedAsset(), order.locked);
            if (stop && order.buy && order.account.get(order.account.available, market.quote).compareTo(cost(order.amount, ask)) < 0) {
                order.status = "expired";
            } else {
                fill(order, price);
            }
        }
        for (Account account : accounts.values()) {
            account.futures.settle(this, market);
        }
    }

    /**
     * Places an order: refused (PTHandledException) when the amount or price is off the market's steps, the
     * value is below the minimum or the balance does not cover it. MARKET fills at the ask or bid; IOC fills
     * there if its price allows, else expires; GTC fills there if its price allows, else rests; STOP_MARKET
     * rests until the price reaches it.
     */
    synchronized Order place(Account account, Market market, boolean buy, BigDecimal price, BigDecimal amount, PTOrderTypeOrTime type) {
        read(market);
        BigDecimal ask = market.ask();
        BigDecimal bid = market.bid();
        BigDecimal reference = check(market, buy, price, amount, type);
        String asset = buy ? market.quote : market.coin;
        BigDecimal needed = buy ? cost(amount, reference) : amount;
        if (account.get(account.available, asset).compareTo(needed) < 0) {
            throw new PTHandledException("Account has insufficient balance for requested action.");
        }
        boolean reached = buy ? ask.compareTo(reference) <= 0 : bid.compareTo(reference) >= 0;
        Order order = new Order(nextNumber(), account, market, buy, price, amount, type);
        account.orders.put(order.number, order);
        if (type != PTOrderTypeOrTime.STOP_MARKET && reached) {
            fill(order, buy ? ask : bid);
        } else if (type == PTOrderTypeOrTime.IOC) {
            order.status = "expired";
        } else {
            order.locked = needed;
            account.add(account.available, asset, needed.negate());
            account.add(account.onOrders, asset, needed);
            market.resting.add(order);
        }
        return order;
    }

    /**
     * Places an order of the futures account on the position of side (see FuturesAccount.side), after setting
     * the market's leverage and margin type (see FuturesAccount.configure); fills and rests as place does.
     * Resting orders hold no margin: a fill that finds too little margin expires the order.
     */
    synchronized Order placeFutures(Account account, Market market, boolean buy, BigDecimal price, BigDecimal amount, PTOrderTypeOrTime type,
                                    BigDecimal leverage, LeverageMarginType marginType, PositionSide side, boolean accountLeverage) {
        read(market);
        BigDecimal reference = check(market, buy, price, amount, type);
        account.futures.configure(this, market, leverage, marginType, accountLeverage);
        Order order = new Order(nextNumber(), account, market, buy, price, amount, type);
        order.side = account.futures.side(market, buy, side);
        boolean reached = buy ? market.ask().compareTo(reference) <= 0 : market.bid().compareTo(reference) >= 0;
        if (type != PTOrderTypeOrTime.STOP_MARKET && reached) {
            fillFutures(order, buy ? market.ask() : market.bid());
        } else if (type == PTOrderTypeOrTime.IOC) {
            order.status = "expired";
        } else {
            market.resting.add(order);
        }
        account.orders.put(order.number, order);
        return order;
    }

    /**
     * The order's checks: amount and price on the market's steps, value at least the minimum, a stop not
     * already reached. Returns the price the order is valued at (the ask or bid for MARKET).
     */
    private BigDecimal check(Market market, boolean buy, BigDecimal price, BigDecimal amount, PTOrderTypeOrTime type) {
        BigDecimal ask = market.ask();
        BigDecimal bid = market.bid();
        boolean marketOrder = type == PTOrderTypeOrTime.MARKET;
        if (amount == null || amount.signum() <= 0 || amount.stripTrailingZeros().scale() > market.amountPrecision) {
            throw new PTHandledException("Filter failure: LOT_SIZE");
        }
        if (!marketOrder && (price == null || price.signum() <= 0 || price.stripTrailingZeros().scale() > market.pricePrecision)) {
            throw new PTHandledException("Filter failure: PRICE_FILTER");
        }
        BigDecimal reference = marketOrder ? (buy ? ask : bid) : price;
        if (amount.multiply(reference).compareTo(market.minNotional) < 0) {
            throw new PTHandledException("Filter failure: MIN_NOTIONAL");
        }
        if (type == PTOrderTypeOrTime.STOP_MARKET && (buy ? ask.compareTo(price) >= 0 : bid.compareTo(price) <= 0)) {
            throw new PTHandledException("Order would immediately trigger.");
        }
        return reference;
    }

    private void fillFutures(Order order, BigDecimal price) {
        order.trades.add(order.account.futures.fill(this, order, price));
        order.status = "filled";
        order.market.volume[order.market.size - 1] += order.amount.doubleValue();
    }

    /**
     * Whether asset is one of the dollar currencies (USDT, USDC, BUSD, USD), the margin of the futures accounts.
     */
    static boolean dollar(String asset) {
        return USD_PRICES.getOrDefault(asset, 0d) == 1;
    }

    String nextNumber() {
        return String.valueOf(nextOrderNumber++);
    }

    /**
     * The funding rate of market: 0.01 % plus an eighth of how far the last whole minute's close stands above the
     * average close of the 480 minutes before it, within ±0.75 %.
     */
    synchronized BigDecimal fundingRate(Market market) {
        int last = market.size - 2;
        double sum = 0;
        int from = Math.max(0, last - 480);
        for (int i = from; i < last; i++) {
            sum += market.close[i];
        }
        double premium = last > from ? market.close[last] / (sum / (last - from)) - 1 : 0;
        return BigDecimal.valueOf(Math.max(-0.0075, Math.min(0.0075, 0.0001 + premium / 8))).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Cancels order if it still rests; false when it no longer does.
     */
    synchronized boolean cancel(Order order) {
        if (!order.market.resting.remove(order)) {
            return false;
        }
        order.account.add(order.account.onOrders, order.lockedAsset(), order.locked.negate());
        order.account.add(order.account.available, order.lockedAsset(), order.locked);
        order.status = "cancelled";
        return true;
    }

    /**
     * The value of amount of asset in target, at the current prices (the reference prices where no market
     * links them).
     */
    synchronized BigDecimal value(String asset, BigDecimal amount, String target) {
        if (amount.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return amount.multiply(BigDecimal.valueOf(usd(asset) / usd(target))).round(MathContext.DECIMAL64);
    }

    synchronized boolean isDust(String asset, BigDecimal amount) {
        return amount.doubleValue() * usd(asset) < MIN_ORDER_USD;
    }

    double usd(String asset) {
        for (Market market : markets) {
            if (market.coin.equals(asset) && dollar(market.quote)) {
                return market.close[market.size - 1];
            }
        }
        for (Market market : markets) {
            if (market.coin.equals(asset)) {
                return market.close[market.size - 1] * usd(market.quote);
            }
        }
        return USD_PRICES.getOrDefault(asset, 0d);
    }

    private BigDecimal cost(BigDecimal amount, BigDecimal price) {
        return amount.multiply(price).multiply(BigDecimal.ONE.add(feeRate));
    }

    private void fill(Order order, BigDecimal price) {
        Account account = order.account;
        Market market = order.market;
        BigDecimal total = order.amount.multiply(price);
        BigDecimal fee = total.multiply(feeRate);
        account.add(account.available, market.coin, order.buy ? order.amount : order.amount.negate());
        account.add(account.available, market.quote, order.buy ? total.add(fee).negate() : total.subtract(fee));
        TradeHistory trade = new TradeHistory(LocalDateTime.now(ZoneOffset.UTC), price, order.amount, total, fee, order.number, order.buy ? "buy" : "sell");
        order.trades.add(trade);
        order.status = "filled";
        account.trades.computeIfAbsent(market, m -> new ArrayList<>()).add(0, trade);
        market.volume[market.size - 1] += order.amount.doubleValue();
    }

    static final class Account {
        final String id;
        final FuturesAccount futures = new FuturesAccount();
        final Map<String, BigDecimal> available = new TreeMap<>();
        final Map<String, BigDecimal> onOrders = new TreeMap<>();
        final Map<String, Order> orders = new LinkedHashMap<>();
        final Map<Market, List<TradeHistory>> trades = new LinkedHashMap<>();

        Account(String id) {
            this.id = id;
        }

        BigDecimal get(Map<String, BigDecimal> balances, String asset) {
            return balances.getOrDefault(asset, BigDecimal.ZERO);
        }

        void add(Map<String, BigDecimal> balances, String asset, BigDecimal amount) {
            balances.merge(asset, amount, BigDecimal::add);
        }
    }

    static final class Order {
        final String number;
        final Account account;
        final Market market;
        final boolean buy;
        final BigDecimal price;
        final BigDecimal amount;
        final PTOrderTypeOrTime type;
        final List<TradeHistory> trades = new ArrayList<>();
        BigDecimal locked = BigDecimal.ZERO;
        String status = "open";
        // the side of the futures position the order acts on; null for a spot order
        PositionSide side;

        Order(String number, Account account, Market market, boolean buy, BigDecimal price, BigDecimal amount, PTOrderTypeOrTime type) {
            this.number = number;
            this.account = account;
            this.market = market;
            this.buy = buy;
            this.price = price;
            this.amount = amount;
            this.type = type;
        }

        String lockedAsset() {
            return buy ? market.quote : market.coin;
        }
    }

    /**
     * One market: 1-minute bars (close, high, low, coin volume; a bar opens at the previous close) from
     * HISTORY_MINUTES ago up to the current minute, walked by its own seeded random.
     */
    static final class Market {
        final String coin;
        final String quote;
        final int amountPrecision;
        final int pricePrecision;
        final BigDecimal minNotional;
        final List<Order> resting = new ArrayList<>();
        private final Random random;
        private final double minuteQuoteVolume;
        long firstMinute;
        double[] close = new double[HISTORY_MINUTES + 1440];
        double[] high = new double[close.length];
        double[] low = new double[close.length];
        double[] volume = new double[close.length];
        int size;

        Market(String coin, String quote, long seed) {
            this.coin = coin;
            this.quote = quote;
            double price = USD_PRICES.get(coin) / USD_PRICES.get(quote);
            random = new Random(seed * 31 + (coin + "/" + quote).hashCode());
            amountPrecision = Math.max(0, Math.min(8, (int) Math.ceil(Math.log10(USD_PRICES.get(coin))) + 1));
            pricePrecision = Math.max(0, Math.min(8, 6 - (int) Math.ceil(Math.log10(price))));
            minNotional = BigDecimal.valueOf(MIN_ORDER_USD / USD_PRICES.get(quote)).round(new MathContext(1)).stripTrailingZeros();
            minuteQuoteVolume = 5000 / USD_PRICES.get(quote);
            firstMinute = System.currentTimeMillis() / 60_000 - HISTORY_MINUTES;
            close[0] = high[0] = low[0] = price;
            size = 1;
            advance(System.currentTimeMillis() / 60_000);
        }

        long lastMinute() {
            return firstMinute + size - 1;
        }

        /**
         * Appends one walked bar for every minute up to minute, dropping the oldest day of bars when the
         * arrays are full.
         */
        void advance(long minute) {
            while (lastMinute() < minute) {
                if (size == close.length) {
                    int drop = 1440;
                    for (double[] array : new double[][]{close, high, low, volume}) {
                        System.arraycopy(array, drop, array, 0, size - drop);
                        Arrays.fill(array, size - drop, size, 0);
                    }
                    size -= drop;
                    firstMinute += drop;
                }
                double open = close[size - 1];
                double next = open * Math.exp(MINUTE_VOLATILITY * random.nextGaussian());
                close[size] = next;
                high[size] = Math.max(open, next) * (1 + Math.abs(random.nextGaussian()) * MINUTE_VOLATILITY / 2);
                low[size] = Math.min(open, next) * (1 - Math.abs(random.nextGaussian()) * MINUTE_VOLATILITY / 2);
                volume[size] = minuteQuoteVolume * (0.2 + 1.6 * random.nextDouble()) / next;
                size++;
            }
        }

        void step(double volatility) {
            int last = size - 1;
            close[last] *= Math.exp(volatility * random.nextGaussian());
            high[last] = Math.max(high[last], close[last]);
            low[last] = Math.min(low[last], close[last]);
            volume[last] += minuteQuoteVolume * 0.01 * random.nextDouble() / close[last];
        }

        BigDecimal tick() {
            return BigDecimal.ONE.movePointLeft(pricePrecision);
        }

        BigDecimal ask() {
            BigDecimal ask = BigDecimal.valueOf(close[size - 1] * (1 + HALF_SPREAD)).setScale(pricePrecision, RoundingMode.CEILING);
            BigDecimal bid = bid();
            return ask.compareTo(bid) > 0 ? ask : bid.add(tick());
        }

        BigDecimal bid() {
            return BigDecimal.valueOf(close[size - 1] * (1 - HALF_SPREAD)).setScale(pricePrecision, RoundingMode.FLOOR).max(tick());
        }

        BigDecimal last() {
            return BigDecimal.valueOf(close[size - 1]).setScale(pricePrecision, RoundingMode.HALF_UP);
        }
    }
}
