/*
 * Exercises the two context-backed records behind voucher recovery: the mutation journal that
 * resends a create whose outcome was unknown, and the call binding store that ties a response call
 * to one attempt. Both stores open from the Robolectric application and share a fixed scope of
 * account, space and lifecycle epoch.
 */
package com.pelvania.mobile.coupon

import android.content.Context
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import android.app.Application
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ComfortVoucherMutationRecoveryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val scope = ComfortVoucherResponseScope(accountId = "me", spaceId = "space", lifecycleEpoch = "1")

    @Test
    fun anUnknownCreateIsResentWithItsIdempotencyKey() = runBlocking {
        val journal = ComfortVoucherMutationJournal.fromContext(context)
        // The payload prefixes each part with its length. Here a 2-character title and a
        // 3-character reason are checked against what the fake source receives below.
        val entry = journal.prepareSubmitting(ComfortVoucherMutationKind.CREATE, "me", "space", "create", "2:抱抱|3:今天累", "1")
        // An outcome-unknown entry is what recovery picks up for this scope.
        journal.markOutcomeUnknown(entry.operationId, "timeout")
        val sent = mutableListOf<String>()
        // The fake source records each create it receives and answers every call with an empty
        // snapshot for the space.
        val source = object : ComfortVoucherDataSource {
            override suspend fun load(usedHistoryCursor: String?, usedHistoryPageSize: Int?) = ComfortVoucherSnapshot(spaceId = "space")
            override suspend fun createCoupon(title: String, reason: String, idempotencyKey: String): ComfortVoucherSnapshot {
                sent += "$title|$reason|$idempotencyKey"
                return load()
            }
            override suspend fun useCoupon(couponId: String, threadId: String?, idempotencyKey: String) = load()
        }
        val result = ComfortVoucherMutationRecovery(source, journal, { scope }, { source.load() }).recover(scope)
        // The create is resent exactly once, with the key the journal generated at prepare time
        // rather than a new one.
        assertEquals(listOf("抱抱|今天累|${entry.idempotencyKey}"), sent)
        assertEquals("space", result.snapshot?.spaceId)
        assertFalse(result.outcomeUnknown)
        // A successful resend clears the entry, so nothing is left to recover for the scope.
        assertTrue(journal.entriesForRecovery(scope).isEmpty())
    }

    @Test
    fun aCallBindingChangesOnlyForItsOwnAttempt() {
        val store = ComfortVoucherCallBindingStore.fromContext(context)
        val binding = requireNotNull(store.begin("token", "attempt", ComfortVoucherResponseCallKind.RESPONSE, scope, "voice"))
        // A different attempt id is refused and leaves the binding unconnected. Only the attempt
        // that began the binding can mark it connected or clear it.
        assertFalse(store.markConnected("token", "other", binding.nativeCallAttemptId))
        assertTrue(store.markConnected("token", "attempt", binding.nativeCallAttemptId))
        assertTrue(store.read()!!.connectedObserved)
        assertTrue(store.clearIfMatches("token", "attempt", binding.nativeCallAttemptId))
        assertNull(store.read())
    }
}
