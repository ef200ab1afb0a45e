/*
 * Holds an immutable pair of a string key and a string value.
 */
package com.cyveria;

public final class KeyValuePair {
    public final String key;
    public final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
