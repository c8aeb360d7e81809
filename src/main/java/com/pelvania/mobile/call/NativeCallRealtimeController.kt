/*
 * Polls a server realtime feed in a background coroutine: it claims batches of call and co-reading
 * events under a lease, applies each one to the call repository and the incoming-call UI, and
 * acknowledges the ones it resolved. Events can also arrive one at a time from a socket through
 * handleRealtimeSocketEvent. Both paths meet in handleRealtimeEvent, which dedupes by a
 * per-session key and rechecks, before and after each side effect, that the signed-in session
 * still matches the one the event was taken under. Claims and acks go through
 * withSessionRefreshRetry and a one-way topic negotiation. The top-level functions build the claim
 * and ack JSON bodies and parse server JSON into NativeCallRealtimeEvent, with stricter checks for
 * call invitations delivered as notification events.
 */
package com.pelvania.mobile.call

import android.util.Log
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.nativeSessionScopeFingerprint
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.json.SimpleJsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import com.pelvania.mobile.auth.NativeAuthApiClient
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collaborators are injected as functions. The session and relationship-space readers are called
 * again at every check rather than cached, so a sign-out or space switch takes effect mid-event.
 * The claim, ack and refresh lambdas do the network work. A null currentRelationshipSpaceReader
 * turns off space matching in most checks. When a reader is supplied but returns no space, invites
 * and solo co-reading changes are rejected and isExplicitlyOutOfScope reports out of scope.
 */
class NativeCallRealtimeController(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val repository: NativeCallRepository,
    private val currentRelationshipSpaceReader: (() -> String?)? = null,
    private val incomingUiPresenter: IncomingCallUiPresenter = ContractBlockedIncomingCallUiPresenter(),
    private val claimRealtimeEventsCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        List<String>,
        Int,
        Int,
    ) -> NativeCallRealtimeClaim,
    private val ackRealtimeEventsCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        List<String>,
    ) -> NativeCallRealtimeAck,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = { _ -> },
    private val sessionInvalidated: (String) -> Unit = { _ -> },
    private val onTerminalEvent: (String) -> Unit = { _ -> },
    private val onIncomingPresentationCleared: () -> Unit = {},
    private val onCoReadingControlSynced: suspend (NativeCoReadingControlSyncEvent) -> Unit = { _ -> },
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // A SupervisorJob keeps a failed child from cancelling the scope, so start can launch a new
    // loop after an earlier one ended.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // Conflated, so any number of nudges during one wait collapse into a single wake-up, and
    // trySend never suspends or fails for lack of room.
    private val wakeChannel = Channel<Unit>(Channel.CONFLATED)
    // Read by start to avoid launching a second loop while one is active; stop cancels it and sets
    // it back to null.
    private var realtimeJob: Job? = null
    // Insertion-ordered so finishEventProcessing can evict the oldest keys first. It is capped at
    // 256 entries and also serves as the lock for inFlightEventIds.
    private val processedEventIds = linkedSetOf<String>()
    // Keys of events currently being handled. If a socket delivery and a polled claim carry the
    // same event at once, the second one gets IN_FLIGHT instead of running twice.
    private val inFlightEventIds = hashSetOf<String>()
    // Null means no negotiation has happened yet, so REALTIME_TOPICS is used. An empty list means
    // the server accepted none of our topics, and every later claim returns an empty claim without
    // a network call.
    private var negotiatedRealtimeTopics: List<String>? = null
    // Idempotent while the loop is active. The first pass runs at once because delayMs starts at
    // 0, and each later pass waits for the delay returned by the previous consumeRealtimeOnce.
    fun start() {
        if (realtimeJob?.isActive == true) {
            return
        }
        realtimeJob = scope.launch {
            var delayMs = 0L
            while (isActive) {
                if (delayMs > 0L) {
                    // Wait out the backoff unless a nudge arrives first.
                    select<Unit> {
                        wakeChannel.onReceive {}
                        onTimeout(delayMs) {}
                    }
                }
                // The next wait comes from the poll schedule. For example, during an active call a
                // claim that returned nothing leads to a 350 ms wait before the next claim.
                delayMs = consumeRealtimeOnce()
            }
        }
    }
    // Cuts a pending backoff short. If no wait is pending, the value stays in the channel and ends
    // the next wait at once.
    fun nudge() {
        wakeChannel.trySend(Unit)
    }
    // Cancelling the loop does not change the stored call; only an incoming call's presentation is
    // cleared from the UI.
    fun stop() {
        realtimeJob?.cancel()
        realtimeJob = null
        repository.readState()
            ?.takeIf { it.status == "incoming" }
            ?.let(incomingUiPresenter::clear)
    }
    // The schedule is read before claiming, so it reflects the call status at the start of the
    // pass. The result is the failure backoff if any event failed or the claim threw, the empty
    // backoff when there is no session or nothing was claimed, and otherwise the poll interval.
    // Example with no active call: two events handled gives 4000 ms, and one failure gives 5000
    // ms.
    suspend fun consumeRealtimeOnce(): Long {
        val schedule = currentPollSchedule()
        val session = currentSessionReader() ?: return schedule.emptyBackoffMs
        return try {
            val result = consumeRealtimeOnce(session)
            when {
                result.failed > 0 -> schedule.failureBackoffMs
                result.claimed == 0 -> schedule.emptyBackoffMs
                else -> schedule.pollIntervalMs
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w(TAG, "consume realtime failed: ${error.javaClass.simpleName}")
            schedule.failureBackoffMs
        }
    }
    // Claims one batch, handles its folded events, then acks the resolved event ids under the
    // claim token. Counts are returned in the order claimed, handled, acked, failed.
    suspend fun consumeRealtimeOnce(session: NativeAuthSessionSnapshot): NativeCallRealtimeConsumeResult {
        val (claimSession, claim) = claimRealtimeEvents(session)
        // Unparseable ids count as claimed, so a batch made only of unparseable events is not
        // treated as empty and still gets acked.
        val usableEventCount = claim.events.size + claim.invalidEventIds.size
        if (usableEventCount == 0) {
            return NativeCallRealtimeConsumeResult(0, 0, 0, 0)
        }
        val currentSession = currentSessionReader()
        // If the signed-in session no longer matches the session that made the claim, nothing is
        // handled or acked. Failed stays 0, so the loop uses the normal poll interval rather than
        // a failure backoff.
        if (currentSession == null || !currentSession.matchesCallAuthSessionBoundary(claimSession)) {
            return NativeCallRealtimeConsumeResult(
                claimed = usableEventCount,
                handled = 0,
                acked = 0,
                failed = 0,
            )
        }

        // A linked set removes duplicate ids and keeps their order. Unparseable ids are acked
        // along with the handled ones instead of being left claimed.
        val eventsToAck = linkedSetOf<String>()
        eventsToAck += claim.invalidEventIds
            .map(String::trim)
            .filter(String::isNotEmpty)
        var failed = 0
        // Null when claimedAt is blank or not an ISO-8601 instant; events then keep their own
        // observed time.
        val claimedAtEpochMs = parseIsoEpochMs(claim.claimedAt)

        // On success, every source event behind the folded event is acked. On failure, one failure
        // is counted per folded event, not per source event.
        fun markEventsResolved(folded: FoldedNativeCallClaimEvent, handled: Boolean) {
            if (handled) {
                eventsToAck += folded.sourceEvents.map { it.eventId }
            } else {
                failed += 1
            }
        }

        // Events with no server-observed time take the claim time. resolveIncomingCallDeadline
        // uses that time as a deadline base when an invite carries no explicit deadline.
        val claimEvents = claim.events.map { event ->
            if (event.serverObservedAtEpochMs == null && claimedAtEpochMs != null) {
                event.copy(serverObservedAtEpochMs = claimedAtEpochMs)
            } else {
                event
            }
        }

        // An exception from one folded event counts as a single failure, leaves its ids unacked
        // and does not stop the events that follow it.
        foldNativeCallClaimEvents(claimEvents).forEach { folded ->
            try {
                when (handleClaimedEvent(claimSession, folded.event)) {
                    RealtimeEventProcessingResult.HANDLED,
                    RealtimeEventProcessingResult.ALREADY_PROCESSED,
                    -> {
                        markEventsResolved(folded, handled = true)
                    }
                    // INVALID includes stale or out-of-scope invites rejected by the handlers.
                    // These are left unacked and raise the loop's backoff to the failure value.
                    RealtimeEventProcessingResult.CLAIMED,
                    RealtimeEventProcessingResult.IN_FLIGHT,
                    RealtimeEventProcessingResult.INVALID,
                    -> markEventsResolved(folded, handled = false)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                failed += 1
            }
        }
        // Handled is reported as 0 here. Below it becomes eventsToAck.size, which also includes
        // the acked unparseable ids.
        if (eventsToAck.isEmpty()) {
            return NativeCallRealtimeConsumeResult(
                claimed = usableEventCount,
                handled = 0,
                acked = 0,
                failed = failed,
            )
        }

        // The claim session and the claim's token are sent together. Acked adds newly acked ids
        // and ids the server reports as already acked.
        val ack = ackRealtimeEventsWithRefresh(claimSession, claim, eventsToAck.toList())
        return NativeCallRealtimeConsumeResult(
            claimed = usableEventCount,
            handled = eventsToAck.size,
            acked = ack.ackedEventIds.size + ack.alreadyAckedEventIds.size,
            failed = failed,
        )
    }
    // Returns true when the event was handled or had already been processed. expectedSession lets
    // a caller drop events from a socket opened under an earlier session.
    suspend fun handleRealtimeSocketEvent(
        event: NativeCallRealtimeEvent,
        expectedSession: NativeAuthSessionSnapshot? = null,
    ): Boolean {
        val session = currentSessionReader() ?: return false
        if (expectedSession != null && !session.matchesCallAuthSessionBoundary(expectedSession)) {
            return false
        }
        return when (handleRealtimeEvent(session, event)) {
            RealtimeEventProcessingResult.HANDLED,
            RealtimeEventProcessingResult.ALREADY_PROCESSED,
            -> true
            RealtimeEventProcessingResult.CLAIMED,
            RealtimeEventProcessingResult.IN_FLIGHT,
            RealtimeEventProcessingResult.INVALID,
            -> false
        }
    }
    // Steps in order: session check, topic check, reserve the dedupe key, recheck the session,
    // dispatch to a handler, recheck the session, then record the result. After the key is
    // reserved, every path calls finishEventProcessing exactly once, which frees the in-flight
    // key. Only the final success path adds the key to processedEventIds, so a failed event can be
    // tried again when it is redelivered.
    private suspend fun handleRealtimeEvent(
        session: NativeAuthSessionSnapshot,
        event: NativeCallRealtimeEvent,
    ): RealtimeEventProcessingResult {
        // A session with no scope fingerprint is rejected before any dedupe key is reserved.
        if (session.nativeSessionScopeFingerprint() == null || !isCurrentSession(session)) return RealtimeEventProcessingResult.INVALID
        val topic = normalizeTopic(event.topic)
        if (!isSupportedNativeCallRealtimeTopic(topic)) {
            return RealtimeEventProcessingResult.INVALID
        }
        when (beginEventProcessing(session, event.eventId)) {
            RealtimeEventProcessingResult.ALREADY_PROCESSED -> return RealtimeEventProcessingResult.ALREADY_PROCESSED
            RealtimeEventProcessingResult.IN_FLIGHT -> return RealtimeEventProcessingResult.IN_FLIGHT
            RealtimeEventProcessingResult.INVALID -> return RealtimeEventProcessingResult.INVALID
            // beginEventProcessing returns only ALREADY_PROCESSED, IN_FLIGHT, INVALID or CLAIMED.
            RealtimeEventProcessingResult.HANDLED -> error("Unexpected event processing state")
            RealtimeEventProcessingResult.CLAIMED -> Unit
        }
        if (!isCurrentSession(session)) {
            finishEventProcessing(session, event.eventId, success = false)
            return RealtimeEventProcessingResult.INVALID
        }
        // Handlers return false for events that are out of scope or fail validation. An exception
        // releases the key and then reaches the caller; in the poll path it is counted as a
        // failure.
        val handled = try {
            when (topic) {
                "call.invited" -> handleInvitedEvent(session, event)
                "call.accepted" -> handleAcceptedEvent(session, event)
                "call.connected" -> handleConnectedEvent(session, event)
                "call.ended" -> handleTerminalEvent(session, event, reason = "ended")
                "call.handled_elsewhere" -> handleTerminalEvent(session, event, reason = "handled_elsewhere")
                "co_reading.control_synced", "co_reading.session_changed" -> handleCoReadingControlSynced(session, event)
                else -> error("Unsupported realtime topic: $topic")
            }
        } catch (error: Throwable) {
            finishEventProcessing(session, event.eventId, success = false)
            throw error
        }
        if (!handled) {
            finishEventProcessing(session, event.eventId, success = false)
            return RealtimeEventProcessingResult.INVALID
        }
        if (!isCurrentSession(session)) {
            finishEventProcessing(session, event.eventId, success = false)
            return RealtimeEventProcessingResult.INVALID
        }
        finishEventProcessing(session, event.eventId, success = true)
        return RealtimeEventProcessingResult.HANDLED
    }
    // Polled events go through the same path as socket events, so the two share dedupe keys.
    private suspend fun handleClaimedEvent(
        session: NativeAuthSessionSnapshot,
        event: NativeCallRealtimeEvent,
    ): RealtimeEventProcessingResult {
        return handleRealtimeEvent(session, event)
    }
    // Returns false (not acked) for invites that belong elsewhere, fail validation or are expired.
    // Returns true for duplicates and stale versions so they are acked without effect. It records
    // the invite and shows it only when the repository's resulting state is a fresh incoming call
    // for this call session.
    private fun handleInvitedEvent(session: NativeAuthSessionSnapshot, event: NativeCallRealtimeEvent): Boolean {
        val authScopeFingerprint = session.nativeSessionScopeFingerprint() ?: return false
        // An account id on the event must match the session's account; an event without one skips
        // this check.
        event.accountId?.trim()?.takeIf(String::isNotEmpty)?.let { eventAccountId ->
            if (eventAccountId != session.accountId.trim()) {
                return false
            }
        }
        // With a space reader, both the current space and the event's space are required and must
        // be equal. Without a reader, space is not checked here.
        currentRelationshipSpaceReader?.let { readCurrentSpaceId ->
            val currentSpaceId = readCurrentSpaceId()?.trim()?.takeIf(String::isNotEmpty) ?: return false
            val eventSpaceId = event.spaceId?.trim()?.takeIf(String::isNotEmpty) ?: return false
            if (eventSpaceId != currentSpaceId) {
                return false
            }
        }
        // callSessionId falls back to sessionId; a blank result rejects the invite.
        val callSessionId = (event.callSessionId ?: event.sessionId).trim()
        if (callSessionId.isEmpty()) {
            return false
        }
        val incomingDeadlineEpochMs = resolveIncomingCallDeadline(event)
        // An invite counts as canonical when schemaVersion is 1 or a canonical version is present.
        // Canonical invites need exactly schema 1, a positive version, a nonce, a positive
        // creation time and a future deadline. Example: canonicalVersion 3 with no schemaVersion
        // is rejected.
        val hasCanonicalSchema = event.schemaVersion == 1L || event.canonicalVersion != null
        if (hasCanonicalSchema) {
            if (event.schemaVersion != 1L || (event.canonicalVersion ?: 0L) <= 0L) return false
            if (event.actionNonce?.trim().isNullOrEmpty()) return false
            val createdAt = event.callCreatedAtEpochMs ?: return false
            if (createdAt <= 0L || incomingDeadlineEpochMs == null || incomingDeadlineEpochMs <= System.currentTimeMillis()) return false
        }
        // Every invite needs a deadline in the future. A null deadline, from missing or
        // out-of-range deadline inputs, rejects it.
        if (incomingDeadlineEpochMs == null || incomingDeadlineEpochMs <= System.currentTimeMillis()) {
            return false
        }
        // The session changed during the checks, so whatever state is stored is cleared from the
        // UI.
        if (!isCurrentSession(session)) {
            repository.readState()?.let(incomingUiPresenter::clear)
            return false
        }
        // When the event lists target endpoints, only listed endpoints accept it, and an empty
        // list matches none of them.
        event.targetEndpointIds?.let { targetEndpointIds ->
            if (targetEndpointIds.isEmpty() || session.endpointId.trim() !in targetEndpointIds) return false
        }
        val currentState = repository.readState()
        val boundFingerprint = currentState?.authScopeFingerprint?.trim()?.takeIf { it.isNotEmpty() }
        // While the stored call counts as active under a different scope fingerprint, a new invite
        // for this scope is refused.
        if (currentState.isCallLifecycleActive() && boundFingerprint != authScopeFingerprint) {
            return false
        }
        // If this same invite is already stored as incoming but its action window has passed, its
        // UI is cleared and the record expired before the invite is recorded again.
        if (currentState?.status == "incoming" && currentState.callSessionId?.trim() == callSessionId &&
            currentState.isIncomingCallActionExpired(System.currentTimeMillis())
        ) {
            incomingUiPresenter.clear(currentState)
            repository.expireIncomingCallIfMatches(
                callSessionId = callSessionId,
                expectedAuthSessionId = currentState.authSessionId,
            )
        }
        // A stored state bound to a different auth session blocks the invite.
        val recordedSessionId = currentState?.authSessionId?.trim()?.takeIf(String::isNotEmpty)
        if (recordedSessionId != null && recordedSessionId != session.sessionId?.trim()) {
            return false
        }
        val identityChanged = currentState?.callSessionId?.trim().orEmpty() != callSessionId
        // Same call with a stale canonical version: returning true acks the event without changing
        // anything.
        if (currentState != null && !identityChanged && !isCanonicalVersionApplicable(event, currentState)) return true
        // True only when this exact call is stored as incoming with a positive presented
        // timestamp.
        val alreadyPresentedCurrentInvite = currentState
            ?.takeIf { it.status == "incoming" && it.callSessionId?.trim() == callSessionId }
            ?.incomingPresentedAtEpochMs
            ?.let { it > 0L }
            ?: false
        // The returned state may differ from the event, for example another call or a non-incoming
        // status, so the checks below use the returned state rather than the inputs.
        val recorded = repository.recordIncomingCall(
            callSessionId = callSessionId,
            mediaMode = event.mediaMode,
            coReadingSessionId = event.coReadingSessionId,
            accountId = event.accountId ?: session.accountId,
            spaceId = event.spaceId,
            actionNonce = event.actionNonce,
            callCreatedAtEpochMs = event.callCreatedAtEpochMs,
            actionDeadlineEpochMs = incomingDeadlineEpochMs,
            canonicalVersion = event.canonicalVersion,
            authSessionId = session.sessionId,
            authScopeFingerprint = authScopeFingerprint,
            privacyMode = event.privacyMode,
            notificationPolicy = event.notificationPolicy,
        )
        if (!isCurrentSession(session)) {
            return false
        }
        // A newer canonical version replaces an invite that is already shown.
        val acceptedCanonicalAdvance = currentState != null &&
            recorded.canonicalVersion > currentState.canonicalVersion
        // Nothing is presented when the repository did not end up with this call incoming, or when
        // it was already shown and the version did not advance. This keeps duplicate deliveries
        // from presenting the call again.
        if (recorded.status != "incoming" ||
            recorded.callSessionId?.trim() != callSessionId ||
            (alreadyPresentedCurrentInvite && !acceptedCanonicalAdvance)
        ) {
            return true
        }
        if (acceptedCanonicalAdvance) {
            // The older presentation is revoked before the newer version is shown. currentState is
            // non-null here because acceptedCanonicalAdvance requires it.
            incomingUiPresenter.revoke(currentState!!)
        }
        // If the session changed while presenting, the new presentation is cleared and the event
        // reported as not handled.
        val presentation = incomingUiPresenter.present(recorded)
        if (!isCurrentSession(session)) {
            incomingUiPresenter.clear(recorded)
            return false
        }
        // The call is marked presented only when native UI actually appeared, so a later delivery
        // can still try to present it.
        if (presentation.nativeUiPresented) {
            repository.markIncomingPresented(callSessionId)
        }
        return true
    }
    // Returns true without side effects when no matching call is stored and the event is not
    // explicitly out of scope, so events for other calls are acked and ignored. Only an outgoing
    // call joins; every other status only advances the canonical version.
    private suspend fun handleAcceptedEvent(
        session: NativeAuthSessionSnapshot,
        event: NativeCallRealtimeEvent,
    ): Boolean {
        val callSessionId = (event.callSessionId ?: event.sessionId).trim()
        if (callSessionId.isEmpty()) {
            return false
        }
        val currentState = currentCallStateInEventScope(session, event) ?: return !isExplicitlyOutOfScope(session, event)
        if (!isCanonicalVersionApplicable(event, currentState)) return true
        if (currentState.status != "outgoing") {
            repository.advanceCanonicalVersion(event.canonicalVersion)
            return true
        }
        if (!isCurrentSession(session)) {
            return false
        }
        // The session is checked before and after the join, so a join that straddles a sign-out
        // reports false and is not acked.
        repository.join(
            session,
            callSessionId,
            canonicalVersion = event.canonicalVersion,
        )
        if (!isCurrentSession(session)) {
            return false
        }
        onIncomingPresentationCleared()
        return true
    }
    // Marks the counterpart connected only for calls in connecting or joined; other statuses only
    // advance the canonical version. Unmatched in-scope events return true, as in
    // handleAcceptedEvent.
    private fun handleConnectedEvent(
        session: NativeAuthSessionSnapshot,
        event: NativeCallRealtimeEvent,
    ): Boolean {
        val callSessionId = (event.callSessionId ?: event.sessionId).trim()
        if (callSessionId.isEmpty()) {
            return false
        }
        val currentState = currentCallStateInEventScope(session, event) ?: return !isExplicitlyOutOfScope(session, event)
        if (!isCanonicalVersionApplicable(event, currentState)) return true
        if (currentState.status !in setOf("connecting", "joined")) {
            repository.advanceCanonicalVersion(event.canonicalVersion)
            return true
        }
        if (!isCurrentSession(session)) {
            return false
        }
        // A missing or unparseable startedAt is passed on as 0.
        val connectedAtEpochMs = parseIsoEpochMs(event.startedAt) ?: 0L
        repository.markCounterpartConnected(
            connectedAtEpochMs = connectedAtEpochMs,
            canonicalVersion = event.canonicalVersion,
            expectedAuthSessionId = currentState.authSessionId,
        )
        return true
    }
    // Leaves the call, clears the incoming presentation and reports a terminal topic.
    // handled_elsewhere events that concern this endpoint's own action only advance the canonical
    // version.
    private suspend fun handleTerminalEvent(
        session: NativeAuthSessionSnapshot,
        event: NativeCallRealtimeEvent,
        reason: String,
    ): Boolean {
        val callSessionId = (event.callSessionId ?: event.sessionId).trim()
        if (callSessionId.isEmpty()) {
            return false
        }
        val currentState = currentCallStateInEventScope(session, event) ?: return !isExplicitlyOutOfScope(session, event)
        if (!isCanonicalVersionApplicable(event, currentState)) return true
        // This endpoint is the one that handled the call, so the local call must not be torn down.
        if (reason == "handled_elsewhere" && event.handledByEndpointId?.trim() == session.endpointId.trim()) {
            repository.advanceCanonicalVersion(event.canonicalVersion)
            return true
        }
        // Accepted elsewhere while this device never showed an incoming invite and is itself in an
        // outgoing or live call: the local call is kept and only the version advances.
        if (reason == "handled_elsewhere" &&
            event.reason?.trim()?.equals("accepted", ignoreCase = true) == true &&
            currentState.incomingPresentedAtEpochMs <= 0L &&
            currentState.status in setOf("outgoing", "connecting", "joined")
        ) {
            repository.advanceCanonicalVersion(event.canonicalVersion)
            return true
        }
        if (!isCurrentSession(session)) {
            return false
        }
        repository.leave(
            canonicalVersion = event.canonicalVersion,
            expectedAuthSessionId = currentState.authSessionId,
        )
        onIncomingPresentationCleared()
        onTerminalEvent(resolveTerminalEventTopic(reason, event.reason))
        return true
    }
    // Returns the stored call only when the event and the session both refer to it. The checks
    // cover call id, bound auth session, scope fingerprint, account and space. Null means the
    // event is treated as unrelated to the stored call.
    private fun currentCallStateInEventScope(
        session: NativeAuthSessionSnapshot,
        event: NativeCallRealtimeEvent,
    ): NativeCallState? {
        val eventSessionId = event.sessionId.trim().takeIf(String::isNotEmpty) ?: return null
        val eventCallSessionId = (event.callSessionId ?: eventSessionId)
            .trim()
            .takeIf(String::isNotEmpty)
            ?: return null
        // When the event carries both ids they must agree; for example sessionId "a" with
        // callSessionId "b" is rejected.
        if (event.callSessionId != null && eventSessionId != eventCallSessionId) return null
        val currentState = repository.readState() ?: return null
        if (currentState.callSessionId?.trim() != eventCallSessionId) return null
        val boundSessionId = currentState.authSessionId?.trim()?.takeIf(String::isNotEmpty)
        // A state with no bound session passes this check, but canonical events below require the
        // bound session to equal the current one.
        if (boundSessionId != null && boundSessionId != session.sessionId?.trim()) return null
        val boundFingerprint = currentState.authScopeFingerprint?.trim()?.takeIf(String::isNotEmpty)
        val currentFingerprint = session.nativeSessionScopeFingerprint() ?: return null
        // A state with no recorded fingerprint never matches, because the current fingerprint is
        // non-null at this point.
        if (boundFingerprint != currentFingerprint) return null
        if (event.schemaVersion == 1L || event.canonicalVersion != null) {
            if (boundSessionId != session.sessionId?.trim()) return null
        }
        val currentAccountId = session.accountId.trim().takeIf(String::isNotEmpty)
            ?: return null
        val stateAccountId = currentState.accountId?.trim()?.takeIf(String::isNotEmpty)
        val eventAccountId = event.accountId?.trim()?.takeIf(String::isNotEmpty)
        if (stateAccountId != null && stateAccountId != currentAccountId) return null
        if (eventAccountId != null && eventAccountId != currentAccountId) return null
        val currentSpaceId = currentRelationshipSpaceReader
            ?.invoke()
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        val stateSpaceId = currentState.spaceId?.trim()?.takeIf(String::isNotEmpty)
        val eventSpaceId = event.spaceId?.trim()?.takeIf(String::isNotEmpty)
        // With a current space, the stored space must equal it, and any event space must equal it
        // too. Without a current space, only a conflict between a present stored space and a
        // present event space rejects the event.
        if (currentSpaceId != null &&
            (stateSpaceId != currentSpaceId || (eventSpaceId != null && eventSpaceId != currentSpaceId))
        ) {
            return null
        }
        if (currentSpaceId == null && stateSpaceId != null && eventSpaceId != null && stateSpaceId != eventSpaceId) return null
        return currentState
    }
    // Malformed canonical events are never applicable. A state at version 0 or below accepts any
    // event. Otherwise the event needs a version at least as high: with state 5, versions 5 and 6
    // apply, while 4 or a missing version do not. Callers ack non-applicable events without acting
    // on them.
    private fun isCanonicalVersionApplicable(
        event: NativeCallRealtimeEvent,
        currentState: NativeCallState,
    ): Boolean {
        if (event.schemaVersion == 1L || event.canonicalVersion != null) {
            if (event.schemaVersion != 1L || (event.canonicalVersion ?: 0L) <= 0L) return false
        }
        if (currentState.canonicalVersion <= 0L) return true
        val eventVersion = event.canonicalVersion ?: return false
        return eventVersion >= currentState.canonicalVersion
    }
    // Decides, when no matching call is found, whether the event was for another account, auth
    // session, scope or space, in which case it is left unacked. It compares against the stored
    // state even if that state is for a different call.
    private fun isExplicitlyOutOfScope(
        session: NativeAuthSessionSnapshot,
        event: NativeCallRealtimeEvent,
    ): Boolean {
        val currentAccountId = session.accountId.trim()
        if (event.accountId?.trim()?.takeIf(String::isNotEmpty)?.let { it != currentAccountId } == true) return true
        val currentState = repository.readState()
        if (currentState?.accountId?.trim()?.takeIf(String::isNotEmpty)?.let { it != currentAccountId } == true) return true
        val currentSessionId = session.sessionId?.trim()
        if (currentState?.authSessionId?.trim()?.takeIf(String::isNotEmpty)?.let { it != currentSessionId } == true) return true
        // Without a session fingerprint, every event counts as out of scope.
        val currentFingerprint = session.nativeSessionScopeFingerprint() ?: return true
        val recordedFingerprint = currentState?.authScopeFingerprint?.trim()?.takeIf(String::isNotEmpty)
        if (currentState != null && recordedFingerprint != currentFingerprint) return true
        val currentSpaceId = currentRelationshipSpaceReader?.invoke()?.trim()?.takeIf(String::isNotEmpty)
        val eventSpaceId = event.spaceId?.trim()?.takeIf(String::isNotEmpty)
        val recordedSpaceId = currentState?.spaceId?.trim()?.takeIf(String::isNotEmpty)
        // A space reader that returns no space counts as out of scope, and so do space conflicts
        // between current, event and stored values.
        return (currentRelationshipSpaceReader != null && currentSpaceId == null) ||
            (currentSpaceId != null && ((eventSpaceId != null && eventSpaceId != currentSpaceId) || (recordedSpaceId != null && recordedSpaceId != currentSpaceId))) ||
            (currentSpaceId == null && recordedSpaceId != null && eventSpaceId != null && recordedSpaceId != eventSpaceId)
    }
    // Forwards co-reading control changes for the live call to onCoReadingControlSynced after
    // matching account, space, auth session, fingerprint, call id and co-reading id against the
    // stored state. control_synced events require the event account; session_changed events allow
    // it to be absent.
    private suspend fun handleCoReadingControlSynced(
        session: NativeAuthSessionSnapshot,
        event: NativeCallRealtimeEvent,
    ): Boolean {
        val sessionChanged = event.topic.equals(
            "co_reading.session_changed",
            ignoreCase = true,
        )
        if (sessionChanged) {
            val status = event.coReadingMode
            // For self_read and read_to_partner session changes, the result only reports whether
            // account and space match; nothing is forwarded to onCoReadingControlSynced.
            if (status == "self_read" || status == "read_to_partner") {
                // Solo modes only need to match the current account and relationship space.
                val eventAccountId = event.accountId?.trim()?.takeIf(String::isNotEmpty)
                val eventSpaceId = event.spaceId?.trim()?.takeIf(String::isNotEmpty)
                    ?: return false
                val currentSpaceId = currentRelationshipSpaceReader
                    ?.invoke()
                    ?.trim()
                    ?.takeIf(String::isNotEmpty)
                    ?: return false
                return !(eventAccountId != null && eventAccountId != session.accountId.trim()) &&
                    eventSpaceId == currentSpaceId &&
                    isCurrentSession(session)
            }
            // The only other mode handled is together_read; any other value, including a missing
            // mode, is rejected.
            if (status != "together_read") {
                return false
            }
        }
        val currentState = repository.readState() ?: return false
        val boundSpaceId = currentRelationshipSpaceReader
            ?.invoke()
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: return false
        val accountId = event.accountId?.trim()?.takeIf(String::isNotEmpty)
        val spaceId = event.spaceId?.trim()?.takeIf(String::isNotEmpty)
            ?: return false
        // A session change must name its call explicitly, while a control sync may fall back to
        // the event's sessionId.
        val callSessionId = if (sessionChanged) {
            event.callSessionId?.trim()?.takeIf(String::isNotEmpty) ?: return false
        } else {
            event.callSessionId?.trim()?.takeIf(String::isNotEmpty)
                ?: event.sessionId.trim().takeIf(String::isNotEmpty)
                ?: return false
        }
        // First non-blank of coReadingSessionId, aggregateId and sessionId;
        // applyCoReadingControlSynced uses the same order.
        val coReadingSessionId = event.coReadingSessionId?.trim()?.takeIf(String::isNotEmpty)
            ?: event.aggregateId.trim().takeIf(String::isNotEmpty)
            ?: event.sessionId.trim().takeIf(String::isNotEmpty)
            ?: return false
        val currentCoReadingSessionId = currentState.coReadingSessionId?.trim()?.takeIf(String::isNotEmpty)
        val authSessionId = session.sessionId?.trim()?.takeIf(String::isNotEmpty) ?: return false
        val authScopeFingerprint = session.nativeSessionScopeFingerprint() ?: return false
        val currentAccountId = session.accountId.trim()
        // control_synced needs an account id equal to the current account, so a missing one fails.
        // session_changed accepts a missing account id but not a different one. Both need the
        // event space to equal the current space.
        if (!(sessionChanged || accountId == currentAccountId) ||
            !(!sessionChanged || accountId == null || accountId == currentAccountId) ||
            spaceId != boundSpaceId
        ) return false
        if (currentState.accountId?.trim() != currentAccountId) return false
        if (currentState.spaceId?.trim() != boundSpaceId) return false
        if (currentState.authSessionId?.trim() != authSessionId) return false
        if (currentState.authScopeFingerprint?.trim() != authScopeFingerprint) return false
        if (currentState.callSessionId?.trim() != callSessionId) return false
        // A stored co-reading id must match; a call without one accepts any co-reading id.
        if (currentCoReadingSessionId != null &&
            currentCoReadingSessionId != coReadingSessionId
        ) {
            return false
        }
        if (currentState.status !in setOf("connecting", "joined")) return false
        if (!isCurrentSession(session)) return false
        // The session is checked again after forwarding, so a change during the callback reports
        // failure and the event is not acked.
        applyCoReadingControlSynced(event)
        return isCurrentSession(session)
    }
    private fun isCurrentSession(session: NativeAuthSessionSnapshot): Boolean {
        val current = currentSessionReader() ?: return false
        return current.matchesCallAuthSessionBoundary(session)
    }
    // Schema 1 invites need a creation time. An explicit deadline must be after that time and is
    // capped at the deadline derived from creation; with no explicit deadline, the creation-based
    // deadline is capped by the observed-time one. The result is dropped if under 5 s remain: with
    // now at 10 000 and a deadline of 14 000, it returns null. Other invites use the smaller of
    // the explicit and observed deadlines, then the explicit one alone, then the creation-based
    // one capped by the observed one.
    private fun resolveIncomingCallDeadline(event: NativeCallRealtimeEvent): Long? {
        val actionDeadline = event.actionDeadlineEpochMs?.takeIf { it > 0L }
        val createdAt = event.callCreatedAtEpochMs?.takeIf { it > 0L }
        val observedAt = event.serverObservedAtEpochMs?.takeIf { it > 0L }
        val observedDeadline = observedAt?.let(::incomingCallActionDeadlineFrom)
        if (event.schemaVersion == 1L) {
            createdAt ?: return null
            if (actionDeadline != null && actionDeadline <= createdAt) return null
            val immutableDeadline = incomingCallActionDeadlineFrom(createdAt)
            val effectiveDeadline =
                actionDeadline?.let { minOf(it, immutableDeadline) }
                    ?: minOf(
                        immutableDeadline,
                        observedDeadline ?: Long.MAX_VALUE,
                    )
            return effectiveDeadline.takeIf { it - System.currentTimeMillis() >= MIN_INCOMING_PRESENTATION_REMAINING_MS }
        }
        return when {
            actionDeadline != null && observedDeadline != null -> minOf(actionDeadline, observedDeadline)
            actionDeadline != null -> actionDeadline
            createdAt != null -> minOf(
                incomingCallActionDeadlineFrom(createdAt),
                observedDeadline ?: Long.MAX_VALUE,
            )
            else -> null
        }
    }
    private suspend fun applyCoReadingControlSynced(event: NativeCallRealtimeEvent) {
        val action = event.coReadingAction?.trim().orEmpty()
        // A missing action throws here. handleRealtimeEvent then releases the key and rethrows,
        // and the poll path counts a failure.
        require(action.isNotEmpty()) { "Co-reading realtime event ${event.eventId} is missing an action." }
        val normalizedAction = normalizeCoReadingControlAction(action)
        val hasTerminalAction = normalizedAction.equals("exit", ignoreCase = true) ||
            normalizedAction.equals("dismiss", ignoreCase = true) ||
            normalizedAction.equals("leave", ignoreCase = true) ||
            normalizedAction.equals("discard", ignoreCase = true) ||
            normalizedAction.equals("fail", ignoreCase = true)
        val hasCompletionAction = normalizedAction.equals("sent", ignoreCase = true) ||
            normalizedAction.equals("completed", ignoreCase = true) ||
            normalizedAction.equals("complete", ignoreCase = true) ||
            normalizedAction.equals("publish", ignoreCase = true)
        val hasSnapshotCursor = event.cursorLineIndex != null
        val hasSessionReset = event.topic.equals("co_reading.session_changed", ignoreCase = true)
        // Without a cursor, only terminal, completion and session-reset actions are forwarded,
        // with cursor 0 and cursorLineIndexKnown false. Any other action returns without
        // forwarding, yet the caller still reports the event handled.
        val cursorLineIndex = event.cursorLineIndex ?: if (hasTerminalAction || hasCompletionAction || hasSessionReset) {
            0
        } else {
            return
        }
        val coReadingSessionId = event.coReadingSessionId?.trim()?.takeIf(String::isNotEmpty)
            ?: event.aggregateId.trim().takeIf(String::isNotEmpty)
            ?: event.sessionId.trim().takeIf(String::isNotEmpty) ?: return
        // callSessionId falls back to the raw sessionId only for control syncs whose sessionId
        // differs from the co-reading id.
        onCoReadingControlSynced(
            NativeCoReadingControlSyncEvent(
                sessionId = coReadingSessionId,
                callSessionId = event.callSessionId
                    ?: event.sessionId.takeIf { !hasSessionReset && it != coReadingSessionId },
                accountId = event.accountId,
                spaceId = event.spaceId,
                action = normalizedAction,
                cursorLineIndex = cursorLineIndex,
                cursorLineIndexKnown = hasSnapshotCursor,
                controlState = event.controlState,
                controlRevision = event.controlRevision,
                scrollSpeed = event.scrollSpeed,
                updatedAt = event.updatedAt,
                cursorSegmentId = event.cursorSegmentId,
                previewOffsetMs = event.previewOffsetMs,
                previewPlaybackState = event.previewPlaybackState,
            ),
        )
    }
    private fun normalizeTopic(topic: String): String = topic.trim().lowercase()
    // Only the listed recording verbs are rewritten. Anything else keeps its original case after
    // trimming, which is why the callers compare actions ignoring case.
    private fun normalizeCoReadingControlAction(action: String): String {
        return when (action.trim().lowercase()) {
            "pause_recording" -> "pause"
            "start_recording", "resume_recording" -> "resume"
            "finish_recording" -> "preview"
            "play_preview" -> "play_preview"
            "pause_preview" -> "pause_preview"
            "seek_preview" -> "seek_preview"
            "rewind_to_segment" -> "rewind"
            else -> action.trim()
        }
    }
    // Example: reason "ended" gives "call.ended". handled_elsewhere with reason "timed-out" gives
    // "call.missed", and an unknown or missing reason keeps "call.handled_elsewhere".
    private fun resolveTerminalEventTopic(eventType: String, terminalReason: String?): String {
        if (eventType != "handled_elsewhere") {
            return "call.$eventType"
        }
        return when (terminalReason?.trim()?.lowercase()) {
            "cancelled" -> "call.cancelled"
            "rejected" -> "call.rejected"
            "timed-out" -> "call.missed"
            else -> "call.handled_elsewhere"
        }
    }
    // Polling is fast while a call is in progress and slow otherwise. Each claim asks for at most
    // 10 events under a 30 s lease.
    companion object {
        private const val TAG = "CallRealtimeController"
        private const val IDLE_REALTIME_POLL_INTERVAL_MS = 4000L
        private const val ACTIVE_REALTIME_POLL_INTERVAL_MS = 300L
        private const val IDLE_REALTIME_EMPTY_BACKOFF_MS = 3000L
        private const val ACTIVE_REALTIME_EMPTY_BACKOFF_MS = 350L
        private const val IDLE_REALTIME_FAILURE_BACKOFF_MS = 5000L
        private const val ACTIVE_REALTIME_FAILURE_BACKOFF_MS = 1200L
        /**
         * Schema 1 invites with less than this much time left are not presented.
         */
        private const val MIN_INCOMING_PRESENTATION_REMAINING_MS = 5_000L
        private const val DEFAULT_REALTIME_LIMIT = 10
        private const val DEFAULT_REALTIME_LEASE_TTL_SEC = 30

        /**
         * Default topics for claims. Each is accepted by isSupportedNativeCallRealtimeTopic and
         * handled by a branch in handleRealtimeEvent.
         */
        private val REALTIME_TOPICS = listOf(
            "call.invited",
            "call.accepted",
            "call.connected",
            "call.handled_elsewhere",
            "call.ended",
            "co_reading.control_synced",
            "co_reading.session_changed",
        )
    }


    // The statuses incoming, outgoing, connecting and joined select the active timings; no stored
    // call or any other status selects the idle ones.
    private fun currentPollSchedule(): NativeCallRealtimePollSchedule {
        return when (repository.readState()?.status) {
            "incoming", "outgoing", "connecting", "joined" -> NativeCallRealtimePollSchedule(
                pollIntervalMs = ACTIVE_REALTIME_POLL_INTERVAL_MS,
                emptyBackoffMs = ACTIVE_REALTIME_EMPTY_BACKOFF_MS,
                failureBackoffMs = ACTIVE_REALTIME_FAILURE_BACKOFF_MS,
            )
            else -> NativeCallRealtimePollSchedule(
                pollIntervalMs = IDLE_REALTIME_POLL_INTERVAL_MS,
                emptyBackoffMs = IDLE_REALTIME_EMPTY_BACKOFF_MS,
                failureBackoffMs = IDLE_REALTIME_FAILURE_BACKOFF_MS,
            )
        }
    }
    // A blank endpoint id gives "mobile-app:unknown-endpoint".
    private fun realtimeConsumerId(endpointId: String): String {
        return "mobile-app:${endpointId.trim().ifEmpty { "unknown-endpoint" }}"
    }
    // Claims with the negotiated topics. On an API error it tries once to narrow the topic list
    // and claim again. Errors that are not status 400, or that yield no usable topic list, are
    // rethrown. The pair returned carries the session the claim was actually made with.
    private suspend fun claimRealtimeEvents(
        initialSession: NativeAuthSessionSnapshot,
    ): Pair<NativeAuthSessionSnapshot, NativeCallRealtimeClaim> {
        val requestedTopics = negotiatedRealtimeTopics ?: REALTIME_TOPICS
        if (requestedTopics.isEmpty()) {
            return initialSession to emptyRealtimeClaim(realtimeConsumerId(initialSession.endpointId))
        }
        try {
            return claimRealtimeEventsWithRefresh(
                initialSession = initialSession,
                topics = requestedTopics,
            )
        } catch (error: NativeAuthApiException) {
            // The server's own supportedTopics list is preferred. Only when that list is absent
            // does a 400 naming an unsupported topic drop the three optional topics.
            val supportedTopics = parseSupportedRealtimeTopics(error.rawJson)
                .ifEmpty {
                    error.takeIf { apiError ->
                        apiError.statusCode == 400 &&
                            apiError.message?.contains(
                                "unsupported realtime topic",
                                ignoreCase = true,
                            ) == true
                    }?.let { incompatibleServer ->
                        // Without a supported-topic list, fall back to the topics minus the optional ones.
                        requestedTopics.filterNot { topic ->
                            val normalized = normalizeTopic(topic)
                            normalized == "co_reading.control_synced" ||
                                normalized == "co_reading.session_changed" ||
                                normalized == "call.connected"
                        }
                    }.orEmpty()
                }
            if (error.statusCode != 400 || supportedTopics.isEmpty()) {
                throw error
            }
            // Keeps the requested topics the server supports, in the requested order. Example: all
            // seven requested with four supported gives those four, stored and then retried.
            val negotiatedTopics = requestedTopics.filter { topic ->
                supportedTopics.any { supportedTopic -> supportedTopic == normalizeTopic(topic) }
            }
            if (negotiatedTopics.isEmpty()) {
                negotiatedRealtimeTopics = emptyList()
                return initialSession to emptyRealtimeClaim(realtimeConsumerId(initialSession.endpointId))
            }
            if (negotiatedTopics == requestedTopics) {
                // Retrying with the same topics would fail the same way.
                throw error
            }
            // Kept for the life of this controller; no path resets it. If the retry also fails,
            // the error reaches the caller without further narrowing.
            negotiatedRealtimeTopics = negotiatedTopics
            return claimRealtimeEventsWithRefresh(
                initialSession = initialSession,
                topics = negotiatedTopics,
            )
        }
    }
    private suspend fun claimRealtimeEventsWithRefresh(
        initialSession: NativeAuthSessionSnapshot,
        topics: List<String>,
    ): Pair<NativeAuthSessionSnapshot, NativeCallRealtimeClaim> {
        // The supplier returns only a session that still matches the initial one, so a refresh or
        // retry never moves the claim onto another session. The returned session may be a
        // refreshed one, and consumeRealtimeOnce uses it as claimSession.
        return withSessionRefreshRetry(
            {
                currentSessionReader()?.takeIf { it.matchesCallAuthSessionBoundary(initialSession) }
            },
            sessionSaver,
            null,
            refreshSessionCall,
            "请先登录后再接收通话邀请。",
            false,
        ) { session ->
            session to claimRealtimeEventsCall(
                session,
                realtimeConsumerId(session.endpointId),
                topics,
                DEFAULT_REALTIME_LIMIT,
                DEFAULT_REALTIME_LEASE_TTL_SEC,
            )
        }
    }
    private suspend fun ackRealtimeEventsWithRefresh(
        claimSession: NativeAuthSessionSnapshot,
        claim: NativeCallRealtimeClaim,
        eventIds: List<String>,
    ): NativeCallRealtimeAck {
        // Acks under the session that made the claim. The claim's consumer id is used, and a blank
        // one is rebuilt from the endpoint.
        return withSessionRefreshRetry(
            {
                currentSessionReader()?.takeIf { it.matchesCallAuthSessionBoundary(claimSession) }
            },
            sessionSaver,
            null,
            refreshSessionCall,
            "请先登录后再确认通话事件。",
            false,
        ) { session ->
            ackRealtimeEventsCall(
                session,
                claim.consumerId.ifBlank { realtimeConsumerId(session.endpointId) },
                claim.claimToken,
                eventIds,
            )
        }
    }
    // Has no events, so consumeRealtimeOnce stops before any ack is attempted.
    private fun emptyRealtimeClaim(consumerId: String): NativeCallRealtimeClaim {
        return NativeCallRealtimeClaim(
            consumerId = consumerId,
            claimToken = "",
            claimedAt = "",
            leaseUntil = "",
            events = emptyList(),
        )
    }
    // Reads details.supportedTopics from an error body. A blank body, a parse failure or missing
    // details gives an empty list.
    private fun parseSupportedRealtimeTopics(rawJson: String): List<String> {
        if (rawJson.isBlank()) {
            return emptyList()
        }
        val details = runCatching {
            SimpleJsonObject.parse(rawJson).obj("details")
        }.getOrNull() ?: return emptyList()
        return details.stringList("supportedTopics")
            .map(::normalizeTopic)
            .filter(String::isNotEmpty)
    }
    // The lookup and the in-flight add happen under one lock, so two concurrent callers cannot
    // both get CLAIMED for the same key. A blank event id is INVALID.
    private fun beginEventProcessing(
        session: NativeAuthSessionSnapshot,
        eventId: String,
    ): RealtimeEventProcessingResult {
        val normalizedEventId = eventId.trim()
        if (normalizedEventId.isEmpty()) {
            return RealtimeEventProcessingResult.INVALID
        }
        val key = eventProcessingKey(session, normalizedEventId)
        return synchronized(processedEventIds) {
            when {
                key in processedEventIds -> RealtimeEventProcessingResult.ALREADY_PROCESSED
                !inFlightEventIds.add(key) -> RealtimeEventProcessingResult.IN_FLIGHT
                else -> RealtimeEventProcessingResult.CLAIMED
            }
        }
    }
    // Always removes the in-flight key. Only successes are remembered, so a failed event can be
    // handled again later.
    private fun finishEventProcessing(
        session: NativeAuthSessionSnapshot,
        eventId: String,
        success: Boolean,
    ) {
        val normalizedEventId = eventId.trim()
        if (normalizedEventId.isEmpty()) {
            return
        }
        val key = eventProcessingKey(session, normalizedEventId)
        synchronized(processedEventIds) {
            inFlightEventIds.remove(key)
            if (success) {
                processedEventIds += key
                // Keep only the most recent processed event keys.
                while (processedEventIds.size > 256) {
                    val oldest = processedEventIds.firstOrNull() ?: break
                    processedEventIds.remove(oldest)
                }
            }
        }
    }
    // Dedupe is scoped to server, account, endpoint and auth session, so the same event id under a
    // new session is processed again. The NUL separator keeps adjacent fields from running
    // together, and trailing slashes on baseUrl are ignored.
    private fun eventProcessingKey(session: NativeAuthSessionSnapshot, eventId: String): String {
        return listOf(
            session.baseUrl.trim().trimEnd('/'),
            session.accountId.trim(),
            session.endpointId.trim(),
            session.sessionId?.trim().orEmpty(),
            eventId,
        ).joinToString(separator = "\u0000")
    }
}

/**
 * Posts the claim body to /realtime/events/claim and parses the reply.
 */
internal suspend fun claimNativeCallRealtimeEvents(
    apiClient: NativeAuthApiClient,
    session: NativeAuthSessionSnapshot,
    consumerId: String,
    topics: List<String>,
    limit: Int,
    leaseTtlSec: Int,
): NativeCallRealtimeClaim {
    val body = buildNativeCallRealtimeClaimBody(
        consumerId = consumerId,
        topics = topics,
        limit = limit,
        leaseTtlSec = leaseTtlSec,
    )
    val responseBody = apiClient.postAuthorizedJson(
        session = session,
        path = "/realtime/events/claim",
        body = body,
    )
    return parseNativeCallRealtimeClaim(responseBody)
}

/**
 * Posts the ack body to /realtime/events/ack and parses the reply.
 */
internal suspend fun ackNativeCallRealtimeEvents(
    apiClient: NativeAuthApiClient,
    session: NativeAuthSessionSnapshot,
    consumerId: String,
    claimToken: String,
    eventIds: List<String>,
): NativeCallRealtimeAck {
    val body = buildNativeCallRealtimeAckBody(
        consumerId = consumerId,
        claimToken = claimToken,
        eventIds = eventIds,
    )
    val responseBody = apiClient.postAuthorizedJson(
        session = session,
        path = "/realtime/events/ack",
        body = body,
    )
    return parseNativeCallRealtimeAck(responseBody)
}

/**
 * Values are trimmed, and the topics key is left out entirely when the list is empty.
 */
private fun buildNativeCallRealtimeClaimBody(
    consumerId: String,
    topics: List<String>,
    limit: Int,
    leaseTtlSec: Int,
): String {
    return JSONObject().apply {
        put("consumerId", consumerId.trim())
        if (topics.isNotEmpty()) {
            put("topics", JSONArray().apply {
                topics.forEach { topic -> put(topic.trim()) }
            })
        }
        put("limit", limit)
        put("leaseTtlSec", leaseTtlSec)
    }.toString()
}

private fun buildNativeCallRealtimeAckBody(
    consumerId: String,
    claimToken: String,
    eventIds: List<String>,
): String {
    return JSONObject().apply {
        put("consumerId", consumerId.trim())
        put("claimToken", claimToken.trim())
        put("eventIds", JSONArray().apply {
            eventIds.forEach { eventId -> put(eventId.trim()) }
        })
    }.toString()
}

/**
 * Events that parse go into events. Unparseable entries that look like call events contribute
 * their id to invalidEventIds so they get acked. All other entries are dropped without being
 * counted or acked. Missing top-level strings become empty.
 */
internal fun parseNativeCallRealtimeClaim(rawJson: String): NativeCallRealtimeClaim {
    val root = SimpleJsonObject.parse(rawJson)
    val eventsArray = root.array("events")
    val events = mutableListOf<NativeCallRealtimeEvent>()
    val skippedEventIds = mutableListOf<String>()
    repeat(eventsArray?.length() ?: 0) { index ->
        val eventObject = eventsArray?.obj(index) ?: return@repeat
        val parsedEvent = parseNativeCallRealtimeEvent(eventObject)
        when {
            parsedEvent != null -> events.add(parsedEvent)
            belongsToNativeCallClaim(eventObject) -> {
                eventIdForClaim(eventObject)?.let(skippedEventIds::add)
            }
            else -> Unit
        }
    }
    return NativeCallRealtimeClaim(
        consumerId = root.string("consumerId").orEmpty(),
        claimToken = root.string("claimToken").orEmpty(),
        leaseUntil = root.string("leaseUntil").orEmpty(),
        claimedAt = root.string("claimedAt").orEmpty(),
        events = events,
        invalidEventIds = skippedEventIds.distinct(),
    )
}

/**
 * The id is taken from eventId, then id, then payload deliveryId, then payload messageId, trimmed;
 * blank gives null.
 */
private fun eventIdForClaim(rawEvent: SimpleJsonObject): String? {
    return (rawEvent.string("eventId")
        ?: rawEvent.string("id")
        ?: rawEvent.obj("payload")?.string("deliveryId")
        ?: rawEvent.obj("payload")?.string("messageId"))
        ?.trim()
        ?.takeIf(String::isNotEmpty)
}

/**
 * A missing topic counts as a call event, and so does any supported topic. A notification.event
 * counts only when its payload kind is call_invitation.
 */
private fun belongsToNativeCallClaim(rawEvent: SimpleJsonObject): Boolean {
    val topic = rawEvent.string("topic")?.trim()?.lowercase()
    if (topic == "notification.event") {
        val payload = rawEvent.obj("payload") ?: rawEvent
        val kind = payload.string("kind")?.trim()
        return kind.equals("call_invitation", ignoreCase = true)
    }
    return topic == null || isSupportedNativeCallRealtimeTopic(topic)
}

/**
 * Missing fields become empty strings or empty lists.
 */
private fun parseNativeCallRealtimeAck(rawJson: String): NativeCallRealtimeAck {
    val root = SimpleJsonObject.parse(rawJson)
    return NativeCallRealtimeAck(
        consumerId = root.string("consumerId").orEmpty(),
        ackedEventIds = root.stringList("ackedEventIds"),
        alreadyAckedEventIds = root.stringList("alreadyAckedEventIds"),
        acknowledgedAt = root.string("acknowledgedAt").orEmpty(),
    )
}

/**
 * Serializes the JSONObject and parses the text again through the string overload; null or failure
 * gives null.
 */
internal fun parseNativeCallRealtimeEvent(rawJson: JSONObject?): NativeCallRealtimeEvent? {
    return parseNativeCallRealtimeEvent(
        runCatching { rawJson?.toString() }.getOrNull()?.trim().orEmpty().takeIf(String::isNotEmpty) ?: return null
    )
}

internal fun parseNativeCallRealtimeEvent(rawJson: String): NativeCallRealtimeEvent? {
    val root = runCatching { SimpleJsonObject.parse(rawJson) }.getOrNull() ?: return null
    return parseNativeCallRealtimeEvent(root)
}

/**
 * Requires an id, a topic and an aggregate id. notification.event entries are kept only as call
 * invitations, which must pass the envelope and identity checks and are renamed to call.invited.
 * Numeric fields use Long.MIN_VALUE or NaN sentinels to tell missing from present.
 */
private fun parseNativeCallRealtimeEvent(rawJson: SimpleJsonObject): NativeCallRealtimeEvent? {
    val eventId = rawJson.string("eventId") ?: rawJson.string("id") ?: return null
    val rawTopic = rawJson.string("topic") ?: return null
    val payload = rawJson.obj("payload") ?: rawJson
    val payloadKind = payload.string("kind")?.lowercase()
    // Call invitations arrive as notification events and are mapped to the call topic.
    val isCanonicalCallInvitation =
        rawTopic.equals("notification.event", ignoreCase = true) &&
            payloadKind == "call_invitation"
    if (rawTopic.equals("notification.event", ignoreCase = true) && !isCanonicalCallInvitation) return null
    val destination = payload.obj("destination")
    val presentation = payload.obj("presentation")
    if (isCanonicalCallInvitation &&
        !isValidCanonicalCallInvitationEnvelope(payload, destination, presentation)
    ) {
        return null
    }
    val destinationSessionId = destination?.string("id")
    val destinationCoReadingSessionId = destination?.string("anchorId")
    val topic = when {
        isCanonicalCallInvitation -> "call.invited"
        else -> rawTopic
    }
    // Falls back to payload sessionId and then destination id; with none of them the event is
    // dropped.
    val aggregateId = rawJson.string("aggregateId")
        ?: payload.string("sessionId")
        ?: destinationSessionId
        ?: return null
    // For canonical invites, the event identity must start with call_invitation:, and the
    // aggregate identity, clear identity and aggregate id must all refer to the destination call
    // id.
    if (isCanonicalCallInvitation && (
        !canonicalEventIdentityIsBound(payload.string("eventIdentity")) ||
        !canonicalIdentityRefersTo(payload.string("aggregateIdentity"), destinationSessionId) ||
        !canonicalIdentityRefersTo(payload.string("clearIdentity"), destinationSessionId) ||
        !canonicalIdentityRefersTo(aggregateId, destinationSessionId)
    )) return null
    return NativeCallRealtimeEvent(
        eventId = eventId,
        topic = topic,
        aggregateId = aggregateId,
        sessionId = payload.string("sessionId") ?: destinationSessionId ?: aggregateId,
        callSessionId = payload.string("callSessionId") ?: destinationSessionId,
        coReadingSessionId = payload.string("coReadingSessionId") ?: destinationCoReadingSessionId,
        coReadingMode = payload.stringValue("mode"),
        operatorAccountId = payload.string("operatorAccountId"),
        mediaMode = payload.string("mediaMode") ?: presentation?.string("mediaMode"),
        acceptedAt = payload.string("acceptedAt"),
        startedAt = payload.string("startedAt"),
        acceptedByEndpointId = payload.string("acceptedByEndpointId"),
        handledByEndpointId = payload.string("handledByEndpointId"),
        endedByAccountId = payload.string("endedByAccountId"),
        reason = payload.string("reason"),
        coReadingAction = payload.string("action") ?: payload.string("cause"),
        cursorLineIndex = payload.long("cursorLineIndex", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }?.toInt(),
        controlState = payload.string("controlState") ?: payload.string("state"),
        controlRevision = payload.long("controlRevision", Long.MIN_VALUE)
            .takeIf { it != Long.MIN_VALUE }
            ?.toInt()
            ?: payload.long("revision", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }?.toInt(),
        scrollSpeed = payload.double("scrollSpeed", Double.NaN).takeIf { !it.isNaN() },
        updatedAt = payload.string("updatedAt") ?: payload.string("effectiveAt"),
        accountId = payload.string("targetAccountId") ?: payload.string("accountId"),
        spaceId = payload.string("spaceId"),
        actionNonce = payload.string("actionNonce"),
        targetEndpointIds = if (payload.has("targetEndpointIds")) payload.stringList("targetEndpointIds") else null,
        occurredAt = payload.string("occurredAt"),
        callCreatedAtEpochMs = parseCallCreatedAtEpochMs(payload)
            ?: parseIsoEpochMs(payload.string("occurredAt")),
        actionDeadlineEpochMs = if (payload.has("actionDeadlineEpochMs")) {
            // When this key exists, a non-positive value gives null, with no fallback to expiresAt
            // or validUntil.
            payload.long("actionDeadlineEpochMs").takeIf { it > 0L }
        } else {
            parseIsoEpochMs(payload.string("expiresAt") ?: payload.string("validUntil"))
        },
        canonicalVersion = payload.long("aggregateVersion", Long.MIN_VALUE).takeIf { it > 0L },
        schemaVersion = payload.long("schemaVersion", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE },
        eventIdentity = payload.string("eventIdentity"),
        aggregateIdentity = payload.string("aggregateIdentity"),
        clearIdentity = payload.string("clearIdentity"),
        privacyMode = presentation?.string("privacyMode") ?: payload.string("privacyMode"),
        notificationPolicy = presentation?.string("notificationPolicy") ?: payload.string("notificationPolicy"),
        cursorSegmentId = payload.string("cursorSegmentId"),
        previewOffsetMs = parseOptionalNonNegativeInt(payload, "previewOffsetMs"),
        previewPlaybackState = payload.string("previewPlaybackState"),
    )
}

/**
 * True for an exact match, a suffix ":value", or an inner ":value:". For value "abc", both
 * "call:abc" and "x:abc:y" match, while "xabc" and "abc:x" do not. Blank inputs never match.
 */
private fun canonicalIdentityRefersTo(identity: String?, value: String?): Boolean {
    val trimmedIdentity = identity?.trim().orEmpty()
    val expected = value?.trim().orEmpty()
    return trimmedIdentity.isNotEmpty() &&
        expected.isNotEmpty() &&
        (trimmedIdentity == expected ||
            trimmedIdentity.endsWith(":$expected") ||
            trimmedIdentity.contains(":$expected:"))
}

/**
 * Case-insensitive prefix check on the trimmed identity.
 */
private fun canonicalEventIdentityIsBound(identity: String?): Boolean {
    val trimmedIdentity = identity?.trim().orEmpty()
    return trimmedIdentity.lowercase().startsWith("call_invitation:")
}

/**
 * A canonical invitation needs schema 1 and kind call_invitation. It needs a target account, and
 * any accountId must equal it ignoring case. It needs non-blank identities, a positive version,
 * and an ISO occurredAt with any expiry after it. privacyMode must be private or generic.
 * notificationPolicy, if set, must be full, silent or summary-only. The destination must be type
 * call with an id. mediaMode, if set, must be one of the four listed modes.
 */
private fun isValidCanonicalCallInvitationEnvelope(
    payload: SimpleJsonObject,
    destination: SimpleJsonObject?,
    presentation: SimpleJsonObject?,
): Boolean {
    if (payload.long("schemaVersion", Long.MIN_VALUE) != 1L) return false
    if (payload.string("kind")?.trim()?.equals("call_invitation", ignoreCase = true) != true) return false
    val targetAccountId = payload.string("targetAccountId")?.trim().orEmpty()
    if (targetAccountId.isEmpty()) return false
    val accountId = payload.string("accountId")?.trim().orEmpty()
    if (accountId.isNotEmpty() && !accountId.equals(targetAccountId, ignoreCase = true)) return false
    if (payload.string("eventIdentity")?.trim().isNullOrEmpty()) return false
    if (payload.string("aggregateIdentity")?.trim().isNullOrEmpty()) return false
    if (payload.string("clearIdentity")?.trim().isNullOrEmpty()) return false
    if (payload.long("aggregateVersion", Long.MIN_VALUE) <= 0L) return false
    val occurredAt = parseIsoEpochMs(payload.string("occurredAt") ?: return false) ?: return false
    val validUntil = payload.string("validUntil") ?: payload.string("expiresAt")
    if (!validUntil.isNullOrBlank()) {
        val expiresAt = parseIsoEpochMs(validUntil) ?: return false
        if (expiresAt <= occurredAt) return false
    }
    val privacyMode = (presentation?.string("privacyMode") ?: payload.string("privacyMode"))
        ?.trim()
        ?.lowercase()
    // A missing privacyMode gives null, which is not in the set, so it is required.
    if (privacyMode !in setOf("private", "generic")) return false
    val notificationPolicy = (presentation?.string("notificationPolicy") ?: payload.string("notificationPolicy"))
        ?.trim()
        ?.lowercase()
    if (notificationPolicy != null && notificationPolicy !in setOf("full", "silent", "summary-only")) return false
    if (destination?.string("type")?.trim()?.lowercase() != "call") return false
    if (destination?.string("id")?.trim().isNullOrEmpty()) return false
    val mediaMode = (presentation?.string("mediaMode") ?: payload.string("mediaMode"))
        ?.trim()
        ?.lowercase()
    return mediaMode == null || mediaMode in setOf("voice", "video", "voice+activity", "video+activity")
}

/**
 * A numeric callCreatedAtEpochMs key takes priority, even when its value is not positive and gives
 * null. Otherwise the first name holding a parseable ISO instant is used.
 */
private fun parseCallCreatedAtEpochMs(payload: SimpleJsonObject): Long? {
    if (payload.has("callCreatedAtEpochMs")) {
        return payload.long("callCreatedAtEpochMs").takeIf { it > 0L }
    }
    return sequenceOf("callCreatedAt", "initiatedAt", "occurredAt", "createdAt")
        .mapNotNull { name -> parseIsoEpochMs(payload.string(name)) }
        .firstOrNull()
}

/**
 * Trims the value and returns null rather than throwing for blank or unparseable input.
 */
internal fun parseIsoEpochMs(value: String?): Long? {
    val raw = value?.trim().orEmpty()
    if (raw.isEmpty()) return null
    return runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
}

/**
 * Tries the strict parser, then the looser fallback, and keeps only supported topics. A
 * notification.event rejected by the strict parser also fails here, because the fallback keeps the
 * raw topic.
 */
internal fun parseNativeCallRealtimeSocketEvent(rawJson: String): NativeCallRealtimeEvent? {
    if (rawJson.isBlank()) {
        return null
    }
    val root = runCatching { SimpleJsonObject.parse(rawJson) }.getOrNull() ?: return null
    val parsed = parseNativeCallRealtimeEvent(rawJson)
        ?: parseNativeCallRealtimeSocketEventFallback(root)
        ?: return null
    return parsed.takeIf { isSupportedNativeCallRealtimeTopic(it.topic) }
}

/**
 * Looser than the strict parser: it does not read destination or presentation, ignores
 * targetAccountId, and skips every canonical envelope and identity check.
 */
private fun parseNativeCallRealtimeSocketEventFallback(rawJson: SimpleJsonObject): NativeCallRealtimeEvent? {
    val payload = rawJson.obj("payload") ?: rawJson
    val eventId = rawJson.string("eventId") ?: rawJson.string("id") ?: return null
    val topic = rawJson.string("topic") ?: return null
    val aggregateId = rawJson.string("aggregateId") ?: payload.string("sessionId") ?: return null
    val cursorLineIndex =
        if (payload.has("cursorLineIndex")) payload.long("cursorLineIndex", Long.MIN_VALUE)
            .takeIf { it != Long.MIN_VALUE }
            ?.toInt()
        else
            null
    val controlRevision =
        if (payload.has("controlRevision")) payload.long("controlRevision", Long.MIN_VALUE)
            .takeIf { it != Long.MIN_VALUE }
            ?.toInt()
        else
            null
    val fallbackRevision =
        controlRevision ?: payload.long("revision", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }?.toInt()
    val sessionId = payload.string("sessionId") ?: aggregateId
    // Present but empty strings are rejected here, since the lookups above only reject missing
    // keys.
    if (eventId.isEmpty() || topic.isEmpty() || aggregateId.isEmpty()) {
        return null
    }
    return NativeCallRealtimeEvent(
        eventId = eventId,
        topic = topic,
        aggregateId = aggregateId,
        sessionId = sessionId,
        callSessionId = payload.string("callSessionId"),
        coReadingSessionId = payload.string("coReadingSessionId"),
        mediaMode = payload.string("mediaMode"),
        acceptedAt = payload.string("acceptedAt"),
        startedAt = payload.string("startedAt"),
        acceptedByEndpointId = payload.string("acceptedByEndpointId"),
        handledByEndpointId = payload.string("handledByEndpointId"),
        endedByAccountId = payload.string("endedByAccountId"),
        reason = payload.string("reason"),
        coReadingAction = payload.string("action") ?: payload.string("cause"),
        cursorLineIndex = cursorLineIndex,
        controlState = payload.string("controlState") ?: payload.string("state"),
        controlRevision = fallbackRevision,
        scrollSpeed = payload.double("scrollSpeed", Double.NaN).takeIf { !it.isNaN() },
        updatedAt = payload.string("updatedAt") ?: payload.string("effectiveAt"),
        accountId = payload.string("accountId"),
        spaceId = payload.string("spaceId"),
        actionNonce = payload.string("actionNonce"),
        targetEndpointIds = if (payload.has("targetEndpointIds")) payload.stringList("targetEndpointIds") else null,
        occurredAt = payload.string("occurredAt"),
        callCreatedAtEpochMs = payload.long("callCreatedAtEpochMs", 0L).takeIf { it > 0L }
            ?: sequenceOf("callCreatedAt", "initiatedAt", "createdAt")
                .mapNotNull { name -> parseIsoEpochMs(payload.string(name)) }
                .firstOrNull(),
        actionDeadlineEpochMs = payload.long("actionDeadlineEpochMs", 0L).takeIf { it > 0L }
            ?: parseIsoEpochMs(payload.string("expiresAt") ?: payload.string("validUntil")),
        canonicalVersion = payload.long("aggregateVersion", 0L).takeIf { it > 0L },
        schemaVersion = payload.long("schemaVersion", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE },
        cursorSegmentId = payload.string("cursorSegmentId"),
        previewOffsetMs = parseOptionalNonNegativeInt(payload, "previewOffsetMs"),
        previewPlaybackState = payload.string("previewPlaybackState"),
    )
}

/**
 * A missing key, or a value outside 0 to Int.MAX_VALUE, gives null; for example -1 becomes null.
 */
private fun parseOptionalNonNegativeInt(payload: SimpleJsonObject, key: String): Int? {
    if (!payload.has(key)) return null
    val value = payload.long(key, Long.MIN_VALUE)
    if (value !in 0L..Int.MAX_VALUE.toLong()) return null
    return value.toInt()
}

/**
 * Trims and lowercases before comparing, so "  CALL.Ended " is supported.
 */
internal fun isSupportedNativeCallRealtimeTopic(topic: String): Boolean {
    return when (topic.trim().lowercase()) {
        "call.invited" -> true
        "call.accepted" -> true
        "call.connected" -> true
        "call.handled_elsewhere" -> true
        "call.ended" -> true
        "co_reading.session_changed" -> true
        "co_reading.control_synced" -> true
        else -> false
    }
}

private fun JSONArray?.toStringList(): List<String> {
    if (this == null) {
        return emptyList()
    }

    return buildList {
        repeat(length()) { index ->
            val value = optString(index).trim()
            if (value.isNotEmpty()) {
                add(value)
            }
        }
    }
}
