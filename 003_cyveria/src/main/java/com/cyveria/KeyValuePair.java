package com.cyveria;

/**
 * Immutable pair of a string key and a string value.
 */
public final class KeyValuePair {
    public final String key;
    public final String value;

    public KeyValuePair(String key2, String value2) {
        this.key = key2;
        this.value = value2;
    }
}
