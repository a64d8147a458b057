/*
 * Assembles the dashboard status payload as a JSON string and separately returns the tail of the
 * log file. buildStatus starts from the serialized EvmeRoData and adds balances, current values,
 * ticker prices and the pending-order time. It then nests a settings object from buildSettings and
 * a stats object from buildStats, which calls calculateTotals for all time, today, yesterday and
 * the week window. Sales are first narrowed to the active market, and every day boundary uses the
 * current UTC time shifted to the configured time-zone offset. getErrorLog shares no state with
 * the status path.
 */
package nl.allemex.pt.services;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmero.data.map.generic.Exchange;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import nl.allemex.pt.application.Application;
import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.models.EvmeRoData;
import nl.allemex.pt.models.SellMonitoringData;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.JsonUtil;
import nl.allemex.pt.utils.LogHelper;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.DcaState;
import nl.allemex.pt.utils.enums.SessionType;
import nl.allemex.pt.utils.enums.TradingFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

@Component
public class DataService {
	private static final Logger logger = LogManager.getLogger(DataService.class);

	@Autowired
	private EvmeRoService evmeRoService;
	@Autowired
	private StrategyRunnerHelper runnerHelper;
	@Autowired
	private ResourceLoader resourceLoader;

	/**
	 * One parser instance is reused by every buildStatus call to turn Gson output back into
	 * mutable JSON trees.
	 */
	private final JsonParser jsonParser = new JsonParser();
	/**
	 * Read once when the bean is created, so changing server.sitename later does not affect the
	 * payload; defaults to "EvmeRo Monitor".
	 */
	private String siteName = Util.getConfigValue("server.sitename", "EvmeRo Monitor");

	public String buildStatus(final SessionType sessionType) {
		// The manifest implementation version is null when the code runs outside a packaged jar,
		// which is why "none" is substituted.
		String version = Application.class.getPackage().getImplementationVersion();
		if (version == null) {
			version = "none";
		}
		final String activeMarket = EvmeRoService.getActiveMarket();
		final String timeZoneOffset = Util.getTimeZoneOffset();
		final EvmeRoData evmeRoData = Util.getEvmeRoData();
		// Copies the sell log and keeps only sales whose market, as mapped by Util.getMarket,
		// equals the active market; buildStats later sorts this list in place.
		final List<SellMonitoringData> sellLogData = new ArrayList<>(Util.getEvmeRoData().getSellLogData()).stream()
				.filter(data -> Util.getMarket(data.getMarket()).equals(activeMarket)).collect(Collectors.toList());

		final double startBalance = Util.getConfigDouble(TradingFile.PAIRS, "start_balance");
		final double activeMarketBalance = evmeRoService.getBalanceForActiveMarket();
		final double pairsBalance = runnerHelper.getBalance(TradingFile.PAIRS);
		final double dcaBalance = runnerHelper.getBalance(TradingFile.DCA);

		final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Takes the current UTC instant and re-expresses it at the configured offset, so with
		// "+02:00" at 23:30 UTC the user time is 01:30 and "today" in buildStats is the next
		// calendar date.
		final OffsetDateTime userCurrentTime = LocalDateTime.ofInstant(calendar.toInstant(), ZoneId.of("UTC")).atOffset(ZoneOffset.UTC)
				.withOffsetSameInstant(ZoneOffset.of(timeZoneOffset));


		final double totalPairsCurrentValue = Util.getTotalPairsCurrentValue();
		final double totalDCACurrentValue = Util.getTotalDCACurrentValue();
		final double totalPendingCurrentValue = Util.getTotalPendingCurrentValue();
		final double totalDustCurrentValue = Util.getTotalDustCurrentValue();

		// The model is serialized with the floating-point Gson and parsed back into a JsonObject
		// so the extra properties below are added onto the same top-level object.
		final JsonObject json = jsonParser.parse(evmeRoData.toJson(JsonUtil.getGsonFloatingPointApi())).getAsJsonObject();
		json.addProperty("pairsBalance", pairsBalance);
		json.addProperty("DCABalance", dcaBalance);
		json.addProperty("realBalance", activeMarketBalance);
		json.addProperty("startBalance", startBalance);

		json.addProperty("totalPairsCurrentValue", totalPairsCurrentValue);
		json.addProperty("totalDCACurrentValue", totalDCACurrentValue);
		json.addProperty("totalPendingCurrentValue", totalPendingCurrentValue);
		json.addProperty("totalDustCurrentValue", totalDustCurrentValue);

		json.addProperty("version", version);
		json.addProperty("market", activeMarket);
		json.addProperty("sitename", siteName);
		json.addProperty("exchangeUrl", getExchangeUrl());
		json.addProperty("exchange", EvmeRoService.getActiveExchange().toString());

		// Ticker properties are written only when a ticker exists; the names are built from the
		// market, so market "ETH" gives "ETHUSDTPrice" and "ETHUSDTPercChange".
		if (evmeRoService.getTicker("USDT", activeMarket) != null) {
			json.addProperty(String.format("%sUSDTPrice", activeMarket),
					evmeRoService.getTicker("USDT", activeMarket).getLast().doubleValue());
			json.addProperty(String.format("%sUSDTPercChange", activeMarket),
					evmeRoService.getPercentChange(evmeRoService.getTicker("USDT", activeMarket)).doubleValue());
		}
		if (evmeRoService.getTicker("USDT", "BTC") != null) {
			json.addProperty("BTCUSDTPrice",
					evmeRoService.getTicker("USDT", "BTC").getLast().doubleValue());
			json.addProperty("BTCUSDTPercChange",
					evmeRoService.getPercentChange(evmeRoService.getTicker("USDT", "BTC")).doubleValue());
		}
		json.addProperty("timeZoneOffset", timeZoneOffset);
		// Pending-order minutes are looked up in PAIRS under the key "<market>_XXX", the same key
		// pattern buildSettings uses for sell-only mode.
		final int poTime = runnerHelper.getPendingOrderMinutes(TradingFile.PAIRS, String.format("%s_XXX", activeMarket));

		// Only a positive value adds the property: the time is now minus poTime minutes at the
		// user offset, so poTime 30 at 12:00 UTC with "+02:00" formats as 13:30.
		if (poTime > 0) {
			final Calendar pendingOrderTime = Calendar.getInstance(TimeZone.getTimeZone(ZoneId.of("UTC")));
			pendingOrderTime.add(Calendar.MINUTE, -poTime);
			final Instant instant = pendingOrderTime.toInstant();
			final OffsetDateTime odt = LocalDateTime.ofInstant(instant, ZoneId.of("UTC")).atOffset(ZoneOffset.UTC)
					.withOffsetSameInstant(ZoneOffset.of(timeZoneOffset));
			json.addProperty("pendingOrderTime", odt.format(Util.getDateFormatter()));
		}

		json.add("settings", buildSettings(sessionType));
		json.add("stats", buildStats(userCurrentTime, sellLogData));

		// Serialized and parsed back so notifications and heartbeats nest as real JSON arrays,
		// unlike the config lists in buildSettings, which are stored as JSON strings.
		final String notificationsJson = JsonUtil.getGson().toJson(EvmeRoService.getNotifications());
		final String heartbeatsJson = JsonUtil.getGson().toJson(EvmeRoService.getHeartbeats());

		json.add("notifications", jsonParser.parse(notificationsJson).getAsJsonArray());
		json.add("heartbeats", jsonParser.parse(heartbeatsJson).getAsJsonArray());

		return json.toString();
	}

	/**
	 * A configured URL is used as is when it is not blank and contains either placeholder;
	 * otherwise a throttled warning is logged and the built-in template for the active exchange is
	 * returned with %c and %b unreplaced, or an empty string for an exchange without one.
	 */
	private String getExchangeUrl() {
		final String exchangeUrl = Util.getConfigValue("server.exchange_url");

		if (StringUtils.isNotBlank(exchangeUrl)) {
			if (exchangeUrl.contains("%c") || exchangeUrl.contains("%b")) {
				return exchangeUrl;
			} else {
				LogHelper.logThrottled("exchangeUrl", "exchangeUrl must contain %c and %b", 15, logger);
			}
		}

		final Exchange exchange = EvmeRoService.getActiveExchange();
		String url;
		switch (exchange) {
			case BITTREX:
				url = "https://bittrex.com/Market/Index?MarketName=%b-%c";
				break;
			case POLONIEX:
				url = "https://www.poloniex.com/exchange#%b_%c";
				break;
			case BINANCE:
				url = "https://www.binance.com/tradeDetail.html?symbol=%c_%b";
				break;
			case KUCOIN:
				url = "https://www.kucoin.com/?gclid=EAIaIQobChMIrJ78wZDy2wIV1i-BCh1yxgXdEAAYASAAEgIQmfD_BwE#/trade.pro/%c-%b";
				break;
			case HUOBI:
				url = "https://www.huobi.com/%c_%b/exchange/";
				break;
			default:
				url = "";
				break;
		}

		return url;
	}

	private JsonObject buildSettings(final SessionType sessionType) {
		final JsonObject settings = new JsonObject();

		// Check whether sell-only mode is triggered manually
		final String activeMarket = EvmeRoService.getActiveMarket();
		// The trigger text is set only when the PAIRS flag or the forced state turns the mode on;
		// sellOnlyModeOverride starts false and only the override branch below sets it true.
		final boolean sellFlag = runnerHelper.getSellOnlyMode(String.format("%s_XXX", activeMarket), false).equals(DcaState.ENABLED);
		final boolean sellOnlyModeForced = runnerHelper.isSellOnlyModeForced(String.format("%s_XXX", activeMarket));
		settings.addProperty("sellOnlyMode", sellFlag || sellOnlyModeForced);
		settings.addProperty("sellOnlyModeOverride", false);
		if (sellFlag || sellOnlyModeForced) {
			settings.addProperty("sellOnlyModeTrigger", "Manually set in PAIRS");
		}

		// An explicit override or an automatic trigger takes precedence
		if (EvmeRoService.getSellOnlyModeOverride() != null) {
			// A non-null override wins even when it is false, which switches the mode off while
			// marking it as overridden.
			settings.addProperty("sellOnlyMode", EvmeRoService.getSellOnlyModeOverride());
			settings.addProperty("sellOnlyModeOverride", true);
			settings.addProperty("sellOnlyModeTrigger", "Manually override");
		} else if (EvmeRoService.isGlobalSellOnlyModePriceRise()) {
			// Automatic triggers are checked in the order rise, drop, consecutive buys, and the
			// first true one sets mode and trigger text; if none is true, the PAIRS-based values
			// written above stand.
			settings.addProperty("sellOnlyMode", EvmeRoService.isGlobalSellOnlyModePriceRise());
			settings.addProperty("sellOnlyModeTrigger", "Triggered by price rise");
		} else if (EvmeRoService.isGlobalSellOnlyModePriceDrop()) {
			settings.addProperty("sellOnlyMode", EvmeRoService.isGlobalSellOnlyModePriceDrop());
			settings.addProperty("sellOnlyModeTrigger", "Triggered by price drop");
		} else if (EvmeRoService.isGlobalSellOnlyModeConsecutiveBuy()) {
			settings.addProperty("sellOnlyMode", EvmeRoService.isGlobalSellOnlyModeConsecutiveBuy());
			settings.addProperty("sellOnlyModeTrigger", "Triggered by consecutive buys");
		}

		// Admin is checked before monitor, so a session that is both gets "A"; any other session
		// gets "-".
		String role = "-";
		if (Util.isAdmin(sessionType)) {
			role = "A";
		} else if (Util.isMonitor(sessionType)) {
			role = "M";
		}

		// Config editing and shutdown are offered only to role "A", and each can still be switched
		// off by its own server setting.
		final boolean enableConfig = role.equals("A") && !Util.isServerConfigDisabled();
		final boolean enableShutdown = role.equals("A") && Util.isServerShutdownEnabled();

		settings.addProperty("role", role);
		settings.addProperty("enableConfig", enableConfig);
		settings.addProperty("enableShutdown", enableShutdown);
		settings.addProperty("passwordSet", Util.isPasswordSet());
		settings.addProperty("language", Util.getConfigValue("server.language", "ENGB").toUpperCase(Locale.ROOT));
		settings.addProperty("currency", Util.getConfigValue("server.currency", "USD").toUpperCase(Locale.ROOT));
		settings.addProperty("skin", Util.getConfigValue("server.skin", "dark"));
		settings.addProperty("serverSettings", Util.getConfigValue("server.settings", "basic"));
		settings.addProperty("testMode", EvmeRoService.isTestMode());

		final String activeConfig = ConfigApi.getSelectedConfig();
		settings.addProperty("activeConfig", activeConfig);
		// These config lists are added as JSON-encoded strings, so a client must parse them a
		// second time.
		settings.addProperty("availableConfigs", JsonUtil.getGson()
				.toJson(ConfigApi.getAvailableConfigs()));
		settings.addProperty("publicConfigs", JsonUtil.getGson()
				.toJson(ConfigApi.getPublicConfigs()));
		settings.addProperty("myPublicConfigs", JsonUtil.getGson()
				.toJson(ConfigApi.getMyPublicConfigs()));
		settings.addProperty("isAllowedToPublish", ConfigApi.isAllowedToPublish());
		settings.addProperty("maxConfigsAllowed", ConfigApi.getMaxConfigsAllowed());

		settings.addProperty("upTime", EvmeRoService.getUpTime().toString());

		settings.addProperty("port", Util.getConfigValue("server.port"));
		// SSL is reported as enabled purely from whether a key-store path is configured.
		settings.addProperty("sslEnabled", StringUtils.isNotBlank(Util.getConfigValue("server.ssl.key-store")));
		return settings;
	}

	/**
	 * Counts and totals for all time, today, yesterday and a week window; with today on the 10th,
	 * weekDate is the 2nd and the isAfter test counts sales dated the 3rd through the 10th.
	 */
	private JsonObject buildStats(final OffsetDateTime userCurrentTime, final List<SellMonitoringData> sellLogData) {
		final LocalDate todayDate = userCurrentTime.toLocalDate();
		final LocalDate yesterdayDate = userCurrentTime.toLocalDate().minusDays(1);
		final LocalDate weekDate = userCurrentTime.toLocalDate().minusDays(8);

		// Sorts newest first in place, which changes the list buildStatus passed in.
		sellLogData.sort(Comparator.comparing(SellMonitoringData::getDateValue, Comparator.reverseOrder()));

		final int totalSalesToday = sellLogData.stream().filter(data -> data.getDateValue().toLocalDate().isEqual(todayDate))
				.collect(Collectors.toList()).size();
		final int totalSalesYesterday = sellLogData.stream().filter(data -> data.getDateValue().toLocalDate().isEqual(yesterdayDate))
				.collect(Collectors.toList()).size();
		final int totalSalesWeek = sellLogData.stream().filter(data -> data.getDateValue().toLocalDate().isAfter(weekDate)).collect(Collectors.toList()).size();

		// A null date makes calculateTotals use every sale, and true selects the isAfter test used
		// for the week window.
		final Triple<Double, Double, Double> totalSells = calculateTotals(null, sellLogData, false);
		final Triple<Double, Double, Double> totalSellsToday = calculateTotals(todayDate, sellLogData, false);
		final Triple<Double, Double, Double> totalSellsYesterday = calculateTotals(yesterdayDate, sellLogData, false);
		final Triple<Double, Double, Double> totalSellsWeek = calculateTotals(weekDate, sellLogData, true);

		final JsonObject stats = new JsonObject();
		stats.addProperty("totalVolume", totalSells.getLeft());
		stats.addProperty("totalVolumeYesterday", totalSellsYesterday.getLeft());
		stats.addProperty("totalVolumeToday", totalSellsToday.getLeft());
		stats.addProperty("totalVolumeWeek", totalSellsWeek.getLeft());

		stats.addProperty("totalProfit", totalSells.getMiddle());
		stats.addProperty("totalProfitYesterday", totalSellsYesterday.getMiddle());
		stats.addProperty("totalProfitToday", totalSellsToday.getMiddle());
		stats.addProperty("totalProfitWeek", totalSellsWeek.getMiddle());

		stats.addProperty("totalProfitPercYesterday", totalSellsYesterday.getRight());
		stats.addProperty("totalProfitPercToday", totalSellsToday.getRight());
		stats.addProperty("totalProfitPercWeek", totalSellsWeek.getRight());

		stats.addProperty("totalSalesYesterday", totalSalesYesterday);
		stats.addProperty("totalSalesToday", totalSalesToday);
		stats.addProperty("totalSalesWeek", totalSalesWeek);
		return stats;
	}

	/**
	 * Returns (sum of true cost, sum of profit, profit as a percentage of cost rounded to two
	 * decimals) for the sales on one day, after one day when isWeekData is set, or for all sales
	 * when date is null.
	 */
	private Triple<Double, Double, Double> calculateTotals(final LocalDate date, final List<SellMonitoringData> sellLogData, final boolean isWeekData) {
		// Without a date all sales count
		List<SellMonitoringData> sellLogDataFilterd = new CopyOnWriteArrayList<>(sellLogData);
		// Day matching compares only the local date of each sale's date value, ignoring the time
		// of day.
		if (date != null) {
			if (isWeekData) {
				sellLogDataFilterd = sellLogData.stream()
						.filter(data -> data.getDateValue().toLocalDate().isAfter(date)).collect(Collectors.toList());
			} else {
				sellLogDataFilterd = sellLogData.stream()
						.filter(data -> data.getDateValue().toLocalDate().isEqual(date)).collect(Collectors.toList());
			}
		}

		final double sales = sellLogDataFilterd.stream().mapToDouble(SellMonitoringData::getTrueCost).sum();
		final double profit = sellLogDataFilterd.stream().mapToDouble(SellMonitoringData::getProfitBTC).sum();
		// For example, a true cost of 0.5 and a profit of 0.02 give 0.02 / 0.5 * 100 = 4.0.
		double profitPerc = profit / sales * 100;

		// A day with no sales sums both values to 0, and 0 / 0 is NaN, which is reported as 0.
		if (Double.isNaN(profitPerc)) {
			profitPerc = 0d;
		}

		return new ImmutableTriple<>(sales, profit, Double.isNaN(profitPerc) ? 0.0 : Util.roundToTwoDecimals(profitPerc).doubleValue());
	}

	/**
	 * Returns the last 500 lines of logs/EvmeRo.log, relative to the working directory, as
	 * a JSON array. Each line is cut to 1000 characters. A missing file gives "[]", and read
	 * errors propagate as IOException.
	 */
	public String getErrorLog() throws IOException {
		final Resource resource = resourceLoader.getResource("file:logs/EvmeRo.log");
		final List<String> lines = new ArrayList<>();
		if (resource.exists()) {
			try (LineIterator it = FileUtils.lineIterator(resource.getFile(), "UTF-8")) {
				while (it.hasNext()) {
					String line = it.nextLine();
					if (line.length() > 1000) {
						line = line.substring(0, 1000);
					}
					lines.add(line);

					// Dropping the oldest entry once the list passes 500 keeps only the latest 500
					// lines in memory, however long the file is.
					if (lines.size() > 500) {
						lines.remove(0);
					}
				}
			}
			return JsonUtil.getGson().toJson(lines);
		}
		return "[]";
	}
}
