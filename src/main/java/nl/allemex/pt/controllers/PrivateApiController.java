/*
 * Serves internal HTTP endpoints that read market data, order and trade history and backup-file
 * state, and that change futures transfers and hedging. Each handler delegates to the exchange
 * service or the repository service and serialises the result with the shared Gson instance.
 * Several GET handlers share the "/private" path and are chosen by the value of the "command"
 * request parameter; the others have their own paths. Handlers that can fail catch the exception,
 * report it through HttpServletResponse.sendError and then return a fallback body.
 */
package nl.allemex.pt.controllers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.data.constants.TransferType;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.GenericOrderType;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.entities.NewPossiblePositionEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.HistoryType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PrivateApiController {

	private static final Logger log = LogManager.getLogger(PrivateApiController.class);

	@Autowired private EvmeRoService evmeRoService;
	@Autowired private RepositoryService repositoryService;

	@ResponseBody
	@RequestMapping(value = "/private", params = "command=return24hVolume")
	public String publicRequest24hVolume() {
		Map<?, ?> return24hVolume = evmeRoService.get24hVolume();

		return GsonProvider.getGson().toJson(return24hVolume);
	}
	
	@ResponseBody
	@RequestMapping(value = "/private", params = "command=returnChartData")
	public String publicRequestChartData(@RequestParam String currencyPair, @RequestParam String start, @RequestParam long period, @RequestParam int totalCandles) {
		// start arrives as text and is parsed here, so a non-numeric value throws
		// NumberFormatException; the fetch count passed on is fixed at 500 whatever totalCandles
		// holds.
		List<?> mapList = evmeRoService.getChartData(currencyPair, period, Long.parseLong(start), 500);
		// Trimming applies only when 0 < totalCandles < size; e.g. 100 of 500 candles keeps the
		// first 100, while 0, a negative value or 600 returns the whole list.
		if (totalCandles > 0 && totalCandles < mapList.size()) {
			mapList = mapList.subList(0, totalCandles);
		}

		return GsonProvider.getGson().toJson(mapList);
	}
	
	@ResponseBody
	@RequestMapping(value = "/private", params = "command=returnTicker")
	public String publicRequestTicker() {
		// Each service ticker is copied into a new Ticker, so base and currency are set on the
		// copies that get serialised.
		ConcurrentHashMap<String, Ticker> tickerMap = new ConcurrentHashMap<>();
		evmeRoService.getTickers().forEach((currencyPair, t) -> {
			final Ticker ticker = new Ticker(currencyPair, t.getLast(), t.getLowestAsk(), t.getHighestBid(), t.getPercentChange(), t.getBaseVolume(), t.getQuoteVolume(), t.getMinTradeSize(), t.getFundingRate());

			// When the active exchange is FTXFUTURES, the pair is split on "-": the base comes
			// from the part after the dash and the currency from the part before it, e.g. "X-Y"
			// gives base from "Y" and currency from "X". If the split or lookup throws, for
			// instance on a pair with no dash, the base falls back to "USD" and the whole pair
			// becomes the currency.
			if (EvmeRoService.getActiveExchange().equals(Exchanges.FTXFUTURES)) {
				try {
					ticker.setBase(Util.getBaseCurrency(currencyPair.split("-")[1]));
					ticker.setCurrency(Util.getBaseCurrency(currencyPair.split("-")[0]));
				} catch (Exception ex) {
					ticker.setBase("USD");
					ticker.setCurrency(currencyPair);
				}
			} else {
				// Other exchanges derive both base and currency from the full pair through the
				// Util helpers.
				ticker.setBase(Util.getBaseCurrency(currencyPair));
				ticker.setCurrency(Util.getCoinCurrency(currencyPair));
			}

			tickerMap.put(currencyPair, ticker);
		});

		return GsonProvider.getGson().toJson(tickerMap);
	}

	@ResponseBody
	@RequestMapping(value = "/private", params = "command=returnTickerFeeder")
	public String publicRequestTickerFeeder() {
		// Builds the same copies as the returnTicker handler, but the Util helpers are applied to
		// the full pair for every exchange, with no dash-splitting branch.
		ConcurrentHashMap<String, Ticker> tickerMap = new ConcurrentHashMap<>();
		evmeRoService.getTickers().forEach((currencyPair, t) -> {
			final Ticker ticker = new Ticker(currencyPair, t.getLast(), t.getLowestAsk(), t.getHighestBid(), t.getPercentChange(), t.getBaseVolume(), t.getQuoteVolume(), t.getMinTradeSize(), t.getFundingRate());
			ticker.setBase(Util.getBaseCurrency(currencyPair));
			ticker.setCurrency(Util.getCoinCurrency(currencyPair));

			tickerMap.put(currencyPair, ticker);
		});

		return GsonProvider.getGson().toJson(tickerMap);
	}

	/**
	 * Shares its method name with the returnTicker handler only as an overload; it has its own
	 * path, and currencyPair binds from the query parameter of that name.
	 */
	@ResponseBody
	@GetMapping("/private/returnTradeHistory")
	public String publicRequestTicker(String currencyPair) {
		List<?> mapList = evmeRoService.retrieveTradeHistory(currencyPair, true, false);

		return GsonProvider.getGson().toJson(mapList);
	}

	@ResponseBody
	@GetMapping("/private/returnLiquidations")
	public String publicRequestLiquidations() {
		return GsonProvider.getGson().toJson(evmeRoService.getLiquidations("ALL"));
	}

	@ResponseBody
	@GetMapping("/private/returnLastBuy")
	public String publicRequestLastBuy(String currencyPair) {
		// Picks the buy-history entry with the latest lastBoughtDate for the pair; an empty
		// history yields the plain text "Nothing" instead of JSON.
		final PositionHistoryEntity positionHistoryEntity =
				repositoryService.getHistory(HistoryType.BUY_HISTORY, currencyPair)
						.stream()
						.max(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate))
						.orElse(null);

		if (positionHistoryEntity != null) {
			return GsonProvider.getGson().toJson(positionHistoryEntity);
		}

		return "Nothing";
	}

	@ResponseBody
	@GetMapping("/private/returnRecentLiquidations")
	public String publicRequestRecentLiquidations(String currencyPair) {
		// A blank or missing currencyPair reads all sell history, otherwise only that pair's; an
		// entry is kept when any of its sell strategy names contains "liquidation" in any case,
		// and only its sold order number is returned.
		List<String> ids = (StringUtils.isBlank(currencyPair)
				? repositoryService.getHistory(HistoryType.SELL_HISTORY)
				: repositoryService.getHistory(HistoryType.SELL_HISTORY, currencyPair))
				.stream()
				.filter(p -> p.getSellStrategies().stream().anyMatch(s -> StringUtils.containsIgnoreCase(s.getName(), "LIQUIDATION")))
				.map(PositionHistoryEntity::getSoldOrderNumber)
				.collect(Collectors.toList());

		return GsonProvider.getGson().toJson(ids);
	}

	@ResponseBody
	@GetMapping("/private/order")
	public String publicRequestOrder(String orderId, String currencyPair) {
		// The order is requested as a BID with the fixed flags and 0 shown here; a null result is
		// serialised by Gson as the text "null".
		OrderResult order = evmeRoService.getOrder(currencyPair, orderId, GenericOrderType.BID, true,false, 0);

		return GsonProvider.getGson().toJson(order);
	}

	@ResponseBody
	@GetMapping("/private/sell/backup-file")
	public String publicCheckSellBackupFile(String orderId) {
		// The order id is turned into a "PROCESSING-" file name only when it holds no slash or
		// backslash; otherwise no lookup happens and the reply reports false.
		PositionEntity sellPosition = isFileNamePart(orderId)
				? Util.loadUnaccountedPosition("PROCESSING-" + orderId, true)
				: null;

		if (sellPosition != null) {
			// A found position is logged in full with the floating-point Gson, while the HTTP
			// reply carries only a true/false flag.
			log.info("We found it {}", GsonProvider.getGsonFloatingPoint().toJson(sellPosition));
		}

		return String.format("Process sell order %s - Position found %s", orderId, sellPosition != null);
	}

	@ResponseBody
	@GetMapping("/private/buy/backup-file")
	public String publicCheckBuyBackupFile(String orderId) {
		ILogBuyPosition position = null;

		if (isFileNamePart(orderId)) {
			// The "PROCESSING-INITIAL-" file is tried first as a NewPossiblePositionEntity, and
			// the "PROCESSING-" file as a PositionEntity only when that finds nothing, so the
			// initial-buy file wins when both exist.
			position = Util.loadUnaccountedBuyPosition("PROCESSING-INITIAL-" + orderId, NewPossiblePositionEntity.class, true);

			if (position == null) {
				position = Util.loadUnaccountedBuyPosition("PROCESSING-" + orderId, PositionEntity.class, true);
			}
		}

		if (position != null) {
			log.info("We found it {}", GsonProvider.getGsonFloatingPoint().toJson(position));
		}

		return String.format("Process buy order %s - Position found %s", orderId, position != null);
	}

	/**
	 * A null or empty value contains no separator and so passes this check.
	 */
	private static boolean isFileNamePart(String value) {
		return !StringUtils.containsAny(value, '/', '\\');
	}

	@RequestMapping(value = "/private", params = "command=returnAvailableMarkets")
	public String publicRequestAvailableMarkets() {
		// Each market entry becomes a string property of one flat JSON object, keyed by the map's
		// keys.
		Map<String, String> markets = EvmeRoService.getAvailableMarkets();
		JsonObject json = new JsonObject();
		markets.forEach(json::addProperty);

		return json.toString();
	}

	@GetMapping("/private/coin/dw/list")
	public String getCoinInformation(HttpServletResponse response) throws IOException {
		try {
			// On failure a 500 with the exception message is sent and the handler falls through to
			// return an empty string.
			return GsonProvider.getGson().toJson(evmeRoService.getCoinInformation());
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}

		return "";
	}


	@GetMapping("/private/deposit/address")
	public String getDepositAddress(String coin, String network, HttpServletResponse response) throws IOException {
		try {
			// Same failure pattern as the coin list, but the fallback body is "{}".
			return GsonProvider.getGson().toJson(evmeRoService.getDepositAddress(coin, network));
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}

		return "{}";
	}

	@PostMapping("/private/fs/transfer")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void transferToFromFutures(String symbol, BigDecimal amount, TransferType transferType, HttpServletResponse response) throws IOException {
		try {
			// A false result and any exception both answer 304 Not Modified; success leaves the
			// 204 No Content set by @ResponseStatus.
			if (!evmeRoService.transfer(symbol, amount, transferType)) {
				// Not modified
				response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
			}
		} catch (Exception e) {
			// Not modified
			response.sendError(HttpServletResponse.SC_NOT_MODIFIED, e.getMessage());
		}
	}

	@GetMapping("/private/fs/balance/available")
	public String availableFuturesSpotBalances(HttpServletResponse response) throws IOException {
		try {
			Pair<String, JsonArray> accountMap = evmeRoService.getAvailableFuturesSpotBalances();

			// A non-blank key is treated as an error text: a 500 is sent with it, yet the value
			// array is still serialised and returned; only an exception leads to the "[]"
			// fallback.
			if (StringUtils.isNotBlank(accountMap.getKey())) {
				// We have an error message.
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, accountMap.getKey());
			}

			return accountMap.getValue().toString();
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}

		return "[]";
	}

	@GetMapping("/private/hedging/toggle")
	public String toggleHedging(HttpServletResponse response, boolean toggle) throws IOException {
		try {
			boolean result = evmeRoService.setHedging(toggle);
			// A false result sends 500 "Not updated", but the text "hedging updated: false" is
			// still returned; an exception instead falls through to "[]".
			if (!result) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Not updated");
			}

			return "hedging updated: " + result;
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}

		return "[]";
	}

	@GetMapping("/private/hedging/status")
	public String getHedgingInfo(HttpServletResponse response) throws IOException {
		try {
			// Reports the current hedging state as plain text; an exception sends a 500 and
			// returns "[]".
			boolean result = evmeRoService.getHedgingInfo();

			return "Hedging enabled: " + result;
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}

		return "[]";
	}

	@GetMapping("/private/clearFuturesPendingHistory")
	public String clearFuturesPendinghistory(HttpServletResponse response) throws IOException {
		try {
			// The shared GlobalState.rebuildIndex flag is raised only after clearHistory returns,
			// so it stays unchanged when clearing the pending history throws.
			repositoryService.clearHistory(HistoryType.PENDING_HISTORY);
			GlobalState.rebuildIndex = true;

			return "All data removed";
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}

		return "[]";
	}
}
