/*
 * Places and tracks orders and reads account data for one exchange account. Queries go through a
 * REST client, and signed transactions use a wallet derived from a mnemonic. The API key serves as
 * the account address in balance, open-order and trade queries, and the secret is split into the
 * mnemonic words. Buy and sell both pass through trade, which turns the fill-or-kill and
 * immediate-or-cancel flags into a time-in-force and reads the order id from the reply. Results
 * are converted from the library's string fields into BigDecimal and generic DTOs, and most calls
 * are tallied with HTTPClientManager.
 */
package com.evmero.exchange.alraren;

import alraren.AlraRenApiClientFactory;
import alraren.AlraRenApiRestClient;
import alraren.AlraRenEnvironment;
import alraren.Wallet;
import alraren.domain.Account;
import alraren.domain.Order;
import alraren.domain.OrderList;
import alraren.domain.OrderSide;
import alraren.domain.OrderType;
import alraren.domain.TimeInForce;
import alraren.domain.TradePage;
import alraren.domain.TransactionMetadata;
import alraren.domain.broadcast.CancelOrder;
import alraren.domain.broadcast.NewOrder;
import alraren.domain.broadcast.TransactionOption;
import alraren.domain.request.OpenOrdersRequest;
import alraren.domain.request.TradesRequest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.evmero.TradingDataAPIClient;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.exchange.generic.GenericOrderType;
import com.evmero.exchange.generic.HTTPClientManager;
import com.evmero.exchange.generic.ResultAnalyzer;
import com.evmero.websocket.binance.api.BinanceApi;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AlraRenTradingAPIClient implements TradingDataAPIClient {

    /**
     * Eight significant digits with half-up rounding, exposed through getMc.
     */
    private static final MathContext mc = new MathContext(8, RoundingMode.HALF_UP);
    private final String apiKey;
    /**
     * Space-separated mnemonic words from which the signing wallet is derived.
     */
    private final String apiSecret;
    private final AlraRenEnvironment env;
    private AlraRenApiRestClient client;
    /**
     * Second client built from the same key and secret, replaceable through setOldClient.
     */
    private BinanceApi oldClient;
    /**
     * Signs the cancel and new-order transactions.
     */
    private Wallet wallet;

    public AlraRenTradingAPIClient(String apiKey, String apiSecret, boolean useTestNet) throws Exception {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        // The flag picks both the REST base URL and the environment given to the wallet, so
        // queries and signing target the same network.
        if (useTestNet) {
            client = AlraRenApiClientFactory.newInstance().newRestClient(AlraRenEnvironment.TEST_NET.getBaseUrl());
            env = AlraRenEnvironment.TEST_NET;
        } else {
            client = AlraRenApiClientFactory.newInstance().newRestClient(AlraRenEnvironment.PROD.getBaseUrl());
            env = AlraRenEnvironment.PROD;
        }

        oldClient = new BinanceApi(apiKey, apiSecret);
        // Each space-separated word of the secret becomes one mnemonic word, kept in order.
        wallet = Wallet.createWalletFromMnemonicCode(Arrays.asList(apiSecret.split(" ")), env);
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getExchange() {
        return "ALRAREN";
    }

    @Override
    public String returnFeeInfo() {
        return null;
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws IOException {
        // Looks up the account by the API key, which serves as its address.
        Account account = client.getAccount(apiKey);

        Map<String, CompleteBalance> balanceMap = new ConcurrentHashMap<>();
        // Keyed by asset symbol, with the free and frozen amounts passed in that order; a repeated
        // symbol would overwrite the earlier entry.
        account.getBalances().forEach(e -> {
            CompleteBalance balance = balanceMap.put(e.getSymbol(), new CompleteBalance(e.getSymbol(), new BigDecimal(e.getFree()), new BigDecimal(e.getFrozen())));
        });
        HTTPClientManager.addCall("balances");
        return balanceMap;
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) {
        OpenOrdersRequest openOrdersRequest = new OpenOrdersRequest();
        openOrdersRequest.setAddress(apiKey);
        // Fetches open orders for the whole address; the pair argument is used only in the call
        // tag.
        OrderList orderList = client.getOpenOrders(openOrdersRequest);

        Map<String, List<OpenOrder>> orderMap = new ConcurrentHashMap<>();
        for (Order order : orderList.getOrder()) {
            // Groups orders by symbol: the list is fetched or created, appended to, and put back,
            // so each new symbol gets its own list.
            List<OpenOrder> openOrderList = orderMap.getOrDefault(order.getSymbol(), new ArrayList<>());
            // Remaining amount is the ordered quantity minus the cumulative filled quantity, so 10
            // ordered with 4 filled leaves 6.
            openOrderList.add(new OpenOrder(String.valueOf(order.getOrderId()),
                    order.getSide().name(),
                    new BigDecimal(order.getPrice()),
                    new BigDecimal(order.getQuantity()).subtract(new BigDecimal(order.getCumulateQuantity())),
                    BigDecimal.ZERO));
            orderMap.put(order.getSymbol(), openOrderList);
        }
        HTTPClientManager.addCall("openorders" + currencyPair);
        return orderMap;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) {
        return returnTradeHistory(currencyPair, 1000);
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) {
        TradesRequest tradesRequest = new TradesRequest();
        tradesRequest.setAddress(apiKey);
        tradesRequest.setSymbol(currencyPair);
        // Caps the limit at 1000; smaller values pass through unchanged.
        tradesRequest.setLimit(limit > 1000 ? 1000 : limit);

        TradePage tradePage = client.getTrades(tradesRequest);
        List<TradeHistory> tradeHistoryList = new ArrayList<>();
        tradePage.getTrade().forEach(e -> {
            // Trade times are in milliseconds, and integer division drops the remainder, so 1,500
            // ms becomes 1 s.
            long myDate = e.getTime() / 1000L;

            LocalDateTime time = LocalDateTime.ofEpochSecond(myDate, 0, ZoneOffset.UTC);
            // Side is judged from this account's view: a buyer id equal to the API key, ignoring
            // case, means buy, and anything else means sell.
            String orderType = e.getBuyerId().equalsIgnoreCase(apiKey) ? "buy" : "sell";
            BigDecimal filled = new BigDecimal(e.getQuantity());
            // Total is price times quantity, so 0.5 × 4 = 2; the fee stays zero.
            BigDecimal total = new BigDecimal(e.getPrice()).multiply(filled);
            BigDecimal fee = BigDecimal.ZERO;

            // Inserting at the front reverses the service's order, and the stable sort below keeps
            // that reversed order among trades in the same second.
            tradeHistoryList.add(0, new TradeHistory(time,
                    new BigDecimal(e.getPrice()),
                    new BigDecimal(e.getQuantity()),
                    total, fee,
                    String.valueOf(e.getTradeId()),
                    orderType));
        });

        // sort by date descending
        tradeHistoryList.sort(Comparator.comparing(TradeHistory::getDate, Collections.reverseOrder()));

        Map<String, List<TradeHistory>> tradeHistoryMap = new ConcurrentHashMap<>();
        // The result holds only the requested pair as a key.
        tradeHistoryMap.put(currencyPair, tradeHistoryList);
        HTTPClientManager.addCall("tradehistory" + currencyPair);
        return tradeHistoryMap;
    }

    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) {
        try {
            CancelOrder cancelOrder = new CancelOrder();
            cancelOrder.setSymbol(currencyPair);
            // The order number is sent as the reference id of the order to cancel.
            cancelOrder.setRefId(orderNumber);
            List<TransactionMetadata> transactionMetadata = client.cancelOrder(cancelOrder, wallet, TransactionOption.DEFAULT_INSTANCE, false);
            HTTPClientManager.addCall("cancelorder" + currencyPair);

            // Success depends only on the ok flag of the first metadata entry; an empty list falls
            // through to the failure result.
            if (transactionMetadata.size() > 0) {
                int success = transactionMetadata.get(0).isOk() ? 1 : 0;
                return new CancelOrderResult(success);
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            // The failure message goes to ResultAnalyzer, and the method then returns result 0
            // below.
            ResultAnalyzer.analyzeBinanceResult(e.getMessage());
        }

        return new CancelOrderResult(0);
    }

    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) {
        Order order = client.getOrder(orderNumber);
        String orderId = "" + order.getOrderId();
        List<TradeHistory> resultingTrades = new ArrayList<>();

        // Creation time in milliseconds, truncated to seconds and read as UTC.
        long myDate = order.getOrderCreateTime().getMillis() / 1000L;

        LocalDateTime opened = LocalDateTime.ofEpochSecond(myDate, 0, ZoneOffset.UTC);
        BigDecimal amount = new BigDecimal(order.getQuantity());
        BigDecimal filled = new BigDecimal(order.getCumulateQuantity());
        BigDecimal unfilled = amount.subtract(filled);
        BigDecimal price = new BigDecimal(order.getPrice());
        BigDecimal fee = BigDecimal.ZERO;
        // Total uses the filled part, not the whole ordered amount.
        BigDecimal total = price.multiply(filled);
        String type = order.getSide().name().toLowerCase();

        // One synthetic trade stands for all fills, dated at order creation; an order with nothing
        // filled yields an empty trade list.
        if (filled.compareTo(BigDecimal.ZERO) > 0) {
            TradeHistory trade = new TradeHistory(opened, price, filled, total, fee, orderId, type);
            resultingTrades.add(trade);
        }
        HTTPClientManager.addCall("getorder" + currencyPair + "-" + orderNumber);
        // Unfilled is ordered minus filled, so 10 ordered with 3 filled gives 7.
        return new OrderResult(orderId, resultingTrades, unfilled, "", true);
    }

    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal sellAmount, boolean fillOrKill, boolean immediateOrCancel, boolean postOnly) throws Exception {
        // Placed as a limit order; the result carries no trades and reports the full amount as
        // unfilled.
        String orderId = trade(OrderSide.SELL, currencyPair, OrderType.LIMIT, sellPrice, sellAmount, fillOrKill, immediateOrCancel);
        HTTPClientManager.addCall("sell" + currencyPair);
        return new OrderResult(orderId, Collections.emptyList(), sellAmount, "", false);
    }

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal buyAmount, boolean fillOrKill, boolean immediateOrCancel, boolean postOnly) throws Exception {
        // Follows the same path as sell, with the buy side.
        String orderId = trade(OrderSide.BUY, currencyPair, OrderType.LIMIT, buyPrice, buyAmount, fillOrKill, immediateOrCancel);
        HTTPClientManager.addCall("buy" + currencyPair);
        return new OrderResult(orderId, Collections.emptyList(), buyAmount, "", false);
    }

    private String trade(OrderSide tradeType, String currencyPair, OrderType orderType, BigDecimal rate, BigDecimal amount, boolean fillOrKill, boolean immediateOrCancel) throws Exception {
        /*fillOrKill is not supported and immediateOrCancel converts to IOC
        GTE orders remain in force until they are cancelled or filled
        IOC orders expire immediately and any portion of the order that cannot be immediately filled is cancelled*/

        if (fillOrKill) {
            // Checked first, so a fill-or-kill request never reaches the network, even when
            // immediateOrCancel is also set.
            throw new Exception("NOT_SUPPORTED");
        }

        // The default time-in-force keeps the order until it is filled or cancelled, and
        // immediateOrCancel replaces it below.
        TimeInForce timeInForce = TimeInForce.GTE;

        if (immediateOrCancel) {
            timeInForce = TimeInForce.IOC;
        }

        NewOrder no = new NewOrder();
        no.setTimeInForce(timeInForce);
        no.setOrderType(orderType);
        no.setSide(tradeType);
        // toPlainString avoids exponent notation, so 1E-8 is sent as 0.00000001.
        no.setPrice(rate.toPlainString());
        no.setQuantity(amount.toPlainString());
        no.setSymbol(currencyPair);

        // Stays empty when the reply has no entries, has no order_id, or cannot be parsed.
        String orderId = "";

        TransactionOption options = TransactionOption.DEFAULT_INSTANCE;
        // The wallet signs the new order, and the returned metadata list describes the broadcast
        // result.
        List<TransactionMetadata> transactionMetadataList = client.newOrder(no, wallet, options, true);

        if (transactionMetadataList.size() > 0) {
            TransactionMetadata transactionMetadata = transactionMetadataList.get(0);

            try {
                // The first entry's data is a JSON string parsed with Gson; any parse error is
                // swallowed and leaves the id empty.
                JsonObject jsonObject = new Gson().fromJson(transactionMetadata.getData(), JsonObject.class);

                if (jsonObject.has("order_id")) {
                    orderId = jsonObject.get("order_id").getAsString();
                }
            } catch (Exception ignored) {

            }
        }

        return orderId;
    }

    @Override
    public boolean updateLeverage(String currencyPair, BigDecimal leverage) {
        // Reports success without sending any request.
        return true;
    }

    public static MathContext getMc() {
        return mc;
    }

    /**
     * Replaces the REST client used by every later query and transaction.
     */
    public void setClient(AlraRenApiRestClient client) {
        this.client = client;
    }

    public void setOldClient(BinanceApi oldClient) {
        this.oldClient = oldClient;
    }
}
