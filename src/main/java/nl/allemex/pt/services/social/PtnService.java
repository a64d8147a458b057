/*
 * Turns trading events, stored statistics and the application error log into chat messages for the
 * configured Discord and Telegram bots, and answers the bots' slash commands. A scheduled check
 * reads the error log each minute, takes the newest error line written after the last info line,
 * and forwards it once to the bots whose filters allow it. Fields shared across runs remember
 * recent errors so repeats are not resent. Buy and sell history entities are flattened into a
 * key-to-text map and poured into each bot's template by fillPlaceholders, after which commas
 * become newlines. Commands build stats and position reports the same way, and refreshSettings
 * publishes a per-bot settings snapshot with tokens and channel ids left empty.
 */
package nl.allemex.pt.services.social;

import com.google.gson.reflect.TypeToken;
import com.evmero.data.dto.generic.Ticker;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import net.dv8tion.jda.api.entities.Channel;

import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.models.DataServiceData;
import nl.allemex.pt.models.MessagingBot;
import nl.allemex.pt.models.PtnMessageFormats;
import nl.allemex.pt.models.PtnSettingsData;
import nl.allemex.pt.models.StatsData;
import nl.allemex.pt.services.DataService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.DisplayThrottle;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.HistoryType;
import nl.allemex.pt.utils.types.NotificationChannel;
import nl.allemex.pt.utils.types.PairCategory;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Spring singleton, so lastErrorHash and recentErrors keep their values from one scheduled run to
 * the next for the life of the application.
 */
@Component
public class PtnService {

    private static final Logger log = LogManager.getLogger(PtnService.class);

    private EvmeRoService evmeRoService;

    private RepositoryService repositoryService;

    private @Lazy @Autowired DataService dataService;

    private @Autowired MessagingService messagingService;

    private @Autowired AppPropertiesUtil appPropertiesUtil;

    /**
     * Pattern y-M-d does not zero-pad month or day; set to the JVM default time zone in the
     * constructor.
     */
    private DateFormat dateFormat;

    /**
     * Hash of the text after "ERROR " in the last forwarded error line; checked together with
     * recentErrors so the same error is not sent twice in a row.
     */
    private int lastErrorHash;

    private Date startedAt;

    /**
     * Holds at most four forwarded error texts; adding a fifth evicts the oldest, so an error that
     * comes back after four newer ones is sent again.
     */
    private Queue<String> recentErrors;

    /**
     * Built by refreshSettings and replaced as a whole, so getSettings callers never see a
     * half-filled object.
     */
    private PtnSettingsData settings;

    private @Autowired Util util;

    @Autowired
    public PtnService(EvmeRoService evmeRoService, RepositoryService repositoryService)
    {
        this.evmeRoService = evmeRoService;
        this.repositoryService = repositoryService;
        this.dateFormat = new SimpleDateFormat("y-M-d HH:mm:ss");
        this.dateFormat.setTimeZone(TimeZone.getDefault());
        // Capacity 4 bounds the duplicate check in sendErrorAlerts.
        this.recentErrors = new CircularFifoQueue<>(4);
        // Captures the moment this bean was constructed.
        this.startedAt = Calendar.getInstance().getTime();
    }

    @PostConstruct
    public void postConstruct()
    {
        // Builds the settings snapshot once all @Autowired fields, including appPropertiesUtil,
        // have been injected; the constructor runs too early for that.
        refreshSettings();
    }

    /**
     * First run 15 seconds after startup, then 60 seconds after each run finishes, since
     * fixedDelay counts from the end of the previous run.
     */
    @Scheduled(initialDelay = 15 * 1000, fixedDelay = 60 * 1000)
    private void scheduledChecks()
    {
        // check enabled
        if (!appPropertiesUtil.isEnableAdvancedNotifications()) {
            return;
        }

        // skip development builds
        if (!Util.getVersion().equals("0.0.0")) {
            sendErrorAlerts();
        }
    }

    /**
     * Finds at most one new error line per call and sends it, under a "Latest errors:" header, to
     * each enabled bot whose comma-separated filter does not match it.
     */
    private void sendErrorAlerts()
    {
        List<String> logLines = new ArrayList<>();
        try {
            // The error log is a JSON array of strings; if reading fails the list stays empty, the
            // loop below does nothing and no message is sent.
            logLines = GsonProvider.getGson().fromJson(dataService.getErrorLog(), new TypeToken<List<String>>() {}.getType());
        } catch (IOException ex) {
            log.error("Problem reading log file", ex);
        }

        List<String> discordErrorMessages = new ArrayList<>();
        List<String> telegramErrorMessages = new ArrayList<>();
        // Walks from the newest line backwards.
        for (int i = logLines.size()-1; i >= 0; i--) {
            String line = logLines.get(i);

            // An info line marks a boundary: errors written before it are never considered.
            if (line.contains("PT INFO")) {
                break;
            }

            // Non-error lines are skipped, so the first error line met going backwards is the
            // newest one.
            if (!line.contains(" ERROR")) {
                continue;
            }

            try {
                // Only the text after "ERROR " is compared, so the same message logged again with
                // a different prefix counts as a duplicate. A line whose " ERROR" marker has
                // nothing after it throws here and is reported through the throttle below.
                if (line.split("ERROR ")[1].hashCode() != lastErrorHash && !recentErrors.contains(line.split("ERROR ")[1])) {
                    for (MessagingBot discordBot: appPropertiesUtil.getDiscordBots().values()) {
                        if (!discordBot.isErrorMessagesEnabled()) {
                            continue;
                        }

                        // lines matching the filter are not sent
                        if (matchesFilter(line, discordBot.getErrorMessagesFilter())) {
                            continue;
                        }

                        // The line is added once for every bot that accepts it, so the list can
                        // hold copies; distinct() removes them before sending.
                        discordErrorMessages.add(line);
                    }

                    for (MessagingBot telegramBot: appPropertiesUtil.getTelegramBots().values()) {
                        if (!telegramBot.isErrorMessagesEnabled()) {
                            continue;
                        }

                        // lines matching the filter are not sent
                        if (matchesFilter(line, telegramBot.getErrorMessagesFilter())) {
                            continue;
                        }

                        telegramErrorMessages.add(line);
                    }

                    // Both dedup records are updated only when the line passed the check, whether
                    // or not any bot accepted it.
                    recentErrors.add(line.split("ERROR ")[1]);
                    lastErrorHash = line.split("ERROR ")[1].hashCode();
                }
            } catch (Exception ex) {
                // The throttle key groups repeated failures so that they do not flood the log.
                DisplayThrottle.tryNotifyLogged("PTNERRORPROCESS", "Problem processing log file" + ExceptionUtils.getStackTrace(ex), 5, log);
            }

            // abort after processing one line

            break;
        }

        // check for messages to send
        if (discordErrorMessages.size() > 0) {
            for (MessagingBot discordBot: appPropertiesUtil.getDiscordBots().values()) {
                if (!discordBot.isErrorMessagesEnabled()) {
                    continue;
                }
                // The shared list holds lines accepted by any bot, so each bot filters again with
                // its own filter before anything is sent.
                List<String> lines = discordErrorMessages.stream().filter(l -> !matchesFilter(l, discordBot.getErrorMessagesFilter())).distinct().collect(Collectors.toList());
                if (lines.isEmpty()) {
                    continue;
                }
                // Example: one accepted line gives "Latest errors:\n" followed by that line.
                lines.add(0, "Latest errors:");
                String message = String.join("\n", lines);

                messagingService.sendMessageTo(NotificationChannel.DISCORD, discordBot.getToken(), discordBot.getChatId(), message, true);
            }
        }

        if (telegramErrorMessages.size() > 0) {
            for (MessagingBot telegramBot: appPropertiesUtil.getTelegramBots().values()) {
                if (!telegramBot.isErrorMessagesEnabled()) {
                    continue;
                }
                List<String> lines = telegramErrorMessages.stream().filter(l -> !matchesFilter(l, telegramBot.getErrorMessagesFilter())).distinct().collect(Collectors.toList());
                if (lines.isEmpty()) {
                    continue;
                }
                lines.add(0, "Latest errors:");
                String message = String.join("\n", lines);

                messagingService.sendMessageTo(NotificationChannel.TELEGRAM, telegramBot.getToken(), telegramBot.getChatId(), message, true);
            }
        }
    }

    /**
     * Splits the filter on commas and reports whether the text contains any of the pieces.
     * Example: filter "timeout,,rate limit" gives ["timeout", "rate limit"], so a line containing
     * "timeout" matches.
     */
    private boolean matchesFilter(String text, String filter) {
        ArrayList<String> filters = new ArrayList<>(Arrays.asList(filter.split(",")));
        // Drops the empty pieces left by a blank filter or doubled commas; otherwise contains("")
        // would be true for every text and would block all lines.
        filters.removeAll(Arrays.asList("", null));
        return filters.parallelStream().anyMatch(text::contains);
    }

    /**
     * Chooses the template and delivery path in the stats, report and menu methods.
     */
    public enum Platform {
        TELEGRAM, DISCORD
    }

    /**
     * Up to eight decimals with trailing zeros dropped and a dot separator; 0.000123 prints as
     * "0.000123" and 2.0 as "2".
     */
    private static DecimalFormat priceFormat = new DecimalFormat("0.########", DecimalFormatSymbols.getInstance( Locale.US));
    /**
     * Always two decimals, so 5 prints as "5.00".
     */
    private static DecimalFormat percentFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance( Locale.US));
    private static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    /**
     * Fills each bot's sell template from a closed position and sends it; bots with a blank sell
     * template send nothing here, even though refreshSettings reports a default format for them.
     */
    public void sendSellMessages(PositionHistoryEntity position) {
        StringBuilder strategiesList = new StringBuilder("[");
        for (StrategyDataEntity strategyData: position.getSellStrategies()) {
            // Formula-type strategies show their formula, and only when it is non-blank; other
            // strategies show their name.
            if (strategyData.getName().contains("FORMULA") || strategyData.getName().contains("STATS") || strategyData.getName().contains("DYN-") || strategyData.getName().contains("ACTIVE-CONFIG")) {
                if (StringUtils.isNotBlank(strategyData.getFormula())) {
                    // Angle brackets are escaped while the text is built; the Discord path turns
                    // them back afterwards.
                    String escapedFormula = strategyData.getFormula().replace("<","&lt;").replace(">", "&gt;");
                    strategiesList.append("FORMULA - ").append(escapedFormula).append(", ");
                }
            } else {
                // "#" stands in for a comma so that, after the comma-to-newline step, names stay
                // on one line: "[A# B]" becomes "[A, B]".
                strategiesList.append(strategyData.getName()).append("# ");
            }
        }

        // Trims the last two-character separator and closes the bracket; when nothing was added
        // the length is 1 and the result is "[]".
        if (strategiesList.length() > 2) {
            strategiesList = new StringBuilder(strategiesList.substring(0, strategiesList.length() - 2) +"]");
        } else {
            strategiesList.append("]");
        }

        Map<String, String> data = new HashMap<>();
        data.put("market", position.getCurrencyPair());
        if (position.getBoughtTimes() == 0) {
            // An empty count lets a template part like "({dcaCount})" collapse to "()", which is
            // removed during formatting.
            data.put("dcaCount", "");
        } else {
            data.put("dcaCount", Integer.toString(position.getBoughtTimes()));
        }
        data.put("instanceName", appPropertiesUtil.getSitename());
        data.put("strategies", strategiesList.toString());
        OffsetDateTime boughtDate = position.getFirstBoughtDate().atOffset(ZoneOffset.UTC);
        // The stored date is treated as UTC and shifted by the configured offset in seconds; with
        // an offset of 3600, 12:00 UTC shows as 13:00.
        boughtDate = boughtDate.withOffsetSameInstant(ZoneOffset.ofTotalSeconds(util.getTimeZoneOffset()));
        data.put("boughtDate", boughtDate.format(dateTimeFormatter));
        data.put("quantity", Double.toString(position.getSoldAmount()));
        data.put("rate", priceFormat.format(position.getCurrentPrice()) + " " + position.getBase());
        data.put("total", priceFormat.format(position.getTotalCost()) + " " + position.getBase());
        data.put("avgCost", priceFormat.format(position.getAvgPrice()) + " " + position.getBase());
        // Profit in the base coin times its USD price times the fiat rate; 0.001 at a price of
        // 30000 with rate 1 gives "30.00". "dollar" and "fiat" hold the same value.
        data.put("dollar", appPropertiesUtil.getCurrency() + " " + percentFormat.format(position.getProfitBTC()  * getActiveMarketPrice() * GlobalState.fiatExchangeRate));
        data.put("fiat", appPropertiesUtil.getCurrency() + " " + percentFormat.format(position.getProfitBTC()  * getActiveMarketPrice() * GlobalState.fiatExchangeRate));
        data.put("profit", priceFormat.format(position.getProfitBTC()) + " " + position.getBase());
        // The order book profit is used when it is non-zero; otherwise the plain profit is shown.
        data.put("percentage", percentFormat.format(position.getOrderbookProfit() != 0 ? position.getOrderbookProfit() : position.getProfit()) + "%");

        for (MessagingBot discordBot: appPropertiesUtil.getDiscordBots().values()) {
            if (StringUtils.isBlank(discordBot.getSellMessage())) {
                continue;
            }

            // turn separators into newlines and restore escaped characters
            String message = fillPlaceholders(discordBot.getSellMessage(), data).replace(",", "\n").replace("()", "").replace("#", ",");
            // Restores the characters escaped in the strategy list once the separators have been
            // replaced.
            message = message.replace("&gt;", ">").replace("&lt;", "<");
            // check if message is enabled

            if (discordBot.isSellMessageEnabled()) {
                messagingService.sendMessage(NotificationChannel.DISCORD, discordBot.getToken(), discordBot.getChatId(), message);
            }
        }

        // Unlike Discord, Telegram messages keep the &lt; and &gt; forms.
        for (MessagingBot telegramBot: appPropertiesUtil.getTelegramBots().values()) {
            if (StringUtils.isBlank(telegramBot.getSellMessage())) {
                continue;
            }
            // turn separators into newlines
            String message = fillPlaceholders(telegramBot.getSellMessage(), data).replace(",", "\n").replace("()", "").replace("#", ",");

            // check if message is enabled

            if (telegramBot.isSellMessageEnabled()) {
                messagingService.sendMessage(NotificationChannel.TELEGRAM, telegramBot.getToken(), telegramBot.getChatId(), message);
            }
        }
    }

    /**
     * Fills each bot's buy template from a new or extra purchase and sends it to every bot with a
     * non-blank template and buying messages enabled.
     */
    public void sendBuyMessages(PositionHistoryEntity position) {
        Map<String, String> data = new HashMap<>();

        StringBuilder strategiesList = new StringBuilder("[");
        for (StrategyDataEntity strategyData: position.getBuyStrategies()) {
            // ACTIVE-CONFIG is not in this check, so such strategies are listed by name.
            if (strategyData.getName().contains("FORMULA") || strategyData.getName().contains("STATS") || strategyData.getName().contains("DYN-")) {
                if (StringUtils.isNotBlank(strategyData.getFormula())) {
                    String escapedFormula = strategyData.getFormula().replace("<","&lt;").replace(">", "&gt;");
                    strategiesList.append("FORMULA - ").append(escapedFormula).append(", ");
                }
            } else {
                // Plain ", " separators become newlines later, so every buy strategy ends up on
                // its own line.
                strategiesList.append(strategyData.getName()).append(", ");
            }
        }

        if (strategiesList.length() > 2) {
            strategiesList = new StringBuilder(strategiesList.substring(0, strategiesList.length() - 2) +"]");
        } else {
            strategiesList.append("]");
        }

        data.put("market", position.getCurrencyPair());
        if (position.getBoughtTimes() == 0) {
            data.put("dcaCount", "");
            // A first purchase has no average yet, so the current price is shown as the average
            // cost.
            data.put("avgCost", priceFormat.format(position.getCurrentPrice()) + " " + position.getBase());
        } else {
            data.put("dcaCount", Integer.toString(position.getBoughtTimes()));
            data.put("avgCost", priceFormat.format(position.getAvgPrice()) + " " + position.getBase());
        }
        data.put("instanceName", appPropertiesUtil.getSitename());
        data.put("strategies", strategiesList.toString());
        data.put("quantity", Double.toString(position.getTotalAmount()));
        data.put("rate", priceFormat.format(position.getCurrentPrice()) + " " + position.getBase());
        data.put("total", priceFormat.format(position.getTotalCost()) + " " + position.getBase());

        // Initial buys carry no meaningful profit percentage, so fixed text is used.
        if (StringUtils.equalsIgnoreCase(position.getType(), "Initial")) {
            data.put("percentage", "Not Applicable / Initial buy");
        } else {
            data.put("percentage", percentFormat.format(position.getProfit()) + "%");
        }

        for (MessagingBot discordBot: appPropertiesUtil.getDiscordBots().values()) {
            if (StringUtils.isBlank(discordBot.getBuyMessage())) {
                continue;
            }

            // turn separators into newlines and restore escaped characters
            String message = fillPlaceholders(discordBot.getBuyMessage(), data).replace(",", "\n").replace("()", "").replace("#", ",");
            // Same restore step as for sell messages; the Telegram loop below skips it.
            message = message.replace("&gt;", ">").replace("&lt;", "<");
            // check if message is enabled
            if (discordBot.isBuyMessageEnabled()) {
                messagingService.sendMessage(NotificationChannel.DISCORD, discordBot.getToken(), discordBot.getChatId(), message);
            }
        }

        for (MessagingBot telegramBot: appPropertiesUtil.getTelegramBots().values()) {
            if (StringUtils.isBlank(telegramBot.getBuyMessage())) {
                continue;
            }

            // turn separators into newlines
            String message = fillPlaceholders(telegramBot.getBuyMessage(), data).replace(",", "\n").replace("()", "").replace("#", ",");
            // check if message is enabled
            if (telegramBot.isBuyMessageEnabled()) {
                messagingService.sendMessage(NotificationChannel.TELEGRAM, telegramBot.getToken(), telegramBot.getChatId(), message);
            }
        }
    }

    /**
     * Replaces each {key} in the template with its value from the map. Example: "{market} sold"
     * with market=ETH gives "ETH sold". The match is lazy, so "{a}{b}" yields the two keys a and
     * b.
     */
    public static String fillPlaceholders(String format, Map<String, String> data) {
        String template = format;
        Matcher m = Pattern.compile("\\{(.+?)\\}").matcher(template);
        StringBuffer sb = new StringBuffer();
        // groupCount counts the pattern's capture groups, not its matches; this pattern has one.
        if (m.groupCount() > 0) {
            while (m.find()) {
                String replacement = data.get(m.group(1));
                // A key missing from the map is left in the text as "{key}", because the skipped
                // text is copied by the next appendReplacement or by appendTail.
                if (replacement != null) {
                    // appendReplacement treats "$" and "\" in the value as special, which is why
                    // getStatsMessage writes a literal dollar as "\\$".
                    m.appendReplacement(sb, replacement);
                }
            }
            // Copies everything after the last replaced placeholder, including any placeholders
            // left unfilled.
            m.appendTail(sb);
        }
        return sb.toString();
    }

    /**
     * Builds the balance and profit summary for one period and fills the platform's update
     * template with it.
     */
    public String getStatsMessage(String period, Platform platform) {
        Map<String, String> data = new HashMap<>();

        DataServiceData miscData = GsonProvider.getGson().fromJson(dataService.getMiscData(), DataServiceData.class);
        StatsData stats = GsonProvider.getGson().fromJson(dataService.getStats().get("basic"), StatsData.class);

        // Capitalises the first letter and adds a possessive, so "week" becomes "Week's".
        data.put("period", period.substring(0, 1).toUpperCase() + period.substring(1) + "'s");
        data.put("instanceName", appPropertiesUtil.getSitename());
        data.put("balance", String.format(Locale.US, "%.8f %s", miscData.getRealBalance(), miscData.getMarket()).replace(",", "."));
        // Total current value is the real balance plus the value of held positions excluding
        // balance.
        data.put("tcv", String.format(Locale.US, "%.8f %s", (miscData.getRealBalance() + util.getTotalCurrentValueExBalance()), miscData.getMarket()).replace(",", "."));
        String somStatus = "DISABLED";
        if (appPropertiesUtil.isGlobalSOM()) {
            somStatus = "ENABLED";
        }
        data.put("som", somStatus);

        // Any other period leaves the profit keys unset, so those placeholders stay literal in the
        // result.
        switch (period) {
            case "today":
                data.put("profit_base", String.format(Locale.US, "%.8f %s", stats.getTotalProfitToday(), miscData.getMarket()).replace(",", "."));
                // Profit in the base coin times its USD price; "\\$" becomes a plain "$" in
                // fillPlaceholders.
                data.put("profit_valuta", "\\$"+String.format(Locale.US, "%.2f", stats.getTotalProfitToday() * getActiveMarketPrice()).replace(",", "."));
                data.put("percentage", String.format(Locale.US, "%.2f%%", stats.getTotalProfitPercToday()).replace(",", "."));
                data.put("sales_count", ""+stats.getTotalSalesToday());
                break;
            case "yesterday":
                data.put("profit_base", String.format(Locale.US, "%.8f %s", stats.getTotalProfitYesterday(), miscData.getMarket()).replace(",", "."));
                data.put("profit_valuta", "\\$"+String.format(Locale.US, "%.2f", stats.getTotalProfitYesterday() * getActiveMarketPrice()).replace(",", "."));
                data.put("percentage", String.format(Locale.US, "%.2f%%", stats.getTotalProfitPercYesterday()).replace(",", "."));
                data.put("sales_count", ""+stats.getTotalSalesYesterday());
                break;
            case "week":
                data.put("profit_base", String.format(Locale.US, "%.8f %s", stats.getTotalProfitWeek(), miscData.getMarket()).replace(",", "."));
                data.put("profit_valuta", "\\$"+String.format(Locale.US, "%.2f", stats.getTotalProfitWeek() * getActiveMarketPrice()).replace(",", "."));
                data.put("percentage", String.format(Locale.US, "%.2f%%", stats.getTotalProfitPercWeek()).replace(",", "."));
                data.put("sales_count", ""+stats.getTotalSalesWeek());
                break;
            default:
                break;
        }

        // Telegram's format is the default; only DISCORD switches it.
        String messageTemplate = PtnMessageFormats.telegramUpdateMessageFormat;
        if (platform == Platform.DISCORD) {
            messageTemplate = PtnMessageFormats.discordUpdateMessageFormat;
        }

        // turn separators into newlines
        return fillPlaceholders(messageTemplate, data).replace(",", "\n").replace("()", "");

    }

    /**
     * Builds a plain-text list for DCA positions, held pairs or recent sales; any other type
     * yields the fallback text.
     */
    public String getPositionsReport(String type, Platform platform) {
        StringBuilder report = new StringBuilder();
        switch (type.toLowerCase()) {
            case "dca":
                for (PositionEntity position: repositoryService.getPositions(PairCategory.DCA)) {
                    // Example line: "ETH-BTC (2)  - [-3.5%]" with the raw unformatted profit
                    // value.
                    report
                            .append(position.getCurrencyPair())
                            .append(" (")
                            .append(position.getBoughtTimes())
                            .append(")")
                            .append("  - ")
                            .append("[").append(position.getProfit()).append("%]\n");
                }
                break;
            case "pairs":
                for (PositionEntity position: repositoryService.getPositions(PairCategory.PAIRS)) {
                    report
                            .append(position.getCurrencyPair())
                            .append("  - ")
                            .append("[")
                            .append(position.getProfit())
                            .append("%]\n");
                }
                break;
            case "last":
                // Takes the first five sell history entries in the order the repository returns
                // them, with profit converted to USD using the active market price.
                for (PositionHistoryEntity position: repositoryService.getHistory(HistoryType.SELL_HISTORY).stream().limit(5).collect(Collectors.toList())) {
                    report
                            .append(position.getCurrencyPair())
                            .append(" (")
                            .append(position.getBoughtTimes())
                            .append(")")
                            .append("  - ")
                            .append("[")
                            .append(position.getProfit())
                            .append("%] - ").append(percentFormat.format(position.getProfitBTC()  * getActiveMarketPrice())).append("$")
                            .append("\n");
                }
                break;
            default:
                break;
        }


        // An empty category and an unknown type both produce this text.
        if (report.length() == 0) {
            report = new StringBuilder("No data was found.");
        }

        return report.toString();
    }

    /**
     * Last USD price of the active market; when no ticker is available it is 1, so converted
     * amounts equal the base-coin amounts.
     */
    private Double getActiveMarketPrice() {
        double price = 1;

        Ticker marketData = evmeRoService.getUsdTicker(EvmeRoService.getActiveMarket());
        if (marketData != null) {
            price = marketData.getLast().doubleValue();
        }

        return price;
    }

    /**
     * Sends the sub-menu for /update or /settings, as a Telegram keyboard batch or as Discord
     * channel text.
     */
    private void sendCommandMenu(String command, Platform platform, Channel channel) {
        String message = "";

        switch(command.toLowerCase()) {
            case "/update":
                message = message + "/today, /yesterday, \n";
                message = message + "/dca, /pairs, /last, \n";
                message = message + "/cancel";
                break;
            case "/settings":
                message = message + "/enable_som, /disable_som, \n";
                message = message + "/cancel";
                break;
            default:
                message = "Command not supported";
                break;
        }

        if (platform == Platform.TELEGRAM) {
            // For /update the split gives six items, such as "/today" and " \n/dca", with spaces
            // and newlines kept.
            String[] menuItems = message.split(",");

            // group the items into rows of two
            List<String[]> menu = new ArrayList<>();
            List<String> buffer = new ArrayList<>();
            int counter = 0;
            for (String item: menuItems) {
                buffer.add(item);
                counter = counter + 1;
                // Every second item closes a row, so six items make three rows of two.
                if (counter == 2) {
                    menu.add(buffer.toArray(new String[buffer.size()]));
                    buffer.clear();
                    counter = 0;
                }
            }
            // An odd count leaves one item for a last short row; "Command not supported" alone
            // becomes a single row.
            if (!buffer.isEmpty()) {
                menu.add(buffer.toArray(new String[buffer.size()]));
            }

            String[][] items = menu.toArray(new String[menu.size()][]);

            messagingService.sendBatch(NotificationChannel.TELEGRAM, items);
        } else if (platform == Platform.DISCORD) {
            // Discord gets the unsplit text, commas and newlines included.
            messagingService.sendToChannel(NotificationChannel.DISCORD, message, channel);
        }

    }

    /**
     * Matches the whole message case-insensitively against the supported commands and returns the
     * reply text; a null message is treated as empty and gets the unsupported reply.
     */
    public String handleCommand(String message, Platform platform, Channel channel) {
        if (message == null) {
            message = "";
        }

        String response = "That command is not supported type /help to get a list of available commands";

        // Only exact commands match; "/today please" falls to the default reply.
        switch (message.toLowerCase()) {
            case "/update":
                sendCommandMenu(message, platform, channel);
                // The menu has already been sent by sendCommandMenu, so the reply is empty.
                return "";
            case "/settings":
                sendCommandMenu(message, platform, channel);
                return "";
            case "/help":
                response = "Available commands are: /update, /today, /yesterday, /week, /dca, /pairs, /last, /settings /enable_som, /disable_som";
                break;
            case "/today":
                response = getStatsMessage("today", platform);
                break;
            case "/yesterday":
                response = getStatsMessage("yesterday", platform);
                break;
            case "/week":
                response = getStatsMessage("week", platform);
                break;
            case "/dca":
                response = getPositionsReport("dca", platform);
                break;
            case "/pairs":
                response = getPositionsReport("pairs", platform);
                break;
            case "/last":
                response = getPositionsReport("last", platform);
                break;
            case "/enable_som":
                appPropertiesUtil.setGlobalSOM(true);
                // Persists the change so it outlasts a restart.
                appPropertiesUtil.saveStorageSettings();
                response ="Global SOM is now enabled for " + appPropertiesUtil.getSitename();
                break;
            case "/disable_som":
                appPropertiesUtil.setGlobalSOM(false);
                appPropertiesUtil.saveStorageSettings();
                response ="Global SOM now disabled for " + appPropertiesUtil.getSitename();
                break;
            default:
                break;
        }

        return response;
    }

    public PtnSettingsData getSettings()
    {
        return this.settings;
    }

    /**
     * Rebuilds the snapshot from the current bot configuration; call it again after bots change,
     * since the snapshot does not follow changes by itself.
     */
    public void refreshSettings()
    {
        PtnSettingsData data = new PtnSettingsData();
        List<String> discordSellMessages = new ArrayList<>();
        List<String> discordBuyMessages = new ArrayList<>();
        List<String> telegramSellMessages = new ArrayList<>();
        List<String> telegramBuyMessages = new ArrayList<>();
        List<Boolean> telegramSellEnabled = new ArrayList<>();
        List<Boolean> telegramBuyEnabled = new ArrayList<>();
        List<Boolean> discordSellEnabled = new ArrayList<>();
        List<Boolean> discordBuyEnabled = new ArrayList<>();
        List<Boolean> discordErrorEnabled = new ArrayList<>();
        List<Boolean> telegramErrorEnabled = new ArrayList<>();
        List<Boolean> discordCommandsEnabled = new ArrayList<>();
        List<Boolean> telegramCommandsEnabled = new ArrayList<>();
        List<String> discordErrorFilters = new ArrayList<>();
        List<String> telegramErrorFilters = new ArrayList<>();

        // Entries are appended in the iteration order of the bot map, so index i of every Discord
        // list describes the same bot; Telegram lists work the same way.
        for (MessagingBot discordBot: appPropertiesUtil.getDiscordBots().values()) {
            // A blank template is shown as the default format.
            String buyMessage = StringUtils.isBlank(discordBot.getBuyMessage()) ? PtnMessageFormats.discordBuyMessageFormat : discordBot.getBuyMessage();

            discordSellMessages.add(StringUtils.isBlank(discordBot.getSellMessage()) ? PtnMessageFormats.discordSellMessageFormat : discordBot.getSellMessage());
            discordBuyMessages.add(buyMessage);
            discordSellEnabled.add(discordBot.isSellMessageEnabled());
            discordBuyEnabled.add(discordBot.isBuyMessageEnabled());
            discordErrorEnabled.add(discordBot.isErrorMessagesEnabled());
            discordCommandsEnabled.add(discordBot.isCommandsEnabled());
            discordErrorFilters.add(discordBot.getErrorMessagesFilter());
        }

        for (MessagingBot telegramBot : appPropertiesUtil.getTelegramBots().values()) {
            String buyMessage = StringUtils.isBlank(telegramBot.getBuyMessage()) ? PtnMessageFormats.telegramBuyMessageFormat : telegramBot.getBuyMessage();
            telegramSellMessages.add(StringUtils.isBlank(telegramBot.getSellMessage()) ? PtnMessageFormats.telegramSellMessageFormat : telegramBot.getSellMessage());
            telegramBuyMessages.add(buyMessage);
            telegramSellEnabled.add(telegramBot.isSellMessageEnabled());
            telegramBuyEnabled.add(telegramBot.isBuyMessageEnabled());
            telegramErrorEnabled.add(telegramBot.isErrorMessagesEnabled());
            telegramCommandsEnabled.add(telegramBot.isCommandsEnabled());
            telegramErrorFilters.add(telegramBot.getErrorMessagesFilter());
        }

        // tokens and channel ids are never exposed
        data.setDiscordBotToken(Collections.emptyList());
        data.setTelegramBotToken(Collections.emptyList());
        data.setDiscordChannelID(Collections.emptyList());
        data.setTelegramChannelID(Collections.emptyList());

        data.setDiscordSellMessage(discordSellMessages);
        data.setDiscordBuyMessage(discordBuyMessages);
        data.setTelegramSellMessage(telegramSellMessages);
        data.setTelegramBuyMessage(telegramBuyMessages);

        data.setDiscordSellMessageEnabled(discordSellEnabled);
        data.setDiscordBuyMessageEnabled(discordBuyEnabled);
        data.setTelegramSellMessageEnabled(telegramSellEnabled);
        data.setTelegramBuyMessageEnabled(telegramBuyEnabled);

        data.setDiscordErrorMessagesEnabled(discordErrorEnabled);
        data.setTelegramErrorMessagesEnabled(telegramErrorEnabled);

        data.setDiscordCommandsEnabled(discordCommandsEnabled);
        data.setTelegramCommandsEnabled(telegramCommandsEnabled);

        data.setDiscordErrorMessagesFilter(discordErrorFilters);
        data.setTelegramErrorMessagesFilter(telegramErrorFilters);

        // One assignment publishes the finished object, so readers see either the old or the new
        // snapshot.
        settings = data;
    }
}
