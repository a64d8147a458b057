/*
 * Names four configuration sources as plain constants, carrying no data or behaviour.
 */
package nl.allemex.pt.utils.strategy;

public enum ConfigSource {
    DCA,INDICATORS,PAIRS, HOTCONFIG
}
