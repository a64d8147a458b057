/*
 * Names four exit modes as bare constants; values() returns them in this order.
 */
package nl.allemex.pt.utils.strategy;

public enum ExitMode {
    NORMAL, PANIC,PENDING,FORCE
}
