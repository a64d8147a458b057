/*
 * Pairs a StrategyType with an uppercase label and display name, plus an optional source pair and
 * candle offset. Without a given label, related strategies share a family label and the display
 * name is the enum name. equals and hashCode rest on label and strategy only.
 */
package nl.allemex.pt.models;

import java.util.Locale;
import java.util.Objects;

import nl.allemex.pt.utils.types.StrategyType;

public class TradeStrategyHolder {
	private String strategyLabel;
	private String strategyDisplayName;
	private StrategyType strategy;
	private String pair;
	private int offset;
	
	public TradeStrategyHolder(StrategyType strategy)
	{
		this(null,strategy);
	}

	/**
	 * With label "rsi", both label and display name become "RSI"; with null and EMACROSS, the
	 * label is "EMA" and the display name is "EMACROSS". Locale.ROOT keeps casing the same under
	 * every system locale. A null strategy with a null label throws.
	 */
	public TradeStrategyHolder(String strategyLabel, StrategyType strategy)
	{
		this.strategyLabel = strategyLabel == null ? convertStrategyToLabel(strategy) : strategyLabel.toUpperCase(Locale.ROOT);
		this.strategyDisplayName = strategyLabel == null ? strategy.name() : strategyLabel.toUpperCase(Locale.ROOT);
		this.strategy = strategy;
	}

	/**
	 * pair: the pair whose candles the strategy reads instead of the traded pair (blank for the
	 * traded pair); offset: the number of candles to look back.
	 */
	public TradeStrategyHolder(String strategyLabel, StrategyType strategy, String pair, int offset)
	{
		this(strategyLabel, strategy);
		this.pair = pair;
		this.offset = offset;
	}
	
	/**
	 * Several strategies share one family label: HIGHBB, LOWBB and BBWIDTH give BB. Any strategy
	 * not listed keeps its own name.
	 */
	private String convertStrategyToLabel(StrategyType strategy)
	{
		switch(strategy)
		{
			case HIGHBB: return BB;
			case LOWBB: return BB;
			case BBWIDTH: return BB;
			case EMACROSS: return EMA;
			case SMACROSS: return SMA;
			case EMASPREAD: return EMA;
			case SMASPREAD: return SMA;
			case EMAGAIN: return EMA;
			case SMAGAIN: return SMA;
			case DEMAGAIN:
			case DEMASPREAD:
			case DEMACROSS: return DEMA;
			case HMAGAIN:
			case HMASPREAD:
			case HMACROSS: return HMA;
			default: return strategy.name();
		}
	}
	
	@Override
	public boolean equals(Object o) 
	{
		if( this == o ) return true;
		if( o == null || getClass() != o.getClass() ) return false;
		TradeStrategyHolder holder = (TradeStrategyHolder) o;
		// pair and offset are ignored, so holders that differ only there are equal; HIGHBB and
		// LOWBB share label BB but stay unequal.
		return Objects.equals( strategyLabel, holder.strategyLabel ) && strategy == holder.strategy;
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash( strategyLabel,strategy );
	}

	public String getStrategyLabel() {
		return strategyLabel;
	}

	public String getStrategyDisplayName() {
		return strategyDisplayName;
	}

	public StrategyType getStrategy() {
		return strategy;
	}

	public String getPair() {
		return pair;
	}

	public int getOffset() {
		return offset;
	}

	public boolean isHighBand() {
		return strategy.isHighBand();
	}
	
	private static final String BB = "BB";
	private static final String EMA = "EMA";
	private static final String DEMA = "DEMA";
	private static final String HMA = "HMA";
	private static final String SMA = "SMA";

	
}
