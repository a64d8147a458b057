/*
 * Names fifteen signal kinds as bare constants; ordinal() and values() follow this declaration
 * order.
 */
package nl.allemex.pt.utils.strategy;

public enum SignalType {
    LOSS,
    GAIN,
    LOWBB,
    HIGHBB,
    FIXED,
    DISABLED,
    ANDERSON,
    SMAGAIN,
    EMAGAIN,
    SMASPREAD,
    EMASPREAD,
    EMACROSS,
    SMACROSS,
    PENDING,
    PANICSELL
}
