/*
 * Routes bot notices to Discord, Telegram or both according to a NotificationChannel value, or to
 * PtnService alone when advanced notifications are on. The send methods log platform exceptions
 * instead of passing them on. Headers come from getSiteHeader, which uses the site name or else
 * the active exchange and market. Sold and bought notices temporarily scale the position's profits
 * by its leverage and undo that in a finally block, so the entity is changed only while the
 * notices are built.
 */
package nl.allemex.pt.services.social;

import com.evmero.data.core.Exchanges;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.PostConstruct;

import net.dv8tion.jda.api.entities.Channel;

import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.TradeSignalEntity;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.NotificationChannel;
import nl.allemex.pt.utils.GlobalState;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MessagingService {

    private static final Logger logger = LogManager.getLogger(MessagingService.class);

    @Autowired
    private DiscordService discordService;

    @Autowired
    private TelegramService telegramService;

    @Autowired
    private PtnService ptnService;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    /**
     * Attaches command listeners to the sessions that exist when this bean is initialized;
     * sessions built later need reload.
     */
    @PostConstruct
    public void setup() {
        telegramService.registerListeners(this, ptnService);
        discordService.registerListeners(this, ptnService);
    }

    /**
     * Rebuilds both platforms' sessions from the current properties, with their command listeners.
     */
    public void reload() {
        // Discord's setup clears its session map, so registerListeners must come after it;
        // otherwise the new sessions get no listeners.
        telegramService.setup();
        discordService.setup();
        discordService.registerListeners(this, ptnService);
    }

    public void sendSignal(NotificationChannel notificationChannel, TradeSignalEntity tradeSignalEntity) {
        try {
            // Each platform also needs its own signal notification property switched on. ALL sends
            // to both platforms when both properties are on.
            if ((notificationChannel.equals(NotificationChannel.DISCORD) || notificationChannel.equals(NotificationChannel.ALL))
                    && appPropertiesUtil.isDiscordSignalNotification()) {
                discordService.sendSignalNotification(tradeSignalEntity);
            }
            if ((notificationChannel.equals(NotificationChannel.TELEGRAM) || notificationChannel.equals(NotificationChannel.ALL))
                    && appPropertiesUtil.isTelegramSignalNotification()) {
                telegramService.sendSignalNotification(tradeSignalEntity);
            }
        } catch (Exception ex) {
            logger.error("Messaging service exception {}", ex.getMessage());
        }
    }

    public void sendSold(NotificationChannel notificationChannel, PositionHistoryEntity positionHistoryEntity) {
        try {
            // Profits are reported leveraged; the original values are restored in finally
            if (positionHistoryEntity.getAutoLeverage()) {
                // Example: a profit of 2.5 with leverage 3 is reported as 7.5 and divided back to
                // 2.5 in finally; the order-book profit is scaled the same way.
                positionHistoryEntity.setProfit(positionHistoryEntity.getProfit() * positionHistoryEntity.getLeverage().doubleValue());
                positionHistoryEntity.setOrderbookProfit(
                        positionHistoryEntity.getOrderbookProfit() * positionHistoryEntity.getLeverage().doubleValue());
            }
            // Advanced notifications hand the position to PtnService and ignore
            // notificationChannel.
            if (appPropertiesUtil.isEnableAdvancedNotifications()) {
                ptnService.sendSellMessages(positionHistoryEntity);
            } else {
                if (notificationChannel.equals(NotificationChannel.DISCORD) || notificationChannel.equals(NotificationChannel.ALL)) {
                    discordService.sendSoldNotification(positionHistoryEntity);
                }
                if (notificationChannel.equals(NotificationChannel.TELEGRAM) || notificationChannel.equals(NotificationChannel.ALL)) {
                    telegramService.sendSoldNotification(positionHistoryEntity);
                }
            }
        } catch (Exception ex) {
            logger.error("Messaging service exception {}", ex.getMessage());
        } finally {
            // Runs even when a send throws, so the entity is left with its unscaled profits.
            // getAutoLeverage is read again here.
            if (positionHistoryEntity.getAutoLeverage()) {
                positionHistoryEntity.setProfit(positionHistoryEntity.getProfit() / positionHistoryEntity.getLeverage().doubleValue());
                positionHistoryEntity.setOrderbookProfit(
                        positionHistoryEntity.getOrderbookProfit() / positionHistoryEntity.getLeverage().doubleValue());
            }
        }
    }

    public void sendBought(NotificationChannel notificationChannel, PositionHistoryEntity positionHistoryEntity) {
        try {
            // Profits are reported leveraged; the original values are restored in finally
            if (positionHistoryEntity.getAutoLeverage()) {
                positionHistoryEntity.setProfit(positionHistoryEntity.getProfit() * positionHistoryEntity.getLeverage().doubleValue());
                positionHistoryEntity.setOrderbookProfit(
                        positionHistoryEntity.getOrderbookProfit() * positionHistoryEntity.getLeverage().doubleValue());
            }
            // Same routing as sendSold: in advanced mode PtnService alone gets the position.
            if (appPropertiesUtil.isEnableAdvancedNotifications()) {
                ptnService.sendBuyMessages(positionHistoryEntity);
            } else {
                if (notificationChannel.equals(NotificationChannel.DISCORD) || notificationChannel.equals(NotificationChannel.ALL)) {
                    // Discord's buy text reads cost, prices and buy count, not the scaled profits.
                    discordService.sendBuyNotification(positionHistoryEntity.getCurrencyPair(), positionHistoryEntity.getTotalCost(),
                            positionHistoryEntity.getCurrentPrice(), positionHistoryEntity.getAvgPrice(), positionHistoryEntity.getBoughtTimes());
                }
                if (notificationChannel.equals(NotificationChannel.TELEGRAM) || notificationChannel.equals(NotificationChannel.ALL)) {
                    telegramService.sendBuyNotification(positionHistoryEntity.getCurrencyPair(), positionHistoryEntity.getTotalCost(),
                            positionHistoryEntity.getCurrentPrice(), positionHistoryEntity.getAvgPrice(), positionHistoryEntity.getBoughtTimes());
                }
            }
        } catch (Exception ex) {
            logger.error("Messaging service exception {}", ex.getMessage());
        } finally {
            if (positionHistoryEntity.getAutoLeverage()) {
                positionHistoryEntity.setProfit(positionHistoryEntity.getProfit() / positionHistoryEntity.getLeverage().doubleValue());
                positionHistoryEntity.setOrderbookProfit(
                        positionHistoryEntity.getOrderbookProfit() / positionHistoryEntity.getLeverage().doubleValue());
            }
        }
    }

    public void sendToChannel(NotificationChannel notificationChannel, String message, Channel channel) {
        try {
            // Only Discord is handled; for TELEGRAM nothing is sent.
            if (notificationChannel.equals(NotificationChannel.DISCORD) || notificationChannel.equals(NotificationChannel.ALL)) {
                discordService.sendToChannel(message, channel);
            }
        } catch (Exception ex) {
            logger.error("Messaging service exception {}", ex.getMessage());
        }
    }

    public void sendMessage(NotificationChannel notificationChannel, String token, String chatId, String message) {
        // Sends without the site header.
        sendMessageTo(notificationChannel, token, chatId, message, false);
    }

    public void sendMessageTo(NotificationChannel notificationChannel, String token, String chatId, String message, boolean includeHeader) {
        try {
            if (includeHeader && StringUtils.isNotBlank(message)) {
                // A blank message stays blank, with no header added.
                message = getSiteHeader(false) + "\n" + message;
            }
            // Only DISCORD or TELEGRAM send anything here; ALL matches neither branch, so the call
            // does nothing.
            if (notificationChannel.equals(NotificationChannel.DISCORD)) {
                // For Discord the chat id serves as a channel name, matched ignoring case, and the
                // token is unused. An unknown name throws there and is logged below.
                discordService.sendToNamedChannel(message, chatId);
            }
            if (notificationChannel.equals(NotificationChannel.TELEGRAM)) {
                telegramService.sendMessage(token, chatId, message);
            }
        } catch (Exception ex) {
            logger.error("Messaging service exception {}", ex.getMessage());
        }
    }

    public void sendBatch(NotificationChannel notificationChannel, String[][] messages) {
        try {
            // Only Telegram takes batches; DISCORD on its own sends nothing.
            if (notificationChannel.equals(NotificationChannel.TELEGRAM) || notificationChannel.equals(NotificationChannel.ALL)) {
                telegramService.sendMessages(messages);
            }
        } catch (Exception ex) {
            logger.error("Messaging service exception {}", ex.getMessage());
        }
    }

    public void sendNotice(NotificationChannel notificationChannel, String message, boolean overrideSetup) {
        try {
            // No notice goes out at all when Util.getVersion() reports "0.0.0".
            if (Util.getVersion().equals("0.0.0")) {
                return;
            }
            // overrideSetup is passed on as force, which lets the notice through during initial
            // setup.
            String messageText = getSiteHeader(false) + "\n" + message;
            if (notificationChannel.equals(NotificationChannel.DISCORD) || notificationChannel.equals(NotificationChannel.ALL)) {
                discordService.sendNotification(messageText, overrideSetup);
            }
            if (notificationChannel.equals(NotificationChannel.TELEGRAM) || notificationChannel.equals(NotificationChannel.ALL)) {
                telegramService.sendNotification(messageText, overrideSetup);
            }
        } catch (Exception ex) {
            logger.error("Messaging service exception {}", ex.getMessage());
        }
    }

    public void sendStartupNotice(NotificationChannel notificationChannel) {
        try {
            // Both notices below are forced, so they go out during initial setup too; each
            // platform's own startup property still decides whether it gets one.
            String messageText = getSiteHeader(false) + "\n" + String.format(Locale.US, "EvmeRo Bot v%s started!", Util.getVersion());
            if (GlobalState.isInitialSetup()) {
                // These lines are joined with "\r\n", while the header is joined with "\n".
                messageText += "\r\n<b>Bot needs your attention - open the Web UI to complete setup</b>";
            }
            if (GlobalState.doSystemChange) {
                messageText += "\r\n<b>Bot needs your attention - login to approve system change</b>";
            }

            if ((notificationChannel.equals(NotificationChannel.DISCORD) || notificationChannel.equals(NotificationChannel.ALL)) && appPropertiesUtil.isDiscordStartupNotification()) {
                // Telegram gets the HTML tags as they are. Discord sends notices in a code block,
                // where markdown is not rendered, so both tags are dropped.
                discordService.sendNotification(messageText.replace("<b>", "").replace("</b>", ""), true);
            }
            if ((notificationChannel.equals(NotificationChannel.TELEGRAM) || notificationChannel.equals(NotificationChannel.ALL)) && appPropertiesUtil.isTelegramStartupNotification()) {
                telegramService.sendNotification(messageText, true);
            }
        } catch (Exception ex) {
            logger.error("Messaging service exception {}", ex.getMessage());
        }
    }

    public void sendShutdownNotice(NotificationChannel notificationChannel) {
        try {
            // The text has no <b> tags, so Discord and Telegram get the same text.
            String messageText = getSiteHeader(false) + "\n" + String.format(Locale.US, "EvmeRo Bot v%s shutting down!", Util.getVersion());
            if ((notificationChannel.equals(NotificationChannel.DISCORD) || notificationChannel.equals(NotificationChannel.ALL)) && appPropertiesUtil.isDiscordShutdownNotification()) {
                discordService.sendNotification(messageText, true);
            }
            if ((notificationChannel.equals(NotificationChannel.TELEGRAM) || notificationChannel.equals(NotificationChannel.ALL)) && appPropertiesUtil.isTelegramShutdownNotification()) {
                telegramService.sendNotification(messageText, true);
            }
        } catch (Exception ex) {
            logger.error("Messaging service exception {}", ex.getMessage());
        }
    }

    public Optional<String> testConnection(NotificationChannel notificationChannel, String token, String chatId) {
        try {
            // With ALL, only Discord is tested, because its branch returns first. A thrown
            // exception is logged and, like an unknown platform value, yields "Incorrect
            // platform".
            if (notificationChannel.equals(NotificationChannel.DISCORD) || notificationChannel.equals(NotificationChannel.ALL)) {
                return discordService.sendTestMessage(getSiteHeader(false) + "\n" + "Your discord is setup correctly", token, chatId);
            }
            if (notificationChannel.equals(NotificationChannel.TELEGRAM) || notificationChannel.equals(NotificationChannel.ALL)) {
                return telegramService.sendTestMessage(getSiteHeader(false) + "\n" + "Your telegram is setup correctly", token, chatId);
            }
        } catch (Exception ex) {
            logger.error("Messaging service exception {}", ex.getMessage());
        }
        return Optional.of("Incorrect platform");
    }

    /**
     * Unlike DiscordService's label, an EMPTY active exchange gives an empty header, and the
     * exchange's enum name is used. force plays the part of the test flag there; every call here
     * passes false, so during initial setup an unset site name is returned as it is.
     */
    private String getSiteHeader(boolean force) {
        String header = appPropertiesUtil.getSitename();
        if ((!GlobalState.isInitialSetup() || force) && (header == null || header.equals("-"))) {
            String market = EvmeRoService.getActiveMarket();
            // Example: exchange E with market "INVALID" gives the header "E " with a trailing
            // space.
            if (market.equalsIgnoreCase("INVALID")) {
                market = "";
            }
            header = (EvmeRoService.getActiveExchange().equals(Exchanges.EMPTY)) ? "" : EvmeRoService.getActiveExchange().name() + " " + market;
        }
        return header;
    }
}
