/*
 * Pairs an account id with an identity string as one immutable value.
 */
package com.pelvania.mobile.push

internal data class PelvaniaPushResolutionTombstone(
    val accountId: String,
    val identity: String,
)
