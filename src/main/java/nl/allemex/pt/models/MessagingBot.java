/*
 * Holds the settings for one messaging bot: token and chat id, buy and sell message texts with
 * their on/off flags, an error-message filter, and flags for error messages and commands. Every
 * field can be changed through its setter after construction.
 */
package nl.allemex.pt.models;

public class MessagingBot {
    private String token;
    private String chatId;
    private String sellMessage;
    private String buyMessage;
    private String errorMessagesFilter;
    private boolean buyMessageEnabled;
    private boolean sellMessageEnabled;
    private boolean errorMessagesEnabled;
    private boolean commandsEnabled;

    public MessagingBot(String token, String chatId) {
        this.token = token;
        this.chatId = chatId;
        // Buy and sell notices are on from the start, while errorMessagesEnabled and
        // commandsEnabled keep Java's default false until a setter changes them.
        this.buyMessageEnabled = true;
        this.sellMessageEnabled = true;
        // The filter starts as an empty string, not null. sellMessage and buyMessage get no value
        // here and stay null until set.
        this.errorMessagesFilter = "";
    }

    public String getToken() {
        return this.token;
    }

    public String getChatId() {
        return this.chatId;
    }

    public String getSellMessage() {
        return this.sellMessage;
    }

    public String getBuyMessage() {
        return this.buyMessage;
    }

    public String getErrorMessagesFilter() {
        return this.errorMessagesFilter;
    }

    public boolean isBuyMessageEnabled() {
        return this.buyMessageEnabled;
    }

    public boolean isSellMessageEnabled() {
        return this.sellMessageEnabled;
    }

    public boolean isErrorMessagesEnabled() {
        return this.errorMessagesEnabled;
    }

    public boolean isCommandsEnabled() {
        return this.commandsEnabled;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setSellMessage(String sellMessage) {
        this.sellMessage = sellMessage;
    }

    public void setBuyMessage(String buyMessage) {
        this.buyMessage = buyMessage;
    }

    public void setErrorMessagesFilter(String errorMessagesFilter) {
        this.errorMessagesFilter = errorMessagesFilter;
    }

    public void setBuyMessageEnabled(boolean buyMessageEnabled) {
        this.buyMessageEnabled = buyMessageEnabled;
    }

    public void setSellMessageEnabled(boolean sellMessageEnabled) {
        this.sellMessageEnabled = sellMessageEnabled;
    }

    public void setErrorMessagesEnabled(boolean errorMessagesEnabled) {
        this.errorMessagesEnabled = errorMessagesEnabled;
    }

    public void setCommandsEnabled(boolean commandsEnabled) {
        this.commandsEnabled = commandsEnabled;
    }
}
