/*
 * Holds a ta4j Num value, an Indicator<Num> and a continueProcess flag. All three can be replaced
 * through setters after construction. Note that the constructor takes the indicator before the
 * flag, the reverse of the field order.
 */
package nl.allemex.pt.models;

import org.ta4j.core.Indicator;
import org.ta4j.core.num.Num;

public class IndicatorHookData {
    private Num value;
    private boolean continueProcess;
    private Indicator<Num> indicator;

    public IndicatorHookData(Num value, Indicator<Num> indicator, boolean continueProcess) {
        this.value = value;
        this.indicator = indicator;
        this.continueProcess = continueProcess;
    }

    public Num getValue() {
        return this.value;
    }

    public boolean isContinueProcess() {
        return this.continueProcess;
    }

    public Indicator<Num> getIndicator() {
        return this.indicator;
    }

    public void setValue(Num value) {
        this.value = value;
    }

    public void setContinueProcess(boolean continueProcess) {
        this.continueProcess = continueProcess;
    }

    public void setIndicator(Indicator<Num> indicator) {
        this.indicator = indicator;
    }
}
