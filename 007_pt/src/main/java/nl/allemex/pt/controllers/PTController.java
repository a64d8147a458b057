package nl.allemex.pt.controllers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.Ticker;

import java.util.List;
import java.util.Map;

import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.JsonUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PTController {

  @Autowired
  private EvmeRoService evmeRoService;

  @RequestMapping(value = "/private/**", params = "command=returnOrderBook")
  public
  @ResponseBody
  String publicRequestOrderBook(@RequestParam String currencyPair) {
    // Each map key becomes a JSON property holding an array of [rate, quantity] pairs; for
    // example, a key k with one item of rate 0.5 and quantity 2 yields "k":[[0.5,2]].
    Map<String, List<OrderBookItem>> orderBook = this.evmeRoService.getOrderBook(currencyPair);
    JsonObject jsonObject = new JsonObject();
    orderBook.forEach((s, orderBookItems) -> {
      JsonArray jsonArray = new JsonArray();
      orderBookItems.forEach(orderBookItem -> {
        JsonArray tmpArray = new JsonArray();
        tmpArray.add(orderBookItem.getRate());
        tmpArray.add(orderBookItem.getQuantity());
        jsonArray.add(tmpArray);
      });
      jsonObject.add(s, jsonArray);
    });
    return jsonObject.toString();
  }

  @RequestMapping(value = "/private/**", params = "command=return24hVolume")
  public
  @ResponseBody
  String publicRequest24hVolume() {
    // Raw Map is serialized by the shared JsonUtil instance as-is.
    Map volumeData = this.evmeRoService.get24hVolume();
    return JsonUtil.getInstance().toJson(volumeData);
  }

  @RequestMapping(value = "/private/**", params = "command=returnChartData")
  public
  @ResponseBody
  String publicRequestChartData(@RequestParam String currencyPair, @RequestParam String start, @RequestParam long period) {
    // start arrives as text and is parsed here, so a non-numeric value throws
    // NumberFormatException; the unparsed text is still what toChartData receives.
    List candlesticks = this.evmeRoService.getChartData(currencyPair, period, Long.parseLong(start), 100);
    List out = this.evmeRoService.toChartData(start, candlesticks);
    return JsonUtil.getInstance().toJson(out);
  }

  @RequestMapping(value = "/private/**", params = "command=returnTicker")
  public
  @ResponseBody
  String publicRequestTicker() {
    Map<String, Ticker> tickerData = this.evmeRoService.getTickers();
    JsonObject jsonObject = new JsonObject();
    // Each ticker is stored as its toString() text, so values appear as JSON strings rather than
    // nested objects.
    tickerData.forEach((s, ticker) -> jsonObject.addProperty(s, ticker.toString()));
    return jsonObject.toString();
  }
}
