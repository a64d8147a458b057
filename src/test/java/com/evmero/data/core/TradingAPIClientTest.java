package com.evmero.data.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.exceptions.PTHandledException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The simulated exchange: each test trades on a fresh account (start balances 1000 USDT and 0.05 BTC).
 */
class TradingAPIClientTest {

    private static final String PAIR = "ETHUSDT";

    private static TradingAPIClient newAccount() {
        String key = "test-" + System.nanoTime();
        System.setProperty("exchange.sim.accounts", System.getProperty("exchange.sim.accounts", "demo-key:demo-secret") + "," + key + ":secret");
        return new TradingAPIClient(Exchanges.BINANCE, key, "secret", "", "", false, false, true);
    }

    @Test
    void buysAndSellsShowInBalancesOpenOrdersAndHistory() {
        TradingAPIClient client = newAccount();
        OrderResult bought = client.buy(PAIR, null, new BigDecimal("0.2"), PTOrderTypeOrTime.MARKET);
        assertThat(bought.isDone()).isTrue();
        assertThat(bought.getResultingTrades()).hasSize(1);

        // Two limit orders 0.2 % outside the spread rest until the walking price reaches one of them.
        Ticker ticker = client.returnTicker().get(PAIR);
        BigDecimal bidPrice = ticker.getHighestBid().multiply(new BigDecimal("0.998")).setScale(2, RoundingMode.DOWN);
        BigDecimal askPrice = ticker.getLowestAsk().multiply(new BigDecimal("1.002")).setScale(2, RoundingMode.UP);
        OrderResult bid = client.buy(PAIR, bidPrice, new BigDecimal("0.1"), PTOrderTypeOrTime.GTC);
        OrderResult ask = client.sell(PAIR, askPrice, new BigDecimal("0.1"), PTOrderTypeOrTime.GTC);
        assertThat(bid.isDone()).isFalse();
        assertThat(client.returnOpenOrders(PAIR).get(PAIR)).extracting(OpenOrder::getType).containsExactly("buy", "sell");
        assertThat(client.returnCompleteBalances().get("ETH").getOnOrders()).isEqualByComparingTo("0.1");

        for (int i = 0; i < 100_000 && client.returnOpenOrders(PAIR).get(PAIR).size() == 2; i++) {
            client.returnOrderBook(PAIR);
        }
        List<OpenOrder> open = client.returnOpenOrders(PAIR).get(PAIR);
        assertThat(open).hasSize(1);
        boolean bidFilled = open.get(0).getType().equals("sell");
        OrderResult filled = client.getOrder(PAIR, bidFilled ? bid.getOrderNumber() : ask.getOrderNumber(), bidFilled ? GenericOrderType.BID : GenericOrderType.ASK);
        assertThat(filled.getResultingTrades().get(0).getRate()).isEqualByComparingTo(bidFilled ? bidPrice : askPrice);

        GenericOrderType restingSide = bidFilled ? GenericOrderType.ASK : GenericOrderType.BID;
        assertThat(client.cancelOrder(PAIR, open.get(0).getOrderNumber(), restingSide).getSuccess()).isEqualTo(1);
        assertThat(client.cancelOrder(PAIR, open.get(0).getOrderNumber(), restingSide).getSuccess()).isEqualTo(0);
        assertThat(client.returnOpenOrders(PAIR).get(PAIR)).isEmpty();
        client.sell(PAIR, null, new BigDecimal("0.1"), PTOrderTypeOrTime.MARKET);

        // The balances follow from the start balances and the fills, each charged 0.1 % in USDT.
        List<TradeHistory> history = client.returnTradeHistory(PAIR).get(PAIR);
        assertThat(history).extracting(TradeHistory::getType).containsExactly("sell", bidFilled ? "buy" : "sell", "buy");
        BigDecimal eth = BigDecimal.ZERO;
        BigDecimal usdt = new BigDecimal("1000");
        for (TradeHistory trade : history) {
            assertThat(trade.getFee()).isEqualByComparingTo(trade.getTotal().multiply(new BigDecimal("0.001")));
            boolean buy = trade.getType().equals("buy");
            eth = buy ? eth.add(trade.getAmount()) : eth.subtract(trade.getAmount());
            usdt = buy ? usdt.subtract(trade.getTotal()).subtract(trade.getFee()) : usdt.add(trade.getTotal()).subtract(trade.getFee());
        }
        Map<String, CompleteBalance> balances = client.returnCompleteBalances();
        assertThat(balances.get("ETH").getAvailable()).isEqualByComparingTo(eth);
        assertThat(balances.get("ETH").getOnOrders()).isEqualByComparingTo("0");
        assertThat(balances.get("USDT").getAvailable()).isEqualByComparingTo(usdt);
        assertThat(balances.get("BTC").getAvailable()).isEqualByComparingTo("0.05");
    }

    @Test
    void anOrderAboveTheBalanceIsRefused() {
        TradingAPIClient client = newAccount();
        BigDecimal ask = client.returnTicker().get(PAIR).getLowestAsk();
        BigDecimal amount = new BigDecimal("1000").divide(ask, 5, RoundingMode.UP);

        assertThatThrownBy(() -> client.buy(PAIR, ask, amount, PTOrderTypeOrTime.GTC))
                .isInstanceOf(PTHandledException.class).hasMessageContaining("insufficient balance");
        assertThat(client.returnCompleteBalances().get("USDT").getAvailable()).isEqualByComparingTo("1000");
        assertThat(client.returnOpenOrders(PAIR).get(PAIR)).isEmpty();
        assertThat(client.returnTradeHistory(PAIR).get(PAIR)).isEmpty();
    }
}
