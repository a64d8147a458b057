/*
 * Enumerates where a config key applies: DCA, pairs, or both.
 */
package nl.allemex.pt.utils.types;

public enum ConfigScope {
	DCA,
	PAIRS,
	BOTH
}
