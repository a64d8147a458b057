package nl.allemex.pt.services.social;

import com.pengrad.telegrambot.TelegramBot;
import com.pengrad.telegrambot.model.request.Keyboard;
import com.pengrad.telegrambot.model.request.ParseMode;
import com.pengrad.telegrambot.model.request.ReplyKeyboardMarkup;
import com.pengrad.telegrambot.request.GetUpdates;
import com.pengrad.telegrambot.request.SendMessage;
import com.pengrad.telegrambot.response.SendResponse;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.TradeSignalEntity;
import nl.allemex.pt.listeners.TelegramMessageListener;
import nl.allemex.pt.models.MessagingBot;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.DisplayThrottle;
import nl.allemex.pt.utils.GlobalState;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Keeps one Bot API client per configured bot token. Messages are sent as HTML to the chat of every
 * configured bot; commands arrive by long polling and go to one TelegramMessageListener per token.
 */
@Component
class TelegramService {

    private static final Logger logger = LogManager.getLogger(TelegramService.class);

    private static final int LONG_POLL_SECONDS = 25;

    private Map<String, TelegramBot> bots = new ConcurrentHashMap<>();
    private MessagingService messagingService;
    private PtnService ptnService;

    @Value("${telegram.api_url:https://api.telegram.org/bot}")
    private String apiUrl;

    /**
     * Holds the texts of the buy, sold and signal notices, which are the same on both.
     */
    @Autowired
    private DiscordService discordService;

    @Autowired
    private AppPropertiesUtil appProperties;

    /**
     * Also the reload entry point: the old clients stop polling, and listeners registered before are
     * attached to the new ones.
     */
    @PostConstruct
    public void setup() {
        for (TelegramBot bot : bots.values()) {
            bot.removeGetUpdatesListener();
            bot.shutdown();
        }
        bots.clear();
        for (MessagingBot bot : appProperties.getTelegramBots().values()) {
            bots.computeIfAbsent(bot.getToken(), this::createBot);
        }
        if (messagingService != null) {
            registerListeners(messagingService, ptnService);
        }
    }

    public void registerListeners(MessagingService messagingService, PtnService ptnService) {
        this.messagingService = messagingService;
        this.ptnService = ptnService;
        for (Map.Entry<String, TelegramBot> entry : bots.entrySet()) {
            entry.getValue().setUpdatesListener(new TelegramMessageListener(entry.getKey(), messagingService, ptnService, appProperties),
                    e -> DisplayThrottle.tryNotifyLogged("TELEGRAMUPDATES", "Telegram updates failed: " + e.getMessage(), 5, logger),
                    new GetUpdates().timeout(LONG_POLL_SECONDS));
        }
    }

    public void sendNotification(String message, boolean force) {
        dispatchMessage(message, force);
    }

    /**
     * Telegram refuses an empty text, so a blank message is not sent.
     */
    public void sendMessage(String token, String chatId, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        send(bots.computeIfAbsent(token, this::createBot), chatId, message, null);
    }

    /**
     * Sends the rows as a reply keyboard to every configured chat, with the items as its text.
     */
    public void sendMessages(String[][] messages) {
        if (messages.length == 0) {
            return;
        }
        String text = Arrays.stream(messages).flatMap(Arrays::stream).collect(Collectors.joining(","));
        String[][] buttons = Arrays.stream(messages).map(row -> StringUtils.stripAll(row)).toArray(String[][]::new);
        broadcast(text, new ReplyKeyboardMarkup(buttons).resizeKeyboard(true));
    }

    /**
     * Uses a separate client with the given credentials. An empty result means Telegram took the
     * message; otherwise it holds the reason it was refused.
     */
    public Optional<String> sendTestMessage(String message, String token, String chatId) {
        TelegramBot bot = createBot(token);
        try {
            send(bot, chatId, message, null);
        } catch (Exception ex) {
            return Optional.of(ex.getMessage());
        } finally {
            bot.shutdown();
        }
        return Optional.empty();
    }

    public void sendBuyNotification(String currencyPair, double totalCost, double currentPrice, double avgPrice, int boughtTimes) {
        dispatchMessage(discordService.buyMessage(currencyPair, totalCost, currentPrice, avgPrice, boughtTimes), false);
    }

    public void sendSoldNotification(PositionHistoryEntity positionHistoryEntity) {
        dispatchMessage(discordService.soldMessage(positionHistoryEntity), false);
    }

    public void sendSignalNotification(TradeSignalEntity tradeSignal) {
        dispatchMessage(discordService.signalMessage(tradeSignal), false);
    }

    /**
     * During initial setup, messages are dropped unless forced.
     */
    private void dispatchMessage(String message, boolean force) {
        if (GlobalState.isInitialSetup() && !force) {
            return;
        }
        broadcast(EvmeRoService.isTestMode() ? "<b>TEST MODE</b>\n" + message : message, null);
    }

    /**
     * Each chat is tried on its own, so one refusal does not stop the others.
     */
    private void broadcast(String text, Keyboard keyboard) {
        for (MessagingBot bot : appProperties.getTelegramBots().values()) {
            try {
                send(bots.computeIfAbsent(bot.getToken(), this::createBot), bot.getChatId(), text, keyboard);
            } catch (Exception e) {
                logger.error("Telegram error, message: {}", e.getMessage());
            }
        }
    }

    private void send(TelegramBot bot, String chatId, String text, Keyboard keyboard) {
        SendMessage request = new SendMessage(StringUtils.trim(chatId), text).parseMode(ParseMode.HTML);
        if (keyboard != null) {
            request.replyMarkup(keyboard);
        }
        SendResponse response = bot.execute(request);
        if (!response.isOk()) {
            throw new RuntimeException("Telegram refused the message: " + response.description());
        }
    }

    private TelegramBot createBot(String token) {
        return new TelegramBot.Builder(token).apiUrl(apiUrl).build();
    }
}
