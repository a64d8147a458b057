// Stand-in for Discord's servers (the REST API https://discord.com/api/v10/ and the gateway), which cannot be reached
// here. It answers what JDA 5.0.0-alpha.18 asks of them for this program, on one port: GET users/@me (the token
// check; an unknown token is refused with 401 as Discord refuses it) and POST channels/{id}/messages (kept per bot),
// and the gateway websocket (json, zlib-stream): HELLO, IDENTIFY answered with READY and one GUILD_CREATE holding
// the guild's text channels, heartbeat ACK, and MESSAGE_CREATE to every session for each message written (an unknown
// token at IDENTIFY closes with 4004). Outside Discord's API it offers POST /standin/channels/<name>/messages?text=..
// (a user writes in the channel) and GET /standin/bot<token>/sent (what the bot sent). Settings: the bots' tokens
// -Ddiscord.standin.tokens=a,b (default demo-token), the guild's text channels -Ddiscord.standin.channels=a,b
// (default general).
// Run: java stubs/java/standin/discord/DiscordStandIn.java [port, default 8088]
package standin.discord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.Deflater;

public class DiscordStandIn {

    public record Sent(String channel, String text) {
    }

    private record Answer(int status, String json) {
    }

    // Ids: the guild (and its @everyone role) 100, channel i 200 + i, bot i 300 + i, the writing user 400.
    private static final String GUILD = "100";
    private static final String USER = "{\"id\":\"400\",\"username\":\"User\",\"discriminator\":\"0001\",\"avatar\":null,\"bot\":false}";
    private static final Pattern ROUTE = Pattern.compile("(GET /api/v\\d+/users/@me)|POST /api/v\\d+/channels/(\\d+)/messages"
            + "|POST /standin/channels/([^/]+)/messages|GET /standin/bot([^/]+)/sent");
    private static final Pattern FIELD = Pattern.compile("\"(op|token|content)\":(\\d+|\"((?:[^\"\\\\]|\\\\.)*)\")");

    private final List<String> tokens;
    private final List<String> channels;
    private final Map<String, List<Sent>> sent = new ConcurrentHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final AtomicLong nextId = new AtomicLong(1000);
    private final ServerSocket server;
    private final ExecutorService executor;

    public DiscordStandIn(int port, List<String> tokens, List<String> channels) throws IOException {
        this.tokens = tokens;
        this.channels = channels;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "discord-stand-in");
            thread.setDaemon(true);
            return thread;
        });
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        DiscordStandIn standIn = new DiscordStandIn(port, List.of(System.getProperty("discord.standin.tokens", "demo-token").split(",")),
                List.of(System.getProperty("discord.standin.channels", "general").split(",")));
        standIn.start();
        System.out.println("Discord stand-in on http://127.0.0.1:" + standIn.getPort() + "/api/v10/");
        // its threads are daemons, so the program waits here
        Thread.currentThread().join();
    }

    public void start() {
        executor.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    sockets.add(socket);
                    executor.execute(() -> handle(socket));
                } catch (IOException ex) {
                    return;
                }
            }
        });
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        sockets.forEach(DiscordStandIn::close);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * A user writes in the channel: every gateway session gets the message.
     */
    public String userWrites(String channel, String text) {
        int index = channels.indexOf(channel);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown channel " + channel);
        }
        String message = message(index, USER, text);
        sessions.forEach(session -> session.dispatch("MESSAGE_CREATE", message));
        return message;
    }

    public List<Sent> sent(String token) {
        return new ArrayList<>(sent.getOrDefault(token, List.of()));
    }

    private void handle(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
            }
            if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                gateway(socket, in, headers.get("sec-websocket-key"));
                return;
            }
            String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
            int query = request[1].indexOf('?');
            String path = URLDecoder.decode(query < 0 ? request[1] : request[1].substring(0, query), StandardCharsets.UTF_8);
            Answer answer = route(request[0] + " " + path, query < 0 ? "" : request[1].substring(query + 1), headers.get("authorization"), body);
            byte[] bytes = answer.json().getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + answer.status() + (answer.status() == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json\r\n"
                    + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException ignored) {
        } finally {
            sockets.remove(socket);
        }
    }

    private Answer route(String request, String query, String authorization, String body) {
        Matcher route = ROUTE.matcher(request);
        if (!route.matches()) {
            return new Answer(404, "{\"message\":\"404: Not Found\",\"code\":0}");
        }
        if (route.group(3) != null) {
            Matcher param = Pattern.compile("(?:^|&)text=([^&]*)").matcher(query);
            String text = param.find() ? URLDecoder.decode(param.group(1), StandardCharsets.UTF_8) : "";
            return channels.contains(route.group(3)) ? new Answer(200, userWrites(route.group(3), text)) : unknownChannel();
        }
        if (route.group(4) != null) {
            return new Answer(200, sent(route.group(4)).stream().map(s -> "{\"channel\":" + quote(s.channel()) + ",\"text\":" + quote(s.text()) + "}")
                    .collect(Collectors.joining(",", "[", "]")));
        }
        int bot = authorization == null ? -1 : tokens.indexOf(authorization.replaceFirst("^Bot ", ""));
        if (bot < 0) {
            return new Answer(401, "{\"message\":\"401: Unauthorized\",\"code\":0}");
        }
        if (route.group(1) != null) {
            return new Answer(200, user(bot));
        }
        int channel = Integer.parseInt(route.group(2)) - 200;
        if (channel < 0 || channel >= channels.size()) {
            return unknownChannel();
        }
        String text = fields(body).getOrDefault("content", "");
        sent.computeIfAbsent(tokens.get(bot), t -> new CopyOnWriteArrayList<>()).add(new Sent(channels.get(channel), text));
        String message = message(channel, user(bot), text);
        sessions.forEach(session -> session.dispatch("MESSAGE_CREATE", message));
        return new Answer(200, message);
    }

    /**
     * One gateway connection: HELLO, then IDENTIFY and heartbeats from the client until it closes.
     */
    private void gateway(Socket socket, InputStream in, String key) throws IOException {
        Session session = new Session(socket.getOutputStream());
        try {
            session.out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)))
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            session.send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}");
            for (int head = in.read(); head >= 0 && (head & 0x0F) != 8; head = in.read()) {
                long length = in.read() & 0x7F;
                length = length == 126 ? ByteBuffer.wrap(in.readNBytes(2)).getShort() & 0xFFFF
                        : length == 127 ? ByteBuffer.wrap(in.readNBytes(8)).getLong() : length;
                byte[] mask = in.readNBytes(4);
                byte[] data = in.readNBytes((int) length);
                for (int i = 0; i < data.length; i++) {
                    data[i] ^= mask[i % 4];
                }
                Map<String, String> fields = fields(new String(data, StandardCharsets.UTF_8));
                if ("1".equals(fields.get("op"))) {
                    session.send("{\"op\":11}");
                } else if ("2".equals(fields.get("op")) && !identify(session, tokens.indexOf(fields.get("token")))) {
                    return;
                }
            }
            session.frame(0x8, new byte[0]);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        } finally {
            sessions.remove(session);
        }
    }

    private boolean identify(Session session, int bot) throws IOException {
        if (bot < 0) {
            ByteBuffer close = ByteBuffer.allocate(24).putShort((short) 4004).put("Authentication failed.".getBytes(StandardCharsets.UTF_8));
            session.frame(0x8, close.array());
            return false;
        }
        session.dispatch("READY", "{\"v\":10,\"user\":" + user(bot) + ",\"guilds\":[{\"id\":\"" + GUILD + "\",\"unavailable\":true}],"
                + "\"session_id\":\"stand-in-" + nextId.getAndIncrement() + "\",\"private_channels\":[],\"application\":{\"id\":\"" + (300 + bot) + "\",\"flags\":0}}");
        StringBuilder textChannels = new StringBuilder();
        for (int i = 0; i < channels.size(); i++) {
            textChannels.append(i > 0 ? "," : "").append("{\"id\":\"").append(200 + i).append("\",\"type\":0,\"guild_id\":\"").append(GUILD)
                    .append("\",\"name\":").append(quote(channels.get(i))).append(",\"position\":").append(i).append(",\"permission_overwrites\":[],\"nsfw\":false}");
        }
        session.dispatch("GUILD_CREATE", "{\"id\":\"" + GUILD + "\",\"name\":\"Stand-in guild\",\"owner_id\":\"400\",\"unavailable\":false,\"afk_timeout\":300,"
                + "\"member_count\":1,\"roles\":[{\"id\":\"" + GUILD + "\",\"name\":\"@everyone\",\"permissions\":\"8\",\"position\":0,\"color\":0,"
                + "\"hoist\":false,\"managed\":false,\"mentionable\":false}],\"channels\":[" + textChannels + "],\"threads\":[],\"emojis\":[],"
                + "\"stickers\":[],\"voice_states\":[],\"presences\":[],\"features\":[],\"members\":[{\"user\":" + user(bot) + ",\"roles\":[]}]}");
        sessions.add(session);
        return true;
    }

    private String message(int channel, String author, String text) {
        return "{\"id\":\"" + nextId.getAndIncrement() + "\",\"type\":0,\"channel_id\":\"" + (200 + channel) + "\",\"guild_id\":\"" + GUILD
                + "\",\"author\":" + author + ",\"member\":{\"roles\":[]},\"content\":" + quote(text) + ",\"timestamp\":\"" + Instant.now()
                + "\",\"tts\":false,\"mention_everyone\":false,\"mentions\":[],\"mention_roles\":[],\"attachments\":[],\"embeds\":[],\"pinned\":false}";
    }

    private static String user(int bot) {
        return "{\"id\":\"" + (300 + bot) + "\",\"username\":\"Stand-in bot " + (bot + 1) + "\",\"discriminator\":\"0001\",\"avatar\":null,"
                + "\"bot\":true,\"verified\":true,\"mfa_enabled\":false}";
    }

    private static Answer unknownChannel() {
        return new Answer(404, "{\"message\":\"Unknown Channel\",\"code\":10003}");
    }

    /**
     * A gateway connection: each payload deflated into the connection's one zlib stream, flushed, as a binary frame.
     */
    private static class Session {
        final OutputStream out;
        final Deflater deflater = new Deflater();
        int sequence;

        Session(OutputStream out) {
            this.out = out;
        }

        synchronized void dispatch(String type, String data) {
            try {
                send("{\"op\":0,\"t\":\"" + type + "\",\"s\":" + ++sequence + ",\"d\":" + data + "}");
            } catch (IOException ignored) {
            }
        }

        synchronized void send(String json) throws IOException {
            deflater.setInput(json.getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            do {
                length = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
                zipped.write(buffer, 0, length);
            } while (length == buffer.length);
            frame(0x2, zipped.toByteArray());
        }

        synchronized void frame(int opcode, byte[] payload) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x80 | opcode);
            if (payload.length < 126) {
                frame.write(payload.length);
            } else {
                frame.write(126);
                frame.write(ByteBuffer.allocate(2).putShort((short) payload.length).array());
            }
            frame.write(payload);
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    private static Map<String, String> fields(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher field = FIELD.matcher(json);
        while (field.find()) {
            fields.putIfAbsent(field.group(1), field.group(3) != null ? unquote(field.group(3)) : field.group(2));
        }
        return fields;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8).strip();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static String quote(String value) {
        StringBuilder sb = new StringBuilder("\"");
        value.chars().forEach(c -> sb.append(c == '"' || c == '\\' ? "\\" + (char) c : c < 0x20 ? String.format("\\u%04x", c) : String.valueOf((char) c)));
        return sb.append('"').toString();
    }

    private static String unquote(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                c = value.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(value.substring(i + 1, i + 5), 16);
                    i += 4;
                } else {
                    c = switch (c) {
                        case 'n' -> '\n';
                        case 'r' -> '\r';
                        case 't' -> '\t';
                        case 'b' -> '\b';
                        case 'f' -> '\f';
                        default -> c;
                    };
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
