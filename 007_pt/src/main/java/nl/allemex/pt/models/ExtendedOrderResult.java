/*
 * Order result that also records when it was stored, its type and its currency pair. The
 * constructor copies the four base values from an existing OrderResult, and the added fields are
 * public and mutable.
 */
package nl.allemex.pt.models;

import com.evmero.data.dto.generic.OrderResult;

import java.io.Serializable;
import java.time.LocalDateTime;

public class ExtendedOrderResult extends OrderResult implements Serializable {

    public String type;
    public LocalDateTime date;
    public String currencyPair;

    public ExtendedOrderResult(OrderResult orderResult, LocalDateTime date, String type, String currencyPair) {
        super(orderResult.getOrderNumber(), orderResult.getResultingTrades(), orderResult.getAmountUnfilled(), orderResult.getError());
        this.type = type;
        this.date = date;
        this.currencyPair = currencyPair;
    }

}
