/*
 * Pushes locally stored configuration edits to the config API every 5 minutes, starting 5 seconds
 * after boot, and also on demand with an id. Each config name queued in the app properties is
 * either dropped as stale or uploaded from its stored JSON. An entry with a "single" field is
 * uploaded as one section; any other entry is uploaded as its PAIRS, DCA and INDICATORS files. The
 * last-run time is saved only when a whole pass ends without an exception, and the next pass uses
 * it to decide which entries are stale.
 */
package nl.allemex.pt.services;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import nl.allemex.pt.utils.ApiUtil;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.DisplayThrottle;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ConfigSection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class LocalConfigService
{
    private static final Logger logger = LogManager.getLogger(LocalConfigService.class);
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;
    @Autowired
    private ConfigApi configApi;

    @Scheduled(initialDelay = 5000, fixedDelay = 300000)
    public void syncConfigSchedule()
    {
        // Scheduled runs pass a null id, so they never write the throttled sync log line.
        syncLocalConfigs(null);
    }

    public void syncLocalConfigs(String id)
    {
        if (ApiUtil.isMaintenanceMode())
        {
            return;
        }

        // version 0.0.0 is only synced in test mode
        if (!appPropertiesUtil.isTestMode() && Util.getVersion().equalsIgnoreCase("0.0.0"))
        {
            return;
        }

        // Read before the loop starts, so an edit saved after this moment is newer than the stored
        // last-run time and survives the next staleness check.
        long timestamp = Util.getDateTimeSeconds();
        Map<String, JsonObject> localConfigsMap = appPropertiesUtil.getLocalConfigsMap();

        try
        {
            // The names are copied so entries can be removed from the queue inside the loop
            // without disturbing the iteration.
            HashSet<String> configNames = new HashSet<>(appPropertiesUtil.getLocalConfigsToSave().keySet());

            for (String configName : configNames)
            {
                // A queued name with no stored JSON is skipped but stays in the queue.
                if (!localConfigsMap.containsKey(configName))
                {
                    continue;
                }

                long timestampToSave = appPropertiesUtil.getLocalConfigsToSave().get(configName);

                // Example: with the last run at 1000, an entry queued at 900 is dropped and one
                // queued at 1100 is uploaded. If the last run lies more than 86400 seconds before
                // now, every queued entry is dropped.
                if (timestampToSave < appPropertiesUtil.getLocalConfigsLastRun() ||
                    appPropertiesUtil.getLocalConfigsLastRun() < Util.getDateTimeSeconds() - TimeUnit.DAYS.toSeconds(1))
                {
                    // if the configs save timestamp is less then the last time we synced config or
                    // if lastrun is greater then 24 hours ago, we need to remove this entry because it's old/outdated
                    appPropertiesUtil.getLocalConfigsToSave().remove(configName);
                    appPropertiesUtil.getLocalConfigsMap().remove(configName);
                    appPropertiesUtil.saveStorageSettings();

                    continue;
                }

                if (id != null)
                {
                    // Only on-demand runs log here, through DisplayThrottle under the key
                    // syncConfig and the given id.
                    DisplayThrottle.tryNotifyLogged("syncConfig", id, 1, logger);
                }

                JsonObject config = localConfigsMap.get(configName);

                if (config.has("single"))
                {
                    // valueOf throws for an unknown section name. That ends the whole pass in the
                    // catch below, without recording the last-run time.
                    ConfigSection section = ConfigSection.valueOf(config.get("single").getAsString());

                    // A name ending in the section name loses that suffix before it is loaded and
                    // saved, e.g. a name ending in PAIRS with section PAIRS.
                    if (configName.endsWith(section.name()))
                    {
                        configName = Util.replaceLast(configName, section.name(), "");
                    }

                    Optional<JsonObject> optionalJsonObject = configApi.loadConfig(configName);

                    if (optionalJsonObject.isPresent())
                    {
                        JsonObject existingConfig = optionalJsonObject.get();
                        long lastModifiedSaved = existingConfig.get("lastModified").getAsLong();

                        // This only logs; the upload below runs either way.
                        if (lastModifiedSaved > timestampToSave)
                        {
                            logger.info("Config {} was modified some place else or before a reboot, syncing now", configName);
                        }
                    }

                    // Uploads only the object stored under the section's own name.
                    configApi.saveConfig(configName, section, config.get(section.name()).getAsJsonObject(), false);
                }
                else
                {
                    Optional<JsonObject> optionalJsonObject = configApi.loadConfig(configName);

                    if (optionalJsonObject.isPresent())
                    {
                        JsonObject existingConfig = optionalJsonObject.get();
                        long lastModifiedSaved = existingConfig.get("lastModified").getAsLong();

                        if (lastModifiedSaved > timestampToSave)
                        {
                            logger.info("Config {} was modified someplace else, those changes will be overwritten", configName);
                        }
                    }

                    // All three sections must be present. A missing one throws and ends the pass,
                    // leaving the remaining entries for a later run.
                    configApi.saveConfigFiles(configName,
                            config.get("PAIRS").getAsJsonObject(),
                            config.get("DCA").getAsJsonObject(),
                            config.get("INDICATORS").getAsJsonObject(),
                            false);
                }
            }

            // Reached only when every queued entry was handled without an exception.
            appPropertiesUtil.setLocalConfigsLastRun(timestamp);
            appPropertiesUtil.saveStorageSettings();
        }
        catch (Exception e)
        {
            logger.error("Error syncing config {}", e.getMessage());
        }
    }
}
