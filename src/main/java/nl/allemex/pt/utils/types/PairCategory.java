/*
 * Enumerates the categories a trading pair can be listed under.
 */
package nl.allemex.pt.utils.types;

public enum PairCategory {
	PAIRS,
	DCA,
	WATCH_MODE,
	DUST,
	RESERVED,
	REVERSAL,
	BUYPROCESSING,
	SELLPROCESSING,
	PENDING_DUMMY
}
