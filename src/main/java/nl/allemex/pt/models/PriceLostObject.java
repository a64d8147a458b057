package nl.allemex.pt.models;

import nl.allemex.pt.entities.CachedTradeHistoryEntity;

/**
 * A balance whose buy price could not be found in the trade history, queued with the message that
 * asks the user to set the bought price.
 */
public class PriceLostObject {
    private final CachedTradeHistoryEntity tradeHistory;
    private String message;
    private boolean sendMessage;

    public PriceLostObject(CachedTradeHistoryEntity tradeHistory) {
        this.tradeHistory = tradeHistory;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSendMessage(boolean sendMessage) {
        this.sendMessage = sendMessage;
    }
}
