/*
 * Suspending operator invoke taking a snapshot and CreateLifeScreenPhotoRequest; its String result
 * comes from unsupported with the operation name.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object CreateLifeScreenPhotoAction {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        request: CreateLifeScreenPhotoRequest,
    ): String = unsupported("createLifeScreenPhoto")
}
