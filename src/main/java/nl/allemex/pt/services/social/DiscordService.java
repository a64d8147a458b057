/*
 * Keeps one Discord session per configured bot and sends trading notices to the text channels
 * those sessions find. setup() builds the sessions, but each session fills the shared channel list
 * and the signal channel later, from its own ready event, so sends made before then reach fewer
 * channels or none. The buy, sold and signal texts are built in package-visible methods and go out
 * through dispatchMessage. dispatchMessage holds back unforced notices during initial setup and
 * picks either the signal channel or every channel. registerListeners must follow setup, because
 * setup clears the session map that registerListeners walks.
 */
package nl.allemex.pt.services.social;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Channel;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.events.ReadyEvent;
import net.dv8tion.jda.api.hooks.EventListener;
import net.dv8tion.jda.api.requests.RestAction;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;
import net.dv8tion.jda.internal.requests.Requester;

import nl.allemex.pt.listeners.DiscordMessageListener;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.TradeSignalEntity;
import nl.allemex.pt.models.MessagingBot;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.GlobalState;

import okhttp3.OkHttpClient;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
class DiscordService {

    private static final Logger logger = LogManager.getLogger(DiscordService.class);

    /**
     * Written from each session's ready event while the send methods iterate it; the copy-on-write
     * list lets both happen without locking. A bot's channels appear only once its session is
     * ready.
     */
    private List<Channel> channels = new CopyOnWriteArrayList<>();
    /**
     * Every session built by setup, kept so that the next setup can shut each one down.
     */
    private List<JDA> jdas = new ArrayList<>();
    /**
     * The last ready channel, across all sessions, whose name matches the signal notification
     * channel property. It stays null when none matches, and sendSignalNotification then falls
     * back to all channels.
     */
    private Channel signalChannel;
    /**
     * Holds the same sessions as jdas, keyed by token and chat id joined with ';', e.g.
     * "abc;alerts"; the key is handed to each DiscordMessageListener. A second bot with the same
     * token and chat id replaces the first entry here, but both sessions stay in jdas.
     */
    private Map<String, JDA> jdaSessions = new ConcurrentHashMap<>();

    @Autowired
    private Util util;

    @Autowired
    private AppPropertiesUtil appProperties;

    /**
     * sessionBuilder compares this with JDA's own API prefix string to decide whether to reroute
     * REST and gateway traffic.
     */
    @Value("${discord.api_url:https://discord.com/api/v10/}")
    private String apiUrl;

    /**
     * Runs at startup and again through MessagingService.reload. Each run discards the previous
     * sessions and channels before building new ones, so it can be repeated.
     */
    @PostConstruct
    public void setup() {
        channels.clear();
        signalChannel = null;

        // shutdownNow stops each old session at once instead of waiting for its queue to drain.
        for (JDA jda : jdas) {
            jda.shutdownNow();
        }
        jdas.clear();
        jdaSessions.clear();

        String discordSignalNotificationChannel = appProperties.getDiscordSignalNotificationChannel();

        // Bots with a blank token or chat id are skipped. A failure while building one bot is
        // logged, and the loop goes on with the next.
        for (MessagingBot bot : appProperties.getDiscordBots().values()) {
            String token = bot.getToken();
            String chatId = bot.getChatId();
            if (!StringUtils.isBlank(token) && !StringUtils.isBlank(chatId)) {
                try {
                    // build() returns before the session is connected. The ready listener runs
                    // later on a JDA thread, so channels and signalChannel are filled after setup
                    // has returned.
                    JDA jda = sessionBuilder(token).addEventListeners((EventListener) event -> {
                        if (event instanceof ReadyEvent) {
                            final ReadyEvent readyEvent = (ReadyEvent) event;
                            for (Channel channel : readyEvent.getJDA().getTextChannels()) {
                                // Names are compared exactly, case included, against the trimmed
                                // chat id; e.g. chat id " alerts " matches a channel named
                                // "alerts" but not "Alerts". Every matching channel the session
                                // can see is added.
                                if (StringUtils.trim(chatId).equals(channel.getName())) {
                                    channels.add(channel);
                                }
                                // Checked against every text channel of every session, so when
                                // several channels match, the one seen last wins.
                                if (StringUtils.isNotBlank(discordSignalNotificationChannel) && StringUtils.trim(discordSignalNotificationChannel).equals(channel.getName())) {
                                    signalChannel = channel;
                                }
                            }
                        }
                    }).build();
                    jdas.add(jda);
                    jdaSessions.put(token + ";" + chatId, jda);
                } catch (Exception ex) {
                    logger.error(ex);
                    logger.error("An error occured while initializing Discord");
                }
            }
        }
    }

    /**
     * Attaches a DiscordMessageListener to each session currently in jdaSessions; sessions built
     * by a later setup get none until this is called again. Each attach is followed by a
     * one-second pause, so the call takes about a second per session.
     */
    public void registerListeners(MessagingService messagingService, PtnService ptnService) {
        for (Map.Entry<String, JDA> jdaEntry : jdaSessions.entrySet()) {
            if (jdaEntry.getValue() != null) {
                jdaEntry.getValue().addEventListener(new DiscordMessageListener(jdaEntry.getKey(), messagingService, ptnService, appProperties));
                try {
                    // An interrupt during the pause is swallowed, and the loop moves on to the
                    // next session.
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Pairs messages[i] with the i-th channel in the list. Because the fallback text is empty, a
     * null entry sends an empty code block to its channel.
     */
    public void sendToAllChannels(String[] messages) {
        sendChannelMessages("", messages);
    }

    /**
     * force lets the message through even during initial setup. It always goes to the broadcast
     * channels, never to the signal channel.
     */
    public void sendNotification(String message, boolean force) {
        this.dispatchMessage(message, force, false);
    }

    public void sendToNamedChannel(String message, String channelName) {
        // Matches the name ignoring case, unlike setup's exact match, and takes the first hit when
        // several channels share the name. Only channels found by the ready events are searched.
        Channel channel = channels.stream().filter(c -> c.getName().equalsIgnoreCase(channelName)).findFirst().orElse(null);
        if (channel != null) {
            ((TextChannel) channel).sendMessage(message).queue();
        } else if (!EvmeRoService.isStoppingBot()) {
            throw new RuntimeException("Error sending your Discord message");
        }
    }

    /**
     * The channel must be a TextChannel. sendMessage is queued, so Discord errors surface
     * asynchronously rather than being thrown here.
     */
    public void sendToChannel(String message, Channel channel) {
        ((TextChannel) channel).sendMessage(message).queue();
    }

    private void sendChannelMessages(String message, String... messages) {
        this.broadcastMessages(message, messages);
    }

    /**
     * Sends one message per channel. A failure on one channel, including an index past the end of
     * messages, is logged, and the loop continues with the next channel.
     */
    private void broadcastMessages(String message, String... messages) {
        for (int i = 0; i < channels.size(); i++) {
            final Channel channel = channels.get(i);
            try {
                final String msg;
                // Example: channels [a, b] with messages {"x", null} send "x" to a and the
                // code-block form of message to b. With messages null or empty, every channel gets
                // "```\n" + message + "```\n".
                if (messages == null || messages.length <= 0 || messages[i] == null) {
                    msg = "```\n" + message + "```\n";
                } else {
                    msg = messages[i];
                }
                String text = msg;
                // In test mode a bold marker is put before the text, outside the code block.
                if (EvmeRoService.isTestMode()) {
                    text = "**TEST MODE** \n" + text;
                }
                ((TextChannel) channel).sendMessage(text).queue();
            } catch (Exception e) {
                logger.error("Unknown Discord error, message: {}", e.getMessage());
            }
        }
    }

    /**
     * Does nothing when no signal channel was found. The text is always wrapped in a code block.
     */
    private void sendToSignalChannel(String message) {
        if (signalChannel != null) {
            try {
                String text = "```\n" + message + "```\n";
                if (EvmeRoService.isTestMode()) {
                    text = "**TEST MODE** \n" + text;
                }
                ((TextChannel) signalChannel).sendMessage(text).queue();
            } catch (Exception e) {
                logger.error("Unknown Discord error, message: {}", e.getMessage());
            }
        }
    }

    /**
     * The parameter signalChannel shadows the field and only selects the target. During initial
     * setup every unforced message is dropped without notice.
     */
    private void dispatchMessage(String message, boolean force, boolean signalChannel) {
        if (GlobalState.isInitialSetup() && !force) return;
        if (signalChannel) {
            sendToSignalChannel(message);
        } else {
            sendChannelMessages(message);
        }
    }

    /**
     * Never forced, so buy notices are dropped during initial setup.
     */
    public void sendBuyNotification(String currencyPair, double totalCost, double currentPrice, double avgPrice, int boughtTimes) {
        dispatchMessage(buyMessage(currencyPair, totalCost, currentPrice, avgPrice, boughtTimes), false, false);
    }

    /**
     * The buy, sold and signal texts are the same on Telegram, which takes them from here.
     */
    String buyMessage(String currencyPair, double totalCost, double currentPrice, double avgPrice, int boughtTimes) {
        // Example: "ETH/BTC" with boughtTimes 2 gives "Just bought: ETH/BTC (2)"; with 0 the count
        // is left out. Locale.US keeps '.' as the decimal point in every number below.
        String info = String.format(Locale.US, "Just bought: %s", currencyPair);
        if (boughtTimes > 0) {
            info = String.format(Locale.US, "%s (%s)", info, boughtTimes);
        }

        String message = getSiteLabel(false) + "\n" +
                info + "\n" +
                String.format(Locale.US, "Cost: %.8f \n", totalCost) +
                String.format(Locale.US, "Rate: %.8f\n", currentPrice);

        // The average line appears only for a repeat buy with a known average; e.g. avgPrice
        // 0.00012 with boughtTimes 2 adds "New AVG: 0.00012000".
        if (avgPrice > 0 && boughtTimes > 0) {
            message += String.format(Locale.US, "New AVG: %.8f\n", avgPrice);
        }
        return message;
    }

    public void sendSoldNotification(PositionHistoryEntity positionHistoryEntity) {
        this.dispatchMessage(soldMessage(positionHistoryEntity), false, false);
    }

    String soldMessage(PositionHistoryEntity positionHistoryEntity) {
        String market = EvmeRoService.getActiveMarket();

        // Cost is recomputed through EvmeRoService.calculateValue from the sold amount, average
        // price, current price, a zero and the conversion factor, then shown with eight decimals.
        double boughtSatoshis = EvmeRoService.calculateValue(positionHistoryEntity.getCurrencyPair(),
                BigDecimal.valueOf(positionHistoryEntity.getSoldAmount()),
                BigDecimal.valueOf(positionHistoryEntity.getAvgPrice()),
                BigDecimal.valueOf(positionHistoryEntity.getCurrentPrice()),
                BigDecimal.ZERO,
                positionHistoryEntity.getConversionFactor())
                .doubleValue();

        String info = String.format(Locale.US, "Cost: %.8f", boughtSatoshis);
        // The buy count is appended only when positive, e.g. "Cost: 0.01000000 (3)".
        if (positionHistoryEntity.getBoughtTimes() > 0) {
            info = String.format(Locale.US, "Cost: %.8f (%d)", boughtSatoshis, positionHistoryEntity.getBoughtTimes());
        }

        // Computed over all sell strategies before the name filters below. A main strategy whose
        // name is filtered out still turns on the main-only filter, which can leave the list
        // empty.
        boolean hasMainStrategy = positionHistoryEntity.getSellStrategies()
                .stream()
                .anyMatch(StrategyDataEntity::isMainStrategy);

        // Names containing FORMULA, STATS, DYN- or ACTIVE-CONFIG anywhere are left out of the
        // message.
        Stream<StrategyDataEntity> strategyDataEntityStream = positionHistoryEntity.getSellStrategies()
                .stream()
                .filter(strategy -> !strategy.getName().contains("FORMULA"))
                .filter(strategy -> !strategy.getName().contains("STATS"))
                .filter(strategy -> !strategy.getName().contains("DYN-"))
                .filter(strategy -> !strategy.getName().contains("ACTIVE-CONFIG"));

        if (hasMainStrategy) {
            strategyDataEntityStream = strategyDataEntityStream.filter(StrategyDataEntity::isMainStrategy);
        }

        String message = getSiteLabel(false) + "\n";
        message += String.format(Locale.US, "Just sold: %s \n", positionHistoryEntity.getCurrencyPair());
        // Gson renders the names as a JSON array, and the replaces strip the brackets and quotes,
        // e.g. ["TRAILING","ROI"] becomes TRAILING,ROI. Brackets or quotes inside a name are
        // stripped too, and an empty list leaves "Sell strat: ".
        message += String.format(Locale.US, "Sell strat: %s",
                        GsonProvider.getGson().toJson(strategyDataEntityStream
                                .map(StrategyDataEntity::getName)
                                .collect(Collectors.toList())))
                .replace("[", "").replace("]", "").replace("\"", "") +
                "\n";
        // Profit is a percentage with two decimals; the profit in the active market's currency
        // keeps eight.
        message += String.format(Locale.US, "%s \n", info) +
                String.format(Locale.US, "Rate: %.8f \n", positionHistoryEntity.getCurrentPrice()) +
                String.format(Locale.US, "Profit: %.2f%% \n", positionHistoryEntity.getProfit()) +
                String.format(Locale.US, "Profit %s: %.8f \n", market, positionHistoryEntity.getProfitBTC());
        return message;
    }

    /**
     * Uses the signal channel when setup found one, otherwise every broadcast channel. Never
     * forced, so signals are dropped during initial setup.
     */
    public void sendSignalNotification(TradeSignalEntity tradeSignal) {
        String message = signalMessage(tradeSignal);

        boolean signalChannel = false;
        if (this.signalChannel != null) {
            signalChannel = true;
        }
        this.dispatchMessage(message, false, signalChannel);
    }

    String signalMessage(TradeSignalEntity tradeSignal) {
        // Creation and expiry times are epoch seconds in UTC, moved to the offset in seconds from
        // util.getTimeZoneOffset(); e.g. an offset of 3600 shows a 12:00 UTC signal as 13:00.
        OffsetDateTime createdAt = LocalDateTime.ofEpochSecond(tradeSignal.getCreationTime(), 0, ZoneOffset.UTC)
                .atOffset(ZoneOffset.UTC)
                .withOffsetSameInstant(ZoneOffset.ofTotalSeconds(util.getTimeZoneOffset()));

        OffsetDateTime validUntil = LocalDateTime.ofEpochSecond(tradeSignal.getValidUntil(), 0, ZoneOffset.UTC)
                .atOffset(ZoneOffset.UTC)
                .withOffsetSameInstant(ZoneOffset.ofTotalSeconds(util.getTimeZoneOffset()));

        String message = getSiteLabel(false) + "\n";
        message += String.format(Locale.US, "New signal from: %s",
                (StringUtils.isNotBlank(tradeSignal.getClientName()) ? tradeSignal.getClientName() : tradeSignal.getId().split("-")[0])) + "\n";
        // A label of "-" counts as none; any other label is upper-cased.
        if (tradeSignal.getLabel() != null && !tradeSignal.getLabel().equals("-")) {
            message += String.format(Locale.US, "Label: %s", tradeSignal.getLabel().toUpperCase(Locale.ROOT)) + "\n";
        }
        message += String.format(Locale.US, "Currency pair: %s", tradeSignal.getCurrencyPair()) + "\n";
        message += String.format(Locale.US, "Type: %s", tradeSignal.getType().name()) + "\n";
        message += String.format(Locale.US, "Mode: %s", tradeSignal.getMode().name()) + "\n";
        message += String.format(Locale.US, "Exchange: %s", tradeSignal.getExchange()) + "\n";

        // The amount, price, leverage and cost lines appear only when positive, so a zero or
        // negative value hides its line.
        if (tradeSignal.getAmount() > 0) {
            message += String.format(Locale.US, "Amount: %.8f", tradeSignal.getAmount()) + "\n";
        }
        if (tradeSignal.getPrice() > 0) {
            message += String.format(Locale.US, "Price: %.8f", tradeSignal.getPrice()) + "\n";
        }
        if (tradeSignal.getLeverage() > 0) {
            message += String.format(Locale.US, "Leverage: %s", tradeSignal.getLeverage()) + "\n";
        }
        if (tradeSignal.getCost().getValue() > 0) {
            message += String.format(Locale.US, "Cost: %.8f", tradeSignal.getCost().getValue()) + "\n";
        }

        message += String.format(Locale.US, "Created: %s", createdAt.format(Util.getDateFormatter())) + "\n";
        // The last line has no trailing newline, unlike the buy and sold texts.
        message += String.format(Locale.US, "Valid until: %s", validUntil.format(Util.getDateFormatter()));
        return message;
    }

    /**
     * Uses the site name unless it is null or "-". In that case, outside initial setup or for a
     * test message, it builds "<exchange> <market>" instead. During initial setup an unset name is
     * returned as it is, and a null prints as "null" once concatenated.
     */
    private String getSiteLabel(boolean isTestMessage) {
        String label = appProperties.getSitename();
        if ((!GlobalState.isInitialSetup() || isTestMessage) && (label == null || label.equals("-"))) {
            String market = EvmeRoService.getActiveMarket();
            // A market of "INVALID", in any case, leaves "<exchange> " with a trailing space.
            if (market.equalsIgnoreCase("INVALID")) {
                market = "";
            }
            label = EvmeRoService.getActiveExchange() + " " + market;
        }
        return label;
    }

    /**
     * JDA keeps Discord's REST and gateway addresses as constants. When discord.api_url is another address, the
     * session's REST calls go to it and its gateway is the same host and port over ws (wss for https).
     */
    private JDABuilder sessionBuilder(String token) {
        JDABuilder builder = JDABuilder.createDefault(token);
        // Rerouting happens whenever apiUrl differs from JDA's prefix string at all; even a
        // missing trailing slash counts as different.
        if (!apiUrl.equals(Requester.DISCORD_API_PREFIX)) {
            // In each REST request's URL, JDA's prefix is replaced by apiUrl before the request is
            // sent; the rest of the URL is kept.
            builder.setHttpClientBuilder(new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(chain.request().url().toString().replace(Requester.DISCORD_API_PREFIX, apiUrl)).build())))
                    .setSessionController(new SessionControllerAdapter() {
                        @Override
                        public String getGateway() {
                            // replaceFirst only touches a leading "http", so an https address
                            // turns into wss and an http address into ws, with host, port and path
                            // kept.
                            return apiUrl.replaceFirst("^http", "ws");
                        }
                    });
        }
        return builder;
    }

    /**
     * Returns the live list itself, which ready events may still be filling.
     */
    public List<Channel> getChannels() {
        return channels;
    }

    /**
     * Returns an error text only when building the session throws. An empty result means the
     * session was started, not that the message arrived, because the send happens later in the
     * ready listener.
     */
    public Optional<String> sendTestMessage(String message, String token, String chatId) {
        try {
            sessionBuilder(token).addEventListeners((EventListener) event -> {
                if (event instanceof ReadyEvent) {
                    final ReadyEvent readyEvent = (ReadyEvent) event;
                    List<RestAction<?>> sends = new ArrayList<>();
                    for (Channel channel : readyEvent.getJDA().getTextChannels()) {
                        // Uses the same exact, trimmed name match as setup; every matching text
                        // channel gets the message.
                        if (StringUtils.trim(chatId).equals(channel.getName())) {
                            sends.add(((TextChannel) channel).sendMessage(message));
                        }
                    }
                    // The session serves this message alone: it shuts down once the sends are done.
                    if (sends.isEmpty()) {
                        readyEvent.getJDA().shutdown();
                    } else {
                        RestAction.allOf(sends).queue(sent -> readyEvent.getJDA().shutdown(), error -> readyEvent.getJDA().shutdown());
                    }
                }
            }).build();
        } catch (Exception ex) {
            return Optional.of(ex.getMessage());
        }
        return Optional.empty();
    }
}
