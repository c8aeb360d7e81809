/*
 * Exposes pair-chat operations for busy status, busy send decisions, buffered messages, private
 * busy notices, and mediator cooldown and aftercare state. All backend access goes through
 * injected suspend lambdas, and their defaults throw UnsupportedOperationException, so only an
 * instance whose lambdas are supplied (as fromContext does) can reach the network. Each public
 * method trims its ids and checks them with require before any request, then runs its calls inside
 * withAuthenticatedSession, which gets a session snapshot through withSessionRefreshRetry.
 * Mutating calls carry idempotency headers built from a caller-supplied or freshly generated key.
 * The cooldown and aftercare methods first send a mutation in one authenticated block, then build
 * the returned projection in a second, separate block.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.pelvaniaRuntimeConfigProvider
import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Every dependency is a constructor lambda, so tests can pass fakes. The readers default to
 * returning null, and the saver defaults to doing nothing. idempotencyKeyFactory and the two
 * busy-status create and end calls are internal rather than private, so module-level helpers that
 * are handed this repository can reach them.
 */
class PairChatSkillRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val currentSpaceIdReader: () -> String? = { null },
    private val currentThreadIdReader: () -> String? = { null },
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = {
        throw UnsupportedOperationException()
    },
    internal val idempotencyKeyFactory: () -> String = { UUID.randomUUID().toString() },
    private val getBusyStatusJson: suspend (NativeAuthSessionSnapshot, String) -> String = { _, _ ->
        throw UnsupportedOperationException()
    },
    internal val createBusyStatusCanonicalJson: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
    ) -> String = { _, _, _ -> throw UnsupportedOperationException() },
    internal val endBusyStatusCanonicalJson: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
    ) -> String = { _, _, _, _ -> throw UnsupportedOperationException() },
    private val getCanonicalBusyJson: suspend (NativeAuthSessionSnapshot, String) -> String = { _, _ ->
        throw UnsupportedOperationException()
    },
    private val postCanonicalBusyJson: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        Map<String, String>,
    ) -> String = { _, _, _, _ -> throw UnsupportedOperationException() },
    private val getMediatorSessionDetailJson: suspend (
        NativeAuthSessionSnapshot,
        String,
    ) -> String = { _, _ -> throw UnsupportedOperationException() },
    private val createCooldownProposalJson: suspend (
        NativeAuthSessionSnapshot,
        String,
        Int,
    ) -> String = { _, _, _ -> throw UnsupportedOperationException() },
    private val actOnCooldownProposalJson: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
    ) -> String = { _, _, _ -> throw UnsupportedOperationException() },
    private val markCooldownReadyJson: suspend (
        NativeAuthSessionSnapshot,
        String,
    ) -> String = { _, _ -> throw UnsupportedOperationException() },
    private val updateAftercareChoiceJson: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
    ) -> String = { _, _, _ -> throw UnsupportedOperationException() },
) {
    // The default spaceId is evaluated at call time from currentSpaceIdReader and throws before
    // any request if no space is chosen. The same trimmed id is used both for the request and to
    // tag the parsed snapshot.
    suspend fun loadBusyStatusSnapshot(
        spaceId: String = requireCurrentSpaceId(),
    ): BusyStatusSnapshot {
        val normalizedSpaceId = spaceId.trim()
        return withAuthenticatedSession { session ->
            parseBusyStatusSnapshot(
                rawJson = getBusyStatusJson(session, normalizedSpaceId),
                spaceId = normalizedSpaceId,
            )
        }
    }

    // The whole toggle runs inside one authenticated block. toggleOwnBusyStatus receives this
    // repository and the session snapshot, and a null currentBusyStatus is passed through
    // unchanged.
    suspend fun toggleOwnBusy(
        currentBusyStatus: BusyStatusSummary?,
        spaceId: String = requireCurrentSpaceId(),
    ): BusyStatusSummary? = withAuthenticatedSession { session ->
        toggleOwnBusyStatus(
            currentBusyStatus = currentBusyStatus,
            repository = this,
            spaceId = spaceId,
            snapshot = session,
        )
    }

    // This is a plain GET with no idempotency key. In fromContext, getCanonicalBusyJson adds the
    // relationship headers to the request.
    suspend fun listBusyPrivateNotices(): BusyPrivateNoticeList =
        withAuthenticatedSession { session ->
            val path = canonicalBusyPrivateNoticesPath()
            parseBusyPrivateNoticeList(getCanonicalBusyJson(session, path))
        }

    // When no idempotencyKey is passed, a new key is generated on each call. Two calls that both
    // use the default are therefore sent as distinct requests, not as a replay.
    suspend fun dismissBusyPrivateNotice(
        noticeId: String,
        idempotencyKey: String = idempotencyKeyFactory(),
    ): String {
        val normalizedNoticeId = noticeId.trim()
        // Trimming happens first, so a whitespace-only id such as "  " becomes "" and fails here
        // without any network call.
        require(normalizedNoticeId.isNotEmpty()) { "Busy private notice id is required." }
        return withAuthenticatedSession { session ->
            val path = canonicalBusyPrivateNoticeDismissPath(normalizedNoticeId)
            val responseJson = postCanonicalBusyJson(
                session,
                path,
                "{}",
                canonicalIdempotencyHeaders(idempotencyKey),
            )
            // The response is checked against the dismissed notice id. The caller receives the raw
            // JSON string, not a parsed object.
            validateBusyPrivateNoticeActionResponse(responseJson, normalizedNoticeId)
            responseJson
        }
    }

    // A blank id is rejected before authentication. A response that parses to null becomes an
    // IllegalStateException through error().
    suspend fun loadBusyDecision(decisionId: String): BusySendDecision {
        val normalizedDecisionId = decisionId.trim()
        require(normalizedDecisionId.isNotEmpty()) { "Busy decision id is required." }
        return withAuthenticatedSession { session ->
            val path = canonicalBusyDecisionPath(normalizedDecisionId)
            parseBusySendDecision(getCanonicalBusyJson(session, path))
                ?: error("Core API did not return a valid busy decision.")
        }
    }

    // Buffering goes through postBusyDecisionAction with an empty JSON body, so the caller gets a
    // parsed BusyBufferedMessage, not raw JSON.
    suspend fun bufferBusyDecision(
        decisionId: String,
        idempotencyKey: String = idempotencyKeyFactory(),
    ): BusyBufferedMessage = postBusyDecisionAction(
        decisionId = decisionId,
        action = "buffer",
        bodyJson = "{}",
        idempotencyKey = idempotencyKey,
    )

    // Unlike bufferBusyDecision, this posts directly, validates the response against the decision
    // id, and returns the raw response string.
    suspend fun sendBusyDecisionNow(
        decisionId: String,
        idempotencyKey: String = idempotencyKeyFactory(),
    ): String {
        val normalizedDecisionId = decisionId.trim()
        require(normalizedDecisionId.isNotEmpty()) { "Busy decision id is required." }
        return withAuthenticatedSession { session ->
            val path = canonicalBusyDecisionActionPath(normalizedDecisionId, "send-now")
            val response = postCanonicalBusyJson(
                session,
                path,
                "{}",
                canonicalIdempotencyHeaders(idempotencyKey),
            )
            validateBusyDecisionActionResponse(response, normalizedDecisionId)
            response
        }
    }

    suspend fun cancelBusyDecisionForEdit(
        decisionId: String,
        idempotencyKey: String = idempotencyKeyFactory(),
    ): String {
        val normalizedDecisionId = decisionId.trim()
        require(normalizedDecisionId.isNotEmpty()) { "Busy decision id is required." }
        return withAuthenticatedSession { session ->
            val path = canonicalBusyDecisionActionPath(normalizedDecisionId, "cancel")
            // Of the decision actions in this class, only cancel sends a non-empty body; it
            // carries an action field set to edit. Buffer and send-now post "{}".
            val bodyJson = simpleJsonObject("action" to simpleJsonString("edit"))
            val response = postCanonicalBusyJson(
                session,
                path,
                bodyJson,
                canonicalIdempotencyHeaders(idempotencyKey),
            )
            validateBusyDecisionActionResponse(response, normalizedDecisionId)
            response
        }
    }

    // Lists buffered messages with an unauthenticated-key GET through the same canonical busy call
    // as the notice list.
    suspend fun listBusyBufferedMessages(): List<BusyBufferedMessage> =
        withAuthenticatedSession { session ->
            val path = canonicalBusyBufferedMessagesPath()
            parseBusyBufferedMessageList(getCanonicalBusyJson(session, path))
        }

    // The three buffered-message actions differ only in the path segment passed on: "send-now"
    // here, "cancel" and "retry" below. Each posts an empty body with idempotency headers.
    suspend fun sendBusyBufferedMessageNow(
        bufferedMessageId: String,
        idempotencyKey: String = idempotencyKeyFactory(),
    ): BusyBufferedMessage = postBusyBufferedMessageAction(
        bufferedMessageId = bufferedMessageId,
        action = "send-now",
        idempotencyKey = idempotencyKey,
    )

    // Posts the "cancel" segment for the given buffered message, with the same id check and empty
    // body as the other buffered-message actions.
    suspend fun cancelBusyBufferedMessage(
        bufferedMessageId: String,
        idempotencyKey: String = idempotencyKeyFactory(),
    ): BusyBufferedMessage = postBusyBufferedMessageAction(
        bufferedMessageId = bufferedMessageId,
        action = "cancel",
        idempotencyKey = idempotencyKey,
    )

    // Posts the "retry" segment. A blank bufferedMessageId fails in postBusyBufferedMessageAction
    // before any request.
    suspend fun retryBusyBufferedMessage(
        bufferedMessageId: String,
        idempotencyKey: String = idempotencyKeyFactory(),
    ): BusyBufferedMessage = postBusyBufferedMessageAction(
        bufferedMessageId = bufferedMessageId,
        action = "retry",
        idempotencyKey = idempotencyKey,
    )

    // Both ids default to the current selection and are trimmed. No cooldown proposal is passed,
    // so the projection comes back with cooldownProposal set to null.
    suspend fun loadMediatorProjection(
        spaceId: String = requireCurrentSpaceId(),
        threadId: String = requireCurrentThreadId(),
    ): PairChatMediatorProjection {
        val normalizedSpaceId = spaceId.trim()
        val normalizedThreadId = threadId.trim()
        return withAuthenticatedSession { session ->
            refreshMediatorProjection(
                session = session,
                spaceId = normalizedSpaceId,
                threadId = normalizedThreadId,
            )
        }
    }

    suspend fun proposeCooldown(
        durationMinutes: Int,
        spaceId: String = requireCurrentSpaceId(),
        threadId: String = requireCurrentThreadId(),
    ): PairChatMediatorProjection {
        // Default arguments are evaluated before the body. A missing current space or thread
        // therefore throws before this check runs. Any value other than 5 or 10, such as 15, fails
        // without a request.
        require(durationMinutes == 5 || durationMinutes == 10) {
            "Cooldown duration must be 5 or 10 minutes."
        }
        // Only the trimmed threadId is sent with the proposal. The raw response is kept for the
        // second step.
        val rawJson = withAuthenticatedSession { session ->
            createCooldownProposalJson(
                session,
                threadId.trim(),
                durationMinutes,
            )
        }
        // This is a separate authenticated block, so the session is read again. The raw proposal
        // response and the untrimmed spaceId are handed to proposeCooldownProjection.
        return withAuthenticatedSession { session ->
            proposeCooldownProjection(
                repository = this,
                snapshot = session,
                spaceId = spaceId,
                response = rawJson,
            )
        }
    }

    suspend fun decideCooldownProposal(
        proposalId: String,
        decision: String,
        spaceId: String = requireCurrentSpaceId(),
    ): PairChatMediatorProjection {
        val normalizedProposalId = proposalId.trim()
        require(normalizedProposalId.isNotEmpty()) { "Proposal id is required." }
        val normalizedDecision = decision.trim()
        // The match is exact after trimming. " accept " passes, but "Accept" fails.
        require(normalizedDecision == "accept" || normalizedDecision == "reject") {
            "Decision must be accept or reject."
        }
        // The proposal action is sent first. Its raw response feeds decideCooldownProjection in
        // the following block.
        val rawJson = withAuthenticatedSession { session ->
            actOnCooldownProposalJson(
                session,
                normalizedProposalId,
                normalizedDecision,
            )
        }
        return withAuthenticatedSession { session ->
            decideCooldownProjection(
                repository = this,
                snapshot = session,
                spaceId = spaceId,
                response = rawJson,
            )
        }
    }

    suspend fun updateCooldownReadyState(
        cooldownSessionId: String,
        readyToEnd: Boolean,
        spaceId: String = requireCurrentSpaceId(),
    ): PairChatMediatorProjection {
        val normalizedCooldownSessionId = cooldownSessionId.trim()
        require(normalizedCooldownSessionId.isNotEmpty()) { "Cooldown session id is required." }
        // When readyToEnd is false, no mutation is sent and only the projection is rebuilt. The
        // response of the mark call is discarded.
        if (readyToEnd) {
            withAuthenticatedSession { session ->
                markCooldownReadyJson(session, normalizedCooldownSessionId)
            }
        }
        // Both the ready and not-ready paths finish by rebuilding the projection through
        // submitAftercareProjection.
        return withAuthenticatedSession { session ->
            submitAftercareProjection(
                repository = this,
                snapshot = session,
                spaceId = spaceId,
            )
        }
    }

    suspend fun submitAftercareChoice(
        aftercareId: String,
        choice: String,
        spaceId: String = requireCurrentSpaceId(),
    ): PairChatMediatorProjection {
        val normalizedAftercareId = aftercareId.trim()
        require(normalizedAftercareId.isNotEmpty()) { "Aftercare id is required." }
        val normalizedChoice = choice.trim()
        // Only these three exact values, after trimming, are accepted. Anything else throws
        // IllegalArgumentException before authentication.
        require(
            normalizedChoice == "want_contact" ||
                normalizedChoice == "still_cooling" ||
                normalizedChoice == "do_not_remind",
        ) { "Aftercare choice is invalid." }
        // The update response is ignored. The returned state comes only from the projection
        // rebuilt in the next block.
        withAuthenticatedSession { session ->
            updateAftercareChoiceJson(
                session,
                normalizedAftercareId,
                normalizedChoice,
            )
        }
        return withAuthenticatedSession { session ->
            submitAftercareProjection(
                repository = this,
                snapshot = session,
                spaceId = spaceId,
            )
        }
    }

    // A null or blank space id throws IllegalArgumentException. Otherwise the trimmed value is
    // returned, so " s1 " becomes "s1".
    private fun requireCurrentSpaceId(): String =
        currentSpaceIdReader()?.trim().orEmpty().ifEmpty {
            throw IllegalArgumentException("Choose an active pair space first.")
        }

    // This works like requireCurrentSpaceId but for the thread. It is internal so helpers in the
    // module can also fall back to the current thread.
    internal fun requireCurrentThreadId(): String =
        currentThreadIdReader()?.trim().orEmpty().ifEmpty {
            throw IllegalArgumentException("Choose an active pair thread first.")
        }

    // The detail request uses only threadId; spaceId is used only for parsing. The copy always
    // replaces cooldownProposal with the argument, so the default null clears any proposal the
    // parsed detail held.
    internal suspend fun refreshMediatorProjection(
        session: NativeAuthSessionSnapshot,
        spaceId: String,
        threadId: String,
        cooldownProposal: CooldownProposalSummary? = null,
    ): PairChatMediatorProjection =
        parseMediatorSessionDetail(
            rawJson = getMediatorSessionDetailJson(
                session,
                threadId,
            ),
            spaceId = spaceId,
            threadId = threadId,
        ).copy(cooldownProposal = cooldownProposal)

    // Every public operation passes through here. Each call reads the current session on its own,
    // and the message is the error text used when no session exists.
    private suspend fun <T> withAuthenticatedSession(
        operation: suspend (NativeAuthSessionSnapshot) -> T,
    ): T = withSessionRefreshRetry(
        currentSessionReader = currentSessionReader,
        sessionSaver = sessionSaver,
        refreshSessionCall = refreshSessionCall,
        missingSessionMessage = "请先登录后再使用双人聊天功能。",
        operation = operation,
    )

    // Shared by decision actions that return a buffered message. A response that parses to null
    // becomes an IllegalStateException.
    private suspend fun postBusyDecisionAction(
        decisionId: String,
        action: String,
        bodyJson: String,
        idempotencyKey: String,
    ): BusyBufferedMessage {
        val normalizedDecisionId = decisionId.trim()
        require(normalizedDecisionId.isNotEmpty()) { "Busy decision id is required." }
        return withAuthenticatedSession { session ->
            val path = canonicalBusyDecisionActionPath(normalizedDecisionId, action)
            parseBusyBufferedMessageActionResponse(
                postCanonicalBusyJson(
                    session,
                    path,
                    bodyJson,
                    canonicalIdempotencyHeaders(idempotencyKey),
                ),
            ) ?: error("Core API did not return a valid buffered message.")
        }
    }

    // The body is always "{}". Unlike postBusyDecisionAction, the parsed result is returned
    // without a null fallback.
    private suspend fun postBusyBufferedMessageAction(
        bufferedMessageId: String,
        action: String,
        idempotencyKey: String,
    ): BusyBufferedMessage {
        val normalizedBufferedMessageId = bufferedMessageId.trim()
        require(normalizedBufferedMessageId.isNotEmpty()) {
            "Busy buffered message id is required."
        }
        return withAuthenticatedSession { session ->
            val path = canonicalBusyBufferedMessageActionPath(
                normalizedBufferedMessageId,
                action,
            )
            parseBusyBufferedMessage(
                postCanonicalBusyJson(
                    session,
                    path,
                    "{}",
                    canonicalIdempotencyHeaders(idempotencyKey),
                ),
            )
        }
    }

    companion object {
        /**
         * Stores and the API client are built from the application context, not the passed one.
         * One NativeAuthApiClient is shared by every network lambda of the returned repository.
         */
        fun fromContext(context: Context): PairChatSkillRepository {
            val applicationContext = context.applicationContext
            val runtimeConfigProvider = pelvaniaRuntimeConfigProvider()
            val endpointStore = EndpointIdStore.fromContext(applicationContext)
            val sessionStore = NativeAuthSessionStore(
                SessionMirrorStore.fromContext(applicationContext),
            )
            val appMirrorStore = AppMirrorStore.fromContext(applicationContext)
            val chatMirrorStore = ChatMirrorStore.fromContext(applicationContext)

            // The base URL, authority host and endpoint id are supplied as providers built from
            // the runtime config and endpoint store. The bundled certificate is included only when
            // the asset exists.
            val apiClient = NativeAuthApiClient(
                baseUrlProvider = apiUrlProvider(runtimeConfigProvider),
                authorityHostProvider = apiAuthorityHostProvider(runtimeConfigProvider),
                endpointIdProvider = endpointIdProvider(endpointStore),
                debugCaPem = loadBundledDebugCaPem(applicationContext),
            )
            // For both canonical busy calls, relationship headers are built with a null spaceId
            // and merged with the caller's headers using Map plus. On a duplicate key the right
            // side wins, so an idempotency header overrides a same-named relationship header.
            return PairChatSkillRepository(
                currentSessionReader = sessionStore::read,
                sessionSaver = PairChatSessionSaver(sessionStore)::invoke,
                currentSpaceIdReader = PairChatCurrentSpaceIdReader(appMirrorStore)::invoke,
                currentThreadIdReader = PairChatCurrentThreadIdReader(chatMirrorStore)::invoke,
                refreshSessionCall = PairChatRefreshSessionCall(apiClient)::invoke,
                getBusyStatusJson = GetBusyStatusJsonCall(apiClient, appMirrorStore)::invoke,
                createBusyStatusCanonicalJson = { session, spaceId, idempotencyKey ->
                    postBusySetStatus(apiClient, appMirrorStore, session, spaceId, idempotencyKey)
                },
                endBusyStatusCanonicalJson = { session, spaceId, busyStatusId, idempotencyKey ->
                    postBusyStatusEnd(apiClient, appMirrorStore, session, spaceId, busyStatusId, idempotencyKey)
                },
                getCanonicalBusyJson = { session, path ->
                    apiClient.getAuthorizedJson(session, path, relationshipHeaders(appMirrorStore, null))
                },
                postCanonicalBusyJson = { session, path, bodyJson, headers ->
                    apiClient.postAuthorizedJson(session, path, bodyJson, relationshipHeaders(appMirrorStore, null) + headers)
                },
                getMediatorSessionDetailJson = GetMediatorSessionDetailJsonCall(apiClient, appMirrorStore)::invoke,
                createCooldownProposalJson = CreateCooldownProposalJsonCall(apiClient, appMirrorStore)::invoke,
                actOnCooldownProposalJson = ActOnCooldownProposalJsonCall(apiClient, appMirrorStore)::invoke,
                markCooldownReadyJson = MarkCooldownReadyJsonCall(apiClient, appMirrorStore)::invoke,
                updateAftercareChoiceJson = UpdateAftercareChoiceJsonCall(apiClient, appMirrorStore)::invoke,
            )
        }

        /**
         * Delegates to the app mirror store. A null spaceId is the default, and it is what both
         * canonical busy calls pass.
         */
        internal fun relationshipHeaders(appMirrorStore: AppMirrorStore, spaceId: String? = null): Map<String, String> =
            appMirrorStore.fromContextRelationshipHeaders(spaceId)

        /**
         * A missing asset yields null. Any other IOException propagates to fromContext.
         */
        private fun loadBundledDebugCaPem(context: Context): ByteArray? =
            try {
                // use closes the asset stream even if reading fails.
                context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
            } catch (_: FileNotFoundException) {
                null
            }

        /**
         * URLEncoder applies form encoding, which turns spaces into "+". The replace turns "a b"
         * into "a%20b" for a path segment, while a literal "+" in the input is already encoded as
         * "%2B" and is left alone.
         */
        internal fun encodePathSegment(value: String): String =
            URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")
    }
}
