package nl.allemex.pt.client.generic;

import com.cf.data.model.generic.ChartDataCache;
import com.webcerebrium.binance.api.BinanceApi;
import com.webcerebrium.binance.api.BinanceApiException;
import com.webcerebrium.binance.datatype.BinanceInterval;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;

/**
 * Holds one all-market ticker session and one combined kline session per process. The sessions,
 * stream sets and timers are static, so every instance shares them.
 */
public class BinanceWS {

    private static final Logger LOG = LogManager.getLogger(BinanceWS.class);
    private BinanceApi binance;
    private static Session session;
    private static Session chartSession;

    private static Set<String> chartStreams = new HashSet<>();
    private static Set<String> lastChartStreams = new HashSet<>();

    public static int counter = 0;
    public static LocalDateTime lastReset = LocalDateTime.now();
    public static LocalDateTime lastFillReset = LocalDateTime.now();


    public BinanceWS(BinanceApi binance){
        this.binance = binance;
    }

    /**
     * Returns the latest payload cached in BinanceWSTicker rather than a fresh reply. Any
     * Throwable is turned into its message and returned as the result.
     */
    public String returnTicker(){

        try {
            resetSocket();
            if(session == null || !session.isOpen()) {
                session = binance.websocketTicker("!ticker@arr", new BinanceWSTicker(binance));
            }

            BinanceWSTicker.printRawData = false;
            // After 2 minutes without a ticker update, raw-data printing is switched on. The reset
            // only happens if resetSocket's 10-minute timer has also run out.
            if(BinanceWSTicker.lastUpdate.isBefore(LocalDateTime.now().minusMinutes(2))){
                BinanceWSTicker.printRawData = true;
                resetSocket();
            }

            return BinanceWSTicker.result[0];
        } catch(Throwable e) {
            return e.getMessage();
        }
    }

    /**
     * Always returns "" on success, because candles arrive asynchronously through
     * BinanceWSChartData.
     */
    public String returnChartData(ChartDataCache chartDataCache, BinanceInterval interval){
        try {
            resetSocket();
            String stream = String.format("%s@kline_%s", chartDataCache.currencyPair.toLowerCase(), secondsToInterval(chartDataCache.period));

            // The first stream registered opens a 3-minute window in which further additions do
            // not restart the session, so pairs requested at startup share one connection.
            if(chartStreams.size() == 0){
                lastFillReset = LocalDateTime.now().plusMinutes(3);
            }

            if(!chartStreams.contains(stream)) {
                chartStreams.add(stream);
            }

            if(chartSession != null && chartSession.isOpen()){
                // The session is rebuilt only when the stream set differs from the one last
                // started and the fill window has passed.
                if(chartStreams.hashCode() == lastChartStreams.hashCode() || lastFillReset.isAfter(LocalDateTime.now())){
                    return "";
                }else{
                    chartSession.disconnect();
                    chartSession.close();
                }
            }

            restartChartStream();
            return "";
        } catch(Throwable e) {
            return e.getMessage();
        }
    }

    /**
     * Joins every stream with a trailing slash, e.g. "a@kline_x/b@kline_y/", in HashSet order.
     * Each restart opens a new 3-minute fill window.
     */
    private void restartChartStream() throws BinanceApiException {
        String streams = "";
        for(String s: chartStreams){
            streams = String.format("%s%s/", streams, s);
        }
        chartSession = binance.websocketKlines(streams, new BinanceWSChartData());
        lastChartStreams = new HashSet<>(chartStreams);
        lastFillReset = LocalDateTime.now().plusMinutes(3);
    }

    /**
     * Only these ten periods map to an interval. Any other value returns null, which %s formats as
     * "null" in the stream name.
     */
    private BinanceInterval secondsToInterval(long seconds){
        BinanceInterval interval = null;
        switch(String.valueOf(seconds)){
            case "60":
                interval = BinanceInterval.ONE_MIN;
                break;
            case "180":
                interval = BinanceInterval.THREE_MIN;
                break;
            case "300":
                interval = BinanceInterval.FIVE_MIN;
                break;
            case "900":
                interval = BinanceInterval.FIFTEEN_MIN;
                break;
            case "1800":
                interval = BinanceInterval.THIRTY_MIN;
                break;
            case "3600":
                interval = BinanceInterval.ONE_HOUR;
                break;
            case "7200":
                interval = BinanceInterval.TWO_HOURS;
                break;
            case "14400":
                interval = BinanceInterval.FOUR_HOURS;
                break;
            case "21600":
                interval = BinanceInterval.SIX_HOURS;
                break;
            case "86400":
                interval = BinanceInterval.ONE_DAY;
                break;
        }
        return interval;
    }

    /**
     * Acts at most once per 10 minutes. The chart session is reopened here with the current
     * streams. The ticker session stays closed until returnTicker reopens it.
     */
    private void resetSocket(){
        if(lastReset.isBefore(LocalDateTime.now())){
            if(session != null){
                session.close();
                try {
                    session.disconnect();
                } catch (IOException ignored) {}
            }

            if(chartSession != null){
                chartSession.close();
                try {
                    chartSession.disconnect();
                    restartChartStream();
                } catch (IOException | BinanceApiException ignored) {}
            }

            LOG.debug("temp log - resetting websocket sessions");
            lastReset = LocalDateTime.now().plusMinutes(10);
            lastChartStreams.clear();
            counter = 0;
        }
    }
}
