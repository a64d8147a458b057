package nl.allemex.pt.client.generic;

import com.cf.data.map.binance.BinanceDataMapper;
import com.cf.data.map.generic.DataConverter;
import com.cf.data.model.generic.ChartData;
import com.cf.data.model.generic.ChartDataCache;
import com.google.gson.JsonObject;
import com.webcerebrium.binance.datatype.BinanceInterval;
import com.webcerebrium.binance.websocket.BinanceWebSocketAdapterKline;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Writes incoming candles straight into the lists held in the shared DataConverter.chartDataMap
 * and changes them in place.
 */
public class BinanceWSChartData extends BinanceWebSocketAdapterKline {

    private final BinanceDataMapper binanceDataMapper;

    public BinanceWSChartData() {
        this.binanceDataMapper = new BinanceDataMapper();
    }

    /**
     * For "ethbtc@kline_1h" this gives the pair "ETHBTC" and the interval text "1h". Every cache
     * key with that pair and period receives the candle.
     */
    public void onMessage(JsonObject data) {
        String stream = data.get("stream").getAsString();
        String message = data.get("data").getAsJsonObject().toString();
        String currencyPair = stream.split("@")[0].toUpperCase();
        String intervalString = stream.split("_")[1];
        long period = getIntervalSeconds(BinanceInterval.lookup(intervalString));

        DataConverter.chartDataMap.keySet()
                .stream()
                .filter(c -> c.currencyPair.equals(currencyPair) && c.period == period)
                .collect(Collectors.toList())
                .forEach(c -> convertChartDataBinanceWS(c, message));
    }

    /**
     * A message that fails to parse is ignored. The cached list is then returned untouched.
     */
    private List<ChartData> convertChartDataBinanceWS(ChartDataCache chartDataCache, String message){
        JsonObject data = null;
        try {
            data = binanceDataMapper.mapChartDataWS(message);
        } catch (Exception ignored){}

        List<ChartData> currentData = DataConverter.chartDataMap.getOrDefault(chartDataCache, Collections.emptyList());
        // without a kline payload the cached list is returned unchanged
        if(data != null && data.has("k")){
            JsonObject d = data.get("k").getAsJsonObject();
            ChartData newData = new ChartData(
                    d.get("t").getAsLong() / 1000, //millis to seconds
                    d.get("h").getAsDouble(), //high
                    d.get("l").getAsDouble(), //low
                    d.get("o").getAsDouble(), //open
                    d.get("c").getAsDouble(), //close
                    d.get("q").getAsBigDecimal(),
                    d.get("v").getAsBigDecimal(),
                    0
            );

            //replace the last candle if it has the same start time; add new one to end
            ChartData last = currentData.get(currentData.size()-1);
            // The cache must already hold at least one candle for this key. The same start time
            // means the candle is still forming, so it replaces the last entry rather than adding
            // a duplicate.
            if(last.date == newData.date){
                currentData.remove(last);
            }else if(currentData.size() >= 500){ //drop the oldest entry (limit to 500 entries)
                currentData.remove(0);
            }
            currentData.add(newData);
        }
        return currentData;
    }

    /**
     * Mirrors BinanceWS.secondsToInterval. Any other interval gives 0, which matches only caches
     * with period 0.
     */
    private long getIntervalSeconds(BinanceInterval kInterval){
        switch (kInterval){
            case ONE_MIN: return 60;
            case THREE_MIN: return 180;
            case FIVE_MIN: return 300;
            case FIFTEEN_MIN: return 900;
            case THIRTY_MIN: return 1800;
            case ONE_HOUR: return 3600;
            case TWO_HOURS: return 7200;
            case FOUR_HOURS: return 14400;
            case SIX_HOURS: return 21600;
            case ONE_DAY: return 86400;
            default: return 0;
        }
    }
}
