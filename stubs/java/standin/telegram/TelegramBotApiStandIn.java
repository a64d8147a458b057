// Stand-in for Telegram's Bot API server (https://api.telegram.org/bot<token>/<method>), which cannot be
// reached here. It answers getMe, getUpdates (long polling, offset confirms) and sendMessage (kept per bot;
// an unknown chat, an empty text or unparsable HTML is refused as Telegram does), with parameters in the query
// string or a form body. Outside the Bot API it offers POST /standin/bot<token>/message?chat_id=..&text=..
// (a user writes to the bot; the chat becomes known to it) and GET /standin/bot<token>/sent (what the bot sent).
// Run: java stubs/java/standin/telegram/TelegramBotApiStandIn.java [port, default 8089] [known chat id...]
package standin.telegram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class TelegramBotApiStandIn {

    public record Sent(int messageId, long chatId, String text, String parseMode, String replyMarkup) {
    }

    private record Update(int id, String json) {
    }

    private record Answer(int status, String json) {
    }

    private static class Bot {
        final List<Update> updates = new ArrayList<>();
        final List<Sent> sent = new ArrayList<>();
        final Set<Long> chats = ConcurrentHashMap.newKeySet();
        int nextUpdateId = 1;
        int nextMessageId = 1;
    }

    private static final Pattern PATH = Pattern.compile("/(standin/)?bot((\\d+):[\\w-]+)/(\\w+)");
    private static final Pattern HTML_TAG = Pattern.compile(
            "</?(b|strong|i|em|u|ins|s|strike|del|a|code|pre|span|tg-spoiler|tg-emoji|blockquote)(\\s[^<>]*)?>");

    private final Map<String, Bot> bots = new ConcurrentHashMap<>();
    private final Set<Long> knownChats;
    private final HttpServer server;
    private final ExecutorService executor;

    public TelegramBotApiStandIn(int port, Set<Long> knownChats) throws IOException {
        this.knownChats = knownChats;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "telegram-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Set<Long> chats = ConcurrentHashMap.newKeySet();
        for (int i = 1; i < args.length; i++) {
            chats.add(Long.parseLong(args[i]));
        }
        TelegramBotApiStandIn standIn = new TelegramBotApiStandIn(port, chats);
        standIn.start();
        System.out.println("Telegram Bot API stand-in on http://127.0.0.1:" + standIn.getPort() + "/bot");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * A user writes to the bot: the chat becomes known to the bot and the message waits in getUpdates.
     */
    public String queueMessage(String token, long chatId, String text) {
        Bot bot = bot(token);
        synchronized (bot) {
            bot.chats.add(chatId);
            int messageId = bot.nextMessageId++;
            int updateId = bot.nextUpdateId++;
            String json = "{\"update_id\":" + updateId + ",\"message\":{\"message_id\":" + messageId
                    + ",\"from\":{\"id\":" + chatId + ",\"is_bot\":false,\"first_name\":\"User\"},\"date\":" + now()
                    + ",\"chat\":{\"id\":" + chatId + ",\"type\":\"private\"},\"text\":" + quote(text) + "}}";
            bot.updates.add(new Update(updateId, json));
            bot.notifyAll();
            return json;
        }
    }

    public List<Sent> sent(String token) {
        Bot bot = bot(token);
        synchronized (bot) {
            return new ArrayList<>(bot.sent);
        }
    }

    private Bot bot(String token) {
        return bots.computeIfAbsent(token, t -> new Bot());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            if (!path.matches()) {
                reply(exchange, error(404, "Not Found"));
                return;
            }
            Map<String, String> params = params(exchange);
            String token = path.group(2);
            String method = path.group(4);
            if (path.group(1) != null) {
                reply(exchange, control(exchange, token, method, params));
            } else {
                reply(exchange, switch (method.toLowerCase()) {
                    case "getme" -> ok(botUser(path.group(3)));
                    case "getupdates" -> getUpdates(bot(token), params);
                    case "sendmessage" -> sendMessage(bot(token), path.group(3), params);
                    default -> error(404, "Not Found");
                });
            }
        } catch (RuntimeException | InterruptedException ex) {
            reply(exchange, error(500, "Internal Server Error: " + ex.getMessage()));
        }
    }

    private Answer control(HttpExchange exchange, String token, String method, Map<String, String> params) {
        if (method.equals("message") && exchange.getRequestMethod().equals("POST")) {
            return new Answer(200, queueMessage(token, Long.parseLong(params.get("chat_id")), params.getOrDefault("text", "")));
        }
        if (!method.equals("sent")) {
            return error(404, "Not Found");
        }
        return new Answer(200, sent(token).stream()
                .map(s -> "{\"message_id\":" + s.messageId() + ",\"chat_id\":" + s.chatId() + ",\"text\":" + quote(s.text())
                        + ",\"parse_mode\":" + quote(s.parseMode()) + ",\"reply_markup\":" + quote(s.replyMarkup()) + "}")
                .collect(Collectors.joining(",", "[", "]")));
    }

    /**
     * Updates below the offset are confirmed and dropped. Without updates, the call waits up to the
     * timeout (at most 50 s) for one.
     */
    private Answer getUpdates(Bot bot, Map<String, String> params) throws InterruptedException {
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        int limit = Math.max(1, Math.min(100, Integer.parseInt(params.getOrDefault("limit", "100"))));
        long deadline = System.currentTimeMillis() + 1000L * Math.min(50, Integer.parseInt(params.getOrDefault("timeout", "0")));
        synchronized (bot) {
            bot.updates.removeIf(u -> u.id() < offset);
            while (bot.updates.isEmpty() && System.currentTimeMillis() < deadline) {
                bot.wait(Math.max(1, deadline - System.currentTimeMillis()));
                bot.updates.removeIf(u -> u.id() < offset);
            }
            return ok(bot.updates.stream().limit(limit).map(Update::json).collect(Collectors.joining(",", "[", "]")));
        }
    }

    private Answer sendMessage(Bot bot, String botId, Map<String, String> params) {
        String chatId = params.getOrDefault("chat_id", "");
        String text = params.getOrDefault("text", "");
        String parseMode = params.get("parse_mode");
        if (chatId.isBlank()) {
            return error(400, "Bad Request: chat_id is empty");
        }
        if (text.isBlank()) {
            return error(400, "Bad Request: message text is empty");
        }
        String plainText = text;
        if ("HTML".equalsIgnoreCase(parseMode)) {
            String withoutTags = HTML_TAG.matcher(text).replaceAll("");
            if (withoutTags.indexOf('<') >= 0) {
                return error(400, "Bad Request: can't parse entities: Unsupported start tag");
            }
            plainText = withoutTags.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
        }
        if (plainText.length() > 4096) {
            return error(400, "Bad Request: message is too long");
        }
        synchronized (bot) {
            long chat;
            try {
                chat = Long.parseLong(chatId.trim());
            } catch (NumberFormatException ex) {
                return error(400, "Bad Request: chat not found");
            }
            if (!bot.chats.contains(chat) && !knownChats.contains(chat)) {
                return error(400, "Bad Request: chat not found");
            }
            int messageId = bot.nextMessageId++;
            bot.sent.add(new Sent(messageId, chat, text, parseMode, params.get("reply_markup")));
            return ok("{\"message_id\":" + messageId + ",\"from\":" + botUser(botId) + ",\"date\":" + now()
                    + ",\"chat\":{\"id\":" + chat + ",\"type\":\"private\"},\"text\":" + quote(plainText) + "}");
        }
    }

    private static String botUser(String botId) {
        return "{\"id\":" + botId + ",\"is_bot\":true,\"first_name\":\"Stand-in bot\",\"username\":\"standin_" + botId + "_bot\"}";
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        for (String source : new String[] {query, contentType != null && contentType.startsWith("application/x-www-form-urlencoded") ? body : null}) {
            if (source == null || source.isEmpty()) {
                continue;
            }
            for (String pair : source.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, Answer answer) throws IOException {
        byte[] bytes = answer.json().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Answer ok(String result) {
        return new Answer(200, "{\"ok\":true,\"result\":" + result + "}");
    }

    private static Answer error(int code, String description) {
        return new Answer(code, "{\"ok\":false,\"error_code\":" + code + ",\"description\":" + quote(description) + "}");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }
}
