/*
 * Holds the identity of the calling Android app: uid, package name and signing certificate
 * SHA-256. The client writes these values into every signed assertion. Values are validated as
 * given, never trimmed, and the hash is stored in lowercase.
 */
package com.platform.sdk.auth;

import java.util.Locale;

public final class PhoneAccountBrokerTrustedCaller {
    private final int uid;
    private final String packageName;
    private final String signingCertificateSha256;

    public PhoneAccountBrokerTrustedCaller(
            int uid, String packageName, String signingCertificateSha256) {
        // Any uid from 0 upward is accepted.
        if (uid < 0) throw new IllegalArgumentException("uid is invalid");
        this.uid = uid;
        this.packageName = exact(packageName, "packageName", 255);
        // The length limit is checked before lowercasing. The regex then requires exactly 64 hex
        // digits, so an uppercase hash passes and is stored in lowercase.
        this.signingCertificateSha256 = exact(
                signingCertificateSha256,
                "signingCertificateSha256",
                64)
                .toLowerCase(Locale.ROOT);
        if (!this.signingCertificateSha256.matches("^[0-9a-f]{64}$")) {
            throw new IllegalArgumentException("signingCertificateSha256 must be SHA-256 hex");
        }
    }

    public int uid() { return uid; }
    public String packageName() { return packageName; }
    public String signingCertificateSha256() { return signingCertificateSha256; }

    /**
     * Surrounding whitespace is rejected rather than trimmed. "pkg" passes, but " pkg" throws.
     */
    private static String exact(String value, String name, int maxLength) {
        if (value == null || value.isEmpty() || value.length() > maxLength
                || !value.equals(value.trim())) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return value;
    }
}
