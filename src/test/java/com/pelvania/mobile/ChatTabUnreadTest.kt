/*
 * Checks in one Robolectric run that tapping the chat tab selects it and clears the unread chats.
 * It installs a test keystore, serves a local HTTPS backend whose URL reaches the app through a
 * system property, and saves a complete signed-in session. It then starts MainActivity, records
 * one unread chat, taps the tab and reads the shell's selected tab and the unread count.
 */
package com.pelvania.mobile

import com.pelvania.mobile.app.MobileAppTab
import com.pelvania.mobile.app.clickComposeNode
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeProductProfileStatus
import com.pelvania.mobile.auth.PLATFORM_NATIVE_AUTH_PROVIDER
import com.pelvania.mobile.chat.TestAndroidKeyStore
import com.pelvania.mobile.push.PelvaniaPushRealtimeEvent
import com.pelvania.mobile.session.SessionMirrorStore
import com.pelvania.mobile.testing.LoopbackBackend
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
class ChatTabUnreadTest {
    @Test
    fun tappingTheChatTabSelectsItAndClearsTheUnreadChats() {
        TestAndroidKeyStore.install()
        LoopbackBackend(https = true).use { backend ->
            System.setProperty(PELVANIA_LOCAL_BACKEND_PROPERTY, backend.url)
            try {
                NativeAuthSessionStore(SessionMirrorStore.fromContext(RuntimeEnvironment.getApplication())).save(
                    backend.session.copy(
                        accessToken = "t".repeat(40), authProvider = PLATFORM_NATIVE_AUTH_PROVIDER,
                        productProfileStatus = NativeProductProfileStatus.COMPLETE, rawJson = """{"productProfileStatusSource":"bff"}""",
                    ),
                )
                // With frames paused, each loop sleeps 50 ms of real time and then advances the
                // main looper 100 ms, so ten passes give one second of looper time.
                ShadowChoreographer.setPaused(true)
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                repeat(10) { Thread.sleep(50); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
                activity.notificationCoordinator.recordUnreadChat("t1", PelvaniaPushRealtimeEvent("ev1", "message.created", "m1"))
                // One recorded event must give a count of exactly 1 before the tap.
                assertEquals(1, activity.chatUnreadCount)

                activity.clickComposeNode("聊天")
                repeat(10) { Thread.sleep(50); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }

                assertEquals(MobileAppTab.CHAT, activity.mobileAppShellViewModel.state.value.selectedTab)
                assertEquals(0, activity.chatUnreadCount)
            } finally {
                // The property is JVM-wide, so clearing it in finally keeps later tests from
                // reaching this closed backend.
                System.clearProperty(PELVANIA_LOCAL_BACKEND_PROPERTY)
            }
        }
    }
}
