package nl.allemex.pt.services.social;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import nl.allemex.pt.models.MessagingBot;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.NotificationChannel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.springframework.test.util.ReflectionTestUtils;

import standin.telegram.TelegramBotApiStandIn;

/**
 * MessagingService with the real TelegramService and PtnService against the Telegram Bot API stand-in.
 */
class TelegramMessagingTest {

    private static final String TOKEN = "1001:test-token";

    private TelegramBotApiStandIn standIn;
    private final Map<String, MessagingBot> bots = new HashMap<>();
    private final AppPropertiesUtil appProperties = mock(AppPropertiesUtil.class);
    private final TelegramService telegramService = new TelegramService();
    private final MessagingService messagingService = new MessagingService();
    private final DiscordService discordService = mock(DiscordService.class);
    private final PtnService ptnService = new PtnService(null, null);

    @BeforeEach
    void setUp() throws Exception {
        standIn = new TelegramBotApiStandIn(0, Set.of(42L));
        standIn.start();
        MessagingBot bot = new MessagingBot(TOKEN, "42");
        bot.setCommandsEnabled(true);
        bots.put(TOKEN + "42", bot);
        when(appProperties.getTelegramBots()).thenReturn(bots);
        when(appProperties.getSitename()).thenReturn("Desk");
        when(appProperties.isTelegramStartupNotification()).thenReturn(true);
        when(appProperties.isEnableAdvancedNotifications()).thenReturn(true);

        ReflectionTestUtils.setField(telegramService, "apiUrl", "http://127.0.0.1:" + standIn.getPort() + "/bot");
        ReflectionTestUtils.setField(telegramService, "appProperties", appProperties);
        telegramService.setup();

        joinMessaging(messagingService, ptnService, telegramService, discordService, appProperties);
    }

    /**
     * Joins MessagingService and PtnService to each other and to the two platforms' services, as Spring does.
     */
    static void joinMessaging(MessagingService messagingService, PtnService ptnService, TelegramService telegramService,
            DiscordService discordService, AppPropertiesUtil appProperties) {
        ReflectionTestUtils.setField(ptnService, "messagingService", messagingService);
        ReflectionTestUtils.setField(ptnService, "appPropertiesUtil", appProperties);
        ReflectionTestUtils.setField(messagingService, "telegramService", telegramService);
        ReflectionTestUtils.setField(messagingService, "discordService", discordService);
        ReflectionTestUtils.setField(messagingService, "ptnService", ptnService);
        ReflectionTestUtils.setField(messagingService, "appPropertiesUtil", appProperties);
    }

    @AfterEach
    void tearDown() {
        bots.clear();
        telegramService.setup();
        standIn.stop();
    }

    @Test
    void startupNoticeReachesTheChat() {
        messagingService.sendStartupNotice(NotificationChannel.TELEGRAM);

        List<TelegramBotApiStandIn.Sent> sent = standIn.sent(TOKEN);
        assertThat(sent).hasSize(1);
        assertThat(sent.get(0).chatId()).isEqualTo(42L);
        assertThat(sent.get(0).text()).startsWith("Desk\nEvmeRo Bot v" + Util.getVersion() + " started!");
    }

    @Test
    void commandsFromARegisteredChatAreAnswered() throws Exception {
        messagingService.setup();
        // chat 7 has no bot entry, so its command is ignored
        standIn.queueMessage(TOKEN, 7, "/help");
        standIn.queueMessage(TOKEN, 42, "/update");
        standIn.queueMessage(TOKEN, 42, "/help");

        List<TelegramBotApiStandIn.Sent> sent = awaitSent(2);
        // "/update" answers with a keyboard only: its empty reply text is not sent
        assertThat(sent).hasSize(2).allMatch(message -> message.chatId() == 42L);
        assertThat(sent.get(0).replyMarkup()).contains("\"text\":\"/today\"", "\"text\":\"/yesterday\"", "\"text\":\"/last\"");
        assertThat(sent.get(1).text()).startsWith("Desk\nAvailable commands are: /update");
    }

    @Test
    void aSettingsReloadJoinsTheDiscordCommandListenersToTheNewSessions() {
        messagingService.reload();

        InOrder order = inOrder(discordService);
        order.verify(discordService).setup();
        order.verify(discordService).registerListeners(messagingService, ptnService);
    }

    @Test
    void unknownChatIsRefused() {
        Optional<String> result = messagingService.testConnection(NotificationChannel.TELEGRAM, TOKEN, "99");

        assertThat(result).contains("Telegram refused the message: Bad Request: chat not found");
        assertThat(standIn.sent(TOKEN)).isEmpty();
    }

    private List<TelegramBotApiStandIn.Sent> awaitSent(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (standIn.sent(TOKEN).size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        return standIn.sent(TOKEN);
    }
}
