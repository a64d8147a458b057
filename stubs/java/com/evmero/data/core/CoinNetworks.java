// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.core;

import com.evmero.data.generic.exceptions.PTHandledException;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

/**
 * Deposits and withdrawals of the simulated exchange: the networks each coin moves on (the first is its default),
 * the withdrawal fee of each (the network's fee in dollars at the coin's price), and an account's deposit address
 * on a network, which every coin of that network shares and which is the same on every request: it is made from
 * the account id and the network. XRP deposits also carry the account id as their tag.
 */
final class CoinNetworks {

    private static final Map<String, List<String>> NETWORKS = Map.ofEntries(Map.entry("BTC", List.of("BTC", "BSC")),
            Map.entry("ETH", List.of("ETH", "BSC", "ARBITRUM")), Map.entry("BNB", List.of("BSC")), Map.entry("XRP", List.of("XRP")),
            Map.entry("ADA", List.of("ADA")), Map.entry("SOL", List.of("SOL")), Map.entry("DOGE", List.of("DOGE")), Map.entry("LTC", List.of("LTC")),
            Map.entry("DOT", List.of("DOT")), Map.entry("LINK", List.of("ETH", "BSC")), Map.entry("TRX", List.of("TRX")),
            Map.entry("MATIC", List.of("MATIC", "ETH")), Map.entry("USDT", List.of("ETH", "TRX", "BSC")), Map.entry("USDC", List.of("ETH", "BSC")),
            Map.entry("BUSD", List.of("BSC")));
    private static final Map<String, Double> NETWORK_FEES_USD = Map.of("BTC", 5.0, "ETH", 2.0, "TRX", 1.0, "BSC", 0.1, "ARBITRUM", 0.2);
    // The networks whose addresses are 0x and 40 hex digits; the others: their prefix and how many characters follow.
    private static final List<String> HEX_ADDRESSES = List.of("ETH", "BSC", "ARBITRUM", "MATIC");
    private static final Map<String, String> PREFIXES = Map.of("BTC", "bc1q:38", "LTC", "ltc1q:38", "TRX", "T:33", "XRP", "r:33",
            "DOGE", "D:33", "SOL", ":44", "ADA", "addr1:53", "DOT", "1:46");
    private static final char[] BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();

    private CoinNetworks() {
    }

    static JsonArray coins(SimulatedExchange exchange, SimulatedExchange.Account account) {
        JsonArray coins = new JsonArray();
        for (String coin : SimulatedExchange.USD_PRICES.keySet()) {
            JsonObject object = new JsonObject();
            object.addProperty("coin", coin);
            object.addProperty("free", account.get(account.available, coin).toPlainString());
            object.addProperty("locked", account.get(account.onOrders, coin).toPlainString());
            JsonArray networks = new JsonArray();
            List<String> names = NETWORKS.getOrDefault(coin, List.of());
            for (String network : names) {
                JsonObject entry = new JsonObject();
                entry.addProperty("network", network);
                entry.addProperty("isDefault", network.equals(names.get(0)));
                entry.addProperty("depositEnable", true);
                entry.addProperty("withdrawEnable", true);
                BigDecimal fee = BigDecimal.valueOf(NETWORK_FEES_USD.getOrDefault(network, 0.3) / exchange.usd(coin));
                entry.addProperty("withdrawFee", fee.round(new MathContext(2)).stripTrailingZeros().toPlainString());
                networks.add(entry);
            }
            object.add("networkList", networks);
            coins.add(object);
        }
        return coins;
    }

    static JsonObject address(SimulatedExchange.Account account, String coin, String network) {
        if (!NETWORKS.getOrDefault(coin, List.of()).contains(network)) {
            throw new PTHandledException("This network is not supported for " + coin + ".");
        }
        byte[] hash = sha256(account.id + "|" + network);
        StringBuilder address = new StringBuilder();
        if (HEX_ADDRESSES.contains(network)) {
            address.append("0x");
            for (int i = 0; i < 20; i++) {
                address.append(String.format("%02x", hash[i]));
            }
        } else {
            String[] prefix = PREFIXES.get(network).split(":");
            address.append(prefix[0]);
            for (int i = 0; i < Integer.parseInt(prefix[1]); i++) {
                address.append(BASE58[Math.floorMod(hash[i % hash.length] + 7 * (i / hash.length), BASE58.length)]);
            }
        }
        JsonObject object = new JsonObject();
        object.addProperty("coin", coin);
        object.addProperty("network", network);
        object.addProperty("address", address.toString());
        object.addProperty("tag", network.equals("XRP") ? account.id : "");
        return object;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
