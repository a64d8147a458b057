/*
 * Enumerates four fixed constants; reordering them changes ordinal() and compareTo results.
 */
package nl.allemex.pt.utils.constants;

public enum Strategy {
    DCA(),
    INDICATORS(),
    PAIRS(),
    HOTCONFIG();
}
