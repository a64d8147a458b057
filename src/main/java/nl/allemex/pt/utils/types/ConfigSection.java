/*
 * Lists six configuration sections as enum constants.
 */
package nl.allemex.pt.utils.types;

public enum ConfigSection {
    APPLICATION, DCA, INDICATORS, PAIRS, HOTCONFIG, PTFEEDER
}
