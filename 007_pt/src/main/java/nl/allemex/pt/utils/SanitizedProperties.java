/*
 * Properties that lowercases keys on put, remove and lookup, so keys match regardless of case, and
 * cleans string values as they are stored.
 */
package nl.allemex.pt.utils;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class SanitizedProperties extends Properties {

    @Override
    public Object put(Object key, Object value) {
        key = ((String)key).toLowerCase();
        // Non-string values are stored unchanged; for strings, characters outside printable ASCII
        // are removed and the result is trimmed, e.g. " ab\tc\n" becomes "abc".
        value = value instanceof String ? StringUtils.trim(String.valueOf(StringUtils.removeAll(String.valueOf(value), "[^ -~]"))) : value;
        return super.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        return super.remove(((String)(key)).toLowerCase());
    }

    @Override
    public String getProperty(String key) {
        // A missing key yields null, since removeAll and trim both pass null through.
        return StringUtils.trim(StringUtils.removeAll(super.getProperty(key.toLowerCase()), "[^ -~]"));
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        return super.getProperty(key.toLowerCase(), defaultValue);
    }
}
