/*
 * Covers how received vouchers turn into response prompts and how those prompts are closed. The
 * coordinator reloads the inventory when a received event arrives and publishes a pending prompt.
 * The response store tracks each prompt through message and call attempts, and the repository
 * posts new vouchers and then reloads. Repositories run on fake GET and POST lambdas that record
 * each request, so tests assert both the requests made and the state that results. All tests share
 * one scope and a completed session for the same account.
 */
package com.pelvania.mobile.coupon

import android.app.Application
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import com.pelvania.mobile.auth.PLATFORM_NATIVE_AUTH_PROVIDER
import com.pelvania.mobile.push.PelvaniaComfortVoucherEvent
import com.pelvania.mobile.push.PelvaniaComfortVoucherEventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ComfortVoucherResponseTest {
    private val scope = ComfortVoucherResponseScope(accountId = "me", spaceId = "space", lifecycleEpoch = "1")
    private val session = NativeAuthSessionSnapshot(
        baseUrl = "http://127.0.0.1", accessToken = "t", refreshToken = "", accountId = "me", endpointId = "e1",
        expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE, rawJson = "{}",
        authProvider = PLATFORM_NATIVE_AUTH_PROVIDER,
    )

    @Test
    fun aReceivedVoucherBecomesAPromptThatAMessageReplyAnswers() {
        val context = RuntimeEnvironment.getApplication()
        val paths = mutableListOf<String>()
        // The fake GET ignores the session and records each path. It returns one available voucher
        // on thread t1 together with its grantor's id and display name.
        val repository = ComfortVoucherRepository(currentSessionReader = { session }, getJsonCall = { _, path ->
            paths += path
            """{"spaceId":"space","availableCoupons":[{"couponId":"c1","threadId":"t1","title":"抱抱券","reason":"今天累了",
                "grantedAt":"2026-12-01T08:00:00Z","grantorAccountId":"you","grantorDisplayName":"小雨"}]}"""
        })
        val coordinator = ComfortVoucherResponseCoordinator(
            responseStore = ComfortVoucherResponseStore.fromContext(context),
            inventoryCoordinator = ComfortVoucherInventoryCoordinator(repository, { scope }),
            callBindingStore = ComfortVoucherCallBindingStore.fromContext(context),
            scopeProvider = { scope },
        )
        // The event's account, space and target match the scope, so it is accepted rather than
        // quarantined.
        val event = PelvaniaComfortVoucherEvent(
            accountId = "me", eventId = "e1", eventKey = "k1", eventType = PelvaniaComfortVoucherEventType.RECEIVED,
            couponId = "c1", spaceId = "space", resourceType = "coupon", targetAccountIds = listOf("me"),
            changedAt = "2026-12-01T08:00:00Z",
        )
        // handleEvent returns as soon as the event is committed, while the prompt appears later,
        // hence the polling below.
        assertEquals(ComfortVoucherEventHandlingResult.DURABLE_COMMITTED, coordinator.handleEvent(event))
        val deadline = System.currentTimeMillis() + 5_000
        // Polls every 20 ms for up to 5 seconds until a prompt is pending.
        while (coordinator.state.value.pending.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Handling the event causes exactly one inventory GET.
        assertEquals(listOf("/comfort-coupons"), paths)
        val prompt = coordinator.state.value.pending.single()
        // Thread, counterpart id and display name are absent from the event, so the prompt must
        // take them from the inventory voucher matching its couponId.
        assertEquals(listOf("抱抱券", "t1", "you", "小雨"), listOf(prompt.title, prompt.threadId, prompt.counterpartAccountId, prompt.counterpartDisplayName))

        // startMessage returns a lease, or null when it cannot start. The lease must be handed
        // back to mark the outcome.
        val lease = requireNotNull(coordinator.startMessage(prompt.responseToken, "抱抱你"))
        assertEquals(ComfortVoucherResponseStage.MESSAGE_SUBMITTING, coordinator.state.value.pending.single().stage)
        assertTrue(coordinator.markMessageSucceeded(lease, "m1"))
        // Success with a message id removes the prompt from pending.
        assertTrue(coordinator.state.value.pending.isEmpty())
    }
    @Test
    fun sendingAVoucherPostsItWithItsIdempotencyKeyAndReloadsTheInventory() = kotlinx.coroutines.runBlocking {
        val calls = mutableListOf<String>()
        val repository = ComfortVoucherRepository(
            currentSessionReader = { session },
            getJsonCall = { _, path -> calls += "GET $path"; """{"spaceId":"space","history":[]}""" },
            postJsonCall = { _, path, body, headers ->
                calls += "POST $path $body ${headers["Idempotency-Key"]}"
                """{"coupon":{"couponId":"c2","title":"抱抱券"},"awardCard":{"cardId":"card-1","threadId":"t1"}}"""
            },
        )
        // The create posts the title and reason, passes the given key as the Idempotency-Key
        // header, and then reloads the inventory.
        val result = repository.createCouponResult("抱抱券", "今天辛苦了", "comfort-coupon-0001")
        assertEquals(listOf("""POST /comfort-coupons {"title":"抱抱券","reason":"今天辛苦了"} comfort-coupon-0001""", "GET /comfort-coupons"), calls)
        // The navigation target comes from the response's awardCard, using its threadId and
        // cardId.
        assertEquals(ComfortVoucherNavigationTarget("t1", cardId = "card-1"), result.navigationTarget)
        assertEquals(ComfortVoucherMutationSyncStatus.SYNCED, result.syncStatus)
    }
    @Test
    fun aResponseCallThatFailsBeforeConnectingCanBeRetriedAndOneThatConnectedCompletes() {
        val store = ComfortVoucherResponseStore.fromContext(RuntimeEnvironment.getApplication())
        // The prompt is committed under token r1, the token used by every beginAction below.
        store.commitResolvedPrompt(ComfortVoucherResolvedPrompt("r1", "p1", "c1", "space", "t1", "抱抱券", "累了", "you", scope = scope))
        val first = requireNotNull(store.beginAction("r1", scope, ComfortVoucherResponseAction.RESPONSE_CALL))
        // A failure before connecting keeps the prompt but marks it retryable.
        assertTrue(store.markCallTerminal(first, ComfortVoucherResponseCallTerminalOutcome.FAILED_BEFORE_CONNECT))
        assertEquals(ComfortVoucherResponseStage.CALL_TERMINAL_RETRYABLE, store.readPending(scope).single().stage)
        // A retry begins a new attempt with its own handle.
        val retry = requireNotNull(store.beginAction("r1", scope, ComfortVoucherResponseAction.RESPONSE_CALL))
        // The earlier attempt's end no longer touches the record.
        assertTrue(!store.markCallTerminal(first, ComfortVoucherResponseCallTerminalOutcome.ENDED_AFTER_CONNECT))
        // The current attempt's end after connecting completes the prompt and removes it from
        // pending.
        assertTrue(store.markCallTerminal(retry, ComfortVoucherResponseCallTerminalOutcome.ENDED_AFTER_CONNECT))
        assertTrue(store.readPending(scope).isEmpty())
    }
    @Test
    fun aLateFailureAfterTheCallConnectedDoesNotBringThePromptBack() {
        val store = ComfortVoucherResponseStore.fromContext(RuntimeEnvironment.getApplication())
        store.commitResolvedPrompt(ComfortVoucherResolvedPrompt("r1", "p1", "c1", "space", "t1", "抱抱券", "累了", "you", scope = scope))
        val call = requireNotNull(store.beginAction("r1", scope, ComfortVoucherResponseAction.RESPONSE_CALL))
        assertTrue(store.markCallTerminal(call, ComfortVoucherResponseCallTerminalOutcome.CONNECTED))
        // Once an attempt is marked connected, a later failure for the same attempt is refused,
        // and the prompt stays resolved.
        assertTrue(!store.markCallTerminal(call, ComfortVoucherResponseCallTerminalOutcome.FAILED_BEFORE_CONNECT))
        assertTrue(store.readPending(scope).isEmpty())
    }
    @Test
    fun eventsForAnotherSpaceOrAccountAreQuarantinedAndNothingHappensSignedOut() {
        val context = RuntimeEnvironment.getApplication()
        // Builds a coordinator whose scope provider returns the given scope, where null stands for
        // being signed out.
        fun coordinator(current: ComfortVoucherResponseScope?) = ComfortVoucherResponseCoordinator(
            ComfortVoucherResponseStore.fromContext(context),
            ComfortVoucherInventoryCoordinator(ComfortVoucherRepository(), { current }),
            ComfortVoucherCallBindingStore.fromContext(context),
            { current },
        )
        val event = PelvaniaComfortVoucherEvent(
            accountId = "me", eventId = "e1", eventKey = "k1", eventType = PelvaniaComfortVoucherEventType.RECEIVED,
            couponId = "c1", spaceId = "space", resourceType = "coupon", targetAccountIds = listOf("me"), changedAt = "2026-12-01T08:00:00Z",
        )
        val signedIn = coordinator(scope)
        // A mismatched space or a target list without the current account is quarantined.
        assertEquals(ComfortVoucherEventHandlingResult.DURABLE_QUARANTINED, signedIn.handleEvent(event.copy(spaceId = "other")))
        assertEquals(ComfortVoucherEventHandlingResult.DURABLE_QUARANTINED, signedIn.handleEvent(event.copy(targetAccountIds = listOf("you"))))
        // With no scope, the event is reported as not applicable.
        assertEquals(ComfortVoucherEventHandlingResult.NOT_APPLICABLE, coordinator(null).handleEvent(event))
    }
}
