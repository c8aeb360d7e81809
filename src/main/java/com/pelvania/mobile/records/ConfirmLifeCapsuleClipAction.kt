/*
 * Suspending operator invoke taking a snapshot and clip id; the returned String is whatever
 * unsupported yields for the operation name.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object ConfirmLifeCapsuleClipAction {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        clipId: String,
    ): String = unsupported("confirmLifeCapsuleClip")
}
