/*
 * Tests AuthSessionViewModel and AuthSessionRepository with the session store replaced by one
 * field. Every test builds a repository whose reader, saver and clearer lambdas all work on
 * `stored`, then checks `stored` to see what was persisted. The network calls are plain lambdas,
 * so each test fixes the answer and can check the arguments it receives. The tests cover a code
 * sign-in that needs a profile, a password login that needs a second factor, logout, and a
 * one-shot token refresh.
 */
package com.pelvania.mobile.auth

import com.pelvania.mobile.ui.NativeAuthMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AuthSessionViewModelTest {
    /**
     * The only persisted session; null means signed out. The tests expect a save to replace it and
     * a clear to set it back to null.
     */
    private var stored: NativeAuthSessionSnapshot? = null

    /**
     * Only the stage and the product profile status vary; every other field is fixed, and the
     * refresh token is empty.
     */
    private fun session(stage: NativeAuthStage, profile: NativeProductProfileStatus? = null) = NativeAuthSessionSnapshot(
        baseUrl = "http://127.0.0.1", accessToken = "t", refreshToken = "", accountId = "a1", endpointId = "e1",
        expiresAt = "", refreshExpiresAt = "", authStage = stage, productProfileStatus = profile, rawJson = "{}",
        authProvider = PLATFORM_NATIVE_AUTH_PROVIDER,
    )

    /**
     * Both calls default to throwing `error("unused")`, so a test that reaches a call it did not
     * set up fails instead of passing quietly.
     */
    private fun viewModel(
        verify: suspend (String, String, String) -> NativeAuthSessionSnapshot = { _, _, _ -> error("unused") },
        login: suspend (String, String, NativeAuthSessionSnapshot?) -> NativePasswordLoginResult = { _, _, _ -> error("unused") },
    ) = AuthSessionViewModel(
        AuthSessionRepository(
            currentSessionReader = { stored },
            sessionSaver = { stored = it },
            sessionClearer = { stored = null },
            verifyOtpCall = verify,
            passwordLoginCall = login,
        ),
    )

    @Test
    fun otpLoginOfANewAccountIsSavedAndOpensTheRegistrationProfile() = runBlocking<Unit> {
        // The lambda checks that the arguments arrive in the order challenge id, phone, code, and
        // it answers with a PROVISIONAL session.
        val vm = viewModel(verify = { id, phone, code ->
            assertEquals(listOf("c1", "+8613800001234", "123456"), listOf(id, phone, code))
            session(NativeAuthStage.PROVISIONAL)
        })
        val result = vm.verifyOtp("c1", "+8613800001234", "123456")
        // The returned snapshot is the one that was saved.
        assertEquals(result, stored)
        assertEquals(NativeAuthMode.PROFILE_SETUP, vm.state.value.mode)
    }

    @Test
    fun passwordLoginNeedingASecondFactorSwitchesToMfaWithoutSaving() = runBlocking<Unit> {
        val vm = viewModel(login = { _, _, _ -> NativePasswordLoginResult.RequiresMfa(NativeOtpChallenge("m1", "password_mfa", "138", "x")) })
        vm.login("+8613800001234", "secret123")
        assertEquals(NativeAuthMode.MFA, vm.state.value.mode)
        // A RequiresMfa result leaves nothing saved.
        assertNull(stored)
    }

    @Test
    fun logoutClearsTheStoredSessionAndReturnsToCodeLogin() {
        // Set before the view model is built, so the view model starts signed in.
        stored = session(NativeAuthStage.COMPLETE, NativeProductProfileStatus.COMPLETE)
        val vm = viewModel()
        vm.clearSession("已退出登录")
        assertNull(stored)
        // The whole state equals a default state that carries only the notice, so every other
        // field is reset.
        assertEquals(AuthSessionViewState(noticeMessage = "已退出登录"), vm.state.value)
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceAndSavedButPlatformSessionsMustSignInAgain() = runBlocking<Unit> {
        // This session's provider is "native_auth", not PLATFORM_NATIVE_AUTH_PROVIDER; the second
        // half of the test uses the platform provider.
        val old = session(NativeAuthStage.COMPLETE).copy(authProvider = "native_auth")
        val refreshed = old.copy(accessToken = "t2")
        val repository = AuthSessionRepository(sessionSaver = { stored = it }, refreshSessionCall = { refreshed })
        val tokens = mutableListOf<String>()
        // The block fails with 401 while it gets token "t" and succeeds on "t2", so it must run
        // once more with the refreshed session.
        val result = repository.withAccessTokenRefreshRetry(old) { current ->
            tokens += current.accessToken
            if (current.accessToken == "t") throw NativeAuthApiException(401, "expired")
            "ok"
        }
        assertEquals("ok", result)
        // Two runs only: the first with the old token and the retry with the refreshed one.
        assertEquals(listOf("t", "t2"), tokens)
        assertEquals(refreshed, stored)
        org.junit.Assert.assertThrows(NativeAuthSessionExpiredException::class.java) {
            // This session uses the platform provider and the block fails with 401 on every run.
            // The test expects NativeAuthSessionExpiredException to reach the caller, not the 401.
            runBlocking { repository.withAccessTokenRefreshRetry<Unit>(session(NativeAuthStage.COMPLETE)) { throw NativeAuthApiException(401, "expired") } }
        }
    }
}
