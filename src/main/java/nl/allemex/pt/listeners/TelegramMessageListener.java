/*
 * Handles Telegram command updates. For each update it finds the bot entry keyed by bot name plus
 * chat id and skips it when commands are off or advanced notifications are disabled. Otherwise it
 * sends the handler's reply back to that chat. A failure in one update is logged and the loop
 * continues.
 */
package nl.allemex.pt.listeners;

import com.pengrad.telegrambot.UpdatesListener;
import com.pengrad.telegrambot.model.Update;

import java.util.List;

import nl.allemex.pt.models.MessagingBot;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.services.social.PtnService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.types.NotificationChannel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TelegramMessageListener implements UpdatesListener {

    private static final Logger log = LogManager.getLogger(TelegramMessageListener.class);
    private String botName;
    private MessagingService messagingService;
    private PtnService ptnService;
    private AppPropertiesUtil appPropertiesUtil;

    public TelegramMessageListener(String botConfig, MessagingService messagingService, PtnService ptnService, AppPropertiesUtil appPropertiesUtil) {
        // Only the part before the first semicolon is kept as the bot name.
        this.botName = botConfig.split(";")[0];
        this.messagingService = messagingService;
        this.ptnService = ptnService;
        this.appPropertiesUtil = appPropertiesUtil;
    }

    @Override
    public int process(List<Update> updates) {
        for (Update update : updates) {
            try {

                String chatId = String.valueOf(update.message().chat().id());
                // The key is the name followed by the chat id, so bot and 12345 give bot12345.
                MessagingBot messagingBot = appPropertiesUtil.getTelegramBots().get(botName + chatId);

                if (!appPropertiesUtil.isEnableAdvancedNotifications() || messagingBot == null || !messagingBot.isCommandsEnabled()) {
                    continue;
                }

                // Telegram commands pass no channel, and the reply goes out without the emptiness
                // check used by the Discord listener.
                String message = ptnService.handleCommand(update.message().text(), PtnService.Platform.TELEGRAM, null);
                messagingService.sendMessageTo(NotificationChannel.TELEGRAM, botName, chatId, message, true);
            } catch (Exception e) {
                e.printStackTrace();
                log.error("Something went wrong when trying to send telegram message");
            }
        }

        // confirm all updates
        return UpdatesListener.CONFIRMED_UPDATES_ALL;

    }

}
