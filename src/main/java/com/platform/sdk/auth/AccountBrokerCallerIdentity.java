package com.platform.sdk.auth;

import java.util.Locale;

/** A calling app as the system resolved it: its package and its signing certificate's SHA-256. */
public final class AccountBrokerCallerIdentity {
    private final String packageName;
    private final String certificateSha256;

    /** Both values are trimmed; the digest is lowercased, as registrations store it. */
    public AccountBrokerCallerIdentity(String packageName, String certificateSha256) {
        this.packageName = required(packageName, "packageName");
        this.certificateSha256 = required(certificateSha256, "certificateSha256").toLowerCase(Locale.ROOT);
    }

    public String packageName() { return packageName; }
    public String certificateSha256() { return certificateSha256; }

    private static String required(String value, String field) {
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException(field + " is required");
        return value.trim();
    }
}
