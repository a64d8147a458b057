// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.dto.generic;

import java.math.BigDecimal;

/**
 * One trading rule of a market: an amount step, a price tick or a minimum order value, as size.
 */
public class ExchangeInfo {

    private final BigDecimal size;

    public ExchangeInfo(BigDecimal size) {
        this.size = size;
    }

    public BigDecimal getSize() {
        return size;
    }
}
