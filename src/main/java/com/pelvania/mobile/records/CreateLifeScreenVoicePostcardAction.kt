/*
 * Suspending operator invoke taking a snapshot and CreateVoicePostcardRequest; its String result
 * comes from unsupported with the operation name.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object CreateLifeScreenVoicePostcardAction {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        request: CreateVoicePostcardRequest,
    ): String = unsupported("createLifeScreenVoicePostcard")
}
