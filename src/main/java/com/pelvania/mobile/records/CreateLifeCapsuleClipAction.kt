/*
 * Suspending operator invoke taking a snapshot and CreateLifeCapsuleClipRequest; its String result
 * comes straight from unsupported with the operation name.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object CreateLifeCapsuleClipAction {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        request: CreateLifeCapsuleClipRequest,
    ): String = unsupported("createLifeCapsuleClip")
}
