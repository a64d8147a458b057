/*
 * Exposes plain-text debug endpoints. Two of them list the HTTP call counters kept by the client
 * manager, and two dump one side of a pair's order book as JSON. The counter endpoints format each
 * entry as time-url-count, sort the strings and join them with HTML line breaks.
 */
package nl.allemex.pt.controllers;

import com.evmero.data.dto.generic.CallCounterData;
import com.evmero.data.generic.HTTPClientManager;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.Util;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/debug/*")
public class DebugController {

	/**
	 * Minute precision with the day first; calls uses this pattern both to render times and to
	 * filter them.
	 */
	private final static DateTimeFormatter format = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");

	@Autowired
	private EvmeRoService evmeRoService;

	@RequestMapping("/callsCounter")
	public String calls() {
		List<String> callCounterArrayList = new ArrayList<>();
		String todayDate = Util.getDateTime().format(format);

		List<CallCounterData> callsCounter = HTTPClientManager.getCallsCounter();
		callsCounter.forEach(cc -> {
			String lastCallTimeStr = cc.getLastCallTime().format(format);
			// todayDate includes hours and minutes, so only counters whose last call falls in the
			// current minute pass this check.
			if (lastCallTimeStr.contains(todayDate)) {
				callCounterArrayList.add(
						String.format(Locale.US, "%s-%s-%s", lastCallTimeStr, cc.getUrl(), cc.getTotalCalls()));
			}
		});
		// Sorting is lexical on strings that start with the day, so 02-03-... sorts before
		// 15-01-...; an empty list yields an empty string.
		callCounterArrayList.sort(Comparator.comparing(String::toString));
		return callCounterArrayList.stream().collect(Collectors.joining("<BR />"));
	}

	@RequestMapping("/callsCounterAll")
	public String allCalls() {
		List<String> callCounterArrayList = new ArrayList<>();

		List<CallCounterData> callsCounter = HTTPClientManager.getCallsCounter();
		callsCounter.forEach(cc -> {
			callCounterArrayList.add(String.format(Locale.US, "%s-%s-%s", cc.getLastCallTime().format(format),
					cc.getUrl(), cc.getTotalCalls()));
		});
		callCounterArrayList.sort(Comparator.comparing(String::toString));
		return callCounterArrayList.stream().collect(Collectors.joining("<BR />"));
	}

	/**
	 * currencyPair binds from the request parameter of the same name.
	 */
	@RequestMapping("/bidOrderBook")
	public String bidOrderbook(String currencyPair) {
		return GsonProvider.getGson().toJson(evmeRoService.getOrderBook(currencyPair).getBids());
	}

	@RequestMapping("/askOrderBook")
	public String askOrderbook(String currencyPair) {
		return GsonProvider.getGson().toJson(evmeRoService.getOrderBook(currencyPair).getAsks());
	}
}
