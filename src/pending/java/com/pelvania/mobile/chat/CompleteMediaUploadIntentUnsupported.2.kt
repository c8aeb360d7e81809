package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * Upload completion is routed to unsupported; the intentId argument is ignored.
 */
private class CompleteMediaUploadIntentUnsupported : suspend (NativeAuthSessionSnapshot, String) -> Unit {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, intentId: String) = unsupported("completeMediaUploadIntent")
}
