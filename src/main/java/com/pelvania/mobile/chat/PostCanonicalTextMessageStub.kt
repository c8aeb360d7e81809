/*
 * Stands in for posting a canonical text message.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private object PostCanonicalTextMessageStub {
    /**
     * Neither the snapshot nor the payload is read before unsupported is called.
     */
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        payload: String,
    ): String {
        unsupported("postCanonicalTextMessage")
    }
}
