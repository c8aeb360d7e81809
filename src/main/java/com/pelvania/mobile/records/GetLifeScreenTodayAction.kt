/*
 * Suspending operator invoke taking only a snapshot; its String result comes from unsupported with
 * the operation name.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object GetLifeScreenTodayAction {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
    ): String = unsupported("getLifeScreenToday")
}
