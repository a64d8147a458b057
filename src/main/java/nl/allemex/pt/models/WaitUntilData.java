package nl.allemex.pt.models;

/**
 * A wait-for-candles strategy state. Times are epoch seconds, the period is the candle length in
 * seconds.
 */
public class WaitUntilData {
    private final double originalBuyValue;
    private final long waitUtil;
    private final long currentOpen;
    private final long currentTime;
    private final long period;

    public WaitUntilData(double originalBuyValue, long waitUtil, long currentOpen, long currentTime, long period) {
        this.originalBuyValue = originalBuyValue;
        this.waitUtil = waitUtil;
        this.currentOpen = currentOpen;
        this.currentTime = currentTime;
        this.period = period;
    }

    public double getOriginalBuyValue() {
        return originalBuyValue;
    }

    public long getWaitUtil() {
        return waitUtil;
    }

    public long getCurrentOpen() {
        return currentOpen;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public long getPeriod() {
        return period;
    }
}
