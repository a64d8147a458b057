/*
 * Sends trade and status messages to chat channels on Discord through up to five bot logins read
 * from config at startup. setup runs once after construction, and each login registers a ready
 * listener that adds the matching channels to the shared channels list. Messages sent before a
 * client is ready therefore reach none of its channels. sendMessage, sendBuyMessage and
 * sendSellMessage format text and pass it through sendIfSetUp, which drops it during initial
 * setup, before sendToChannels writes it to every collected channel.
 */
package nl.allemex.pt.services;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import nl.allemex.pt.models.SellMonitoringData;
import nl.allemex.pt.models.StrategyData;
import nl.allemex.pt.utils.JsonUtil;
import nl.allemex.pt.utils.Util;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

import sx.blah.discord.api.ClientBuilder;
import sx.blah.discord.api.IDiscordClient;
import sx.blah.discord.api.events.IListener;
import sx.blah.discord.handle.impl.events.ReadyEvent;
import sx.blah.discord.handle.obj.IChannel;
import sx.blah.discord.util.DiscordException;

@Component
public class DiscordService {
    private static final Logger logger = LogManager.getLogger(DiscordService.class);
    /**
     * Copy-on-write lets ready listeners add channels while sendToChannels is iterating; each loop
     * works on a snapshot taken when it starts.
     */
    private List<IChannel> channels = new CopyOnWriteArrayList<>();

    @PostConstruct
    public void setup() {
        final int maxAmountBot = 5;

        // Bots are numbered 1 to 5, read from keys such as discord.bot_token_1 and discord.chat_1;
        // gaps in the numbering are allowed.
        for (int i = 1; i <= maxAmountBot; i++) {
            try {
                final String botToken = Util.getConfigValue(String.format("discord.bot_token_%d", i));
                final String chat = Util.getConfigValue(String.format("discord.chat_%d", i));

                // Both the token and the channel name are required, otherwise that slot is skipped
                // without logging.
                if (StringUtils.isBlank(botToken) || StringUtils.isBlank(chat)) {
                    continue;
                }

                final ClientBuilder cb = new ClientBuilder();
                // The token is trimmed; the client does no automatic reconnects but retries
                // requests that get a 5xx response up to 200 times.
                cb.withToken(StringUtils.trim(botToken))
                        .setMaxReconnectAttempts(0)
                        .set5xxRetryCount(200);

                final IDiscordClient client = cb.login();
                // When the client reports ready, every channel whose name equals the trimmed chat
                // value is collected, so several channels sharing that name all receive messages.
                client.getDispatcher().registerListener((IListener<ReadyEvent>) event -> {
                    final List<IChannel> chs = client.getChannels();
                    for (IChannel ch : chs) {
                        if (StringUtils.trim(chat).equals(ch.getName())) {
                            channels.add(ch);
                        }
                    }
                });
            } catch (Exception e) {
                // A failure for one bot is logged and the loop goes on with the next slot.
                logger.error("An error occured while initializing Discord", e);
            }
        }
    }

    public void sendMessage(final String message) {
        // Prefixes the sender, giving for example "MySite - message text".
        sendIfSetUp(String.format("%s - %s", getSender(), message));
    }

    private void sendToChannels(final String message) {
        for (IChannel channel : channels) {
            try {
                // A channel whose client is not logged in or not ready raises a DiscordException
                // that is caught below, so only that channel is skipped.
                if (!channel.getClient().isLoggedIn() || !channel.getClient().isReady()) {
                    throw new DiscordException("Error sending your Discord message");
                }

                // In test mode nothing is sent: the first channel that passes the ready check logs
                // the message and the method returns, so the message is logged once.
                if (!EvmeRoService.isTestMode()) {
                    channel.sendMessage(message);
                } else {
                    logger.info("TEST MODE - Discord message sent - {}", message);
                    return;
                }
            } catch (final DiscordException e) {
                logger.error("Discord error, message: {}", e.getMessage());
            } catch (final Exception e) {
                logger.error("Unknown Discord error, message: {}", e.getMessage());
            }
        }
    }

    private void sendIfSetUp(final String message) {
        // During initial setup every outgoing message is dropped.
        if (EvmeRoService.isInitialSetup()) {
            return;
        }
        sendToChannels(message);
    }

    public void sendBuyMessage(final String pair, final double cost, final double rate, final int currentBuyCounter) {
        String content = String.format("Just bought: %s", pair);
        // A positive buy counter is appended, giving for example "Just bought: X (2)"; zero or
        // less leaves the plain text.
        if (currentBuyCounter > 0) {
            content = String.format("%s (%s)", content, currentBuyCounter);
        }

        // The triple backticks wrap the lines in a Discord code block so they keep their line
        // breaks and fixed-width layout.
        final String message = "```\n"
                + getSender() + "\n"
                + content + "\n"
                + String.format("Cost: %.8f \n", cost)
                + String.format("Rate: %.8f\n", rate)
                + "```\n";

        sendIfSetUp(message);
    }

    public void sendSellMessage(final SellMonitoringData data) {
        final String market = EvmeRoService.getActiveMarket();
        // Cost is the sell price times the amount sold, rounded to eight decimals; for example,
        // 0.00002 * 1500 gives 0.03.
        final double cost = Util.roundToEightDecimals(data.getCurrentPrice() * data.getSoldAmount());

        String costText = String.format("Cost: %.8f", cost);
        if (data.getBoughtTimes() > 0) {
            costText = String.format("Cost: %.8f (%d)", cost, data.getBoughtTimes());
        }

        // The strategy names are serialized as a JSON array and the brackets and quotes are
        // stripped, so ["A","B"] becomes A,B.
        final String sellStratNames = JsonUtil.getGson()
                .toJson(data.getSellStrategies().stream().map(StrategyData::getName).collect(Collectors.toList()))
                .replace("[", "").replace("]", "").replace("\"", "");

        final String message = "```\n"
                + getSender() + "\n"
                + String.format("Just sold: %s \n", data.getMarket())
                + String.format("Sell strat: %s", sellStratNames) + "\n"
                + String.format("%s \n", costText)
                + String.format("Rate: %.8f \n", data.getCurrentPrice())
                + String.format("Profit: %.2f%% \n", data.getProfit())
                + String.format("Profit %s: %.8f \n", market, data.getProfitBTC())
                + "```\n";

        sendIfSetUp(message);
    }

    private String getSender() {
        // A missing site name or "-" is replaced by "<exchange> <market>", but only after initial
        // setup; during setup the config value is returned unchanged, and sends are dropped then
        // anyway.
        String sender = Util.getConfigValue("server.sitename");
        if (!EvmeRoService.isInitialSetup()
                && (sender == null || sender.equals("-"))) {
            final String market = EvmeRoService.getActiveMarket();
            sender = EvmeRoService.getActiveExchange() + " " + market;
        }
        return sender;
    }
}
