/*
 * Parses a native Account token response strictly. fromJson first rejects any root key outside the
 * five listed ones. It then requires a positive integer expires_in and non-empty access, refresh
 * and type strings, and reads the refresh lifetime as optional.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.util.Arrays;
import java.util.List;

/** The access and refresh tokens a native Account call returns. */
public final class NativeAccountTokenPair {
    private final String accessToken;
    private final String refreshToken;
    private final String tokenType;
    private final long expiresIn;
    private final Long refreshExpiresIn;

    NativeAccountTokenPair(String accessToken, String refreshToken, String tokenType, long expiresIn, Long refreshExpiresIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.tokenType = tokenType;
        this.expiresIn = expiresIn;
        this.refreshExpiresIn = refreshExpiresIn;
    }

    public String accessToken() { return accessToken; }
    public String refreshToken() { return refreshToken; }
    public String tokenType() { return tokenType; }
    public long expiresIn() { return expiresIn; }
    /** Null when the server gave no refresh lifetime. */
    public Long refreshExpiresIn() { return refreshExpiresIn; }

    static NativeAccountTokenPair fromJson(String json) {
        // The key check runs before any typed read, so an unknown field fails the call even when
        // every expected field is valid.
        requireAllowedKeys(json, new String[] {
            "access_token", "refresh_token", "token_type", "expires_in", "refresh_expires_in"
        });
        long expiresIn = PlatformJson.requiredLong(json, "expires_in");
        // For example, 3600 passes while 0 or -5 fail here; 3600.0 has already failed in
        // requiredLong as not an integer.
        if (expiresIn <= 0) throw new IllegalArgumentException("expires_in must be positive");
        return new NativeAccountTokenPair(
            PlatformJson.requiredString(json, "access_token"),
            PlatformJson.requiredString(json, "refresh_token"),
            PlatformJson.requiredString(json, "token_type"),
            expiresIn,
            PlatformJson.longField(json, "refresh_expires_in"));
    }

    /** Throws IllegalArgumentException naming the first root key outside the allowed ones. */
    static void requireAllowedKeys(String json, String[] allowed) {
        // Only membership is tested, so a repeated allowed key passes; text that is not a JSON
        // object throws from objectKeys.
        List<String> names = Arrays.asList(allowed);
        for (String key : PlatformJson.objectKeys(json)) {
            if (!names.contains(key)) throw new IllegalArgumentException("unexpected response field: " + key);
        }
    }
}
