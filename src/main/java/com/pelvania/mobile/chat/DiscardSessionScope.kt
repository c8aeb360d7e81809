/*
 * Presents a discard of a session returned by a create mutation as a suspend function of a
 * coroutine scope, which the body never uses. The normalized session id and expected revision form
 * the identity handed to the repository's stable-key helper, together with a supplier of the
 * deterministic "discard" key.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionMutationResponse

import kotlinx.coroutines.CoroutineScope

// Discards a freshly created canonical session; any failure is captured in the returned result.
internal class DiscardSessionScope(
    private val repository: CoReadingRepository,
    private val response: NativeCoReadingCanonicalSessionMutationResponse,
    private val snapshot: NativeAuthSessionSnapshot,
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
        // If the repository has no completion call, nothing is sent and the result is still a
        // success.
        repository.completeSessionCanonicalCall?.let { discard ->
            val sessionId = repository.normalizeRequiredId(
                response.session.id,
                "coReadingSessionId",
            )
            // Joins the id and the revision with a pipe; for example, id abc at revision 3 gives
            // "abc|3".
            val identity = "$sessionId|${repository.expectedCanonicalSessionRevision(response.session)}"
            repository.withStableCoReadingIdempotencyKey(
                "discard",
                identity,
                { repository.deterministicCoReadingIdempotencyKey("discard", identity) },
            ) { idempotencyKey ->
                discard(
                    snapshot,
                    sessionId,
                    null,
                    "discard",
                    null,
                    repository.expectedCanonicalSessionRevision(response.session),
                    idempotencyKey,
                )
            }
        }
        // Makes the block's value Unit whether or not let ran, which keeps the result typed
        // Result<Unit>.
        Unit
    }
}
