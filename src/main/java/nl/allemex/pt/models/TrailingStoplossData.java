/*
 * Holds trailing stop-loss state in plain mutable fields: a last-access time, the original and
 * current stop-loss triggers, the highest profit seen, the original arm trigger and a formula
 * string. Each setter stores its value as given with no checks, so nothing here keeps any order or
 * range between the triggers and the highest profit.
 */
package nl.allemex.pt.models;

import java.io.Serializable;
import java.time.LocalDateTime;

import nl.allemex.pt.utils.Util;

/**
 * Every field type here (LocalDateTime, double and String) is serializable, so Java serialization
 * can write an instance with no extra handling.
 */
public class TrailingStoplossData implements Serializable
{
	/**
	 * Set from Util.getDateTime() when the instance is built.
	 */
	private LocalDateTime lastTrailingStoplossAccess = Util.getDateTime();
	/**
	 * Both triggers start at 0.0 explicitly; highestProfit also starts at 0.0, through the Java
	 * default for doubles.
	 */
	private double originalStoplossTrigger = 0.0;
	private double stoplossTrigger = 0.0;
	private double highestProfit;
	/**
	 * Starts at 0.0 through the double default until setOriginalArmTrigger is called.
	 */
	private double originalArmTrigger;
	private String stoplossTriggerFormula;
	
	public LocalDateTime getLastTrailingStoplossAccess() {
		return lastTrailingStoplossAccess;
	}
	public double getOriginalStoplossTrigger() {
		return originalStoplossTrigger;
	}
	public double getStoplossTrigger() {
		return stoplossTrigger;
	}
	public double getHighestProfit() {
		return highestProfit;
	}
	/**
	 * Replaces the time set at construction, and a null is stored as given.
	 */
	public void setLastTrailingStoplossAccess(LocalDateTime lastTrailingStoplossAccess) {
		this.lastTrailingStoplossAccess = lastTrailingStoplossAccess;
	}
	public void setOriginalStoplossTrigger(double originalStoplossTrigger) {
		this.originalStoplossTrigger = originalStoplossTrigger;
	}
	public void setStoplossTrigger(double stoplossTrigger) {
		this.stoplossTrigger = stoplossTrigger;
	}
	public void setHighestProfit(double highestProfit) {
		this.highestProfit = highestProfit;
	}
	public double getOriginalArmTrigger() {
		return originalArmTrigger;
	}
	public void setOriginalArmTrigger(double originalArmTrigger) {
		this.originalArmTrigger = originalArmTrigger;
	}
	public void setStoplossTriggerFormula(String stoplossTriggerFormula) {
		this.stoplossTriggerFormula = stoplossTriggerFormula;
	}
	
}
