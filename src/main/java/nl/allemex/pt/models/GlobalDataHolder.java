/*
 * Carries account-wide numbers: an overall balance, a balance, cost and current value for both the
 * pairs and DCA groups, plus tcv and ttp. Every field is a package-private double that starts at
 * 0.0 and has a plain getter and setter. Nothing here derives one field from another, so callers
 * must keep related values consistent themselves.
 */
package nl.allemex.pt.models;

public class GlobalDataHolder {
    /**
     * balance is a separate field and is not the sum of pairsBalance and dcaBalance unless the
     * caller sets it that way.
     */
    double balance;
    double pairsBalance;
    double dcaBalance;
    double pairsCost;
    double pairsCurrentValue;
    double dcaCost;
    double dcaCurrentValue;
    double tcv;
    double ttp;

    public double getBalance() {
        return this.balance;
    }

    public double getPairsBalance() {
        return this.pairsBalance;
    }

    public double getDcaBalance() {
        return this.dcaBalance;
    }

    public double getPairsCost() {
        return this.pairsCost;
    }

    public double getPairsCurrentValue() {
        return this.pairsCurrentValue;
    }

    public double getDcaCost() {
        return this.dcaCost;
    }

    public double getDcaCurrentValue() {
        return this.dcaCurrentValue;
    }

    public double getTcv() {
        return this.tcv;
    }

    public double getTtp() {
        return this.ttp;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setPairsBalance(double pairsBalance) {
        this.pairsBalance = pairsBalance;
    }

    public void setDcaBalance(double dcaBalance) {
        this.dcaBalance = dcaBalance;
    }

    public void setPairsCost(double pairsCost) {
        this.pairsCost = pairsCost;
    }

    public void setPairsCurrentValue(double pairsCurrentValue) {
        this.pairsCurrentValue = pairsCurrentValue;
    }

    public void setDcaCost(double dcaCost) {
        this.dcaCost = dcaCost;
    }

    public void setDcaCurrentValue(double dcaCurrentValue) {
        this.dcaCurrentValue = dcaCurrentValue;
    }

    public void setTcv(double tcv) {
        this.tcv = tcv;
    }

    public void setTtp(double ttp) {
        this.ttp = ttp;
    }
}
