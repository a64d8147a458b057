/*
 * Holds one process-wide map from SettingKey to a string value, created eagerly and reached
 * through getInstance; setSetting overwrites any earlier value and getSetting yields null for keys
 * never set.
 */
package nl.allemex.pt.bot.strategy.helper.settings;

import java.util.HashMap;
import java.util.Map;

public class SettingsStore {
    private final static SettingsStore instance = new SettingsStore();

    private final Map<SettingKey, String> settings = new HashMap<>();

    private SettingsStore() {
    }

    public void setSetting(SettingKey settingKey, String key) {
        settings.put(settingKey, key);
    }

    public String getSetting(SettingKey settingKey) {
        return settings.get(settingKey);
    }

    public static SettingsStore getInstance() {
        return instance;
    }
}
