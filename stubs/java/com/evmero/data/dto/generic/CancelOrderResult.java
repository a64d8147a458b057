// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.dto.generic;

/**
 * success is 1 when the order was cancelled, 0 when it was not open.
 */
public class CancelOrderResult {

    private final int success;

    public CancelOrderResult(int success) {
        this.success = success;
    }

    public int getSuccess() {
        return success;
    }
}
