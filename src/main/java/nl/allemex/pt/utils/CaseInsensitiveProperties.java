/*
 * Stands in for Properties by keeping string entries under lower-cased keys in its own maps
 * instead of the inherited table. Each value is cleaned on the way in by deleting characters
 * outside printable ASCII and then trimming. put and remove keep three maps in step: the original
 * key spelling, plus two value maps that are filled identically. Lookups, iteration, keySet,
 * values and size all read these maps.
 */
package nl.allemex.pt.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class CaseInsensitiveProperties extends Properties {
	/**
	 * Matches any character outside the space-to-tilde range, that is, everything but printable
	 * ASCII.
	 */
	private final Pattern nonPrintablePattern = Pattern.compile("[^ -~]");
	
	/**
	 * Maps each lower-cased key to the spelling last passed to put. entrySet, forEach and keySet
	 * report keys in this spelling.
	 */
	private final Map<String, String> originalKeys = new HashMap<>();

	private final LinkedHashMap<String, String> values = new LinkedHashMap<>();
	
	/**
	 * getProperty probes this map with the key exactly as given before lower-casing it. That probe
	 * can only hit when the caller already passes a lower-case key.
	 */
	private final LinkedHashMap<String, String> rawValues = new LinkedHashMap<>();

	@Override
	public synchronized Object put(Object key, Object value) {
		// The key must be a String, or the cast throws ClassCastException. Locale.ROOT keeps the
		// lower-casing independent of the default locale.
		String lowerKey = ((String) key).toLowerCase(Locale.ROOT);

		// Non-String values are not stored at all, and the value itself is returned in place of a
		// previous value.
		if(value instanceof String) {
			String stringValue = String.valueOf(value);
			// For example, " a\tb " loses the tab and becomes " ab ", and the trim then gives
			// "ab".
			stringValue = nonPrintablePattern.matcher(stringValue).replaceAll("");
			stringValue = StringUtils.trim(stringValue);
			originalKeys.put(lowerKey, (String) key);
			rawValues.put(lowerKey, stringValue);
			return values.put(lowerKey, stringValue);
		}

		return value;
	}

	@Override
	public synchronized Object remove(Object key) {
		key = ((String) key).toLowerCase(Locale.ROOT);
		originalKeys.remove(key);
		rawValues.remove(key);
		return values.remove(key);
	}

	@Override
	public String getProperty(String key) {
		// A null key misses here and then throws NullPointerException at the lower-casing below.
		String property = rawValues.get(key);
		if(property == null) {
			key = key.toLowerCase(Locale.ROOT);
			property = values.get(key);
		}
		return property;
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		String property = getProperty(key);

		return (property == null) ? defaultValue : property;
	}

	@Override
	public Set<Map.Entry<java.lang.Object, java.lang.Object>> entrySet() {
		// Built fresh on each call as a HashSet of immutable pairs, so insertion order is lost and
		// changes to it never reach the stored entries.
		Set<Entry<Object, Object>> entrySet = new HashSet<>();
		
		for (Entry<String, String> entry : values.entrySet()) {
			ImmutablePair<Object, Object> pair = new ImmutablePair<>(originalKeys.get(entry.getKey()), entry.getValue());
			entrySet.add(pair);
		}
		
		return entrySet;
	}

	@Override
	public synchronized void forEach(BiConsumer<? super Object, ? super Object> action) {
		// The copy is keyed by original spelling and keeps insertion order. Because the action
		// runs on the copy, it may change this object without disturbing the loop.
		Map<String, String> unmodifiableMap = new LinkedHashMap<>();
		
		values.forEach((key, value) -> {
			unmodifiableMap.put(originalKeys.get(key), value);
		});
		
		unmodifiableMap.forEach(action);
	}

	@Override
	public synchronized String toString() {
		// Unlike entrySet and forEach, this output prints the lower-cased keys.
		int max = size() - 1;
		if (max == -1) {
			return "{}";
		}

		StringBuilder sb = new StringBuilder();
		Iterator<Entry<String, String>> it = values.entrySet().iterator();

		sb.append('{');
		for (int i = 0; ; i++) {
			Entry<String, String> e = it.next();
			String key = e.getKey() ;
			String value = e.getValue() ;
			sb.append(key);
			sb.append('=');
			sb.append(value);

			if (i == max) {
				return sb.append('}').toString();
			}
			sb.append(", ");
		}
	}

	@SuppressWarnings("InstantiatingAnIterableToPassToTheCollectionConstructor")
	@Override
	public Set<Object> keySet() {
		return new HashSet<>(originalKeys.values());
	}
	
	@SuppressWarnings("InstantiatingAnIterableToPassToTheCollectionConstructor")
	@Override
	public Collection<Object> values() {
		return new ArrayList<>(values.values());
	}
	
	
	@Override
	public synchronized int size() {
		return values.size();
	}
}
