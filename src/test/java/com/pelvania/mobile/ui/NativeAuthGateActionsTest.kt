package com.pelvania.mobile.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.pelvania.mobile.auth.NativeAccountConsentPolicy
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import com.pelvania.mobile.auth.NativeOtpChallenge
import com.pelvania.mobile.auth.NativePasswordLoginResult
import com.pelvania.mobile.auth.NativePasswordResetResult
import com.pelvania.mobile.runtime.RuntimeConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class NativeAuthGateActionsTest {
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val busy = mutableStateOf(false)
    private val errorText = mutableStateOf("")
    private val helperText = mutableStateOf("")
    private val policy = NativeAccountConsentPolicy("pelvania", "legal", "user_agreement", "v1", policyBodySha256 = "0".repeat(64))
    private val runtimeConfig = RuntimeConfig(
        apiUrl = "http://127.0.0.1", wsUrl = "", livekitUrl = "", ipDebugMode = false, apiAuthorityHost = "",
        wsAuthorityHost = "", livekitAuthorityHost = "", rtcIceUrls = "", rtcIceUsername = "", rtcIceCredential = "",
        rtcForceRelay = false,
    )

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
                NativeOtpChallenge("c-123", purpose, "138****1234", "2030-01-01T00:00:00Z", retryAfterSeconds = 45)
            },
            "+8613800001234", mutableStateOf(listOf(policy)), scope, busy, errorText,
        ).invoke()
        assertEquals(Triple("+8613800001234", "login_register", listOf(policy)), sent)
        assertEquals("c-123", challengeId.value)
        assertEquals(45, cooldown.intValue)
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
        assertEquals(NativeAuthMode.MFA, mode)
        assertEquals("m-9", mfaChallengeId.value)
    }

    @Test
    fun failedRequestShowsItsMessageAndReleasesBusy() {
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
        assertEquals(NativeAuthMode.OTP, mode)
        assertEquals("13800001234", phone.value)
        assertEquals("", resetChallenge.value)
    }
}
