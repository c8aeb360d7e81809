/*
 * Drives the relationship page's clear of past records from the taps to the outcome it records.
 * With a signed-in session saved and the local HTTPS backend named through a system property, it
 * seeds the retention store with a pending closure for account "me" and a completed CO_READING
 * selection. It then starts MainActivity on the MY tab, taps three labels in order, and checks the
 * error and in-flight flag that the store keeps for "me".
 */
package com.pelvania.mobile

import com.pelvania.mobile.app.MobileAppTab
import com.pelvania.mobile.app.RelationshipRetentionFeature
import com.pelvania.mobile.app.RelationshipRetentionStore
import com.pelvania.mobile.app.clickComposeNode
import com.pelvania.mobile.app.closureIdentity
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeProductProfileStatus
import com.pelvania.mobile.auth.PLATFORM_NATIVE_AUTH_PROVIDER
import com.pelvania.mobile.chat.TestAndroidKeyStore
import com.pelvania.mobile.session.SessionMirrorStore
import com.pelvania.mobile.testing.LoopbackBackend
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ClearPastRelationshipRecordsTest {
    @Test
    fun confirmingTheRelationshipPageClearRunsTheActivityClearAndRecordsItsOutcome() {
        TestAndroidKeyStore.install()
        LoopbackBackend(https = true).use { backend ->
            System.setProperty(PELVANIA_LOCAL_BACKEND_PROPERTY, backend.url)
            try {
                val app = RuntimeEnvironment.getApplication()
                NativeAuthSessionStore(SessionMirrorStore.fromContext(app)).save(
                    backend.session.copy(
                        accessToken = "t".repeat(40), authProvider = PLATFORM_NATIVE_AUTH_PROVIDER,
                        productProfileStatus = NativeProductProfileStatus.COMPLETE, rawJson = """{"productProfileStatusSource":"bff"}""",
                    ),
                )
                val store = RelationshipRetentionStore.fromContext(app)
                // ensurePending returns the record whose closureIdentity() the selection must
                // name; the !! below fails the test early if it has none.
                val pending = store.ensurePending("me", "space-old", "2026-12-01T00:00:00Z")
                store.completeSelection("me", setOf(RelationshipRetentionFeature.CO_READING), Instant.parse("2999-01-01T00:00:00Z"), pending.closureIdentity()!!)
                ShadowChoreographer.setPaused(true)
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                repeat(10) { Thread.sleep(50); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
                // The tab is switched through the view model rather than by a tap, and the loop
                // after it lets the tab compose before the first label is looked up.
                activity.mobileAppShellViewModel.selectTab(MobileAppTab.MY)
                repeat(10) { Thread.sleep(50); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
                // The labels are tapped in this order, each followed by 20 passes of 20 ms sleep
                // and 100 ms of looper time, about two seconds of looper time per tap.
                for (label in listOf("绑定关系", "删除过去关系功能记录", "确定")) {
                    activity.clickComposeNode(label)
                    repeat(20) { Thread.sleep(20); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
                }

                // This build ships with the relationship lifecycle contract off: the clear stops there and says so.
                val state = activity.relationshipRetentionStore.stateFor("me").value
                assertEquals("关系解绑与过渡期功能尚未发布，请稍后重试。", state.errorMessage)
                // The stopped clear must also leave no submission marked as running.
                assertEquals(false, state.submissionInFlight)
            } finally {
                System.clearProperty(PELVANIA_LOCAL_BACKEND_PROPERTY)
            }
        }
    }
}
