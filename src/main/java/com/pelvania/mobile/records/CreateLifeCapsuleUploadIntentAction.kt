/*
 * Returns a LifeCapsuleUploadIntent from unsupported. The same call also types as Unit and String
 * in sibling actions, so unsupported's return type must suit all three.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object CreateLifeCapsuleUploadIntentAction {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        request: LifeCapsuleUploadIntentRequest,
    ): LifeCapsuleUploadIntent = unsupported("createLifeCapsuleUploadIntent")
}
