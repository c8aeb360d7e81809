/*
 * Suspend function value that ignores its string and, through
 * unsupported("cancelMembershipSubscription"), never returns normally.
 */
package com.pelvania.mobile.profile

internal class UnsupportedCancelMembershipSubscription : suspend (String) -> Nothing {
    override suspend fun invoke(@Suppress("UNUSED_PARAMETER") input: String): Nothing =
        unsupported("cancelMembershipSubscription")
}
