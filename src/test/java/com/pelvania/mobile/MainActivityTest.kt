package com.pelvania.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.lifecycleScope
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.auth.NativeProductProfileStatus
import com.pelvania.mobile.auth.PLATFORM_NATIVE_AUTH_PROVIDER
import com.pelvania.mobile.call.NativeCoReadingControlSyncEvent
import com.pelvania.mobile.chat.TestAndroidKeyStore
import com.pelvania.mobile.session.SessionMirrorStore
import com.pelvania.mobile.testing.LoopbackBackend
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app as a launcher would. Also the README's start command: it saves what the screen
 * shows to target/screenshots/start.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityTest {
    @Test
    fun opensOnTheSignInGateWhenNoSessionIsStored() {
        LoopbackBackend(https = true).use { backend ->
            System.setProperty(PELVANIA_LOCAL_BACKEND_PROPERTY, backend.url)
            try {
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                repeat(40) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }

                val decor = activity.window.decorView
                val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bitmap))
                File("target/screenshots").mkdirs()
                File("target/screenshots/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

                val texts = composeTexts(decor)
                println("Texts on screen:\n" + texts.joinToString("\n") { "  $it" })
                assertTrue(texts.toString(), texts.any { it.contains("登录") || it.contains("验证码") })
                assertTrue(backend.lines.toString(), backend.requests.any { "/consents" in it.path })
            } finally {
                System.clearProperty(PELVANIA_LOCAL_BACKEND_PROPERTY)
            }
        }
    }

    @Test
    fun opensTheShellOnHomeWithAStoredSession() {
        TestAndroidKeyStore.install()
        LoopbackBackend(https = true).use { backend ->
            System.setProperty(PELVANIA_LOCAL_BACKEND_PROPERTY, backend.url)
            try {
                NativeAuthSessionStore(SessionMirrorStore.fromContext(RuntimeEnvironment.getApplication())).save(
                    backend.session.copy(
                        accessToken = "t".repeat(40), refreshToken = "", refreshExpiresAt = "", authProvider = PLATFORM_NATIVE_AUTH_PROVIDER,
                        productProfileStatus = NativeProductProfileStatus.COMPLETE, rawJson = """{"productProfileStatusSource":"bff"}""",
                    ),
                )
                // The home hero draws every frame: frames come only as the clock moves, else setup never idles.
                ShadowChoreographer.setPaused(true)
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                repeat(20) { Thread.sleep(100); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }

                val texts = composeTexts(activity.window.decorView)
                println("Shell texts: $texts\nRequests: ${backend.lines}")
                assertTrue(texts.toString(), texts.containsAll(listOf("首页", "我的", "回忆册")))
                assertTrue(backend.lines.toString(), backend.requests.any { it.path == "/home/snapshot" && it.headers["authorization"] == "Bearer " + "t".repeat(40) })
            } finally {
                System.clearProperty(PELVANIA_LOCAL_BACKEND_PROPERTY)
            }
        }
    }

    @Test
    fun coReadingControlSyncFromTheCallRuntimeReloadsThePresentedSession() {
        TestAndroidKeyStore.install()
        LoopbackBackend(https = true).use { backend ->
            System.setProperty(PELVANIA_LOCAL_BACKEND_PROPERTY, backend.url)
            try {
                NativeAuthSessionStore(SessionMirrorStore.fromContext(RuntimeEnvironment.getApplication())).save(
                    backend.session.copy(
                        accessToken = "t".repeat(40), refreshToken = "", refreshExpiresAt = "", authProvider = PLATFORM_NATIVE_AUTH_PROVIDER,
                        productProfileStatus = NativeProductProfileStatus.COMPLETE, rawJson = """{"productProfileStatusSource":"bff"}""",
                    ),
                )
                ShadowChoreographer.setPaused(true)
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                activity.nativeCallViewModel.presentCoReadingInvite(
                    NativeCoReadingSession("cr1", "s1", "peer", "together_read", "active", "p1", 0, "静夜思", "李白", cursorLineIndex = 0, createdAt = "", updatedAt = ""),
                )
                // The realtime controller hands a partner's control change to the runtime callbacks.
                activity.lifecycleScope.launch {
                    activity.nativeCallRuntimeCallbacks.notifyCoReadingControlSynced(NativeCoReadingControlSyncEvent("cr1", action = "play_preview", cursorLineIndex = 2))
                }
                repeat(20) { Thread.sleep(100); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }

                assertTrue(backend.lines.toString(), backend.requests.any { it.method == "GET" && it.path == "/co-reading/sessions/cr1/content" })
            } finally {
                System.clearProperty(PELVANIA_LOCAL_BACKEND_PROPERTY)
            }
        }
    }

    // Compose views nest (the shell's scenes sit in the swipe-back container's own compose views).
    private fun composeTexts(view: View): List<String> =
        (if (view is ViewRootForTest) textsOf(view.semanticsOwner.unmergedRootSemanticsNode) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { composeTexts(view.getChildAt(it)) } else emptyList())

    private fun textsOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::textsOf)
}
