/*
 * Tests the sign-in gate's action objects with plain lambdas in place of network calls, and two
 * avatar composables drawn in a bare ComponentActivity under Robolectric. The action tests share
 * the busy, error and helper state holders and a scope on the unconfined dispatcher, so each
 * invoke() finishes its work before the asserts run. Each test checks what an action writes back:
 * the mode passed to the navigation callback, challenge ids, cooldowns, prefilled fields. The two
 * view tests drive the main looper by hand with idleFor, then read the result either from the
 * transform state or from pixels of the drawn window.
 */
package com.pelvania.mobile.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.auth.NativeAccountConsentPolicy
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import com.pelvania.mobile.auth.NativeOtpChallenge
import com.pelvania.mobile.auth.NativePasswordLoginResult
import com.pelvania.mobile.auth.NativePasswordResetResult
import com.pelvania.mobile.profile.AvatarCropTransform
import com.pelvania.mobile.runtime.RuntimeConfig
import com.pelvania.mobile.testing.freeComposeMainDispatcher
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeAuthGateActionsTest {
    /**
     * Unconfined runs a launched coroutine on the calling thread until it first suspends; these
     * lambdas never suspend, so state is final once invoke() returns.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val busy = mutableStateOf(false)
    private val errorText = mutableStateOf("")
    private val helperText = mutableStateOf("")
    /**
     * Passed through unchanged; the tests compare it only by equality with what the action
     * forwards.
     */
    private val policy = NativeAccountConsentPolicy("pelvania", "legal", "user_agreement", "v1", policyBodySha256 = "0".repeat(64))
    private val runtimeConfig = RuntimeConfig(
        apiUrl = "http://127.0.0.1", wsUrl = "", livekitUrl = "", ipDebugMode = false, apiAuthorityHost = "",
        wsAuthorityHost = "", livekitAuthorityHost = "", rtcIceUrls = "", rtcIceUsername = "", rtcIceCredential = "",
        rtcForceRelay = false,
    )

    /**
     * Only the stage varies between uses; the phone number's last four digits, 1234, are what the
     * default display name is expected to end with.
     */
    private fun session(stage: NativeAuthStage) = NativeAuthSessionSnapshot(
        baseUrl = "http://127.0.0.1", accessToken = "t", refreshToken = "", accountId = "a1", endpointId = "e1",
        expiresAt = "", refreshExpiresAt = "", authStage = stage, phoneNumber = "+8613800001234", rawJson = "{}",
    )

    @Test
    fun otpSendPassesPhoneAndAcceptedPoliciesAndKeepsTheChallenge() {
        val challengeId = mutableStateOf("")
        val cooldown = mutableIntStateOf(0)
        var sent: Triple<String, String, List<NativeAccountConsentPolicy>>? = null
        OtpSendBusyAction(
            runtimeConfig, challengeId, mutableStateOf(""), helperText, cooldown,
            { phone, purpose, policies ->
                sent = Triple(phone, purpose, policies)
                // retryAfterSeconds here is what the test later expects in cooldown, 45.
                NativeOtpChallenge("c-123", purpose, "138****1234", "2030-01-01T00:00:00Z", retryAfterSeconds = 45)
            },
            "+8613800001234", mutableStateOf(listOf(policy)), scope, busy, errorText,
        ).invoke()
        // "login_register" is not passed in by the test: the action supplies the purpose itself.
        assertEquals(Triple("+8613800001234", "login_register", listOf(policy)), sent)
        assertEquals("c-123", challengeId.value)
        assertEquals(45, cooldown.intValue)
        // busy goes back to false once the send finishes, because the unconfined scope has already
        // run it.
        assertFalse(busy.value)
    }

    @Test
    fun verifiedProvisionalSessionOpensTheRegistrationProfile() {
        var mode: NativeAuthMode? = null
        val displayName = mutableStateOf("")
        SubmitOtpAction(
            { mode = it }, mutableStateOf(""), displayName,
            { id, phone, code -> assertEquals(listOf("c-1", "+8613800001234", "123456"), listOf(id, phone, code)); session(NativeAuthStage.PROVISIONAL) },
            "+8613800001234", mutableStateOf("c-1"), mutableStateOf("123456"), scope, busy, errorText, helperText,
        ).invoke()
        // A PROVISIONAL session after a verified code means the account still needs a profile, so
        // the gate moves to PROFILE_SETUP.
        assertEquals(NativeAuthMode.PROFILE_SETUP, mode)
        assertEquals("聆伴用户1234", displayName.value)
    }

    @Test
    fun passwordLoginNeedingMfaKeepsTheChallengeForTheSecondStep() {
        var mode: NativeAuthMode? = null
        val mfaChallengeId = mutableStateOf("")
        PasswordLoginAction(
            { mode = it }, mutableStateOf(""), mutableStateOf(""),
            { _, _, _, _ -> NativePasswordLoginResult.RequiresMfa(NativeOtpChallenge("m-9", "password_mfa", "138", "x")) },
            "+8613800001234", null, mutableStateOf("secret123"), mutableStateOf(listOf(policy)), scope, busy, errorText,
            helperText, mfaChallengeId,
        ).invoke()
        // A RequiresMfa result switches to the MFA step, and the challenge id must be kept for the
        // code that step submits.
        assertEquals(NativeAuthMode.MFA, mode)
        assertEquals("m-9", mfaChallengeId.value)
    }

    @Test
    fun failedRequestShowsItsMessageAndReleasesBusy() {
        // launchBusyAction catches the thrown exception, shows its message as the error and clears
        // busy.
        launchBusyAction<Unit>(scope, busy, errorText, helperText) { throw IllegalStateException("验证码错误") }
        assertEquals("验证码错误", errorText.value)
        assertFalse(busy.value)
    }

    @Test
    fun completedResetReturnsToCodeLoginWithTheResetNumber() {
        var mode: NativeAuthMode? = null
        val phone = mutableStateOf("")
        val resetPhone = mutableStateOf("13800001234")
        val resetChallenge = mutableStateOf("r-1")
        ResetPasswordSubmitAction(
            { mode = it }, phone, mutableStateOf(""), mutableStateOf(""), mutableStateOf(""), mutableStateOf(""),
            resetPhone, resetChallenge, mutableStateOf("123456"), mutableStateOf("abc12345"), mutableStateOf("abc12345"),
            helperText, errorText, mutableIntStateOf(0), mutableIntStateOf(30),
            { _, _, _, _, _ -> NativePasswordResetResult.RequiresLogin }, "+8613800001234", null, scope, busy,
        ).invoke()
        // RequiresLogin sends the user back to code login with the reset number prefilled and the
        // spent reset challenge cleared.
        assertEquals(NativeAuthMode.OTP, mode)
        assertEquals("13800001234", phone.value)
        assertEquals("", resetChallenge.value)
    }

    @Test
    fun draggingTheAvatarInTheCropOverlayMovesItByTheWholeDrag() {
        // Compose's main dispatcher outlives a test's looper: a frame an earlier test scheduled never runs, so it is freed.
        freeComposeMainDispatcher()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val transform = mutableStateOf(AvatarCropTransform())
        // No image and a zero frame size are passed; the overlay still takes drags and reports
        // each new transform through the callback.
        activity.setContent { ProfileAvatarCropOverlay(null, transform.value, IntSize.Zero, { transform.value = it }, {}, false, {}, {}, {}) }
        // 100 ms of looper time lets the first composition and layout run, so the decor view has a
        // size before the centre is read.
        val looper = shadowOf(activity.mainLooper).apply { idleFor(Duration.ofMillis(100)) }
        // A finger put down in the middle of the frame moves 200 px to the right in ten steps, frames running between.
        val root = activity.window.decorView
        val x = root.width / 2f
        val y = root.height / 2f
        // All events share one down time, as one gesture needs, while each event gets its own
        // event time.
        val down = SystemClock.uptimeMillis()
        // Each event is recycled after dispatch because obtain draws from a pool, then 20 ms of
        // idling lets a frame run.
        fun send(action: Int, dx: Float) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx, y, 0)
            .also { root.dispatchTouchEvent(it); it.recycle(); looper.idleFor(Duration.ofMillis(20)) }
        send(MotionEvent.ACTION_DOWN, 0f)
        // Ten moves of 20 px each carry the finger to x + 200.
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, step * 20f)
        // Up lands where the last move ended, so it adds no distance; with a touch slop of 16 px
        // the expected offsetX would be 184.
        send(MotionEvent.ACTION_UP, 200f)
        // The drag moves the avatar by all of it past the touch slop.
        assertEquals(200f - ViewConfiguration.get(activity).scaledTouchSlop, transform.value.offsetX, 0.5f)
    }

    @Test
    fun theSetupCardShowsTheCropFramedInTheLargerOverlay() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Density converts the dp sizes below into pixels.
        val density = activity.resources.displayMetrics.density
        // Left half red, right half blue; in the 240 dp frame the image was moved a quarter of the frame to the right.
        val picked = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Columns 50 to 99 are painted blue, so the right half of the picked image is blue.
        for (px in 50 until 100) for (py in 0 until 100) picked.setPixel(px, py, Color.BLUE)
        // At a density of 1 the frame is 240 px and the offset below is 60 px, a quarter of it.
        val frame = (240 * density).toInt()
        activity.setContent {
            // The card is 96 dp wide, 0.4 of the 240 dp frame, so 30 dp on the card is 75 dp in
            // the frame, past the image's middle at 60 dp right of centre.
            ProfileAvatarSetupCard(picked, AvatarCropTransform(offsetX = frame / 4f), IntSize(frame, frame), {}, false, {}, Modifier.width(96.dp))
        }
        // Lets composition, layout and image drawing run before the window is drawn into a bitmap.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(100))
        val root = activity.window.decorView
        // The class's NATIVE graphics mode is what makes this drawing produce real pixels to
        // sample.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        // Pixels are sampled relative to the content view's origin in the window, so x = 48 dp
        // (the card's centre) plus 30 dp gives 78 dp.
        val at = IntArray(2).also { activity.requireViewById<View>(android.R.id.content).getLocationInWindow(it) }
        // 30 dp right of the card's centre lies, in the frame's terms, 75 dp right of its centre: past the moved image's middle.
        assertEquals(Color.BLUE, shot.getPixel(at[0] + (78 * density).toInt(), at[1] + (48 * density).toInt()))
    }
}
