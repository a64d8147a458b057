/*
 * Value key built from a pair, a buy or sell marker, a config section and a list of strategies,
 * with equality over all four. The strategy list is flattened into one string at construction, so
 * keys compare by the strategies' names and entry values rather than by the entity objects.
 */
package nl.allemex.pt.models;

import java.util.List;
import java.util.stream.Collectors;

import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.utils.types.ConfigSection;

import org.apache.commons.lang3.StringUtils;

public class TrailingKey 
{
	private String currencyPair;
	private String buyOrSell;
	private ConfigSection tradingFile;
	private String strategies;
	
	public TrailingKey(String currencyPair,String buyOrSell, ConfigSection tradingFile, List<StrategyDataEntity> strategies)
	{
		this.currencyPair=currencyPair;
		this.buyOrSell=buyOrSell;
		this.tradingFile=tradingFile;
		// Each entity becomes name plus entry value, joined with no separator and in list order:
		// EMA/5 then SMA/10 gives "EMA5SMA10". Any piece containing STATS in any case is dropped,
		// and a null list throws.
		this.strategies=strategies.stream().map(e -> e.getName()+e.getEntryValue()).filter(e -> !StringUtils.containsIgnoreCase(e, "STATS")).collect(Collectors.joining(""));
	}

	public String getCurrencyPair() {
		return currencyPair;
	}

	public void setCurrencyPair(String currencyPair) {
		this.currencyPair = currencyPair;
	}

	public String getBuyOrSell() {
		return buyOrSell;
	}

	public void setBuyOrSell(String buyOrSell) {
		this.buyOrSell = buyOrSell;
	}

	public ConfigSection getTradingFile() {
		return tradingFile;
	}

	public void setTradingFile(ConfigSection tradingFile) {
		this.tradingFile = tradingFile;
	}

	public String getStrategies() {
		return strategies;
	}

	public void setStrategies(String strategies) {
		this.strategies = strategies;
	}
	
	@Override
	public boolean equals(Object o) 
	{
		if( this == o ) return true;
		if( o == null || getClass() != o.getClass() ) return false;
		TrailingKey key = (TrailingKey) o;
		if( currencyPair != null ? !currencyPair.equals(key.currencyPair) : key.currencyPair != null ) return false;
		if( buyOrSell != null ? !buyOrSell.equals(key.buyOrSell) : key.buyOrSell != null ) return false;
		// Compared by reference, not by equals.
		if( tradingFile != key.tradingFile ) return false;
		return strategies != null ? strategies.equals(key.strategies) : key.strategies == null;
	}
	
	/**
	 * Uses every field, and setters can change each one; a key changed while stored in a hash map
	 * or set is no longer found.
	 */
	@Override
	public int hashCode()
	{
	    int result = (currencyPair != null ? currencyPair.hashCode() : 0);
	    result = 31 * result + (buyOrSell != null ? buyOrSell.hashCode() : 0);
	    result = 31 * result + (tradingFile != null ? tradingFile.hashCode() : 0);
	    result = 31 * result + (strategies != null ? strategies.hashCode() : 0);
	    return result;
	}
	
}
