/*
 * Lets typed values stored in the table, such as a Boolean default, be read as text through both
 * getProperty overloads.
 */
package com.veltalix.automator.datatype;

import java.util.Properties;

/**
 * The settings read from the properties files. Typed defaults (for example a {@code Boolean}) may
 * be put into it with {@code putIfAbsent}; getProperty returns such a value as its text, where
 * {@link Properties#getProperty(String)} would return null.
 */
public class BuildProperties extends Properties {
    private static final long serialVersionUID = 1L;

    @Override
    public String getProperty(String key) {
        Object value = get(key);
        // Properties.getProperty ignores any value that is not a String, so such values are turned
        // into text here; a Boolean true becomes "true".
        if (value != null && !(value instanceof String)) {
            return String.valueOf(value);
        }
        return super.getProperty(key);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return (value == null) ? defaultValue : value;
    }
}
