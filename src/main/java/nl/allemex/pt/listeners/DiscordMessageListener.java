/*
 * Answers Discord chat commands. For each message it checks that advanced notifications are on,
 * the author is not a bot, the text contains a slash, the channel matches and the bot has commands
 * enabled. It then passes the text to the command handler and posts any non-empty reply to the
 * same channel.
 */
package nl.allemex.pt.listeners;

import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageChannel;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import nl.allemex.pt.models.MessagingBot;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.services.social.PtnService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.types.NotificationChannel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class DiscordMessageListener extends ListenerAdapter {
    private static final Logger log = LogManager.getLogger(DiscordMessageListener.class);

    /**
     * Either a bot name or name;channel, where the part after the first semicolon limits which
     * channel is served.
     */
    private String botConfig;
    private MessagingService messagingService;
    private PtnService ptnService;
    private AppPropertiesUtil appPropertiesUtil;

    @Autowired
    public DiscordMessageListener(String botConfig, MessagingService messagingService, PtnService ptnService, AppPropertiesUtil appPropertiesUtil) {
        this.botConfig = botConfig;
        this.messagingService = messagingService;
        this.ptnService = ptnService;
        this.appPropertiesUtil = appPropertiesUtil;
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        User author = event.getAuthor();
        Message message = event.getMessage();
        MessageChannel channel = event.getChannel();
        String msg = message.getContentStripped();
        boolean bot = author.isBot();

        // Messages from bots, including this bot's own replies, are never handled.
        if (appPropertiesUtil.isEnableAdvancedNotifications() && !bot && msg.length() > 0 && msg.contains("/")) {
            // Channel names compare case-insensitively; with no channel part, every channel is
            // served.
            if (botConfig.split(";").length > 1) {
                String channelName = botConfig.split(";")[1];
                if (!channel.getName().equalsIgnoreCase(channelName)) {
                    return;
                }
            }

            // The lookup key is botConfig with all semicolons removed, so bot;alerts becomes
            // botalerts.
            MessagingBot messagingBot = appPropertiesUtil.getDiscordBots().get(botConfig.replace(";", ""));
            
            if (messagingBot == null || !messagingBot.isCommandsEnabled()) {
                return;
            }

            String result = ptnService.handleCommand(msg, PtnService.Platform.DISCORD, channel);
            if (result.length() > 0) {
                messagingService.sendToChannel(NotificationChannel.DISCORD, result, channel);
            }
        }
    }

}
