/*
 * Holds either an expected balance or an expected order number, together with an expiry time. The
 * no-argument constructor puts the expiry one day before the time Util.getDateTime returns, so
 * that instance starts out in the past. The other two constructors give their value a 30-second
 * window from that time.
 */
package nl.allemex.pt.models;

import java.time.LocalDateTime;

import nl.allemex.pt.utils.Util;

public class AvgCalcExpectedData {
    private LocalDateTime expire = Util.getDateTime().minusDays(1L);
    private double balance = 0.0;
    private String orderNumber;

    public AvgCalcExpectedData() {
    }

    public AvgCalcExpectedData(double expectedBalance) {
        this.expire = Util.getDateTime().plusSeconds(30L);
        this.balance = expectedBalance;
    }

    public AvgCalcExpectedData(String orderNumber) {
        this.expire = Util.getDateTime().plusSeconds(30L);
        this.orderNumber = orderNumber;
    }

    public LocalDateTime getExpire() {
        return this.expire;
    }

    public double getBalance() {
        return this.balance;
    }

    public String getOrderNumber() {
        return this.orderNumber;
    }

    public void setExpire(LocalDateTime expire) {
        this.expire = expire;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }
}
