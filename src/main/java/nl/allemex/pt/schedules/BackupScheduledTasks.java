/*
 * Every five minutes, starting five minutes after startup, backs up the application database
 * unless trading is blocked.
 */
package nl.allemex.pt.schedules;

import nl.allemex.pt.Application;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.Util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class BackupScheduledTasks {

    private static final Logger logger = LogManager.getLogger(BackupScheduledTasks.class);

    @Scheduled(initialDelay = 300000 /* 5 min */, fixedDelay = 300000 /* 5 min*/)
    public void fetchData() {
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }

        // Passes the database name with "backup" and 20 to Util.backupDatabase, which decides how
        // these arguments are used.
        Util.backupDatabase(Application.getDbName(), "backup", 20);
    }
}
