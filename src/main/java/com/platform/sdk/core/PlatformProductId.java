/*
 * Accepts exactly the two product constants and rejects any other id, null included, with an
 * IllegalArgumentException.
 */
package com.platform.sdk.core;

/** Formal Account Platform product identifiers. */
public final class PlatformProductId {
    public static final String PHONE = "phone";
    public static final String PELVANIA = "pelvania";

    private PlatformProductId() {
    }

    public static void requireValid(String productId) {
        if (!PHONE.equals(productId) && !PELVANIA.equals(productId)) {
            throw new IllegalArgumentException("productId is not supported");
        }
    }
}
