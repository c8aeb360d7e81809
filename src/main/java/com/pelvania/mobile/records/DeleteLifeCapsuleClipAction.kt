/*
 * Suspending operator invoke taking a snapshot and clip id; its String result comes from
 * unsupported with the operation name.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object DeleteLifeCapsuleClipAction {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        clipId: String,
    ): String = unsupported("deleteLifeCapsuleClip")
}
