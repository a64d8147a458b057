// Stand-in for CoinGecko's simple price call (https://api.coingecko.com/api/v3/simple/price?ids=..&vs_currencies=..),
// which cannot be reached here. Each price is worked out from its settings: the US dollar price of each coin id
// (coingecko.standin.coins, default tether:1) times the units of each currency to a US dollar
// (coingecko.standin.currencies, default usd:1,eur:0.92,gbp:0.79). Ids and currencies are matched in lower case;
// unknown ones are left out of the answer, as CoinGecko leaves them out.
// Run: java [-Dcoingecko.standin.coins=..] [-Dcoingecko.standin.currencies=..] stubs/java/standin/coingecko/CoinGeckoSimplePriceStandIn.java [port, default 8087]
package standin.coingecko;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class CoinGeckoSimplePriceStandIn {

    private final Map<String, Double> usdPrices;
    private final Map<String, Double> perUsd;
    private final HttpServer server;

    public CoinGeckoSimplePriceStandIn(int port, Map<String, Double> usdPrices, Map<String, Double> perUsd) throws IOException {
        this.usdPrices = usdPrices;
        this.perUsd = perUsd;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
        CoinGeckoSimplePriceStandIn standIn = new CoinGeckoSimplePriceStandIn(port,
                setting("coingecko.standin.coins", "tether:1"), setting("coingecko.standin.currencies", "usd:1,eur:0.92,gbp:0.79"));
        standIn.start();
        System.out.println("CoinGecko simple price stand-in on http://127.0.0.1:" + standIn.getPort() + "/api/v3/simple/price?");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/api/v3/simple/price")) {
            reply(exchange, 404, "{\"error\":\"Not Found\"}");
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!params.containsKey("vs_currencies")) {
            reply(exchange, 400, "{\"error\":\"Missing parameter vs_currencies\"}");
            return;
        }
        String answer = list(params.getOrDefault("ids", "")).stream().filter(usdPrices::containsKey)
                .map(id -> "\"" + id + "\":" + list(params.get("vs_currencies")).stream().filter(perUsd::containsKey)
                        .map(currency -> "\"" + currency + "\":" + usdPrices.get(id) * perUsd.get(currency))
                        .collect(Collectors.joining(",", "{", "}")))
                .collect(Collectors.joining(",", "{", "}"));
        reply(exchange, 200, answer);
    }

    private static List<String> list(String value) {
        return Arrays.stream(value.toLowerCase(Locale.ROOT).split(",")).map(String::trim).distinct().collect(Collectors.toList());
    }

    /**
     * A setting of "name:value" pairs, e.g. "usd:1,eur:0.92".
     */
    private static Map<String, Double> setting(String property, String defaultValue) {
        return Arrays.stream(System.getProperty(property, defaultValue).split(",")).map(entry -> entry.split(":"))
                .collect(Collectors.toMap(entry -> entry[0].trim().toLowerCase(Locale.ROOT), entry -> Double.parseDouble(entry[1].trim())));
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
