/*
 * Enumerates stop-loss modes: SOM, STOPLOSS, or both combined.
 */
package nl.allemex.pt.utils.types;

import java.io.Serializable;

public enum StopLossMode implements Serializable {
    SOM, STOPLOSS, BOTH
}
