/*
 * Enumerates buy and sell actions plus their in-processing counterparts.
 */
package nl.allemex.pt.utils.types;

public enum ActionType {
	BUY,
	SELL,
	BUYPROCESSING,
	SELLPROCESSING;
}
