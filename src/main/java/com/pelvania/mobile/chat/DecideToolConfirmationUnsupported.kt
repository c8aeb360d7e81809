/*
 * A suspend function over a session snapshot and three strings that ignores all of them and never
 * returns normally, because unsupported("decideAgentToolConfirmation") has type Nothing.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class DecideToolConfirmationUnsupported : suspend (
    NativeAuthSessionSnapshot,
    String,
    String,
    String,
) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        firstArgument: String,
        secondArgument: String,
        thirdArgument: String,
    ): Nothing = unsupported("decideAgentToolConfirmation")
}
