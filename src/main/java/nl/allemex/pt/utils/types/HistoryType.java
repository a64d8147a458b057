/*
 * Enumerates history record kinds: sells, buys, pending entries, funding fees.
 */
package nl.allemex.pt.utils.types;

public enum HistoryType {
	SELL_HISTORY,
	BUY_HISTORY,
	PENDING_HISTORY,
	FUNDING_FEE

}
