// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.constants;

/**
 * Direction of a transfer between the spot and the futures wallet of one account.
 */
public enum TransferType {
    SPOT_TO_FUTURES, FUTURES_TO_SPOT
}
