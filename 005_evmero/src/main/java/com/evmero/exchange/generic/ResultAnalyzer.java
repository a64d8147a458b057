/*
 * Turns raw response text from several exchange APIs into exceptions. Each analyze method inspects
 * one response and either throws a handled, ban, cache-fallback, funds or server exception for a
 * recognized error, or returns normally. Most methods upper-case the text, run the shared blank,
 * timeout, EXCEPTION and HTML checks, then look for exchange-specific markers or JSON error
 * fields. Some branches also set static state read elsewhere, namely PublicAPIClient.slowDown and
 * BinanceRequest.timeDifference.
 */
package com.evmero.exchange.generic;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.evmero.PublicAPIClient;
import com.evmero.exchange.MessagesHandler;
import com.evmero.exchange.Util;
import com.evmero.exchange.bitmex.BitmexRateLimitUpdateListener;
import com.evmero.exchange.core.exceptions.FundsExceededException;
import com.evmero.exchange.core.exceptions.InternalServerException;
import com.evmero.exchange.generic.exceptions.PTBanException;
import com.evmero.exchange.generic.exceptions.PTHandledException;
import com.evmero.exchange.generic.exceptions.PTUseCacheException;
import com.evmero.websocket.binance.api.BinanceRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResultAnalyzer {

    private static final Logger log = LogManager.getLogger(ResultAnalyzer.class);
    private static final Gson gson = new Gson();

    /**
     * When true, only the shared checks in analyzeResult are skipped; the exchange-specific checks
     * after them still run.
     */
    public static boolean testMode = false;

    // Generic checks on an upper-cased response, shared by the exchange specific analyzers.
    private static void analyzeResult(String result) {
        if(testMode)
            return;

        // A null result also counts as blank, because upperCase(null) returns null.
        if(StringUtils.isBlank(result))
            throw new PTHandledException("No value was returned");

        if(result.contains("READ TIMED OUT"))
            throw new PTHandledException(result);

        if(result.contains("CONNECTION TIMED OUT"))
            throw new PTHandledException(result);

        // EXCEPTION anywhere in the text rejects it, even inside a normal field value; the full
        // text goes only to the debug log.
        if (result.contains("EXCEPTION")) {
            log.debug(result);
            throw new PTHandledException("We got incorrect data");
        }

        if(result.contains("<HTML>")) {
            log.debug(result);
            throw new PTHandledException("We got incorrect data");
        }
    }

    public static void analyzeHuobiResult(String result) {
        result = StringUtils.upperCase(result);
        analyzeResult(result);
    }

    public static void analyzePoloniexResult(String result) {
        boolean itsAnError = false;

        // Example: {"error":"Invalid API key/secret pair."} upper-cases to {"ERROR":"INVALID API
        // KEY/SECRET PAIR."}, its ERROR field replaces upperResult, and the switch then maps it to
        // the INVALID_APISECRET message.
        String upperResult = StringUtils.upperCase(result);
        if (StringUtils.contains(upperResult, "ERROR")
                && isJSONValid(upperResult)) {
            // A JSON object with an ERROR key is replaced by its upper-cased ERROR field. Later
            // checks and messages see only that text.
            JsonObject errorObj = null;
            try {
                errorObj = gson.fromJson(upperResult, JsonObject.class);
            } catch (Exception ignore){}
            if (errorObj != null && errorObj.has("ERROR")) {
                upperResult = errorObj.get("ERROR").getAsString();
                itsAnError = true;
            }
        }

        // This check must stay before the switch, since a null result leaves upperResult null and
        // switching on null throws NullPointerException; blank Poloniex replies take the cache
        // path instead of PTHandledException.
        if(StringUtils.isBlank(result))
            throw new PTUseCacheException("No value was returned");

        switch (upperResult) {
            case "INVALID API KEY/SECRET PAIR.":
                throw new PTHandledException(MessagesHandler.getMessage("INVALID_APISECRET"));
            default:
                analyzeResult(upperResult);

                if (upperResult.contains("8 API CALLS"))
                    throw new PTHandledException(upperResult);

                // The nonce test reads the original text case-insensitively, and the message keeps
                // its original casing.
                if (StringUtils.containsIgnoreCase(result, "NONCE"))
                    throw new PTHandledException("nonce error: " + result);

                // itsAnError makes any extracted ERROR field fatal, even text matching none of the
                // markers above.
                if((upperResult.contains("ERROR:") || itsAnError))
                    throw new PTHandledException(upperResult);
                break;
        }
    }

    public static void analyzeBittrexResult(String result) {
        result = StringUtils.upperCase(result);
        analyzeResult(result);

        // The ban lasts until one minute after Util.getDateTime().
        if (result.contains("THROTTLED"))
            throw new PTBanException(result, Util.getDateTime().plusMinutes(1));

        // Reached for EXCEPTION only when testMode skipped the shared check, and then reports a
        // retry message.
        if (result.contains("EXCEPTION")) {
            log.debug(result);
            throw new PTHandledException("We got incorrect data, retrying");
        }

        if (result.contains("8 API CALLS"))
            throw new PTHandledException(result);

        if (result.contains("INSUFFICIENT_FUNDS"))
            throw new PTHandledException(result);

        if (result.contains("ORDER_NOT_OPEN"))
            throw new PTHandledException(result);

        if(result.contains("HOST"))
            throw new PTHandledException(result);
    }

    public static void analyzeBinanceResult(String result) {
        String upperResult = StringUtils.upperCase(result);
        analyzeResult(upperResult);

        // Parsing uses the original casing so the lowercase keys code and msg match; an unparsable
        // body leaves the empty object and the method returns normally.
        JsonObject obj = new JsonObject();
        try {
            obj = gson.fromJson(result, JsonObject.class);
        } catch (Exception ignore){}

        // error responses carry the fields "code" and "msg"
        if (obj.has("code") && obj.has("msg")) {
            // Any body holding both fields throws; codes without a case fall to the default with
            // the upper-cased text.
            String code = obj.get("code").getAsString();

            switch (code) {
                case "-1021": // timestamp outside of the receive window
                    // reset the time difference
                    BinanceRequest.timeDifference = 0;
                    throw new PTHandledException(MessagesHandler.getMessage("REQUEST_DELAY"));
                case "-2014": // invalid API key
                    throw new PTHandledException(MessagesHandler.getMessage("INVALID_API"));
                case "-2015": // invalid API key or permissions
                    throw new PTHandledException(MessagesHandler.getMessage("INVALID_APIANDPERMISSION"));
                case "-1003": // too many requests
                    // The shared slowDown flag is set before requests are banned for one minute.
                    PublicAPIClient.slowDown = true;
                    throw new PTBanException(upperResult, Util.getDateTime().plusMinutes(1));
                case "-2013": // invalid order
                    throw new PTHandledException(MessagesHandler.getMessage("INVALID_ORDER"));
                case "-1013":
                    throw new PTHandledException(MessagesHandler.getMessage("DUST_LEVEL"));

                default:
                    throw new PTHandledException(upperResult);
            }
        }
    }

    public static void analyzeKucoinResult(String code, String result) {
        String upperResult = StringUtils.upperCase(result);
        analyzeResult(upperResult);

        JsonObject obj = new JsonObject();
        try {
            obj = gson.fromJson(result, JsonObject.class);
        } catch (Exception ignore){}

        // These marker checks read the original text, so they are case-sensitive.
        if(StringUtils.contains(result, "SYMBOL NOT FOUND"))
            throw new PTUseCacheException(result);

        if(StringUtils.contains(result, "Tag mismatch"))
            throw new PTUseCacheException(result);

        if(StringUtils.contains(result, "RATE LIMIT"))
            throw new PTBanException(result, Util.getDateTime().plusSeconds(65));

        if(obj.has("msg")){
            // toString keeps the JSON form, so {"msg":"x"} yields the message "x" with its quotes.
            String errorMessage = obj.get("msg").toString();
            throw new PTHandledException(errorMessage);
        }

        // the error code
        if(code != null) {
            switch (code) {
                case "UNAUTH":
                    // a nonce problem points to an unsynchronized clock
                    if(result.contains("nonce"))
                        throw new PTHandledException(MessagesHandler.getMessage("REQUEST_DELAY"));
                    else
                        throw new PTHandledException(MessagesHandler.getMessage("INVALID_PERMISSION"));

                default:
                    throw new PTHandledException(code + ":" + result);
            }
        }
    }


    /**
     * With a null code only the text and msg checks apply, so a reply passing them returns
     * normally.
     */
    public static void analyzeKucoinResult(String result) {
        analyzeKucoinResult(null, result);
    }

    /**
     * Accepts anything Gson parses into an Object, not only JSON objects, which is why the caller
     * still checks for the ERROR key.
     */
    private static boolean isJSONValid(String jsonInString) {
        try {
            gson.fromJson(jsonInString, Object.class);
            return true;
        } catch(JsonSyntaxException ex) {
            return false;
        }
    }

    public static void analyzeBitmexResult(String message) {

    }

    public static void analyzeBitmexResult(String message, BitmexRateLimitUpdateListener bitmexRateLimitUpdateListener) {
        JsonObject obj = new JsonObject();
        try {
            // Gson returns null for a null or empty message instead of throwing, hence the reset
            // below.
            obj = gson.fromJson(message, JsonObject.class);
        } catch (Exception ignore){}
        if (obj == null)
            obj = new JsonObject();

        if(message != null) {
            // Checks here are case-sensitive and run in order: funds, a two-minute ban, a
            // ten-minute ban, then a server error.
            if (message.contains("Insufficient"))
                throw new FundsExceededException(message);

            if (message.contains("Rate limit exceeded"))
                throw new PTBanException(message, Util.getDateTime().plusMinutes(2));

            if (message.contains("Too Many Requests"))
                throw new PTBanException(message, Util.getDateTime().plusMinutes(10));

            if (message.contains("Internal server error")){
                throw new InternalServerException(message);
            }

            // An overloaded reply skips the error branch and reaches the slow-down step instead.
            if (obj.has("error") && !message.contains("The system is currently overloaded")){
                String errorMessage = obj.get("error").toString();

                try {
                    // Example: {"error":{"message":"Bad"}} yields Bad; a plain string error makes
                    // getAsJsonObject throw and keeps the quoted raw value.
                    errorMessage = obj.get("error").getAsJsonObject().get("message").getAsString();
                } catch (Exception e) {
                    // keep the raw error value
                }

                throw new PTHandledException(errorMessage);
            }

            // The listener is only read here, after no earlier check threw; 10 or fewer remaining
            // calls set the shared slowDown flag.
            if(message.contains("The system is currently overloaded") ||
                    bitmexRateLimitUpdateListener.getRateLimitRemaining() <= 10)
                PublicAPIClient.slowDown = true;
        }
    }
}
