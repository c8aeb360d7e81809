/*
 * Suspending action taking a session, key and Int index; it ignores them all, and unsupported,
 * with no return after it, never completes normally.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class CreateCooldownProposalAction : suspend (NativeAuthSessionSnapshot, String, Int) -> String {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, key: String, index: Int): String {
        unsupported("createCooldownProposal")
    }
}
