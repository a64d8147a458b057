/*
 * Every second after a 10-second start delay, handles trade signals unless trading is blocked or
 * maintenance mode is on. It first lets ConfigApi process signals. It then reports the processed
 * but not yet informed signals by id, marks them as informed and saves them. Finally it drops
 * in-memory signals whose validity ended more than 300 seconds ago. Any exception is logged and
 * ends the run, and the next run comes a second later.
 */
package nl.allemex.pt.schedules;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import nl.allemex.pt.entities.TradeSignalEntity;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.ApiUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.Util;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class SignalsScheduledTasks {

    private static final Logger logger = LogManager.getLogger(SignalsScheduledTasks.class);

    @Autowired
    private ConfigApi configApi;

    @Autowired
    private RepositoryService repositoryService;

    @Scheduled(initialDelay = 10000 /* 10 seconds */, fixedDelay = 1000 /* 1 second */)
    public void readAndProcessSignals() {
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }

        if (ApiUtil.isMaintenanceMode()) {
            return;
        }

        try {
            configApi.processSignals();
            // Combines the in-memory signals with the processed signals stored by the repository
            // into one list.
            List<TradeSignalEntity> signals = new ArrayList<>(EvmeRoService.getTradeSignals().values());
            signals.addAll(repositoryService.getProcessedSignals());

            // Ids are joined with ", ", for example "a, b", and the same separator is used to
            // split them back below.
            String signalIds = signals.stream()
                    .filter(TradeSignalEntity::isProcessed)
                    .filter(signal -> !signal.isServerInformed())
                    .map(TradeSignalEntity::getId)
                    .collect(Collectors.joining(", "));

            if(StringUtils.isNotBlank(signalIds)) {
                // Signals are marked as informed only when processSignal returns true; otherwise
                // they stay uninformed and are collected again in the next run.
                if (configApi.processSignal(signalIds)) {
                    for (String signalId : signalIds.split(", ")) {
                        // Signals are taken from the in-memory map, or else from the stored
                        // processed signals, and are marked as informed and saved.
                        TradeSignalEntity signal = EvmeRoService.getTradeSignals().get(signalId);
                        if (signal == null) {
                            signal = signals.stream().filter(s -> signalId.equals(s.getId())).findFirst().orElse(null);
                        }
                        if (signal != null) {
                            signal.setServerInformed(true);
                            repositoryService.saveTradeSignal(signal);
                        }
                    }
                }
            }

            long timestamp = Util.getDateTimeSeconds();
            for (String key : EvmeRoService.getTradeSignals().keySet()) {
                // A signal is removed once the current time is more than 300 seconds past its
                // validUntil: with validUntil 1000, time 1301 removes it, while time 1300 keeps
                // it.
                if (timestamp - EvmeRoService.getTradeSignals().get(key).getValidUntil() > 300) {
                    EvmeRoService.getTradeSignals().remove(key);
                }
            }
        }
        catch(Exception e) {
            logger.error(e);
        }
    }
}
