/*
 * Enumerates value kinds: boolean, double, or nothing.
 */
package nl.allemex.pt.utils.types;

public enum ValueKind {
    BOOLEAN, DOUBLE, NOTHING
}
