/*
 * Polls a server event queue for the signed-in session and turns each claimed event into a local
 * effect: a posted or suppressed notification, a call invitation, a voucher commit, or a read
 * receipt for the chat on screen. It acknowledges each event once that effect is done. start()
 * runs a coroutine loop that calls consumeRealtimeOnce. Each pass claims a batch and merges events
 * that share an aggregate. It then orders resolving events after the events they resolve, runs
 * each merged group through checks and ledger transitions, and acks the collected ids in one
 * request. The durable ledger keeps each notification's state per account. Later consume and clear
 * calls use it to cancel the right OS notifications, revoke launch tokens and recount group
 * summaries. The session boundary key, a bounded set of processed keys and repeated
 * isCurrentSession checks keep one session's work from landing in another.
 */
package com.pelvania.mobile.push

import com.pelvania.mobile.PelvaniaApplication
import android.util.Log
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.coupon.ComfortVoucherEventHandlingResult
import java.io.IOException
import java.time.Instant
import java.util.Locale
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
import com.pelvania.mobile.json.SimpleJsonObject
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every collaborator is a constructor parameter whose default calls the real API, ledger, auth and
 * notification functions. The controller itself keeps only the loop, the pinned boundary key and
 * the processed-key cache.
 */
class PelvaniaPushRealtimeController(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val visibleChatReader: () -> PelvaniaPushVisibleChat = { pelvaniaPushVisibleChat() },
    private val onVisibleMessageCreated: suspend (String, String?) -> Boolean = { threadId, _ ->
        acknowledgeVisiblePelvaniaPushChatAsRead(threadId)
    },
    private val onUnreadChatMessage: (String, PelvaniaPushRealtimeEvent) -> Unit = { _, _ -> },
    private val notificationSink: (PelvaniaPushPayload) -> PelvaniaPushNotificationDeliveryResult = { payload ->
        postPelvaniaPushNotification(payload)
    },
    private val claimRealtimeEventsCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        List<String>,
        Int,
        Int,
    ) -> PelvaniaPushRealtimeClaim = { session, consumerId, topics, limit, leaseTtlSec ->
        claimPelvaniaPushRealtimeEvents(pelvaniaPushApiClient(), session, consumerId, topics, limit, leaseTtlSec)
    },
    private val ackRealtimeEventsCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        List<String>,
    ) -> PelvaniaPushRealtimeAck = { session, consumerId, claimToken, eventIds ->
        ackPelvaniaPushRealtimeEvents(pelvaniaPushApiClient(), session, consumerId, claimToken, eventIds)
    },
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = { session ->
        refreshNativeAuthSessionWithBackend(session)
    },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = { session ->
        saveNativePushSession(session)
    },
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val ledger: PelvaniaPushLedgerPort = PelvaniaPushLedgerStateMachine(),
    private val notificationIdRegistry: PelvaniaNotificationIdRegistry = ProcessLocalPelvaniaNotificationIdRegistry(),
    private val cancelNotification: (Int) -> Unit = { notificationId ->
        cancelPelvaniaPushNotification(notificationId)
    },
    private val revokeLaunchTokenIdentity: (String) -> Unit = { launchTokenIdentity ->
        revokePelvaniaPushLaunchTokenIdentity(launchTokenIdentity)
    },
    private val cancelGroupSummary: (String, String) -> Unit = { accountId, groupKey ->
        cancelPelvaniaPushGroupSummary(accountId, groupKey)
    },
    private val updateGroupSummary: (String, String, Int) -> Unit = { accountId, groupKey, activeCount ->
        showPelvaniaPushGroupSummary(accountId, groupKey, activeCount)
    },
    private val onCallInvitation: suspend (
        NativeAuthSessionSnapshot,
        PelvaniaPushRealtimeEvent,
    ) -> Boolean = { session, event ->
        val invitation = buildNativeCallInvitation(event)
        if (invitation == null) {
            // An event that does not build into an invitation reports true, so the caller acks it
            // rather than keeping it for a later claim.
            true
        } else {
            // Otherwise the receiver's answer decides: false makes the pass count a failure and
            // leave the event unacked.
            receiveNativeCallInvitation(session, invitation)
        }
    },
    private val onComfortVoucherEvent: (
        NativeAuthSessionSnapshot,
        PelvaniaPushRealtimeEvent,
    ) -> Unit = { session, event ->
        when (PelvaniaApplication.notificationCoordinator()?.handleComfortVoucherEvent(session, event)) {
            // A missing coordinator (null) is handled like a retryable failure. The thrown
            // IOException makes the default result lambda below throw as well, and the runCatching
            // in consumeRealtimeOnce turns that into RETRYABLE_FAILURE. When the handler returns
            // normally, the default result is DURABLE_COMMITTED.
            ComfortVoucherEventHandlingResult.RETRYABLE_FAILURE, null ->
                throw IOException("comfort voucher durable commit failed")
            else -> Unit
        }
    },
    private val onComfortVoucherEventResult: (
        NativeAuthSessionSnapshot,
        PelvaniaPushRealtimeEvent,
    ) -> ComfortVoucherEventHandlingResult = { session, event ->
        onComfortVoucherEvent(session, event)
        ComfortVoucherEventHandlingResult.DURABLE_COMMITTED
    },
) {
    companion object {
        /**
         * Topics requested on every claim; the pass branches on notification.event and
         * message.created.
         */
        private val ALL_TOPICS = listOf(
            "notification.event",
            "notification.delivery_requested",
            "message.created",
            "comfort_coupon.changed",
        )
        /**
         * Sent in every claim body: at most 20 events per claim, each leased for 30 seconds.
         */
        private const val DEFAULT_LIMIT = 20
        private const val DEFAULT_LEASE_TTL_SEC = 30
        /**
         * Waits returned to the loop. After an empty claim or with no session it waits 3 s, while
         * events keep arriving 1 s, and after any failure 5 s. A nudge cuts any of them short.
         */
        private const val EMPTY_BACKOFF_MS = 3_000L
        private const val ACTIVE_POLL_MS = 1_000L
        private const val FAILURE_BACKOFF_MS = 5_000L
    }

    // SupervisorJob keeps the scope usable after a child is cancelled, so start() can launch a
    // fresh loop after stop().
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // CONFLATED collapses any number of nudges into one pending wake-up, and trySend never
    // suspends the caller.
    private val wakeChannel = Channel<Unit>(Channel.CONFLATED)
    private var realtimeJob: Job? = null
    // Keys of events this process has already handled, capped at 256 by rememberProcessed and
    // guarded by synchronizing on the set itself. A redelivered event whose key is here is acked
    // without repeating its side effects.
    private val processedEventIds = mutableSetOf<String>()
    // Written by setSessionBoundary and read by isCurrentSession on the worker thread. Null pins
    // no boundary, and then only the current-session reader decides.
    @Volatile
    private var activeSessionBoundaryKey: String? = null

    fun start() {
        // A second start() while the loop runs is a no-op.
        if (realtimeJob?.isActive == true) return
        realtimeJob = scope.launch {
            // The first pass runs at once. Each later pass waits for the delay the previous pass
            // returned or for a nudge, whichever comes first.
            var waitMs = 0L
            while (isActive) {
                if (waitMs > 0) {
                    select<Unit> {
                        wakeChannel.onReceive {}
                        onTimeout(waitMs) {}
                    }
                }
                // The no-argument overload turns every non-cancellation exception into a backoff
                // value, so one failing pass does not end the loop.
                waitMs = consumeRealtimeOnce()
            }
        }
    }

    fun nudge() {
        // With no loop running, the wake-up stays buffered. A later start() skips waiting on its
        // first pass anyway, so the buffered value only cuts short the wait after that pass.
        wakeChannel.trySend(Unit)
    }

    fun stop() {
        // Cancellation takes effect at the loop's next suspension point, for example inside the
        // claim or ack request. start() must be called again to resume polling.
        realtimeJob?.cancel()
        realtimeJob = null
    }

    fun setSessionBoundary(session: NativeAuthSessionSnapshot?) {
        // Sessions without a notification generation give a null key, which is the same as no
        // boundary.
        val nextKey = session
            ?.takeIf(NativeAuthSessionSnapshot::hasNotificationSessionGeneration)
            ?.notificationSessionBoundaryKey()
        if (activeSessionBoundaryKey == nextKey) return
        activeSessionBoundaryKey = nextKey
        // A changed boundary stops the loop but does not restart it. Passes already under way then
        // fail their isCurrentSession checks and stop doing work for the old session.
        stop()
    }

    suspend fun consumeRealtimeOnce(): Long {
        // No session means nothing to claim, so the loop waits the empty-claim delay.
        val session = currentSessionReader() ?: return EMPTY_BACKOFF_MS
        val result = try {
            consumeRealtimeOnce(session)
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so stop() really ends the loop instead of it being read as
            // a failed pass.
            throw cancellation
        } catch (ignored: Exception) {
            return FAILURE_BACKOFF_MS
        }
        // For example, claimed 4 with failed 1 gives 5000 ms, claimed 0 gives 3000 ms, and claimed
        // 4 with failed 0 gives 1000 ms.
        return when {
            result.failed > 0 -> FAILURE_BACKOFF_MS
            result.claimed == 0 -> EMPTY_BACKOFF_MS
            else -> ACTIVE_POLL_MS
        }
    }

    suspend fun consumeRealtimeOnce(session: NativeAuthSessionSnapshot): PelvaniaPushRealtimeConsumeResult {
        // A session without a notification generation claims nothing; the zero result makes the
        // loop wait 3 s.
        if (!session.hasNotificationSessionGeneration()) {
            return PelvaniaPushRealtimeConsumeResult(0, 0, 0, 0, 0)
        }
        // The claim may refresh the session. claimSession is the session that actually claimed,
        // and the ack later goes out under that same boundary.
        val (claimSession, claim) = claimRealtimeEvents(session)
        if (claim.events.isEmpty() && claim.invalidEventIds.isEmpty()) {
            return PelvaniaPushRealtimeConsumeResult(
                claimed = 0,
                posted = 0,
                handled = 0,
                acked = 0,
                failed = 0,
            )
        }
        // If the session no longer matches the claim's boundary, nothing is handled or acked. The
        // result shows claimed > 0 and failed 0, so the loop polls again after 1 s.
        val claimSnapshot = currentSessionReader()
            ?.takeIf { isCurrentSession(claimSession) && it.matchesNotificationSessionBoundary(claimSession) }
            ?: return PelvaniaPushRealtimeConsumeResult(
                claimed = claim.events.size + claim.invalidEventIds.size,
                posted = 0,
                handled = 0,
                acked = 0,
                failed = 0,
            )
        // Insertion order is kept and duplicate ids are dropped, so the ack body lists each id
        // once and in the order it was settled.
        val eventIdsToAck = LinkedHashSet<String>()
        // Items the parser rejected are acked without handling; ids that are blank after trimming
        // are dropped.
        eventIdsToAck += claim.invalidEventIds.map(String::trim).filter(String::isNotEmpty)
        // Per-pass cache keyed by thread and message id, so several events about the same message
        // trigger at most one read call. A false result is cached as well.
        val messageReadMarked = mutableMapOf<Pair<String, String?>, Boolean>()
        var handled = 0
        var failed = 0

        // Consumes the ledger entry of an event whose chat is already on screen; false counts as a failure.
        fun consumeShownIdentity(identity: String): Boolean {
            if (!isCurrentSession(claimSnapshot)) return false
            val transition = ledger.consumeDurably(claimSnapshot.accountId, identity)
            if (!transition.durable) return false
            // No ledger entry for the identity still counts as success. Otherwise the session is
            // checked again after the durable write, before the OS notification is cancelled, its
            // launch token revoked and its group recounted.
            val consumed = transition.value ?: return true
            if (!isCurrentSession(claimSnapshot)) return false
            cancelNotification(consumed.notificationId)
            consumed.launchTokenIdentity?.let(revokeLaunchTokenIdentity)
            refreshGroupSummary(consumed.accountId, consumed.groupKey)
            return true
        }

        // Events without their own observation time take the claim's claimedAt. A blank claimedAt
        // leaves them unchanged.
        val defaultObservedAt = claim.claimedAt.trim().ifEmpty { null }
        val claimEvents = claim.events.map { event ->
            if (event.serverObservedAt.isNullOrBlank() && defaultObservedAt != null) {
                event.copy(serverObservedAt = defaultObservedAt)
            } else {
                event
            }
        }
        // Failure counts differ by branch: a lost session and voucher failures add the group's
        // size, while most other branches add one per group. Any non-zero total only selects the 5
        // s backoff.
        foldClaimEvents(claimEvents).forEach { folded ->
            val event = folded.event
            if (!isCurrentSession(claimSnapshot)) {
                failed += folded.sourceEvents.size
                return@forEach
            }
            // Every source event was already settled in this process, for example after an earlier
            // ack request failed, so it is only acked again.
            if (folded.sourceEvents.all { isProcessed(it, claimSnapshot) }) {
                eventIdsToAck += folded.sourceEvents.map(PelvaniaPushRealtimeEvent::eventId)
                return@forEach
            }
            // Same aggregate and version but different canonical fields cannot be reconciled. All
            // sources are marked processed and acked without any notification.
            if (folded.conflicted) {
                folded.sourceEvents.forEach { source ->
                    rememberProcessed(source, claimSnapshot)
                    eventIdsToAck += source.eventId
                }
                return@forEach
            }
            // Any non-cancellation exception from a step below counts one failure and leaves the
            // whole group unacked for a later claim.
            try {
                if (isCanonicalCallInvitation(event)) {
                    // An expired invitation, or one whose validUntil cannot be parsed, is dropped
                    // and acknowledged.
                    if (isExpiredCanonicalCallInvitation(event)) {
                        folded.sourceEvents.forEach { source ->
                            rememberProcessed(source, claimSnapshot)
                            eventIdsToAck += source.eventId
                        }
                        return@forEach
                    }
                    // Malformed or mistargeted invitations are settled like expired ones, so they
                    // are not claimed again.
                    if (!isValidCanonicalCallInvitation(event, claimSnapshot)) {
                        folded.sourceEvents.forEach { source ->
                            rememberProcessed(source, claimSnapshot)
                            eventIdsToAck += source.eventId
                        }
                        return@forEach
                    }
                    // Only an accepted invitation with the session still current is acked;
                    // otherwise it stays unacked.
                    val accepted = onCallInvitation(claimSnapshot, event)
                    when {
                        !accepted -> failed++
                        !isCurrentSession(claimSnapshot) -> failed++
                        else -> folded.sourceEvents.forEach { source ->
                            rememberProcessed(source, claimSnapshot)
                            eventIdsToAck += source.eventId
                        }
                    }
                    return@forEach
                }
                if (!isCurrentSession(claimSnapshot)) {
                    failed++
                    return@forEach
                }
                // Only events that convert to a voucher event reach the handler. Its
                // NOT_APPLICABLE result also keeps the group unacked, just like a retryable
                // failure.
                val comfortVoucherResult = if (event.toComfortVoucherEvent(claimSnapshot) == null) {
                    ComfortVoucherEventHandlingResult.DURABLE_COMMITTED
                } else {
                    runCatching { onComfortVoucherEventResult(claimSnapshot, event) }
                        .getOrDefault(ComfortVoucherEventHandlingResult.RETRYABLE_FAILURE)
                }
                if (comfortVoucherResult == ComfortVoucherEventHandlingResult.RETRYABLE_FAILURE ||
                    comfortVoucherResult == ComfortVoucherEventHandlingResult.NOT_APPLICABLE
                ) {
                    failed += folded.sourceEvents.size
                    return@forEach
                }
                // Events the mapper suppresses by policy are acked without touching the ledger or
                // posting anything.
                if (PelvaniaPushNotificationMapper.isSuppressedByPolicy(event)) {
                    if (!isCurrentSession(claimSnapshot)) {
                        failed++
                        return@forEach
                    }
                    folded.sourceEvents.forEach { source ->
                        rememberProcessed(source, claimSnapshot)
                        eventIdsToAck += source.eventId
                    }
                    return@forEach
                }
                // Read once before read marking and read again afterwards, because the screen can
                // change while the read call suspends.
                val visibleChat = visibleChatReader()
                // Only notification.event topics map to a payload. A message.created event has no
                // payload and goes through the read and unread path alone.
                val payload = if (
                    event.topic.trim().lowercase(Locale.ROOT) == "notification.event"
                ) {
                    PelvaniaPushNotificationMapper.toPayload(event, claimSnapshot, visibleChat)
                } else {
                    null
                }
                val refreshVisibleChatThreadId = event.threadId?.trim()
                    ?.takeIf { it.isNotEmpty() && shouldRefreshVisibleChat(event, claimSnapshot, visibleChat) }
                val suppressedVisibleChatThreadId = payload?.threadId?.trim()
                    ?.takeIf { it.isNotEmpty() && visibleChat.visible && visibleChat.threadId?.trim() == it }
                // A refresh match wins over a suppression match. For example, a message.created
                // event in open thread t1 takes its message id from the event, while a
                // notification.event whose payload names open thread t1 takes it from the payload.
                val visibleChatThreadId = refreshVisibleChatThreadId ?: suppressedVisibleChatThreadId
                var eventHandled = true
                if (visibleChatThreadId != null) {
                    val messageId = if (suppressedVisibleChatThreadId != null) {
                        payload?.messageId?.trim()?.ifEmpty { null }
                    } else {
                        event.messageId?.trim()?.ifEmpty { null }
                    }
                    val key = visibleChatThreadId to messageId
                    // The cached value, including false, is reused for any later event in this
                    // pass with the same thread and message pair.
                    eventHandled = messageReadMarked.getOrPut(key) {
                        if (!isCurrentSession(claimSnapshot)) {
                            return@getOrPut false
                        }
                        try {
                            onVisibleMessageCreated(visibleChatThreadId, messageId)
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (ignored: Exception) {
                            false
                        }
                    }
                }
                if (!isCurrentSession(claimSnapshot)) {
                    failed++
                    return@forEach
                }
                // If read marking failed, the chat is treated as not visible so the message counts
                // as unread. If it succeeded for a thread, the screen is read again.
                val visibleChatAfterRead = when {
                    !eventHandled -> PelvaniaPushVisibleChat()
                    visibleChatThreadId != null -> visibleChatReader()
                    else -> visibleChat
                }
                // A message counts as unread when its thread is not the one on screen, it was not
                // sent by this account, and it is not a call invite. Callback failures do not stop
                // the event from being acked.
                if (shouldCountAsUnreadChatMessage(event, claimSnapshot, visibleChatAfterRead)) {
                    if (!isCurrentSession(claimSnapshot)) {
                        failed++
                        return@forEach
                    }
                    try {
                        onUnreadChatMessage(claimSnapshot.accountId, event)
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (ignored: Exception) {
                        // Unread-count callback failures are ignored.
                    }
                    if (!isCurrentSession(claimSnapshot)) {
                        failed++
                        return@forEach
                    }
                }
                // Ledger key for this event: its clear identity when present, otherwise its event
                // id.
                val identity = event.clearIdentity?.trim()?.ifEmpty { null } ?: event.eventId
                val accountId = claimSnapshot.accountId
                // The payload's thread is still on screen after a successful read, so its ledger
                // entry is consumed instead of a notification being posted.
                if (suppressedVisibleChatThreadId != null && eventHandled && visibleChatAfterRead.visible &&
                    visibleChatAfterRead.threadId?.trim() == suppressedVisibleChatThreadId
                ) {
                    if (!consumeShownIdentity(identity)) {
                        failed++
                        return@forEach
                    }
                } else if (payload != null) {
                    // Payload branch. It resolves a notification spec, begins a ledger entry,
                    // cancels what the entry displaces, posts, records the outcome and recounts
                    // the group summary.
                    if (!isCurrentSession(claimSnapshot)) {
                        failed++
                        return@forEach
                    }
                    // A payload without a strict spec is recorded as suppressed and acked. If the
                    // suppressed mark is not durable, the event stays unacked.
                    val spec = PelvaniaPushNotificationSpecResolver.resolveStrict(payload, notificationIdRegistry)
                    if (spec == null) {
                        if (!isCurrentSession(claimSnapshot)) {
                            failed++
                            return@forEach
                        }
                        if (!ledger.markSuppressedDurably(accountId, identity).durable) {
                            failed++
                            return@forEach
                        }
                        folded.sourceEvents.forEach { source ->
                            rememberProcessed(source, claimSnapshot)
                            eventIdsToAck += source.eventId
                        }
                        return@forEach
                    }
                    // contentId falls back from clear identity to message id to thread id, and a
                    // missing aggregate version is stored as 1. A blank sessionId becomes null, so
                    // clearSessionNotifications, which matches the exact sessionId, will not pick
                    // this entry up.
                    val transition = ledger.beginDurably(
                        accountId = accountId,
                        identity = identity,
                        notificationId = spec.notificationId,
                        groupKey = spec.groupKey,
                        contentId = payload.clearIdentity ?: payload.messageId ?: payload.threadId,
                        occurredAt = payload.occurredAt,
                        resolvesClearIdentity = payload.resolvesClearIdentity,
                        aggregateVersion = payload.aggregateVersion ?: 1L,
                        aggregateIdentity = payload.aggregateIdentity,
                        sessionId = claimSnapshot.sessionId?.trim()?.ifEmpty { null },
                        launchTokenIdentity = payload.launchTokenIdentity(),
                    )
                    val admission = transition.value
                    if (!isCurrentSession(claimSnapshot)) {
                        failed++
                        return@forEach
                    }
                    if (!transition.durable) {
                        failed++
                        return@forEach
                    }
                    // A durable but refused admission settles the event: it is acked with no
                    // notification shown.
                    if (!admission.admitted) {
                        if (!isCurrentSession(claimSnapshot)) {
                            failed++
                            return@forEach
                        }
                        folded.sourceEvents.forEach { source ->
                            rememberProcessed(source, claimSnapshot)
                            eventIdsToAck += source.eventId
                        }
                        return@forEach
                    }
                    if (!isCurrentSession(claimSnapshot)) {
                        failed++
                        return@forEach
                    }
                    // Entries this admission evicted or resolved lose their OS notification and
                    // launch token before the new one is posted.
                    admission.evicted.forEach { evicted ->
                        cancelNotification(evicted.notificationId)
                        evicted.launchTokenIdentity?.let(revokeLaunchTokenIdentity)
                    }
                    admission.resolved.forEach { resolved ->
                        cancelNotification(resolved.notificationId)
                        resolved.launchTokenIdentity?.let(revokeLaunchTokenIdentity)
                    }
                    if (!isCurrentSession(claimSnapshot)) {
                        failed++
                        return@forEach
                    }
                    val result = notificationSink(payload)
                    // The session changed during posting, so the just-posted notification is
                    // withdrawn and its token revoked. The ledger entry is left in its begun state
                    // and the event stays unacked.
                    if (!isCurrentSession(claimSnapshot)) {
                        if (result == PelvaniaPushNotificationDeliveryResult.POSTED) {
                            cancelNotification(spec.notificationId)
                        }
                        revokeLaunchTokenIdentity(payload.launchTokenIdentity())
                        failed++
                        return@forEach
                    }
                    when (result) {
                        PelvaniaPushNotificationDeliveryResult.POSTED -> {
                            // A posted notification whose OS_POSTED mark is not durable is taken
                            // back down and marked post-failed, so the event is retried.
                            val posted = ledger.markOsPostedDurably(accountId, identity)
                            if (!posted.durable) {
                                cancelNotification(spec.notificationId)
                                revokeLaunchTokenIdentity(payload.launchTokenIdentity())
                                ledger.markPostFailedDurably(accountId, identity)
                                failed++
                                return@forEach
                            }
                            handled++
                        }

                        // The sink suppressed the post. The entry is marked suppressed and the
                        // flow goes on to the summary recount and the ack.
                        PelvaniaPushNotificationDeliveryResult.SUPPRESSED_BY_POLICY -> {
                            if (!isCurrentSession(claimSnapshot)) {
                                failed++
                                return@forEach
                            }
                            if (!ledger.markSuppressedDurably(accountId, identity).durable) {
                                failed++
                                return@forEach
                            }
                        }

                        // A failed post is recorded without checking durability and always leaves
                        // the event unacked.
                        PelvaniaPushNotificationDeliveryResult.FAILED -> {
                            if (!isCurrentSession(claimSnapshot)) {
                                failed++
                                return@forEach
                            }
                            ledger.markPostFailedDurably(accountId, identity)
                            failed++
                            return@forEach
                        }

                        else -> Unit
                    }
                    // Reading the state back separates the suppressed case from the others. Every
                    // other state is moved to PRESENTED.
                    val identityState = ledgerState(accountId, identity)
                    if (identityState != PelvaniaPushLedgerState.SUPPRESSED) {
                        if (!isCurrentSession(claimSnapshot)) {
                            failed++
                            return@forEach
                        }
                        if (!ledger.markPresentedDurably(accountId, identity).durable) {
                            failed++
                            return@forEach
                        }
                    }
                    if (!isCurrentSession(claimSnapshot)) {
                        failed++
                        return@forEach
                    }
                    refreshGroupSummary(accountId, spec.groupKey)
                } else {
                    // No payload here: typically a message.created event. A failed read call keeps
                    // the event for retry. When a chat was matched, its ledger identity is
                    // consumed; no entry still counts as success.
                    if (!eventHandled) {
                        failed++
                        return@forEach
                    }
                    if (visibleChatThreadId != null && !consumeShownIdentity(identity)) {
                        failed++
                        return@forEach
                    }
                }
                if (!isCurrentSession(claimSnapshot)) {
                    failed++
                    return@forEach
                }
                // Reaching here means the group fully succeeded. Remembering each source lets a
                // redelivery after a failed ack be acked without repeating side effects.
                folded.sourceEvents.forEach { source ->
                    rememberProcessed(source, claimSnapshot)
                    eventIdsToAck += source.eventId
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (ignored: Exception) {
                failed++
            }
        }
        // Nothing settled, so no ack request is sent.
        if (eventIdsToAck.isEmpty()) {
            return PelvaniaPushRealtimeConsumeResult(
                claimed = claim.events.size + claim.invalidEventIds.size,
                posted = 0,
                handled = handled,
                acked = 0,
                failed = failed,
            )
        }
        val eventIds = eventIdsToAck.toList()
        // An exception here reaches the no-argument overload as a failed pass, even though local
        // effects already happened. The processed keys cover the retry while the boundary key
        // stays the same and the keys are not evicted.
        val ack = ackRealtimeEventsWithRefresh(claimSession, claim, eventIds)
        // posted reports how many ids were sent for ack. acked counts ids the server newly acked
        // plus ids it had already acked.
        return PelvaniaPushRealtimeConsumeResult(
            claimed = claim.events.size + claim.invalidEventIds.size,
            posted = eventIdsToAck.size,
            handled = handled,
            acked = ack.ackedEventIds.size + ack.alreadyAckedEventIds.size,
            failed = failed,
        )
    }

    // Unlike consumeShownIdentity, a missing ledger entry returns false here. A blank account or
    // identity also returns false.
    fun consumeNotification(accountId: String?, identity: String?): Boolean {
        val normalizedAccountId = accountId?.trim()?.ifEmpty { null } ?: return false
        val normalizedIdentity = identity?.trim()?.ifEmpty { null } ?: return false
        val transition = ledger.consumeDurably(normalizedAccountId, normalizedIdentity)
        if (!transition.durable) return false
        val consumed = transition.value ?: return false
        cancelNotification(consumed.notificationId)
        consumed.launchTokenIdentity?.let(revokeLaunchTokenIdentity)
        refreshGroupSummary(consumed.accountId, consumed.groupKey)
        return true
    }

    // Every ledger entry sharing the content id is consumed, and each one's notification, token
    // and group summary is handled in turn.
    fun consumeContent(accountId: String?, contentId: String?) {
        val normalizedAccountId = accountId?.trim()?.ifEmpty { null } ?: return
        val normalizedContentId = contentId?.trim()?.ifEmpty { null } ?: return
        val transition = ledger.consumeContentDurably(normalizedAccountId, normalizedContentId)
        if (!transition.durable) return
        transition.value.forEach { consumed ->
            cancelNotification(consumed.notificationId)
            consumed.launchTokenIdentity?.let(revokeLaunchTokenIdentity)
            refreshGroupSummary(consumed.accountId, consumed.groupKey)
        }
    }

    fun clearAccountNotifications(accountId: String?): Boolean {
        val normalized = accountId?.trim()?.ifEmpty { null } ?: return false
        return clearAccountEntries(normalized, sessionId = null)
    }

    fun clearSessionNotifications(accountId: String?, sessionId: String?): Boolean {
        val normalizedAccountId = accountId?.trim()?.ifEmpty { null } ?: return false
        val normalizedSessionId = sessionId?.trim()?.ifEmpty { null } ?: return false
        return clearAccountEntries(normalizedAccountId, normalizedSessionId)
    }

    fun clearAccountGroupNotifications(accountId: String?, groupKey: String?) {
        val normalizedAccountId = accountId?.trim()?.ifEmpty { null } ?: return
        val normalizedGroupKey = groupKey?.trim()?.ifEmpty { null } ?: return
        clearGroupEntries(normalizedAccountId, normalizedGroupKey)
    }

    // Clears the group in every account the ledger knows. Per-account results are not reported.
    fun clearAllAccountGroupNotifications(groupKey: String?) {
        val normalizedGroupKey = groupKey?.trim()?.ifEmpty { null } ?: return
        ledger.accountIds().forEach { accountId -> clearGroupEntries(accountId, normalizedGroupKey) }
    }

    // The clear call sits to the left of &&, so every stale account is cleared even after an
    // earlier one failed. Account ids are compared without case.
    fun clearNotificationsOutsideAccount(accountId: String?): Boolean {
        val retainedAccountId = accountId?.trim()?.ifEmpty { null } ?: return false
        return ledger.accountIds()
            .filterNot { it.equals(retainedAccountId, ignoreCase = true) }
            .fold(true) { success, staleAccountId ->
                clearAccountEntries(staleAccountId, sessionId = null) && success
            }
    }

    fun clearAllAccountNotifications(): Boolean {
        var success = true
        // Same ordering as above: each account is cleared and any failure turns the final result
        // false.
        ledger.accountIds().forEach { accountId ->
            success = clearAccountEntries(accountId, sessionId = null) && success
        }
        return success
    }

    private fun clearAccountEntries(accountId: String, sessionId: String?): Boolean {
        // Entries are read before the ledger is cleared so their notification ids, tokens and
        // groups are still known afterwards.
        val entries = ledger.entries(accountId).filter { sessionId == null || it.sessionId == sessionId }
        val groupKeys = entries.map(PelvaniaPushLedgerEntry::groupKey).toSet()
        val ledgerCleared = if (sessionId == null) {
            ledger.clearAccountDurably(accountId)
        } else {
            ledger.clearSessionDurably(accountId, sessionId)
        }
        // If the ledger clear was not durable, no OS notification is touched.
        if (!ledgerCleared.durable) return false
        var success = true
        // A failed cancellation is logged and marks the result false, but the remaining ids are
        // still cancelled.
        entries.map(PelvaniaPushLedgerEntry::notificationId).distinct().forEach { notificationId ->
            runCatching { cancelNotification(notificationId) }.onFailure { error ->
                success = false
                logWarning("push notification cancellation failed id=$notificationId", error)
            }
        }
        entries.forEach { it.launchTokenIdentity?.let(revokeLaunchTokenIdentity) }
        // Clearing a whole account cancels its group summaries. Clearing one session recounts
        // them, since other sessions' entries can remain in the same group.
        groupKeys.forEach { groupKey ->
            if (sessionId == null) {
                runCatching { cancelGroupSummary(accountId, groupKey) }.onFailure { error ->
                    success = false
                    logWarning("push notification group cancellation failed group=$groupKey", error)
                }
            } else {
                refreshGroupSummary(accountId, groupKey)
            }
        }
        return success
    }

    private fun clearGroupEntries(accountId: String, groupKey: String): Boolean {
        // Entries are matched to the group without case; clearGroupDurably receives the group key
        // as given.
        val entries = ledger.entries(accountId).filter { it.groupKey.equals(groupKey, ignoreCase = true) }
        if (!ledger.clearGroupDurably(accountId, groupKey).durable) return false
        var success = true
        entries.map(PelvaniaPushLedgerEntry::notificationId).distinct().forEach { notificationId ->
            runCatching { cancelNotification(notificationId) }.onFailure { error ->
                success = false
                logWarning("push group notification cancellation failed id=$notificationId", error)
            }
        }
        entries.forEach { it.launchTokenIdentity?.let(revokeLaunchTokenIdentity) }
        runCatching { cancelGroupSummary(accountId, groupKey) }.onFailure { error ->
            success = false
            logWarning("push group summary cancellation failed group=$groupKey", error)
        }
        return success
    }

    private fun refreshGroupSummary(accountId: String, groupKey: String) {
        // Counts entries still waiting to post, posted, or presented in this group. Suppressed,
        // failed and consumed entries do not count.
        val activeCount = ledger.entries(accountId).count { entry ->
            entry.groupKey == groupKey && entry.state in setOf(
                PelvaniaPushLedgerState.POST_PENDING,
                PelvaniaPushLedgerState.OS_POSTED,
                PelvaniaPushLedgerState.PRESENTED,
            )
        }
        runCatching { updateGroupSummary(accountId, groupKey, activeCount) }
            .onFailure { error -> logWarning("notification group summary update failed", error) }
    }

    private fun logWarning(message: String, error: Throwable) {
        // Failures while logging are swallowed so that a warning cannot turn cleanup into an
        // exception.
        runCatching { Log.w("PelvaniaPushRealtime", message, error) }
    }

    private fun ledgerState(accountId: String, identity: String): PelvaniaPushLedgerState? {
        // Returns the state of the first entry with this exact identity, or null when the account
        // has none.
        return ledger.entries(accountId).firstOrNull { it.identity == identity }?.state
    }

    // A session is current when it has a generation and its key equals any pinned boundary key,
    // and the live session reader matches its boundary. All three are checked on every call, so a
    // change between steps is noticed at the next check.
    private fun isCurrentSession(session: NativeAuthSessionSnapshot): Boolean {
        if (!session.hasNotificationSessionGeneration()) return false
        val activeKey = activeSessionBoundaryKey
        if (activeKey != null && activeKey != session.notificationSessionBoundaryKey()) return false
        return currentSessionReader()?.matchesNotificationSessionBoundary(session) == true
    }

    private suspend fun claimRealtimeEvents(
        initialSession: NativeAuthSessionSnapshot,
    ): Pair<NativeAuthSessionSnapshot, PelvaniaPushRealtimeClaim> {
        // The reader handed to the refresh helper only yields sessions on the claim's boundary, so
        // a retry cannot continue under another account or session.
        return withSessionRefreshRetry(
            currentSessionReader = {
                currentSessionReader()?.takeIf { it.matchesNotificationSessionBoundary(initialSession) }
            },
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再接收聆伴提醒。",
        ) { session ->
            session to claimRealtimeEventsCall(
                session,
                realtimeConsumerId(session.endpointId),
                ALL_TOPICS,
                DEFAULT_LIMIT,
                DEFAULT_LEASE_TTL_SEC,
            )
        }
    }

    private suspend fun ackRealtimeEventsWithRefresh(
        claimSession: NativeAuthSessionSnapshot,
        claim: PelvaniaPushRealtimeClaim,
        eventIds: List<String>,
    ): PelvaniaPushRealtimeAck {
        return withSessionRefreshRetry(
            currentSessionReader = {
                currentSessionReader()?.takeIf { it.matchesNotificationSessionBoundary(claimSession) }
            },
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再确认聆伴提醒。",
        ) { session ->
            val consumerId = claim.consumerId.ifBlank {
                realtimeConsumerId(session.endpointId)
            }
            ackRealtimeEventsCall(session, consumerId, claim.claimToken, eventIds)
        }
    }

    private fun realtimeConsumerId(endpointId: String): String {
        // For example, endpoint " e7 " gives "mobile-app:e7", and a blank endpoint gives
        // "mobile-app:unknown-endpoint".
        return "mobile-app:${endpointId.trim().ifEmpty { "unknown-endpoint" }}"
    }

    private fun shouldRefreshVisibleChat(
        event: PelvaniaPushRealtimeEvent,
        currentSession: NativeAuthSessionSnapshot,
        visibleChat: PelvaniaPushVisibleChat,
    ): Boolean {
        // True only for a message.created event in the thread on screen, sent by another account
        // and not a call invite.
        if (event.topic.trim().lowercase(Locale.ROOT) != "message.created") return false
        val eventThreadId = event.threadId?.trim().orEmpty()
        if (!visibleChat.visible || eventThreadId.isEmpty() || visibleChat.threadId?.trim() != eventThreadId) return false
        if (event.senderAccountId?.trim()?.equals(currentSession.accountId.trim(), ignoreCase = true) == true) return false
        return event.kind.normalizedLower() != "call-invite"
    }

    private fun shouldCountAsUnreadChatMessage(
        event: PelvaniaPushRealtimeEvent,
        currentSession: NativeAuthSessionSnapshot,
        visibleChat: PelvaniaPushVisibleChat,
    ): Boolean {
        // Uses the same tests as shouldRefreshVisibleChat but asks the opposite about the screen:
        // true when no chat is open or a different thread is open.
        if (event.topic.trim().lowercase(Locale.ROOT) != "message.created") return false
        val eventThreadId = event.threadId?.trim().orEmpty()
        if (eventThreadId.isEmpty()) return false
        if (event.senderAccountId?.trim()?.equals(currentSession.accountId.trim(), ignoreCase = true) == true) return false
        if (event.kind.normalizedLower() == "call-invite") return false
        return !visibleChat.visible || visibleChat.threadId?.trim() != eventThreadId
    }

    private fun isProcessed(event: PelvaniaPushRealtimeEvent, session: NativeAuthSessionSnapshot): Boolean {
        val key = processedKey(event, session)
        // Reading under the same lock as rememberProcessed keeps the check consistent with
        // concurrent writes.
        return synchronized(processedEventIds) { key in processedEventIds }
    }

    private fun isCanonicalCallInvitation(event: PelvaniaPushRealtimeEvent): Boolean {
        return event.topic.trim().lowercase(Locale.ROOT) == "notification.event" &&
            event.kind?.trim()?.equals("call_invitation", ignoreCase = true) == true
    }

    // Accepts only an invitation for this account whose target list, when present, is non-empty
    // and holds this endpoint. It must be schema 1 and carry the required identities, a positive
    // aggregate version and a parsable occurredAt. Any validUntil must be later than both
    // occurredAt and now. The privacy, policy, destination and media values must be among the
    // listed ones.
    private fun isValidCanonicalCallInvitation(
        event: PelvaniaPushRealtimeEvent,
        session: NativeAuthSessionSnapshot,
    ): Boolean {
        if (!event.accountId.orEmpty().trim().equals(session.accountId.trim(), ignoreCase = true)) return false
        val targetEndpointIds = event.targetEndpointIds
        if (targetEndpointIds != null &&
            (targetEndpointIds.isEmpty() || session.endpointId.trim() !in targetEndpointIds)
        ) {
            return false
        }
        if (event.schemaVersion != 1) return false
        if (event.kind?.trim()?.equals("call_invitation", ignoreCase = true) != true) return false
        if (event.eventIdentity.normalized() == null || event.aggregateIdentity.normalized() == null) return false
        if (event.clearIdentity.normalized() == null) return false
        if ((event.aggregateVersion ?: 0L) <= 0L) return false
        val occurredAt = event.occurredAt.normalized()?.let(::parseInstantOrNull) ?: return false
        val validUntil = event.validUntil.normalized()
            ?.let { raw -> parseInstantOrNull(raw) ?: return false }
        if (validUntil != null && (!validUntil.isAfter(occurredAt) || !validUntil.isAfter(Instant.now()))) return false
        val privacy = event.privacyMode.normalizedLower()
        if (privacy !in setOf("private", "generic")) return false
        val policy = event.notificationPolicy?.trim()?.lowercase(Locale.ROOT)
        if (policy != null && policy !in setOf("full", "silent", "summary-only")) return false
        if (event.destinationType.normalizedLower() != "call") return false
        if (event.destinationId.normalized() == null) return false
        val mediaMode = event.mediaMode?.trim()?.lowercase(Locale.ROOT)
        return mediaMode == null || mediaMode in setOf("voice", "video", "voice+activity", "video+activity")
    }

    private fun isExpiredCanonicalCallInvitation(event: PelvaniaPushRealtimeEvent): Boolean {
        // With no validUntil the invitation never counts as expired. For example, validUntil equal
        // to now counts as expired.
        val validUntil = event.validUntil.normalized() ?: return false
        val parsed = parseInstantOrNull(validUntil) ?: return true
        return !parsed.isAfter(Instant.now())
    }

    private fun foldClaimEvents(
        events: List<PelvaniaPushRealtimeEvent>,
    ): List<FoldedPelvaniaPushClaimEvent> {
        // LinkedHashMap keeps each key in the order it first appeared, and that order is the
        // tie-breaker in orderResolutionEvents.
        val byKey = LinkedHashMap<String, FoldedPelvaniaPushClaimEvent>()
        events.forEachIndexed { index, event ->
            val key = canonicalFoldKey(event) ?: "transport:$index:${event.eventId}"
            val existing = byKey[key]
            if (existing == null) {
                byKey[key] = FoldedPelvaniaPushClaimEvent(
                    event = event,
                    sourceEvents = listOf(event),
                    conflicted = false,
                )
                return@forEachIndexed
            }
            // Missing versions count as 0. For example, versions 2 then 3 keep the version 3 event
            // with both as sources, and versions 3 then 2 keep version 3 as well.
            val existingVersion = existing.event.aggregateVersion ?: 0L
            val incomingVersion = event.aggregateVersion ?: 0L
            when {
                incomingVersion > existingVersion -> {
                    byKey[key] = FoldedPelvaniaPushClaimEvent(
                        event = event,
                        sourceEvents = existing.sourceEvents + event,
                        conflicted = false,
                    )
                }

                incomingVersion < existingVersion -> byKey[key] = existing.copy(
                    sourceEvents = existing.sourceEvents + event,
                )

                // Equal versions with identical canonical fields are plain duplicates and are
                // settled together.
                sameCanonicalMeaning(existing.event, event) -> byKey[key] = existing.copy(
                    sourceEvents = existing.sourceEvents + event,
                )

                else -> byKey[key] = existing.copy(
                    sourceEvents = existing.sourceEvents + event,
                    conflicted = true,
                )
            }
        }
        return orderResolutionEvents(byKey.values.toList())
    }

    private fun clearKey(event: PelvaniaPushRealtimeEvent): String? {
        // Built the same way as the target key in resolutionDepth, with the account lowercased and
        // separated by a NUL character.
        if (!event.topic.equals("notification.event", ignoreCase = true)) return null
        val accountId = event.accountId?.trim()?.ifEmpty { null } ?: return null
        val clearIdentity = event.clearIdentity?.trim()?.ifEmpty { null } ?: return null
        return "${accountId.lowercase(Locale.ROOT)}\u0000$clearIdentity"
    }

    // Follows the chain of events this one resolves. Each step adds one, the seen set ends cycles,
    // and the depth is capped at the number of groups.
    private fun resolutionDepth(
        events: List<FoldedPelvaniaPushClaimEvent>,
        event: PelvaniaPushRealtimeEvent,
        seen: Set<String>,
    ): Int {
        val resolvesClearIdentity = event.resolvesClearIdentity?.trim()?.ifEmpty { null } ?: return 0
        val accountId = event.accountId?.trim()?.ifEmpty { null } ?: return 0
        val targetKey = "${accountId.lowercase(Locale.ROOT)}\u0000$resolvesClearIdentity"
        if (targetKey in seen) return 0
        val target = events.firstOrNull { clearKey(it.event) == targetKey } ?: return 0
        return (resolutionDepth(events, target.event, seen + targetKey) + 1).coerceAtMost(events.size)
    }

    private fun orderResolutionEvents(
        events: List<FoldedPelvaniaPushClaimEvent>,
    ): List<FoldedPelvaniaPushClaimEvent> {
        // Stable sort by depth, then by original position. For example, if A resolves B's clear
        // identity, B has depth 0 and A depth 1, so B is handled first.
        return events.withIndex()
            .sortedWith(
                compareBy<IndexedValue<FoldedPelvaniaPushClaimEvent>> { indexed ->
                    resolutionDepth(events, indexed.value.event, emptySet())
                }.thenBy(IndexedValue<FoldedPelvaniaPushClaimEvent>::index),
            )
            .map(IndexedValue<FoldedPelvaniaPushClaimEvent>::value)
    }

    // Unlike clearKey, the account id keeps its original case here, and aggregate identity is
    // preferred over clear identity.
    private fun canonicalFoldKey(event: PelvaniaPushRealtimeEvent): String? {
        if (!event.topic.equals("notification.event", ignoreCase = true)) return null
        val accountId = event.accountId?.trim()?.ifEmpty { null } ?: return null
        val aggregateIdentity = event.aggregateIdentity.normalized()
            ?: event.clearIdentity.normalized()
            ?: return null
        return "$accountId\u0000$aggregateIdentity"
    }

    // Fields compared for equal-version duplicates after trimming and, for enum-like values,
    // lowercasing. Target endpoints are sorted so their order does not matter.
    private fun canonicalFields(event: PelvaniaPushRealtimeEvent): List<Any?> = listOf(
        event.accountId?.trim(),
        event.kind?.trim()?.lowercase(Locale.ROOT),
        event.schemaVersion,
        event.targetEndpointIds?.map(String::trim)?.sorted(),
        event.eventIdentity?.trim(),
        event.aggregateIdentity?.trim(),
        event.clearIdentity?.trim(),
        event.resolutionIdentity?.trim(),
        event.resolvesClearIdentity?.trim(),
        event.predecessor?.trim(),
        event.destinationType?.trim()?.lowercase(Locale.ROOT),
        event.destinationId?.trim(),
        event.destinationAnchorId?.trim(),
        event.notificationPolicy?.trim()?.lowercase(Locale.ROOT),
        event.privacyMode?.trim()?.lowercase(Locale.ROOT),
        event.title?.trim(),
        event.body?.trim(),
        event.mediaMode?.trim()?.lowercase(Locale.ROOT),
        event.actionNonce?.trim(),
        event.groupKey?.trim(),
        event.occurredAt?.trim(),
        event.validUntil?.trim(),
    )

    private fun sameCanonicalMeaning(
        first: PelvaniaPushRealtimeEvent,
        second: PelvaniaPushRealtimeEvent,
    ): Boolean {
        return canonicalFields(first) == canonicalFields(second)
    }

    private fun rememberProcessed(event: PelvaniaPushRealtimeEvent, session: NativeAuthSessionSnapshot) {
        // An event with a blank id is never remembered.
        val key = processedKey(event, session).ifEmpty { return }
        synchronized(processedEventIds) {
            processedEventIds += key
            // mutableSetOf keeps insertion order, so the oldest key goes first once the set passes
            // 256 keys.
            while (processedEventIds.size > 256) {
                processedEventIds.remove(processedEventIds.first())
            }
        }
    }

    private fun processedKey(event: PelvaniaPushRealtimeEvent, session: NativeAuthSessionSnapshot): String {
        val eventId = event.eventId.trim().ifEmpty { return "" }
        // For example, boundary "k", event "e1" and version 2 give "k:e1:2". A newer version of
        // the same event therefore is not treated as processed.
        return "${session.notificationSessionBoundaryKey()}:$eventId:${event.aggregateVersion ?: 0L}"
    }

    private fun parseInstantOrNull(value: String): Instant? = runCatching { Instant.parse(value) }.getOrNull()

    private fun String?.normalized(): String? = this?.trim()?.ifEmpty { null }

    private fun String?.normalizedLower(): String? = normalized()?.lowercase(Locale.ROOT)
}

private const val TAG = "PelvaniaPushRealtime"

/**
 * Prefers the message id and falls back to the event id when the message id is blank.
 */
fun unreadChatMessageKey(event: PelvaniaPushRealtimeEvent): String {
    return event.messageId?.trim()?.takeIf { it.isNotEmpty() } ?: event.eventId.trim()
}

suspend fun claimPelvaniaPushRealtimeEvents(
    apiClient: NativeAuthApiClient,
    session: NativeAuthSessionSnapshot,
    consumerId: String,
    topics: List<String>,
    limit: Int,
    leaseTtlSec: Int,
): PelvaniaPushRealtimeClaim {
    // The body carries the trimmed consumer id and topics plus the limit and lease, and the reply
    // is parsed leniently.
    val body = buildPelvaniaPushRealtimeClaimBody(
        consumerId = consumerId,
        topics = topics,
        limit = limit,
        leaseTtlSec = leaseTtlSec,
    )
    return parsePelvaniaPushRealtimeClaim(
        apiClient.postAuthorizedJson(
            session,
            "/realtime/events/claim",
            body,
        ),
    )
}

suspend fun ackPelvaniaPushRealtimeEvents(
    apiClient: NativeAuthApiClient,
    session: NativeAuthSessionSnapshot,
    consumerId: String,
    claimToken: String,
    eventIds: List<String>,
): PelvaniaPushRealtimeAck {
    // The ack body echoes the claim token with trimmed ids, and the reply goes through the strict
    // ack parser.
    val body = buildPelvaniaPushRealtimeAckBody(
        consumerId = consumerId,
        claimToken = claimToken,
        eventIds = eventIds,
    )
    return parsePelvaniaPushRealtimeAck(
        apiClient.postAuthorizedJson(
            session,
            "/realtime/events/ack",
            body,
        ),
    )
}

private fun buildPelvaniaPushRealtimeClaimBody(
    consumerId: String,
    topics: List<String>,
    limit: Int,
    leaseTtlSec: Int,
): String {
    return JSONObject().apply {
        put("consumerId", consumerId.trim())
        put("topics", JSONArray().apply { topics.forEach { put(it.trim()) } })
        put("limit", limit)
        put("leaseTtlSec", leaseTtlSec)
    }.toString()
}

private fun buildPelvaniaPushRealtimeAckBody(
    consumerId: String,
    claimToken: String,
    eventIds: List<String>,
): String {
    return JSONObject().apply {
        put("consumerId", consumerId.trim())
        put("claimToken", claimToken.trim())
        put("eventIds", JSONArray().apply { eventIds.forEach { put(it.trim()) } })
    }.toString()
}

fun parsePelvaniaPushRealtimeClaim(rawJson: String): PelvaniaPushRealtimeClaim {
    // A reply that will not parse becomes an empty claim. The consume pass then returns early and
    // the loop waits 3 s.
    val root = runCatching { SimpleJsonObject.parse(rawJson) }.getOrNull() ?: return PelvaniaPushRealtimeClaim(
        consumerId = "",
        claimToken = "",
        leaseUntil = "",
        claimedAt = "",
        events = emptyList(),
    )
    val array = root.array("events")
    val events = mutableListOf<PelvaniaPushRealtimeEvent>()
    val invalidEventIds = mutableListOf<String>()
    for (index in 0 until (array?.length() ?: 0)) {
        // Array entries that are not objects are skipped without being reported.
        val item = array?.obj(index) ?: continue
        val parsed = PelvaniaPushRealtimeEventParser.fromJson(item.toJsonString())
        if (parsed != null) {
            events.add(parsed)
        } else {
            // Events that cannot be parsed are collected by their id instead.
            PelvaniaPushRealtimeEventParser.eventIdForClaim(item)?.let(invalidEventIds::add)
        }
    }
    return PelvaniaPushRealtimeClaim(
        consumerId = root.string("consumerId").orEmpty(),
        claimToken = root.string("claimToken").orEmpty(),
        leaseUntil = root.string("leaseUntil").orEmpty(),
        claimedAt = root.string("claimedAt").orEmpty(),
        events = events,
        invalidEventIds = invalidEventIds.distinct(),
    )
}

private fun parsePelvaniaPushRealtimeAck(rawJson: String): PelvaniaPushRealtimeAck {
    // Unlike the claim parser, invalid JSON throws here. The exception reaches the consume loop as
    // a failed pass, while missing arrays simply give empty lists.
    val root = JSONObject(rawJson)
    return PelvaniaPushRealtimeAck(
        consumerId = root.optString("consumerId").trim(),
        ackedEventIds = root.optJSONArray("ackedEventIds").toTrimmedStringList(),
        alreadyAckedEventIds = root.optJSONArray("alreadyAckedEventIds").toTrimmedStringList(),
        acknowledgedAt = root.optString("acknowledgedAt").trim(),
    )
}

private fun JSONArray?.toTrimmedStringList(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            // Non-string entries are kept in their toString form, and blank ones are dropped.
            opt(index)?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let(::add)
        }
    }
}

internal fun normalizeToken(value: String): String {
    // Kotlin's lowercase() with no arguments does not depend on the locale, like the Locale.ROOT
    // calls in the controller.
    return value.trim().lowercase()
}
