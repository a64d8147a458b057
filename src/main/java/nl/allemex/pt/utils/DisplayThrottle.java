/*
 * Rate-limits repeated displays, notifications and log lines by keeping, per id, the time after
 * which the next one may happen. Most methods pass when no time is stored or the stored time has
 * passed, then store now plus the interval. isDisplayDue works differently: it first arms a timer
 * and reports due only once that timer has expired, clearing the entry. The file also holds debug
 * helpers that skip the call when debug logging is off.
 */
package nl.allemex.pt.utils;

import java.time.LocalDateTime;

import nl.allemex.pt.services.EvmeRoService;

import org.apache.logging.log4j.Logger;

/**
 * Per-id due times live in one map owned by EvmeRoService. Every check-then-put here is
 * synchronized on this class, which orders callers of these methods but not other users of that
 * map.
 */
public class DisplayThrottle {

	/**
	 * Example with interval 60: a first call at t stores t+60 and returns false. A call at t+70
	 * finds t+60 is not before t+10 but is before t+70, so it removes the entry and returns true.
	 * A call at t+130 finds the due time more than 60 seconds old, re-arms it and returns false.
	 */
	public static synchronized boolean isDisplayDue(String displayId, int displayIntervalSeconds) {
		LocalDateTime dueTime = EvmeRoService.getLastDisplayedDate().get(displayId);
		if(dueTime == null || dueTime.isBefore(Util.getDateTime().minusSeconds(displayIntervalSeconds))) {
			EvmeRoService.getLastDisplayedDate().put(displayId, Util.getDateTime().plusSeconds(displayIntervalSeconds));
			return false;
		} else if(dueTime.isBefore(Util.getDateTime())) {
			EvmeRoService.getLastDisplayedDate().remove(displayId);
			return true;
		} else {
			return false;
		}
	}
	
	public static synchronized boolean tryAcquireSeconds(String displayId, int seconds) {
		LocalDateTime dueTime = EvmeRoService.getLastDisplayedDate().get(displayId);
		if(dueTime == null || dueTime.isBefore(Util.getDateTime())) {
			// The check and the put sit in one synchronized method, so two callers of this class
			// cannot both acquire the same id.
			EvmeRoService.getLastDisplayedDate().put(displayId, Util.getDateTime().plusSeconds(seconds));
			return true;
		} else {
			return false;
		}
	}

	public static synchronized boolean tryNotify(String displayId, String message, int seconds) {
		LocalDateTime dueTime = EvmeRoService.getLastDisplayedDate().get(displayId);
		if(dueTime == null || dueTime.isBefore(Util.getDateTime())) {
			// The notification is queued before the next due time is stored, so it is added at
			// most once per window per id.
			EvmeRoService.addNotification(message);
			EvmeRoService.getLastDisplayedDate().put(displayId, Util.getDateTime().plusSeconds(seconds));
			return true;
		} else {
			return false;
		}
	}

	public static synchronized boolean tryNotifyLogged(String displayId, String message, int minutes, Logger logger) {
		// The interval here is in minutes, not seconds, and the message is always logged when due.
		return tryNotifyLoggedMinutes(displayId, message, minutes, logger, false);
	}

	public static synchronized boolean tryNotifyLoggedMinutes(
			String displayId, String message, int minutes, Logger logger, boolean supressLog) {
		LocalDateTime dueTime = EvmeRoService.getLastDisplayedDate().get(displayId);
		if(dueTime == null || dueTime.isBefore(Util.getDateTime())) {
			if(!supressLog) {
				logger.info(message);
			}
			// The due time is stored even when logging is suppressed, so a suppressed call still
			// uses up the window.
			EvmeRoService.getLastDisplayedDate().put(displayId, Util.getDateTime().plusMinutes(minutes));
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The isDebugEnabled guard skips the logger call entirely when debug is off.
	 */
	public static void debugFormatted(Logger logger, String pattern, Object... args) {
		if(logger.isDebugEnabled()) {
			logger.debug(pattern, args);
		}
	}
	
	public static void debugWithException(Logger logger, Throwable throwable, String message) {
		if(logger.isDebugEnabled()) {
			logger.debug(message, throwable);
		}
	}
	
	public static void debugException(Logger logger, Throwable throwable) {
		if(logger.isDebugEnabled()) {
			logger.debug(throwable);
		}
	}
}
