/*
 * Ignores its string argument; the Nothing return type means the call never returns normally.
 */
package com.pelvania.mobile.profile

internal class UnsupportedGetMembershipOrder : suspend (String) -> Nothing {
    override suspend fun invoke(@Suppress("UNUSED_PARAMETER") input: String): Nothing =
        unsupported("getMembershipOrder")
}
