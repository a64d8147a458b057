package nl.allemex.pt.services.social;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.evmero.data.core.Exchanges;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import nl.allemex.pt.entities.TradeSignalEntity;
import nl.allemex.pt.models.MessagingBot;
import nl.allemex.pt.services.DataService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.NotificationChannel;
import nl.allemex.pt.utils.types.OrderSource;
import nl.allemex.pt.utils.types.TradeAction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import standin.discord.DiscordStandIn;

/**
 * MessagingService with the real DiscordService, PtnService and command listener against the Discord stand-in.
 */
class DiscordMessagingTest {

    private static final String TOKEN = "stand-in-bot-token";

    private DiscordStandIn standIn;
    private final Map<String, MessagingBot> bots = new HashMap<>();
    private final AppPropertiesUtil appProperties = mock(AppPropertiesUtil.class);
    private final DataService dataService = mock(DataService.class);
    private final Util util = mock(Util.class);
    private final DiscordService discordService = new DiscordService();
    private final MessagingService messagingService = new MessagingService();
    private final PtnService ptnService = new PtnService(mock(EvmeRoService.class), null);

    @BeforeEach
    void setUp() throws Exception {
        standIn = new DiscordStandIn(0, List.of(TOKEN), List.of("general", "alerts", "signals"));
        standIn.start();
        MessagingBot bot = new MessagingBot(TOKEN, "alerts");
        bot.setCommandsEnabled(true);
        bots.put(TOKEN + "alerts", bot);
        when(appProperties.getDiscordBots()).thenReturn(bots);
        when(appProperties.getDiscordSignalNotificationChannel()).thenReturn("signals");
        when(appProperties.getSitename()).thenReturn("Desk");
        when(appProperties.isDiscordStartupNotification()).thenReturn(true);
        when(appProperties.isDiscordSignalNotification()).thenReturn(true);
        when(appProperties.isEnableAdvancedNotifications()).thenReturn(true);
        when(dataService.getMiscData()).thenReturn(JsonParser.parseString("{\"realBalance\":120.5,\"market\":\"USDT\"}").getAsJsonObject());
        when(dataService.getStats()).thenReturn(JsonParser.parseString("{\"basic\":{\"totalProfitToday\":1.5,\"totalSalesToday\":2}}").getAsJsonObject());

        ReflectionTestUtils.setField(discordService, "apiUrl", "http://127.0.0.1:" + standIn.getPort() + "/api/v10/");
        ReflectionTestUtils.setField(discordService, "appProperties", appProperties);
        ReflectionTestUtils.setField(discordService, "util", util);
        discordService.setup();

        ReflectionTestUtils.setField(ptnService, "dataService", dataService);
        ReflectionTestUtils.setField(ptnService, "util", util);
        TelegramMessagingTest.joinMessaging(messagingService, ptnService, mock(TelegramService.class), discordService, appProperties);
        await(() -> !discordService.getChannels().isEmpty());
    }

    @AfterEach
    void tearDown() {
        bots.clear();
        discordService.setup();
        standIn.stop();
    }

    @Test
    void startupNoticeReachesTheChatChannel() throws Exception {
        messagingService.sendStartupNotice(NotificationChannel.DISCORD);

        List<DiscordStandIn.Sent> sent = awaitSent(1);
        assertThat(sent).hasSize(1);
        assertThat(sent.get(0).channel()).isEqualTo("alerts");
        assertThat(sent.get(0).text()).contains("Desk\nEvmeRo Bot v" + Util.getVersion() + " started!");
    }

    @Test
    void signalNoticeReachesTheSignalChannel() throws Exception {
        GlobalState.doLicenseSetup = GlobalState.doExchangeSetup = GlobalState.doApiKeySetup = GlobalState.doConfigSetup = false;
        Exchanges exchangeBefore = GlobalState.exchange;
        String separatorBefore = GlobalState.separator;
        GlobalState.exchange = Exchanges.BINANCE;
        GlobalState.separator = "%c-%b";
        await(() -> ReflectionTestUtils.getField(discordService, "signalChannel") != null);
        TradeSignalEntity signal = new TradeSignalEntity();
        signal.setId("desk-1");
        signal.setCurrencyPair("BTC-USDT");
        signal.setType(TradeAction.BUY);
        signal.setMode(OrderSource.DIRECT);
        signal.setExchange("BINANCE");

        try {
            messagingService.sendSignal(NotificationChannel.DISCORD, signal);
        } finally {
            GlobalState.exchange = exchangeBefore;
            GlobalState.separator = separatorBefore;
        }

        List<DiscordStandIn.Sent> sent = awaitSent(1);
        assertThat(sent).hasSize(1);
        assertThat(sent.get(0).channel()).isEqualTo("signals");
        assertThat(sent.get(0).text()).contains("New signal from: desk", "Currency pair: BTC-USDT", "Type: BUY");
    }

    @Test
    void testButtonSendsWithAGoodTokenAndReturnsTheRefusalOfAnUnknownOne() throws Exception {
        assertThat(messagingService.testConnection(NotificationChannel.DISCORD, "unknown-token", "alerts"))
                .contains("The provided token is invalid!");
        assertThat(messagingService.testConnection(NotificationChannel.DISCORD, TOKEN, "alerts")).isEqualTo(Optional.empty());

        List<DiscordStandIn.Sent> sent = awaitSent(1);
        assertThat(sent).containsExactly(new DiscordStandIn.Sent("alerts", "Desk\nYour discord is setup correctly"));
    }

    @Test
    void commandsInTheChatChannelAreAnsweredAlsoAfterAReload() throws Exception {
        messagingService.setup();
        standIn.userWrites("alerts", "/today");
        assertThat(awaitSent(1)).hasSize(1);

        messagingService.reload();
        await(() -> !discordService.getChannels().isEmpty());
        standIn.userWrites("alerts", "/today");

        List<DiscordStandIn.Sent> sent = awaitSent(2);
        assertThat(sent).hasSize(2).allMatch(message -> message.channel().equals("alerts"));
        assertThat(sent).allMatch(message -> message.text().startsWith("**Today's stats for Desk**\n**Profit:** 1.50000000 USDT"));
    }

    @Test
    void commandsInAnotherChannelOfTheBotAreNotAnswered() throws Exception {
        messagingService.setup();
        standIn.userWrites("general", "/today");
        standIn.userWrites("alerts", "/help");

        List<DiscordStandIn.Sent> sent = awaitSent(1);
        assertThat(sent).hasSize(1);
        assertThat(sent.get(0).channel()).isEqualTo("alerts");
        assertThat(sent.get(0).text()).startsWith("Available commands are: /update");
    }

    private List<DiscordStandIn.Sent> awaitSent(int count) throws InterruptedException {
        await(() -> standIn.sent(TOKEN).size() >= count);
        Thread.sleep(300);
        return standIn.sent(TOKEN);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }
}
