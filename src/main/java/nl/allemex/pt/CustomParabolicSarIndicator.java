package nl.allemex.pt;

import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.RecursiveCachedIndicator;
import org.ta4j.core.indicators.helpers.MaxPriceIndicator;
import org.ta4j.core.indicators.helpers.MinPriceIndicator;
import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

/**
 * Parabolic SAR. The trend, acceleration and extreme-price fields carry state from bar to bar, so
 * results hold only when each index is calculated once, in ascending order.
 */
public class CustomParabolicSarIndicator extends RecursiveCachedIndicator<Num> {

	private Num accelerationFactor;
	private final Num maxAcceleration;
	private final Num accelerationIncrement;
	private final Num initialAcceleration;

	private boolean uptrend;
	private int reversalIndex = 0;

	private MinPriceIndicator minPriceIndicator;
	private MaxPriceIndicator maxPriceIndicator;

	private Num extremePrice;

	public CustomParabolicSarIndicator(TimeSeries series) {
		// Defaults: start at 0.02, step by 0.02, cap at 0.2.
		this(series, series.numOf(0.02), series.numOf(0.2), series.numOf(0.02));
	}

	public CustomParabolicSarIndicator(TimeSeries series, Num initFactor, Num maxAcc) {
		this(series, initFactor, maxAcc, series.numOf(0.02));
	}

	public CustomParabolicSarIndicator(TimeSeries series, Num initA, Num maxA, Num increm) {
		super(series);
		maxPriceIndicator = new MaxPriceIndicator(series);
		minPriceIndicator = new MinPriceIndicator(series);
		maxAcceleration = maxA;
		accelerationFactor = initA;
		accelerationIncrement = increm;
		initialAcceleration = initA;
	}

	@Override
	protected Num calculate(int index) {
		return calculateSar(index);
	}

	protected Num calculateSar(int index) {
		Num sar = NaN.NaN;

		// The first bar has no earlier bar to compare with, so it yields NaN.
		if (index == this.getTimeSeries().getBeginIndex()) {
			return sar;
		} else if (index == this.getTimeSeries().getBeginIndex() + 1) {

			// Initialization
			uptrend = this.maxPriceIndicator.getValue(index).isGreaterThanOrEqual(this.maxPriceIndicator.getValue(index - 1))
					|| this.minPriceIndicator.getValue(index - 1).isLessThanOrEqual(this.minPriceIndicator.getValue(index));

			// Starting in a downtrend puts the SAR at the previous high and tracks the low. An
			// uptrend does the reverse.
			if (!uptrend) {
				sar = this.maxPriceIndicator.getValue(index - 1);
				extremePrice = this.minPriceIndicator.getValue(index - 1);
			} else {
				sar = this.minPriceIndicator.getValue(index - 1);
				extremePrice = this.maxPriceIndicator.getValue(index - 1);
			}
		}

		// Only the second bar sets sar above. Later bars fetch the previous bar's value, which
		// recursively fills any bars not yet calculated.
		Num previousSar = sar.isNaN() ? this.getValue(index - 1) : sar;

		if (uptrend) { // If uptrend

			if (this.maxPriceIndicator.getValue(index).isGreaterThan(extremePrice)) { // If MAX Price > extreme price

				// Speed up unless the trend reversed on the previous bar
				if (reversalIndex != index - 1) {
					this.adjustAcceleration();
				}

				extremePrice = this.maxPriceIndicator.getValue(index);
			}

			// Calculate the new Low_x = priorLow_x + a_x * (extreme price - priorLow_x)
			// Low_x cannot be higher than the lowest price of the previous two periods
			sar = previousSar.plus(accelerationFactor.multipliedBy((extremePrice.minus(previousSar))))
					.min(this.minPriceIndicator.getValue(index - 1).min((this.minPriceIndicator.getValue(Math.max(0, index - 2)))));

			// Check if the new Low_x > MIN Price. If so, SAR = highest high. Reverse the trend.
			if (sar.isGreaterThan(this.minPriceIndicator.getValue(index))) {
				// On a reversal the SAR jumps to the highest high seen. The acceleration resets,
				// and the extreme becomes this bar's low.
				sar = this.maxPriceIndicator.getValue(index).max(extremePrice); // highestHigh
				uptrend = false;
				reversalIndex = index;
				accelerationFactor = initialAcceleration;
				extremePrice = this.getTimeSeries().getBar(index).getMinPrice(); // lowestLow
			}

		} else { // If downtrend

			// If MIN Price < extreme price,
			if (this.minPriceIndicator.getValue(index).isLessThan(extremePrice)) {

				// Set the extreme price to the new low price.
				// Speed up unless the trend reversed on the previous bar
				if (reversalIndex != index - 1) {
					this.adjustAcceleration();
				}

				extremePrice = this.minPriceIndicator.getValue(index);
			}

			// Calculate the new high_x = prior High_x - a_x(prior High_x - extreme price)
			// High_x price cannot be lower than the higher (MAX) of the prior two periods
			sar = previousSar.minus(accelerationFactor.multipliedBy((previousSar.minus(extremePrice))))
					.max(this.maxPriceIndicator.getValue(index - 1).max((this.maxPriceIndicator.getValue(Math.max(0, index - 2)))));

			// If the new high < MAX price, then SAR = LOWEST LOW. Reverse the trend
			if (sar.isLessThan(this.maxPriceIndicator.getValue(index))) {
				// The same reset applies for a downtrend turning up, using the lowest low and this
				// bar's high.
				sar = this.minPriceIndicator.getValue(index).min(extremePrice);
				accelerationFactor = initialAcceleration;
				reversalIndex = index;
				extremePrice = this.getTimeSeries().getBar(index).getMaxPrice();
				uptrend = true;
			}
		}
		return sar;
	}

	/**
	 * Adjust the acceleration factor accordingly if a new high/low has been made
	 * during one trend
	 */
	private void adjustAcceleration() {
		if (accelerationFactor.isGreaterThanOrEqual(maxAcceleration)) {
			accelerationFactor = maxAcceleration;
		} else {
			// Steps by the increment without passing the cap. For example, 0.18 + 0.02 gives 0.2,
			// and later calls stay at 0.2.
			accelerationFactor = accelerationFactor.plus(accelerationIncrement).min(maxAcceleration);
		}
	}

}
