/*
 * Holds one launch token's bound identity, reservation state and issue time.
 */
package com.pelvania.mobile.call

internal data class CallActionLaunchTokenRecord(
    val identity: String,
    val state: CallActionLaunchTokenState,
    val issuedAtEpochMs: Long,
)
