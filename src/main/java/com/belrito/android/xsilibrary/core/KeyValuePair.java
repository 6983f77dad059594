/*
 * Pairs a key string with a value string; both are set once in the constructor and may be null.
 */
package com.belrito.android.xsilibrary.core;

public class KeyValuePair
{
    private String key = null;
    private String value = null;
    
    public KeyValuePair(String key, String value)
    {
        this.key = key;
        this.value = value;
    }
}
