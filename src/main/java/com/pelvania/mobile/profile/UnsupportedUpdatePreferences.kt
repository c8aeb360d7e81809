/*
 * Matches a suspend signature taking a session snapshot, two flags and an hour, but ignores every
 * argument; with the Nothing return type, invoking it never completes normally.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class UnsupportedUpdatePreferences : suspend (
    NativeAuthSessionSnapshot,
    Boolean,
    Boolean,
    Int,
) -> Nothing {
    override suspend fun invoke(
        @Suppress("UNUSED_PARAMETER") snapshot: NativeAuthSessionSnapshot,
        @Suppress("UNUSED_PARAMETER") enabled: Boolean,
        @Suppress("UNUSED_PARAMETER") dailyFeatureEnabled: Boolean,
        @Suppress("UNUSED_PARAMETER") hour: Int,
    ): Nothing =
        unsupported("updatePreferences")
}
