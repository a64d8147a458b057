/*
 * Stores properties under lower-cased keys while remembering each key's latest original spelling.
 * String values are stripped of characters outside printable ASCII (space to tilde) and trimmed,
 * both on write and again on read. Lookups, entrySet and forEach read only the two maps below, so
 * keys match case-insensitively but come back in their original case.
 */
package nl.allemex.pt.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class CaseInsensitiveProperties extends Properties {
    /**
     * Maps each lower-cased key to the spelling last passed to put, so putting "A" then "a" leaves
     * "a".
     */
    private Map<String, String> originalKeys = new HashMap<>();
    private LinkedHashMap<String, String> values = new LinkedHashMap<>();

    @Override
    public Object put(final Object keyObj, final Object value) {
        String key = ((String)keyObj).toLowerCase();
        Object o = value;
        if (value instanceof String) {
            // Example: " 80\t" loses the tab to the regex, then trim gives "80". The value must be
            // a String or null, because it is cast below.
            o = StringUtils.trim(String.valueOf(StringUtils.removeAll(String.valueOf(value), "[^ -~]")));
        }
        originalKeys.put(key, (String)keyObj);
        return this.values.put(key, (String) o);
    }

    @Override
    public Object remove(final Object keyObj) {
        String key = ((String)keyObj).toLowerCase();
        originalKeys.remove(key);
        return this.values.remove(key);
    }

    @Override
    public String getProperty(final String key) {
        String sKey = key.toLowerCase();
        // A missing key yields null, since both StringUtils calls pass null through.
        return StringUtils.trim(StringUtils.removeAll(this.values.get(sKey), "[^ -~]"));
    }

    @Override
    public String getProperty(final String key, final String def) {
        String result = getProperty(key);
        return result == null ? def : result;
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        Set<Map.Entry<Object, Object>> set = new HashSet<>();
        for (Map.Entry<String, String> entry: values.entrySet()) {
            set.add(new ImmutablePair(originalKeys.get(entry.getKey()), entry.getValue()));
        }
        return set;
    }

    @Override
    public synchronized void forEach(final BiConsumer<? super Object, ? super Object> action) {
        // Re-keys each entry by its original spelling, in the insertion order of values; putting
        // an existing key again keeps its first position.
        LinkedHashMap<Object, Object> set = new LinkedHashMap<>();
        Set<Map.Entry<Object, Object>> entrys = new HashSet<>();
        for (Map.Entry<String, String> entry: values.entrySet()) {
            entrys.add(new ImmutablePair(originalKeys.get(entry.getKey()), entry.getValue()));
        }
        values.forEach((k, v) -> {
            String s = (String) set.put(originalKeys.get(k), v);
        });
        set.forEach(action);
    }
}
