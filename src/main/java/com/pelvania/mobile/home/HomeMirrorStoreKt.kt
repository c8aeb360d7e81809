@file:JvmName("HomeMirrorStoreKt")

package com.pelvania.mobile.home

import java.time.Instant

// An expiry that cannot be parsed counts as expired.
internal fun projectionExpired(expiresAt: String, now: Instant): Boolean {
    val parsedExpiresAt = runCatching { Instant.parse(expiresAt) }.getOrNull() ?: return true
    // An expiry exactly equal to now already counts as expired.
    return !parsedExpiresAt.isAfter(now)
}
