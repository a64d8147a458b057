/*
 * Enumerates the two sort directions, ascending and descending.
 */
package nl.allemex.pt.utils.types;

public enum SortOrder {
	ASCENDING,
	DESCENDING
}
