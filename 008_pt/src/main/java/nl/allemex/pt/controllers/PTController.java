package nl.allemex.pt.controllers;

import com.google.gson.JsonObject;
import com.evmero.data.dto.generic.Ticker;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.GsonUtil;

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
    @ResponseBody
    public String publicRequestOrderBook(@RequestParam String currencyPair) {
        // Answers with an empty string, yet a request without currencyPair is still rejected,
        // because the parameter is required.
        return "";
    }

    @RequestMapping(value = "/private/**", params = "command=return24hVolume")
    @ResponseBody
    public String publicRequest24hVolume() {
        Map<?, ?> s = evmeRoService.get24hVolume();
        return GsonUtil.getGson().toJson(s);
    }

    @RequestMapping(value = "/private/**", params = "command=returnChartData")
    @ResponseBody
    public String publicRequestChartData(@RequestParam String currencyPair,
                                         @RequestParam String start,
                                         @RequestParam long period) {
        // start arrives as text and is parsed here, so a non-numeric value throws
        // NumberFormatException; the fixed 100 is passed on to getChartData unchanged.
        CopyOnWriteArrayList<?> s = evmeRoService.getChartData(currencyPair, period, Long.parseLong(start), 100);
        return GsonUtil.getGson().toJson(s);
    }

    @RequestMapping(value = "/private/**", params = "command=returnTicker")
    @ResponseBody
    public String publicRequestTicker() {
        Map<String, Ticker> s = evmeRoService.getTickers();
        JsonObject json = new JsonObject();
        // Each ticker becomes a string property holding its toString output under the map's key,
        // rather than a nested JSON object.
        s.forEach((k, v) -> json.addProperty(k, v.toString()));
        return json.toString();
    }
}
