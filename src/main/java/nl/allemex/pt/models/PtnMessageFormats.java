package nl.allemex.pt.models;

/**
 * Default message templates. Each {name} is filled by PtnService; a comma becomes a line break,
 * "#" a comma, and an empty "()" is dropped.
 */
public class PtnMessageFormats {

    public static String telegramBuyMessageFormat = "{instanceName}: bought {market} ({dcaCount}),Quantity: {quantity},Rate: {rate},Total: {total},Average cost: {avgCost},Profit: {percentage},Strategies: {strategies}";
    public static String telegramSellMessageFormat = "{instanceName}: sold {market} ({dcaCount}),Bought: {boughtDate},Quantity: {quantity},Rate: {rate},Total: {total},Average cost: {avgCost},Profit: {profit} ({fiat}),Profit %: {percentage},Strategies: {strategies}";
    public static String telegramUpdateMessageFormat = "{period} stats for {instanceName},Profit: {profit_base} ({profit_valuta}),Profit %: {percentage},Sales: {sales_count},Balance: {balance},TCV: {tcv},SOM: {som}";

    public static String discordBuyMessageFormat = "**{instanceName}: bought {market}** ({dcaCount}),**Quantity:** {quantity},**Rate:** {rate},**Total:** {total},**Average cost:** {avgCost},**Profit:** {percentage},**Strategies:** {strategies}";
    public static String discordSellMessageFormat = "**{instanceName}: sold {market}** ({dcaCount}),**Bought:** {boughtDate},**Quantity:** {quantity},**Rate:** {rate},**Total:** {total},**Average cost:** {avgCost},**Profit:** {profit} ({fiat}),**Profit %:** {percentage},**Strategies:** {strategies}";
    public static String discordUpdateMessageFormat = "**{period} stats for {instanceName}**,**Profit:** {profit_base} ({profit_valuta}),**Profit %:** {percentage},**Sales:** {sales_count},**Balance:** {balance},**TCV:** {tcv},**SOM:** {som}";
}
