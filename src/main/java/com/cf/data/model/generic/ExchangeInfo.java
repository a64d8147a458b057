/*
 * Immutable holder for a tick size and a step size together with raw text, which toString returns
 * unchanged.
 */
package com.cf.data.model.generic;

import java.io.Serializable;
import java.math.BigDecimal;

public class ExchangeInfo implements Serializable {

	public final BigDecimal tickSize;
	public final BigDecimal stepSize;
	public final String rawData;

	public ExchangeInfo(BigDecimal tickSize, BigDecimal stepSize, String rawData) {
		this.tickSize = tickSize;
		this.stepSize = stepSize;
		this.rawData = rawData;
	}

	@Override
	public String toString() {
		return this.rawData;
	}

}
