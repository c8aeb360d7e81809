/*
 * Checks how the app starts when its mirror records an ended relationship. With a signed-in
 * session and the local HTTPS backend set through a system property, it saves a mirror naming only
 * the ended space and its end time, then starts MainActivity. It taps the gate's retry label and
 * reads the retention state for "me", the hydration job and the backend's request list.
 */
package com.pelvania.mobile

import com.pelvania.mobile.app.RelationshipRetentionPhase
import com.pelvania.mobile.app.clickComposeNode
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeProductProfileStatus
import com.pelvania.mobile.auth.PLATFORM_NATIVE_AUTH_PROVIDER
import com.pelvania.mobile.chat.TestAndroidKeyStore
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.session.SessionMirrorStore
import com.pelvania.mobile.testing.LoopbackBackend
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

/** Started with an ended relationship in the mirror (its own class: a shown Compose dialog breaks a later activity in the same JVM). */
@RunWith(RobolectricTestRunner::class)
class RelationshipRetentionStartTest {
    @Test
    fun startingWithAnEndedRelationshipInTheMirrorHydratesRetentionBehindTheGate() {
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
                // Only the ended relationship's space and time are set; every other mirror field
                // is left to its default.
                AppMirrorStore.fromContext(app).save(AppMirrorSnapshot(endedRelationshipSpaceId = "space-old", endedRelationshipAt = "2026-12-01T00:00:00Z"))
                ShadowChoreographer.setPaused(true)
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                // Ten 50 ms sleeps, each followed by 100 ms of main-looper time, let startup and
                // the first hydration attempt run before the gate is tapped.
                repeat(10) { Thread.sleep(50); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
                // The gate waits on the server's closure decision; the product-content contract is off in this build,
                // so hydration ends in the gate's error, whose retry runs it again.
                activity.clickComposeNode("重试")
                repeat(10) { Thread.sleep(50); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }

                val state = activity.relationshipRetentionStore.stateFor("me").value
                // Even after the failed hydration, the state sits in PENDING_SELECTION for the
                // space "space-old" taken from the mirror.
                assertEquals(RelationshipRetentionPhase.PENDING_SELECTION, state.phase)
                assertEquals("space-old", state.relationshipSpaceId)
                assertEquals("关系收口产品内容 contract 尚未发布，请稍后重试。", state.errorMessage)
                // A null job means no hydration is left running after the retry.
                assertEquals(null, activity.relationshipRetentionHydrationJob)
                // No closure-task request may reach the backend; the full line log is the failure
                // message.
                assertTrue(backend.lines.toString(), backend.requests.none { it.path.startsWith("/relationship-closure-tasks") })
            } finally {
                System.clearProperty(PELVANIA_LOCAL_BACKEND_PROPERTY)
            }
        }
    }
}
