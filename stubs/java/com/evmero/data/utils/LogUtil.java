// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

public class LogUtil {

    private static final Map<String, Long> lastLogged = new ConcurrentHashMap<>();

    /**
     * Logs message as an error at most once per key in any span of minutes; true when it was logged now.
     */
    public static boolean cachedErrorLog(String key, String message, int minutes, Logger logger) {
        long now = System.currentTimeMillis();
        boolean[] logNow = {false};
        lastLogged.compute(key, (k, last) -> {
            if (last == null || now - last >= minutes * 60_000L) {
                logNow[0] = true;
                return now;
            }
            return last;
        });
        if (logNow[0]) {
            logger.error(message);
        }
        return logNow[0];
    }
}
