/*
 * Holds one cache entry; the boxed expiry is unboxed on assignment, so a null expiry throws
 * NullPointerException.
 */
package com.amazon.impala.jdbc.utils;

public class DSStringCacheEntry {
    public String key;
    public String value;
    public long expiry;

    DSStringCacheEntry(String key_str, String value_str, Long expiry_wd) {
        this.key = key_str;
        this.value = value_str;
        this.expiry = expiry_wd;
    }
}
