package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import java.util.UUID

private const val PELVANIA_PRODUCT_ID = "pelvania"
private const val PELVANIA_ANDROID_CLIENT_ID = "pelvania-android"
private const val PELVANIA_PRODUCT_PROFILE_PATH = "/mobile/v1/products/pelvania/profile"

/**
 * Deterministic: the same trimmed account and endpoint always give the same name-based UUID, so
 * retried registrations reuse the key.
 */
internal fun pelvaniaRegistrationProfileIdempotencyKey(
    session: NativeAuthSessionSnapshot,
): String {
    val accountId = session.accountId.trim()
    val endpointId = session.endpointId.trim()
    require(accountId.isNotEmpty()) { "accountId is required" }
    require(endpointId.isNotEmpty()) { "endpointId is required" }
    val seed = "$PELVANIA_ANDROID_CLIENT_ID:registration-profile:$accountId:$endpointId"
    return "pelvania-registration-profile-${UUID.nameUUIDFromBytes(seed.toByteArray()).toString()}"
}
