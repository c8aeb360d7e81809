/*
 * Suspending operator invoke taking a snapshot and a day string; its String result comes from
 * unsupported with the operation name.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object GetLifeScreenDayAction {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        day: String,
    ): String = unsupported("getLifeScreenDay")
}
