package nl.allemex.pt.entities;

import java.io.Serializable;
import java.time.ZoneOffset;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

import nl.allemex.pt.utils.types.HistoryType;

/**
 * Search row of one position history, under the same id. Dates are UTC epoch seconds, 0 when
 * unknown, and the strategy names are joined with ';'.
 */
@Entity
public class PositionHistorySearchEntity implements Serializable {

	@Id
	private int id;

	@Enumerated(EnumType.STRING)
	private HistoryType historyType;

	private String currencyPair;

	private String base;

	private String buyType;

	private long boughtDate;

	private long soldDate;

	private double profit;

	private double profitCurrency;

	private String buyStrategies;

	private String sellStrategies;

	public PositionHistorySearchEntity() {
	}

	public PositionHistorySearchEntity(PositionHistoryEntity history) {
		this.id = history.getId();
		this.historyType = history.getHistoryType();
		this.currencyPair = history.getCurrencyPair();
		this.base = history.getBase();
		this.buyType = history.getType();
		this.boughtDate = history.getLastBoughtDate() == null ? 0 : history.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC);
		this.soldDate = history.getSoldDate() == null ? 0 : history.getSoldDate().toEpochSecond(ZoneOffset.UTC);
		this.profit = history.getProfit();
		this.profitCurrency = history.getProfitBTC();
		this.buyStrategies = history.getFlatBuyStrategies();
		this.sellStrategies = history.getFlatSellStrategies();
	}
}
