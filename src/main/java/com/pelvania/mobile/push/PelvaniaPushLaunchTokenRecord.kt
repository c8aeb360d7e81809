package com.pelvania.mobile.push

/**
 * One push launch token's bound notification identity, owner, state and issue/reserve times; the
 * issue time drives TTL expiry.
 */
internal data class PelvaniaPushLaunchTokenRecord(
    val identity: String,
    val accountId: String?,
    val state: PelvaniaPushLaunchTokenState,
    val issuedAtEpochMs: Long,
    val reservedAtEpochMs: Long = 0L,
    val sessionId: String? = null,
)
