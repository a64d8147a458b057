/*
 * Pending-order record that copies the four base values of an OrderResult and adds the type,
 * timestamp, currency pair and the monitoring data the order belongs to. It also stores the
 * exchange that EvmeRoService reports as active when the record is built, so a later change of
 * exchange leaves that value alone. Every field is fixed once built, because there are no setters.
 */
package nl.allemex.pt.models;

import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.map.generic.Exchange;

import java.io.Serializable;
import java.time.LocalDateTime;

import nl.allemex.pt.services.EvmeRoService;

public class ExtendedPendingOrderResult extends OrderResult implements Serializable {

    private String type;
    private LocalDateTime date;
    private String currencyPair;
    private Exchange exchange;
    private GainMonitoringData gainMonitoringData;

    public ExtendedPendingOrderResult(OrderResult orderResult, GainMonitoringData gainMonitoringData, LocalDateTime date, String type, String currencyPair) {
        super(orderResult.getOrderNumber(), orderResult.getResultingTrades(), orderResult.getAmountUnfilled(), orderResult.getError());
        this.gainMonitoringData = gainMonitoringData;
        this.type = type;
        this.date = date;
        this.currencyPair = currencyPair;
        this.exchange = EvmeRoService.getActiveExchange();
    }

    public String getType() {
        return type;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public Exchange getExchange() {
        return exchange;
    }

    public GainMonitoringData getGainMonitoringData() {
        return gainMonitoringData;
    }

}
