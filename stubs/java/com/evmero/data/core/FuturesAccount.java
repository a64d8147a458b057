// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.core;

import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.exceptions.PTHandledException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The futures (or margin) account beside an account's spot wallet: a wallet per margin asset, and linear
 * perpetual positions settled in the quote currency of their market. Each market has a leverage (20 until an
 * order names another; one for the whole account on exchanges without leverage per market) and a margin type
 * (CROSSED until an order names another). Opening takes notional / leverage of margin and the fee from what is
 * available; reducing books the profit in the wallet. An isolated position can lose its own margin only, a cross
 * position the wallet: it is liquidated at the price where that leaves just its maintenance margin (rates from
 * the leverage brackets). Funding is charged on open positions every exchange.sim.funding_interval seconds
 * (default 28800). In one-way mode a market holds one position, which an order the other way reduces; in hedge
 * (dual side) mode it may hold a long and a short, and each order names its position's side. Guarded by the
 * SimulatedExchange's lock.
 */
final class FuturesAccount {

    private static final BigDecimal DEFAULT_LEVERAGE = BigDecimal.valueOf(20);
    // Each leverage bracket: the largest position (USD), the highest leverage allowed up to it, the maintenance rate.
    private static final double[][] BRACKETS = {{50_000, 125, 0.004}, {250_000, 50, 0.01}, {1_000_000, 20, 0.025},
            {10_000_000, 10, 0.05}, {50_000_000, 5, 0.1}, {200_000_000, 2, 0.25}};

    final Map<String, BigDecimal> wallet = new TreeMap<>();
    final List<Position> positions = new ArrayList<>();
    final Map<SimulatedExchange.Market, List<TradeHistory>> trades = new LinkedHashMap<>();
    final Map<SimulatedExchange.Market, List<TradeHistory>> liquidations = new LinkedHashMap<>();
    final List<Income> income = new ArrayList<>();
    final Map<SimulatedExchange.Market, BigDecimal> leverage = new HashMap<>();
    private final Map<SimulatedExchange.Market, LeverageMarginType> marginType = new HashMap<>();
    BigDecimal accountLeverage;
    boolean dualSide;

    /**
     * The brackets of market, in its quote currency: largest position, highest leverage, maintenance rate and
     * maintenance amount (what the rate of a bracket takes more than the rates below it would).
     */
    static double[][] brackets(SimulatedExchange exchange, SimulatedExchange.Market market) {
        double usd = exchange.usd(market.quote);
        double[][] brackets = new double[BRACKETS.length][];
        for (int i = 0; i < BRACKETS.length; i++) {
            double amount = i == 0 ? 0 : brackets[i - 1][3] + brackets[i - 1][0] * (BRACKETS[i][2] - BRACKETS[i - 1][2]);
            brackets[i] = new double[]{BRACKETS[i][0] / usd, BRACKETS[i][1], BRACKETS[i][2], amount};
        }
        return brackets;
    }

    static BracketHolder bracketHolder(SimulatedExchange exchange, SimulatedExchange.Market market) {
        List<BracketHolder.Bracket> list = new ArrayList<>();
        for (double[] bracket : brackets(exchange, market)) {
            list.add(new BracketHolder.Bracket(bracket[0], bracket[1], bracket[2], bracket[3]));
        }
        return new BracketHolder(list);
    }

    private static double[] bracket(SimulatedExchange exchange, SimulatedExchange.Market market, double notional) {
        double[][] brackets = brackets(exchange, market);
        for (double[] bracket : brackets) {
            if (notional < bracket[0]) {
                return bracket;
            }
        }
        return brackets[brackets.length - 1];
    }

    BigDecimal leverage(SimulatedExchange.Market market) {
        return accountLeverage != null ? accountLeverage : leverage.getOrDefault(market, DEFAULT_LEVERAGE);
    }

    LeverageMarginType marginType(SimulatedExchange.Market market) {
        return marginType.getOrDefault(market, LeverageMarginType.CROSSED);
    }

    /**
     * Sets the leverage (null or 0: unchanged) and the margin type (null or UNKNOWN: unchanged) for the orders that
     * follow. Refused: a leverage below 1 or above the first bracket's, and another margin type while the market
     * holds a position.
     */
    void configure(SimulatedExchange exchange, SimulatedExchange.Market market, BigDecimal newLeverage, LeverageMarginType newType, boolean accountWide) {
        if (newLeverage != null && newLeverage.signum() > 0) {
            if (newLeverage.compareTo(BigDecimal.ONE) < 0 || newLeverage.doubleValue() > brackets(exchange, market)[0][1]) {
                throw new PTHandledException("Leverage " + newLeverage.toPlainString() + " is not valid");
            }
            if (accountWide) {
                accountLeverage = newLeverage;
            } else {
                leverage.put(market, newLeverage);
            }
        }
        if (newType == LeverageMarginType.CROSSED || newType == LeverageMarginType.ISOLATED) {
            if (newType != marginType(market) && position(market, null) != null) {
                throw new PTHandledException("Margin type cannot be changed if there exists position.");
            }
            marginType.put(market, newType);
        }
    }

    /**
     * The side of the position an order acts on: in hedge mode the side it names; in one-way mode the open
     * position when the order goes against it, else the order's own direction.
     */
    PositionSide side(SimulatedExchange.Market market, boolean buy, PositionSide requested) {
        if (dualSide) {
            if (requested != PositionSide.LONG && requested != PositionSide.SHORT) {
                throw new PTHandledException("Order's position side does not match user's setting.");
            }
            return requested;
        }
        Position open = position(market, null);
        return open != null && (open.side == PositionSide.LONG) != buy ? open.side : buy ? PositionSide.LONG : PositionSide.SHORT;
    }

    Position position(SimulatedExchange.Market market, PositionSide side) {
        for (Position position : positions) {
            if (position.market == market && (side == null || position.side == side)) {
                return position;
            }
        }
        return null;
    }

    /**
     * The margin asset's wallet less the margin the positions hold, with the profit of the cross positions.
     */
    BigDecimal available(String asset) {
        BigDecimal available = wallet.getOrDefault(asset, BigDecimal.ZERO);
        for (Position position : positions) {
            if (position.market.quote.equals(asset)) {
                available = available.subtract(position.margin);
                if (position.marginType == LeverageMarginType.CROSSED) {
                    available = available.add(position.profit(position.market.last()));
                }
            }
        }
        return available;
    }

    /**
     * Fills order at price on the position of its side; refused (nothing changed) when an opening fill goes past
     * the bracket of the leverage or the available margin, or a reducing one past the position.
     */
    TradeHistory fill(SimulatedExchange exchange, SimulatedExchange.Order order, BigDecimal price) {
        SimulatedExchange.Market market = order.market;
        Position position = position(market, order.side);
        BigDecimal notional = order.amount.multiply(price);
        BigDecimal fee = notional.multiply(exchange.feeRate);
        if ((order.side == PositionSide.LONG) == order.buy) {
            BigDecimal lever = leverage(market);
            BigDecimal margin = notional.divide(lever, MathContext.DECIMAL64);
            BigDecimal held = position == null ? BigDecimal.ZERO : position.amount;
            BracketHolder brackets = bracketHolder(exchange, market);
            if (held.add(order.amount).multiply(price).doubleValue() > brackets.getMaxNotional(lever.doubleValue())) {
                throw new PTHandledException("Exceeded the maximum allowable position at current leverage.");
            }
            if (available(market.quote).compareTo(margin.add(fee)) < 0) {
                throw new PTHandledException("Margin is insufficient.");
            }
            if (position == null) {
                position = new Position(market, order.side, marginType(market));
                positions.add(position);
            }
            position.entry = position.entry.multiply(held).add(notional).divide(held.add(order.amount), MathContext.DECIMAL64);
            position.amount = held.add(order.amount);
            position.margin = position.margin.add(margin);
            position.leverage = lever;
            add(market.quote, fee.negate());
        } else {
            if (position == null || order.amount.compareTo(position.amount) > 0) {
                throw new PTHandledException("ReduceOnly Order is rejected.");
            }
            BigDecimal profit = order.amount.multiply(price.subtract(position.entry)).multiply(BigDecimal.valueOf(position.sign()));
            position.margin = position.margin.subtract(position.margin.multiply(order.amount).divide(position.amount, MathContext.DECIMAL64));
            position.amount = position.amount.subtract(order.amount);
            add(market.quote, profit.subtract(fee));
            if (position.amount.signum() == 0) {
                positions.remove(position);
            }
        }
        BigDecimal liqPrice = position.amount.signum() == 0 ? BigDecimal.ZERO : liqPrice(exchange, position);
        TradeHistory trade = new TradeHistory(LocalDateTime.now(ZoneOffset.UTC), price, order.amount, notional, fee, order.number,
                order.buy ? "buy" : "sell", position.leverage, liqPrice, position.marginType == LeverageMarginType.CROSSED);
        trades.computeIfAbsent(market, m -> new ArrayList<>()).add(0, trade);
        return trade;
    }

    /**
     * The price at which the position is liquidated: where what it may lose (its margin, or for a cross position
     * the wallet less the isolated margins, with the other cross positions' profit less their maintenance)
     * leaves its maintenance margin. 0 when no price reaches that.
     */
    BigDecimal liqPrice(SimulatedExchange exchange, Position position) {
        double amount = position.amount.doubleValue();
        double entry = position.entry.doubleValue();
        double sign = position.sign();
        double[] bracket = bracket(exchange, position.market, amount * entry);
        double balance = position.margin.doubleValue();
        if (position.marginType == LeverageMarginType.CROSSED) {
            balance = wallet.getOrDefault(position.market.quote, BigDecimal.ZERO).doubleValue();
            for (Position other : positions) {
                if (other != position && other.market.quote.equals(position.market.quote)) {
                    balance -= other.marginType == LeverageMarginType.ISOLATED ? other.margin.doubleValue()
                            : maintenance(exchange, other, other.market.last()) - other.profit(other.market.last()).doubleValue();
                }
            }
        }
        double price = (balance + bracket[3] - sign * amount * entry) / (amount * bracket[2] - sign * amount);
        return price > 0 ? BigDecimal.valueOf(price).setScale(position.market.pricePrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
    }

    private double maintenance(SimulatedExchange exchange, Position position, BigDecimal price) {
        double notional = position.amount.doubleValue() * price.doubleValue();
        double[] bracket = bracket(exchange, position.market, notional);
        return notional * bracket[2] - bracket[3];
    }

    /**
     * After a price move of market: charges the funding of every funding time passed since a position was opened
     * or last charged (from the isolated margin for isolated positions), then liquidates the positions whose
     * liquidation price the mark price has reached.
     */
    void settle(SimulatedExchange exchange, SimulatedExchange.Market market) {
        long now = System.currentTimeMillis() / 1000;
        long interval = Long.parseLong(System.getProperty("exchange.sim.funding_interval", "28800"));
        BigDecimal mark = market.last();
        for (Position position : new ArrayList<>(positions)) {
            if (position.market != market) {
                continue;
            }
            long fundingTime = now / interval * interval;
            if (fundingTime > position.funded) {
                position.funded = fundingTime;
                BigDecimal funding = position.amount.multiply(mark).multiply(exchange.fundingRate(market))
                        .multiply(BigDecimal.valueOf(-position.sign())).setScale(8, RoundingMode.HALF_UP);
                add(market.quote, funding);
                if (position.marginType == LeverageMarginType.ISOLATED) {
                    position.margin = position.margin.add(funding);
                }
                income.add(0, new Income(market, funding, fundingTime, exchange.nextNumber()));
            }
            BigDecimal liqPrice = liqPrice(exchange, position);
            if (liqPrice.signum() > 0 && mark.compareTo(liqPrice) * position.sign() <= 0) {
                liquidate(exchange, position, liqPrice);
            }
        }
    }

    /**
     * Closes the position at its liquidation price: the wallet takes its loss there and the maintenance margin.
     */
    private void liquidate(SimulatedExchange exchange, Position position, BigDecimal price) {
        SimulatedExchange.Market market = position.market;
        BigDecimal loss = position.profit(price).subtract(BigDecimal.valueOf(maintenance(exchange, position, price)));
        add(market.quote, loss);
        wallet.put(market.quote, wallet.get(market.quote).max(BigDecimal.ZERO));
        positions.remove(position);
        TradeHistory fill = new TradeHistory(LocalDateTime.now(ZoneOffset.UTC), price, position.amount, position.amount.multiply(price), BigDecimal.ZERO,
                exchange.nextNumber(), position.side == PositionSide.LONG ? "sell" : "buy", position.leverage, price,
                position.marginType == LeverageMarginType.CROSSED);
        trades.computeIfAbsent(market, m -> new ArrayList<>()).add(0, fill);
        liquidations.computeIfAbsent(market, m -> new ArrayList<>()).add(0, fill);
    }

    void add(String asset, BigDecimal amount) {
        wallet.merge(asset, amount, BigDecimal::add);
    }

    static final class Position {
        final SimulatedExchange.Market market;
        final PositionSide side;
        final LeverageMarginType marginType;
        final long opened = System.currentTimeMillis() / 1000;
        long funded = opened;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal entry = BigDecimal.ZERO;
        BigDecimal margin = BigDecimal.ZERO;
        BigDecimal leverage;

        Position(SimulatedExchange.Market market, PositionSide side, LeverageMarginType marginType) {
            this.market = market;
            this.side = side;
            this.marginType = marginType;
        }

        int sign() {
            return side == PositionSide.LONG ? 1 : -1;
        }

        BigDecimal profit(BigDecimal price) {
            return amount.multiply(price.subtract(entry)).multiply(BigDecimal.valueOf(sign()));
        }
    }

    /**
     * A funding fee booked on a position (negative when paid), at its funding time (epoch seconds).
     */
    static final class Income {
        final SimulatedExchange.Market market;
        final BigDecimal amount;
        final long time;
        final String id;

        Income(SimulatedExchange.Market market, BigDecimal amount, long time, String id) {
            this.market = market;
            this.amount = amount;
            this.time = time;
            this.id = id;
        }
    }
}
