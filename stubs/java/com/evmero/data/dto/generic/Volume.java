// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.dto.generic;

import java.math.BigDecimal;

/**
 * A market's 24 hour volume: baseVolume in the traded coin, quoteVolume in the quote currency.
 */
public class Volume {

    private final BigDecimal baseVolume;
    private final BigDecimal quoteVolume;

    public Volume(BigDecimal baseVolume, BigDecimal quoteVolume) {
        this.baseVolume = baseVolume;
        this.quoteVolume = quoteVolume;
    }

    public BigDecimal getBaseVolume() {
        return baseVolume;
    }

    public BigDecimal getQuoteVolume() {
        return quoteVolume;
    }
}
