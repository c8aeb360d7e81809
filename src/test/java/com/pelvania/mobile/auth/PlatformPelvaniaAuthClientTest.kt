/*
 * Exercises PlatformPelvaniaAuthClient with a fixed RuntimeConfig, fixed endpoint and installation
 * ids, and an HTTP lambda that records each PlatformRequest and always answers 200 with `answer`.
 * The tests check the method, path, host, headers and body of each request. They also check that
 * some inputs are refused before anything is sent, using `requests.isEmpty()`. Two tests connect
 * the client to AuthSessionRepository and AuthSessionViewModel to follow a password reset and a
 * queued logout from start to end.
 */
package com.pelvania.mobile.auth

import com.pelvania.mobile.runtime.RuntimeConfig
import com.platform.sdk.core.PlatformRequest
import com.platform.sdk.core.PlatformResponse
import com.platform.sdk.core.PlatformSecureStore
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PlatformPelvaniaAuthClientTest {
    /**
     * Every request the client sends lands here; `single()` checks that exactly one was sent.
     */
    private val requests = mutableListOf<PlatformRequest>()
    /**
     * Every call gets this body, whatever its path. It starts as an OTP-send reply and can be
     * changed within a test to a revoke confirmation.
     */
    private var answer = """{"purpose":"login_register","challenge_id":"challenge-0000000001","expires_in":300,"retry_after":60}"""
    /**
     * Only the account base URL is checked as the request host.
     */
    private val client = PlatformPelvaniaAuthClient(
        runtimeConfigProvider = {
            RuntimeConfig(
                apiUrl = "https://api.test", platformAccountBaseUrl = "https://account.test",
                platformBffBaseUrl = "https://bff.test", platformContractVersion = "v1", wsUrl = "wss://ws.test",
                livekitUrl = "", ipDebugMode = false, apiAuthorityHost = "", wsAuthorityHost = "",
                livekitAuthorityHost = "", rtcIceUrls = "", rtcIceUsername = "", rtcIceCredential = "", rtcForceRelay = false,
            )
        },
        endpointIdProvider = { "endpoint-1" },
        installationIdProvider = { "installation-1" },
        httpClient = { request ->
            requests += request
            PlatformResponse(200, answer)
        },
        pendingOtpAttemptStore = SecurePlatformTokenStore(object : PlatformSecureStore {
            private val values = mutableMapOf<String, String>()
            override fun read(key: String): String? = values[key]
            override fun write(key: String, value: String) { values[key] = value }
            override fun delete(key: String) { values.remove(key) }
        }),
    )

    /**
     * The hash is the SHA-256 of the UTF-8 body as lowercase hex, two digits per byte. It matches
     * the body unless the body is changed afterwards. The default body is "正文 " followed by the
     * consent code.
     */
    private fun policy(scope: String, code: String, body: String = "正文 $code") = NativeAccountConsentPolicy(
        productId = "pelvania", scope = scope, consentCode = code, policyVersion = "2026-01", policyBody = body,
        policyBodySha256 = MessageDigest.getInstance("SHA-256").digest(body.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) },
    )

    @Test
    fun otpSendPostsThePhoneAndTheAcceptedConsentsToTheAccountService() = runBlocking {
        val challenge = client.sendOtp(
            "+8613800001234", "login_register",
            listOf(policy("legal", "user_agreement"), policy("privacy", "privacy_policy")),
        )
        // The OTP send is exactly one request.
        val request = requests.single()
        assertEquals("POST", request.method())
        assertTrue(request.uri().toString(), request.uri().toString().startsWith("https://account.test"))
        assertTrue(request.uri().path.endsWith("/v2/pelvania/auth/otp/send"))
        assertTrue(request.body().contains(""""phone":"+8613800001234""""))
        assertTrue(request.body().contains(""""consent_code":"privacy_policy""""))
        // Header names are compared without regard to case.
        assertTrue(request.headers().keys.any { it.equals("Idempotency-Key", ignoreCase = true) })
        assertEquals("challenge-0000000001", challenge.challengeId)
        // "retry_after": 60 in the reply becomes retryAfterSeconds.
        assertEquals(60, challenge.retryAfterSeconds)
    }

    /**
     * Only the first factor of the session's assurance varies between tests.
     */
    private fun session(firstFactor: String) = NativeAuthSessionSnapshot(
        baseUrl = "https://account.test", accessToken = "session-token", refreshToken = "", accountId = "a1",
        endpointId = "endpoint-1", expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE,
        rawJson = "{}", authProvider = PLATFORM_NATIVE_AUTH_PROVIDER, sessionClass = "mobile",
        installationId = "installation-1", assuranceFirstFactor = firstFactor,
    )

    @Test
    fun changePasswordPostsBothPasswordsWithTheSessionToken() = runBlocking {
        client.changePassword(session("otp"), "oldPass123", "newPass456")
        val request = requests.single()
        assertTrue(request.uri().path.endsWith("/v2/pelvania/auth/password/change"))
        // The header is "Bearer " plus the session's access token.
        assertEquals("Bearer session-token", request.headers().entries.first { it.key.equals("Authorization", true) }.value)
        assertTrue(request.body().contains(""""new_password":"newPass456""""))
    }

    @Test
    fun accountDeletionNeedsAPasswordSignInAndWeakPasswordsAreRefused() {
        assertThrows(IllegalArgumentException::class.java) {
            // Deletion is refused when the session's first factor is "otp".
            runBlocking { client.requestAccountDeletion(session("otp")) }
        }
        assertThrows(IllegalArgumentException::class.java) {
            // The session here is a password session and "oldPass123" stays the same, yet
            // "password123" is refused as the new password while "newPass456" is accepted in the
            // test above.
            runBlocking { client.changePassword(session("password"), "oldPass123", "password123") }
        }
        assertTrue(requests.isEmpty())
    }

    @Test
    fun consentsWhoseTextDoesNotMatchItsHashAreRefusedBeforeAnyRequest() {
        // `copy` changes only the body, so the stored hash no longer matches the text.
        val tampered = policy("privacy", "privacy_policy").copy(policyBody = "另一份正文")
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { client.sendOtp("+8613800001234", "login_register", listOf(policy("legal", "user_agreement"), tampered)) }
        }
        assertTrue(requests.isEmpty())
    }
    @Test
    fun passwordResetPostsTheCodeAndNewPasswordThenAsksForASignIn() = runBlocking {
        // The reset starts from a signed-in session, which the test expects to be cleared.
        var stored: NativeAuthSessionSnapshot? = session("otp")
        val vm = AuthSessionViewModel(AuthSessionRepository(
            currentSessionReader = { stored }, sessionClearer = { stored = null },
            resetPasswordCall = { id, phone, code, password, current -> client.resetPassword(id, phone, code, password, current) },
        ))
        val result = vm.resetPasswordResult("challenge-0000000002", "+8613800001234", "123456", "newPass456")
        // A successful reset does not sign the user in; the result asks for a login.
        assertEquals(NativePasswordResetResult.RequiresLogin, result)
        val request = requests.single()
        assertTrue(request.uri().path.endsWith("/v2/pelvania/auth/password/reset"))
        assertTrue(request.body().contains(""""code":"123456""""))
        assertTrue(request.body().contains(""""new_password":"newPass456""""))
        assertTrue(request.headers().keys.any { it.equals("Idempotency-Key", ignoreCase = true) })
        assertEquals(null, stored)
        // The view model switches back to code login.
        assertEquals(com.pelvania.mobile.ui.NativeAuthMode.OTP, vm.state.value.mode)
    }
    @Test
    fun logoutRevokesTheSessionOnTheServerAndKeepsItQueuedUntilTheServerConfirms() = runBlocking {
        // The pending-revoke slot, read and written through the repository's three lambdas.
        var queued: NativeAuthSessionSnapshot? = null
        val repository = AuthSessionRepository(
            pendingSessionRevokeReader = { queued }, pendingSessionRevokeSaver = { queued = it },
            pendingSessionRevokeClearer = { queued = null }, revokeSessionCall = client::revokeSession,
        )
        repository.queueSessionRevoke(session("otp"))
        // The first answer is still the OTP-send JSON, not a revoke confirmation. runCatching
        // absorbs whatever the flush throws, and the test then checks that the session stays
        // queued.
        runCatching { repository.flushQueuedSessionRevoke() }
        assertTrue(requests.single().uri().path.endsWith("/v2/pelvania/auth/logout"))
        assertEquals(session("otp"), queued)
        answer = """{"revoked":true,"scope":"current_session","sessions_revoked":1}"""
        // Now the answer confirms the revoke, so this flush empties the queue.
        repository.flushQueuedSessionRevoke()
        assertEquals(null, queued)
    }
}
