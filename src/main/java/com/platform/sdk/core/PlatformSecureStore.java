package com.platform.sdk.core;

/** Key-value store for secrets; read gives null when the key holds nothing. */
public interface PlatformSecureStore {
    String read(String key);

    void write(String key, String value);

    void delete(String key);
}
