/*
 * Keeps one shared, eagerly created registry that maps each strategy setting to its storage key.
 * setSetting overwrites any earlier key for the same setting, and getSetting returns null for a
 * setting that was never registered.
 */
package nl.allemex.pt.bot.strategy.helper.settings;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * <p>
 * Singleton to store the keys of the strategy settings
 *
 */
public final class SettingsRegistry {

	private static final SettingsRegistry INSTANCE = new SettingsRegistry();
	
	private final Map<StrategySetting, String> settings;
	
	private SettingsRegistry() {
	
		this.settings = new HashMap<>();
	}
	
	public void setSetting(StrategySetting setting, String key) {
		
		this.settings.put(setting, key);
	}
	
	public String getSetting(StrategySetting setting) {
		
		return this.settings.get(setting);
	}
	
	public static SettingsRegistry getInstance() {
		
		return INSTANCE;
	}
}
