/*
 * Enumerates sortable fields for listings, plus NONE.
 */
package nl.allemex.pt.utils.types;

public enum SortField {
	NONE,
	SOLDDATE,
	BOUGHTDATE,
	COIN,
	PROFIT,
	PROFITCURRENCY,
	BUYTYPE
}
