/*
 * Enumerates strategy kinds: pairs, DCA, pending and reversal rebuy.
 */
package nl.allemex.pt.utils.types;

public enum StrategyKind {
	PAIRS,
	DCA,
	PENDING,
	REVERSALREBUY,
}
