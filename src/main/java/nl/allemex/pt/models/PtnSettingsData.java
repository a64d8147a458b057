package nl.allemex.pt.models;

import java.util.List;

/**
 * The PTN messaging settings per bot; entry i of every list belongs to the same bot.
 */
public class PtnSettingsData {
    private List<String> discordBotToken;
    private List<String> telegramBotToken;
    private List<String> discordChannelID;
    private List<String> telegramChannelID;
    private List<String> discordBuyMessage;
    private List<String> discordSellMessage;
    private List<String> telegramBuyMessage;
    private List<String> telegramSellMessage;
    private List<Boolean> discordBuyMessageEnabled;
    private List<Boolean> discordSellMessageEnabled;
    private List<Boolean> telegramBuyMessageEnabled;
    private List<Boolean> telegramSellMessageEnabled;
    private List<Boolean> discordErrorMessagesEnabled;
    private List<Boolean> telegramErrorMessagesEnabled;
    private List<Boolean> discordCommandsEnabled;
    private List<Boolean> telegramCommandsEnabled;
    private List<String> discordErrorMessagesFilter;
    private List<String> telegramErrorMessagesFilter;

    public void setDiscordBotToken(List<String> discordBotToken) {
        this.discordBotToken = discordBotToken;
    }

    public void setTelegramBotToken(List<String> telegramBotToken) {
        this.telegramBotToken = telegramBotToken;
    }

    public void setDiscordChannelID(List<String> discordChannelID) {
        this.discordChannelID = discordChannelID;
    }

    public void setTelegramChannelID(List<String> telegramChannelID) {
        this.telegramChannelID = telegramChannelID;
    }

    public void setDiscordBuyMessage(List<String> discordBuyMessage) {
        this.discordBuyMessage = discordBuyMessage;
    }

    public void setDiscordSellMessage(List<String> discordSellMessage) {
        this.discordSellMessage = discordSellMessage;
    }

    public void setTelegramBuyMessage(List<String> telegramBuyMessage) {
        this.telegramBuyMessage = telegramBuyMessage;
    }

    public void setTelegramSellMessage(List<String> telegramSellMessage) {
        this.telegramSellMessage = telegramSellMessage;
    }

    public void setDiscordBuyMessageEnabled(List<Boolean> discordBuyMessageEnabled) {
        this.discordBuyMessageEnabled = discordBuyMessageEnabled;
    }

    public void setDiscordSellMessageEnabled(List<Boolean> discordSellMessageEnabled) {
        this.discordSellMessageEnabled = discordSellMessageEnabled;
    }

    public void setTelegramBuyMessageEnabled(List<Boolean> telegramBuyMessageEnabled) {
        this.telegramBuyMessageEnabled = telegramBuyMessageEnabled;
    }

    public void setTelegramSellMessageEnabled(List<Boolean> telegramSellMessageEnabled) {
        this.telegramSellMessageEnabled = telegramSellMessageEnabled;
    }

    public void setDiscordErrorMessagesEnabled(List<Boolean> discordErrorMessagesEnabled) {
        this.discordErrorMessagesEnabled = discordErrorMessagesEnabled;
    }

    public void setTelegramErrorMessagesEnabled(List<Boolean> telegramErrorMessagesEnabled) {
        this.telegramErrorMessagesEnabled = telegramErrorMessagesEnabled;
    }

    public void setDiscordCommandsEnabled(List<Boolean> discordCommandsEnabled) {
        this.discordCommandsEnabled = discordCommandsEnabled;
    }

    public void setTelegramCommandsEnabled(List<Boolean> telegramCommandsEnabled) {
        this.telegramCommandsEnabled = telegramCommandsEnabled;
    }

    public void setDiscordErrorMessagesFilter(List<String> discordErrorMessagesFilter) {
        this.discordErrorMessagesFilter = discordErrorMessagesFilter;
    }

    public void setTelegramErrorMessagesFilter(List<String> telegramErrorMessagesFilter) {
        this.telegramErrorMessagesFilter = telegramErrorMessagesFilter;
    }
}
