/*
 * Keeps properties with keys lowercased on put, remove and lookup, so key case is ignored. String
 * values lose every character outside printable ASCII (space through tilde) and are trimmed before
 * storing.
 */
package nl.allemex.pt.utils;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class CaseLessProperties extends Properties {

    @Override
    public Object put(Object key, Object value) {
        key = ((String) key).toLowerCase();
        Object savedValue = value;
        if (value instanceof String) {
            savedValue = StringUtils.removeAll(String.valueOf(value), "[^ -~]");
            savedValue = StringUtils.trim(String.valueOf(savedValue));
        }
        return super.put(key, savedValue);
    }

    @Override
    public Object remove(Object key) {
        key = ((String) key).toLowerCase();
        return super.remove(key);
    }

    @Override
    public String getProperty(String key) {
        key = key.toLowerCase();
        key = super.getProperty(key);
        // StringUtils passes null through, so a missing key still returns null rather than
        // throwing.
        key = StringUtils.removeAll(key, "[^ -~]");
        return StringUtils.trim(key);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        key = key.toLowerCase();
        // Unlike the one-argument form, neither the stored value nor the default is cleaned here.
        return super.getProperty(key, defaultValue);
    }
}
