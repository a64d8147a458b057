// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.dto.generic;

import java.math.BigDecimal;

/**
 * One income entry of a futures account (a funding fee): market, amount (negative when paid), time in epoch
 * seconds and the exchange's transaction id.
 */
public class IncomeInfo {

    private final String symbol;
    private final BigDecimal income;
    private final long time;
    private final String tranId;

    public IncomeInfo(String symbol, BigDecimal income, long time, String tranId) {
        this.symbol = symbol;
        this.income = income;
        this.time = time;
        this.tranId = tranId;
    }

    public String getSymbol() {
        return symbol;
    }

    public BigDecimal getIncome() {
        return income;
    }

    public long getTime() {
        return time;
    }

    public String getTranId() {
        return tranId;
    }
}
