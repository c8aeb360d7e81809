/*
 * Names the account, endpoint, space and call session an RTC context is bound to.
 */
package com.pelvania.mobile.auth

data class NativeRtcScope(
    val accountId: String,
    val endpointId: String,
    val spaceId: String,
    val callSessionId: String,
)
