/*
 * Takes a plan id and an interval, ignores both, and never returns normally because it calls
 * unsupported.
 */
package com.pelvania.mobile.profile

internal class UnsupportedPrepareMembershipPurchase : suspend (String, String) -> Nothing {
    override suspend fun invoke(
        @Suppress("UNUSED_PARAMETER") planId: String,
        @Suppress("UNUSED_PARAMETER") interval: String,
    ): Nothing =
        unsupported("prepareMembershipPurchase")
}
