/*
 * Accepts a session snapshot, a string and LLM messages, uses none of them, and never returns
 * normally, as unsupported("requestLlm") has type Nothing.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.platform.sdk.ai.AiLlmMessage

internal class RequestLlmUnsupported : suspend (
    NativeAuthSessionSnapshot,
    String,
    List<AiLlmMessage>,
) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        argument: String,
        messages: List<AiLlmMessage>,
    ): Nothing = unsupported("requestLlm")
}
