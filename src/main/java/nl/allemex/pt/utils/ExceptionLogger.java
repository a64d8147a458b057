/*
 * Logs exceptions by kind. Optimistic-locking failures are dropped. Lock-acquisition failures are
 * logged at info with the innermost cause message. Anything else is logged as an error unless the
 * service reports it is stopping, and NullPointerExceptions also get their full stack trace
 * printed again.
 */
package nl.allemex.pt.utils;

import nl.allemex.pt.services.EvmeRoService;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.orm.ObjectOptimisticLockingFailureException;

public class ExceptionLogger {
	private static final Logger log = LogManager.getLogger(ExceptionLogger.class);

	public static void logException(Exception e) {
		if(e instanceof ObjectOptimisticLockingFailureException) {
			return;
		}
		
		if(e instanceof CannotAcquireLockException) {
			String message = e.getMessage();
			Throwable cause = e;
			// Walks to the root cause, keeping the last non-null message seen, so the info line
			// shows the deepest available reason.
			while(cause.getCause()!=null) {
				cause = cause.getCause();
				if(cause.getMessage()!=null) {
					message = cause.getMessage();
				}
			}
			
			log.info(message);
			log.debug(e);
			return;
		}
		
		if(!EvmeRoService.isStoppingBot()) {
			log.error("An error occured", e);
			if(e instanceof NullPointerException ) {
				log.error(ExceptionUtils.getStackTrace(e));
				e.printStackTrace();
			}
			
		}
	}

}
