package nl.allemex.pt.controllers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.data.constants.TransferType;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.GenericOrderType;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.entities.NewPossiblePositionEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.a.k;
import nl.allemex.pt.utils.e;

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
public class PTController {

    private static final Logger log = LogManager.getLogger(PTController.class);

    @Autowired
    private EvmeRoService evmeRoService;

    @Autowired
    private RepositoryService repositoryService;

    @ResponseBody
    @RequestMapping(value = "/private/**", params = {"command=return24hVolume"})
    public String publicRequest24hVolume() {
        Map<String, Ticker> tickers = evmeRoService.get24hVolume();

        return e.a().toJson(tickers);
    }

    @ResponseBody
    @RequestMapping(value = "/private/**", params = {"command=returnChartData"})
    public String publicRequestChartData(@RequestParam String currencyPair, @RequestParam String start, @RequestParam long period, @RequestParam int totalCandles) {
        // start arrives as text and is parsed with Long.parseLong, so a non-numeric value throws
        // NumberFormatException. The call passes a fixed 500 and null alongside the pair, the
        // period and the parsed start.
        List<?> candleData = evmeRoService.a(currencyPair, period, Long.parseLong(start), 500, null);
        return e.a().toJson(candleData);
    }

    @ResponseBody
    @RequestMapping(value = "/private/**", params = {"command=returnTicker"})
    public String publicRequestTicker() {
        Map<String, Ticker> tickers = evmeRoService.getTickers();
        // Changes each ticker returned by getTickers in place, filling base and currency from its
        // map key through Util.d and Util.e, before the map is serialized.
        tickers.forEach((k, v) -> {
            v.setBase(Util.d(k));
            v.setCurrency(Util.e(k));
        });
        return e.a().toJson(tickers);
    }


    @ResponseBody
    @GetMapping("/private/returnTradeHistory")
    public String publicRequestTicker(String currencyPair) {
        List<?> tradeHistory = evmeRoService.a(currencyPair, true, false);
        return e.a().toJson(tradeHistory);
    }

    @ResponseBody
    @GetMapping("/private/returnLiquidations")
    public String publicRequestLiquidations() {
        return e.a().toJson(evmeRoService.e("ALL"));
    }

    @ResponseBody
    @GetMapping("/private/returnLastBuy")
    public String publicRequestLastBuy(String currencyPair) {
        // Of all BUY_HISTORY records for the pair, keeps the one with the latest lastBoughtDate.
        // With no records the reply is the literal text Nothing rather than JSON.
        PositionHistoryEntity positionHistoryEntity = repositoryService.a(k.BUY_HISTORY, currencyPair).stream().max(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate)).orElse(null);
        if (positionHistoryEntity != null) {
            return e.a().toJson(positionHistoryEntity);
        }
        return "Nothing";
    }

    @ResponseBody
    @GetMapping("/private/returnRecentLiquidations")
    public String publicRequestRecentLiquidations(String currencyPair) {
        // Scans every SELL_HISTORY record and keeps the sold order numbers of records with at
        // least one sell strategy whose name contains LIQUIDATION in any case. Names such as
        // Liquidation or AUTO_LIQUIDATION both match, and a null name never matches.
        List<String> liquidations = repositoryService.b(k.SELL_HISTORY)
                .stream()
                .filter(p -> p.getSellStrategies().stream().anyMatch(s -> StringUtils.containsIgnoreCase(s.getName(), "LIQUIDATION")))
                .map(PositionHistoryEntity::getSoldOrderNumber)
                .collect(Collectors.toList());
        return e.a().toJson(liquidations);
    }

    @ResponseBody
    @GetMapping("/private/order")
    public String publicRequestOrder(String orderId, String currencyPair) {
        OrderResult orderResult = evmeRoService.a(currencyPair, orderId, GenericOrderType.BID, true, false, 0);
        return e.a().toJson(orderResult);
    }

    @ResponseBody
    @GetMapping("/private/sell/backup-file")
    public String publicCheckSellBackupFile(String orderId) {
        PositionEntity positionEntity = null;
        if (isSingleFileNamePart(orderId)) {
            positionEntity = Util.a("PROCESSING-" + orderId, true);
        }
        if (positionEntity != null) {
            // Logs the found position as JSON through e.getGsonFloatingPoint(). The HTTP reply
            // only states whether a position was found.
            log.info("We found it {}", e.getGsonFloatingPoint().toJson(positionEntity));
        }
        return String.format("Process sell order %s - Position found %s", orderId, positionEntity != null);
    }

    @ResponseBody
    @GetMapping("/private/buy/backup-file")
    public String publicCheckBuyBackupFile(String orderId) {
        ILogBuyPosition entity = null;
        if (isSingleFileNamePart(orderId)) {
            // The initial-buy name is tried first as a NewPossiblePositionEntity. Only when
            // nothing is found is the plain name tried as a PositionEntity, so id 123 looks up
            // PROCESSING-INITIAL-123, then PROCESSING-123.
            entity = Util.a("PROCESSING-INITIAL-" + orderId, NewPossiblePositionEntity.class, true);
            if (entity == null) {
                entity = Util.a("PROCESSING-" + orderId, PositionEntity.class, true);
            }
        }
        if (entity != null) {
            log.info("We found it {}", e.getGsonFloatingPoint().toJson(entity));
        }
        return String.format("Process buy order %s - Position found %s", orderId, entity != null);
    }

    /**
     * Refuses ids containing a forward slash or a backslash, so the id cannot add directory parts
     * to the built name. For example, ../x is refused, and the reply then reports false without
     * any lookup. A null id contains no separator and passes, giving the name PROCESSING-null.
     */
    private static boolean isSingleFileNamePart(String orderId) {
        return !StringUtils.containsAny(orderId, '/', '\\');
    }

    @RequestMapping(value = "/private/**", params = {"command=returnAvailableMarkets"})
    public String publicRequestAvailableMarkets() {
        Map<String, String> markets = EvmeRoService.getAvailableMarkets();

        JsonObject jsonObject = new JsonObject();
        markets.forEach(jsonObject::addProperty);

        return jsonObject.toString();
    }

    @GetMapping("/private/coin/dw/list")
    public String getCoinInformation(HttpServletResponse aResponse) throws IOException {
        try {
            return e.a().toJson(evmeRoService.getCoinInformation());
        } catch (Exception theOE) {
            // Reports the failure as status 500 with the exception message. The empty-string
            // return only completes the method.
            aResponse.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), theOE.getMessage());
            return StringUtils.EMPTY;
        }
    }

    @GetMapping("/private/deposit/address")
    public String getDepositAddress(String coin, String network, HttpServletResponse aResponse) throws IOException {
        try {
            return e.a().toJson(evmeRoService.d(coin, network));
        } catch (Exception theOE) {
            aResponse.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), theOE.getMessage());
            // On failure the status becomes 500 with the exception message, and the fallback body
            // is an empty JSON object.
            return "{}";
        }

    }

    @PostMapping("/private/fs/transfer")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void transferToFromFutures(String symbol, BigDecimal amount, TransferType transferType, HttpServletResponse aResponse)
            throws IOException {
        try {
            if (!evmeRoService.a(symbol, amount, transferType)) {
                aResponse.sendError(HttpStatus.NOT_MODIFIED.value());
            }
        } catch (Exception theOE) {
            aResponse.sendError(HttpStatus.NOT_MODIFIED.value(), theOE.getMessage());
        }
    }

    @GetMapping("/private/fs/balance/available")
    public String availableFuturesSpotBalances(HttpServletResponse aResponse) throws IOException {
        try {
            Pair<String, JsonArray> response = evmeRoService.f();
            // The pair's key carries an error text. When the key is not blank the response is
            // marked 500 with that text, yet the value array is still serialized and returned.
            if (StringUtils.isNotBlank(response.getKey())) {
                aResponse.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), response.getKey());
            }
            return response.getValue().toString();
        } catch (Exception theOE) {
            aResponse.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), theOE.getMessage());
            return "[]";
        }
    }

    @GetMapping("/private/hedging/toggle")
    public String toggleHedging(HttpServletResponse aResponse, boolean toggle) throws IOException {
        try {
            boolean response = evmeRoService.d(toggle);
            // A false result is sent as status 500 with the text Not updated, and the body still
            // reads hedging updated: false.
            if (!response) {
                aResponse.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Not updated");
            }
            return "hedging updated: " + response;
        } catch (Exception theOE) {
            aResponse.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), theOE.getMessage());
            return "[]";
        }
    }

    @GetMapping("/private/hedging/status")
    public String getHedgingInfo(HttpServletResponse aResponse) throws IOException {
        try {
            boolean response = evmeRoService.getHedgingInfo();
            // Answers Hedging enabled: followed by true or false. On an exception the status
            // becomes 500 and the body is [].
            return "Hedging enabled: " + response;
        } catch (Exception theOE) {
            aResponse.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), theOE.getMessage());
            return "[]";
        }
    }
}
