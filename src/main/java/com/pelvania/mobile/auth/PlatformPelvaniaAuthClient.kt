/*
 * Signs a phone user in to the native Pelvania Account and manages that account over HTTP: OTP
 * send and verify, password login, reset, change and setup, logout and deletion. Each public call
 * runs its body through accountCall on the IO dispatcher, checks its inputs, builds a JSON body by
 * hand that carries a fixed endpoint context, and posts it through contractPost. The response is
 * then checked field by field, and any session must be bound to this endpoint and installation.
 * Consent policies come from the registry, joined with policy documents or a body provider, and
 * their fingerprint ties each OTP idempotency key to what was accepted. OTP-send and
 * password-setup keys are stored in pendingOtpAttemptStore and cleared only after success, so a
 * retried call sends the same key.
 */
package com.pelvania.mobile.auth

import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonBoolean
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.runtime.PelvaniaProductPlatformConfig
import com.pelvania.mobile.runtime.RuntimeConfig
import com.platform.sdk.auth.PelvaniaAccountLifecycleClient
import com.platform.sdk.consent.PelvaniaAccountConsentClient
import com.platform.sdk.consent.PelvaniaConsentRegistryItem
import com.platform.sdk.core.PlatformAppAttestationProvider
import com.platform.sdk.core.PlatformHttpClient
import com.platform.sdk.core.PlatformJson
import com.platform.sdk.core.PlatformRequest
import com.platform.sdk.core.PlatformRequestHeaders
import com.platform.sdk.core.PlatformSdkConfig
import com.platform.sdk.core.PlatformSdkException
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every provider is called again on each use, so a changed runtime config, endpoint id or
 * installation id applies to the next request without rebuilding the client.
 * pendingOtpAttemptStore has no default. It holds both the OTP-send attempts and the
 * password-setup records that outlive the process.
 */
class PlatformPelvaniaAuthClient(
    private val runtimeConfigProvider: () -> RuntimeConfig,
    private val endpointIdProvider: () -> String,
    private val installationIdProvider: () -> String,
    private val httpClient: PlatformHttpClient,
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val appVersionProvider: () -> String = { "" },
    private val clock: () -> Instant = { Instant.now() },
    private val idempotencyKeyProvider: () -> String = { UUID.randomUUID().toString() },
    private val pendingOtpAttemptStore: SecurePlatformTokenStore,
    private val consentPolicyBodyProvider: PelvaniaConsentPolicyBodyProvider =
        PelvaniaConsentPolicyBodyProvider.missing,
) {
    // Cached copy of the OTP attempt whose idempotency key is being reused. It is read and written
    // under synchronized(this) in the attempt helpers, and it is cleared after a successful send,
    // by cancelPendingOtpAttempt, or when password login reaches MFA.
    private var pendingOtpAttempt: PendingOtpAttempt? = null

    suspend fun sendOtp(
        phoneNumber: String,
        purpose: String,
        acceptedConsentPolicies: List<NativeAccountConsentPolicy> = emptyList(),
    ): NativeOtpChallenge = accountCall {
        // Only the combined login_register purpose is accepted here; aliases such as "login" are
        // rejected rather than normalized.
        if (purpose != "login_register") throw IllegalArgumentException("Pelvania OTP purpose is not supported")
        val normalizedPhone = requireE164Phone(phoneNumber)
        // When the caller passes no policies, the current ones are loaded from the registry.
        // Either way the list must then pass requireAcceptedConsentPolicies, so a wrong or partial
        // list fails before any request is sent.
        val policies = requireAcceptedConsentPolicies(
            acceptedConsentPolicies.ifEmpty { loadRequiredAccountConsentPolicies() },
        )
        // The fingerprint covers the endpoint id and every policy's metadata. A new policy version
        // or body hash therefore gives a different fingerprint and a fresh idempotency key, not a
        // reused one.
        val consentFingerprint = otpConsentFingerprint(endpointId(), policies)
        // Repeated sends for the same phone, purpose and fingerprint reuse one idempotency key,
        // including after a restart, because the attempt is also saved in the secure store.
        val attempt = pendingOtpAttemptFor(normalizedPhone, purpose, consentFingerprint)
        val responseBody = executeContractPost(
            path = "v2/pelvania/auth/otp/send",
            body = otpSendBody(
                phone = normalizedPhone,
                purpose = purpose,
                policies = policies,
            ),
            token = null,
            idempotencyKey = attempt.idempotencyKey,
        )
        // The attempt is cleared only after the response parses and passes its checks. A non-2xx
        // status or a bad response throws first, so the attempt stays and the next retry sends the
        // same key.
        parseOtpChallenge(responseBody, phone = normalizedPhone, purpose = purpose).also {
            clearPendingOtpAttempt(attempt)
        }
    }

    /** The reset screen's code: its own account path and body, without consents. */
    suspend fun sendPasswordResetOtp(phoneNumber: String, purpose: String): NativeOtpChallenge = accountCall {
        val phone = requireE164Phone(phoneNumber)
        // Each call gets a new idempotency key that is not stored, so two taps send two distinct
        // requests. The body carries only the phone and the endpoint context.
        val body = executeContractPost("v2/pelvania/auth/password/reset/otp/send", passwordResetOtpSendBody(phone), idempotencyKey = idempotencyKeyProvider())
        // The server's purpose must equal the normalized caller purpose. For example, "signup" is
        // compared as "login_register", and "password_reset" as itself.
        parseOtpChallenge(body, phone = phone, purpose = normalizeOtpPurpose(purpose))
    }

    suspend fun verifyOtp(
        challengeId: String,
        phoneNumber: String,
        code: String,
    ): NativeAuthSessionSnapshot = accountCall {
        // Checking for blank first gives an empty phone its own message before the E.164 check
        // runs.
        if (phoneNumber.isBlank()) throw IllegalArgumentException("phoneNumber must not be blank")
        val normalizedPhone = requireE164Phone(phoneNumber)
        // otpVerifyBody checks the phone again, requires a challenge id of at least 16 characters
        // and a 4–8 digit code, and always sends purpose login_register.
        val responseBody = executeContractPost(
            path = "v2/pelvania/auth/otp/verify",
            body = otpVerifyBody(
                phone = normalizedPhone,
                challengeId = challengeId,
                code = code,
            ),
            token = null,
        )
        // The mapped session must be bound to this app, endpoint and installation. The checked
        // snapshot is returned to the caller.
        requireCurrentMobileSession(mapMobileAccountSession(responseBody), "Pelvania OTP verification")
    }

    suspend fun login(
        phoneNumber: String,
        password: String,
        currentSession: NativeAuthSessionSnapshot? = currentSessionReader(),
        acceptedConsentPolicies: List<NativeAccountConsentPolicy> = emptyList(),
    ): NativePasswordLoginResult = accountCall {
        if (phoneNumber.isBlank()) throw IllegalArgumentException("phoneNumber must not be blank")
        val normalizedPhone = requireE164Phone(phoneNumber)
        val normalizedPassword = requirePelvaniaPassword(password)
        // Unlike sendOtp, no policies are loaded here. The caller must pass exactly the two
        // accepted policies, so an empty list fails this check.
        val policies = requireAcceptedConsentPolicies(acceptedConsentPolicies)
        val responseBody = executeContractPost(
            path = "v2/pelvania/auth/password/login",
            body = passwordLoginBody(
                phone = normalizedPhone,
                password = normalizedPassword,
                policies = policies,
            ),
            token = null,
        )
        val json = SimpleJsonObject.parse(responseBody)
        val session = json.obj("session") ?: throw invalidNativeResponse("session is missing")
        // Only these three server stages are known. Any other stage string fails as an
        // IllegalArgumentException, before anything is mapped or saved.
        val stage = when (val rawStage = session.requiredString("stage")) {
            "password_reset_required" -> NativeAuthStage.PASSWORD_RESET_REQUIRED
            "password_mfa_required" -> NativeAuthStage.PASSWORD_MFA_REQUIRED
            "complete" -> NativeAuthStage.COMPLETE
            else -> throw IllegalArgumentException("Pelvania password login returned unsupported stage: $rawStage")
        }
        // A reset-required login ends here with an exception. It does not map or save the session.
        if (stage == NativeAuthStage.PASSWORD_RESET_REQUIRED) {
            throw IllegalArgumentException(
                "Pelvania password login requires a product screen for setup");
        }
        // Lazy, so the MFA branch never maps the session. In the next check, && stops before
        // accountSession is read whenever the stage is PASSWORD_MFA_REQUIRED.
        val accountSession by lazy { mapMobileAccountSession(session.toJsonString()) }
        // Outside the MFA path, the outer "stage" and the stage mapped from the same session
        // object must agree. A mismatch is treated as a malformed response, not as one of the two stages.
        if (stage != NativeAuthStage.PASSWORD_MFA_REQUIRED && accountSession.authStage != stage) { throw invalidNativeResponse(
            "Pelvania password login returned inconsistent response stage") }
        // On MFA the cached OTP attempt is dropped, and a challenge is built from the server's
        // session object.
        if (stage == NativeAuthStage.PASSWORD_MFA_REQUIRED) {
            clearInMemoryNativeAuthSession()
            // expires_at is taken from the server as is, unlike parseOtpChallenge, which computes
            // it from the clock. The challenge id here needs only the default minimum length of 1.
            val challenge = NativeOtpChallenge(
                challengeId = requireBoundContractIdentifier(
                    session.requiredString("challenge_id"),
                    "challenge_id",
                ),
                purpose = "password_mfa",
                phoneNumberMasked = normalizedPhone,
                expiresAt = session.requiredString("expires_at"),
                retryAfterSeconds = session.requiredInt("retry_after"),
                deliveryChannel = "sms",
                deliveryProvider = "account-pelvania-native-auth-v3",
            )
            return@accountCall NativePasswordLoginResult.RequiresMfa(challenge)
        }
        // Only a complete, correctly bound session is handed to sessionSaver, and then it is
        // wrapped as the Session result.
        requireCurrentMobileSession(accountSession, "Pelvania password login").also {
            sessionSaver(it)
        }.let(NativePasswordLoginResult::Session)
    }

    suspend fun verifyPasswordLoginMfa(
        challengeId: String,
        phoneNumber: String,
        code: String,
        currentSession: NativeAuthSessionSnapshot? = currentSessionReader(),
    ): NativeAuthSessionSnapshot {
        // Every call throws and does not read its parameters, so a RequiresMfa result cannot be
        // completed through this client.
        throw unsupportedPhaseOneOperation("password MFA")
    }

    suspend fun resetPassword(
        challengeId: String,
        phoneNumber: String,
        code: String,
        newPassword: String,
        currentSession: NativeAuthSessionSnapshot? = currentSessionReader(),
    ): NativePasswordResetResult = accountCall {
        // The key is fresh on each call and is not stored. A trimmed-blank key from the provider
        // is rejected before the body is built.
        val idempotencyKey = idempotencyKeyProvider().trim()
            .takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException(
            "Pelvania password reset idempotency key is required")
        // Building the body checks the phone, a challenge id of 16 or more characters, the OTP
        // code and the new password's rules. The response body is not read; any 2xx counts as
        // success.
        executeContractPost(
            path = "v2/pelvania/auth/password/reset",
            body = passwordResetBody(phoneNumber, challengeId, code, newPassword),
            token = null,
            idempotencyKey = idempotencyKey,
        )
        // After a reset the user has to sign in again; no session is returned or saved.
        NativePasswordResetResult.RequiresLogin
    }

    suspend fun changePassword(
        session: NativeAuthSessionSnapshot,
        currentPassword: String,
        newPassword: String,
    ) {
        accountCall {
            // The session must be a complete, mobile, native Account session bound to this
            // endpoint and installation before any key is drawn or any body is built.
            requireCompleteMobileSession(session, "Pelvania password change")
            val idempotencyKey = idempotencyKeyProvider().trim()
                .takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException(
                "Pelvania password change idempotency key is required")
            // Both passwords are checked while the body string is built, so a weak new password
            // fails before the request. The response body is not read.
            executeContractPost(
                path = "v2/pelvania/auth/password/change",
                body = """{"current_password":${quoteJsonString(
                    requirePelvaniaPassword(currentPassword),
                )},"new_password":${quoteJsonString(
                    requirePelvaniaPassword(newPassword),
                )}}""",
                token = requireNonBlank(session.sessionToken, "sessionToken"),
                idempotencyKey = idempotencyKey,
            )
            Unit
        }
    }

    suspend fun setupPassword(
        session: NativeAuthSessionSnapshot,
        password: String,
    ): NativeAuthSessionSnapshot = accountCall {
        // Setup accepts only a session in the PASSWORD_SETUP stage. requireMobileSession would
        // also allow COMPLETE, so it is not used here.
        require(session.authProvider == "platform_native_account" &&
            session.authStage == NativeAuthStage.PASSWORD_SETUP &&
            session.sessionClass == "mobile" &&
            session.sessionToken.isNotBlank()) {
            "Pelvania password setup requires a native Account session"
        }
        // Reuses the stored setup key when it matches this account, session and endpoint.
        // Otherwise a new key is stored before the POST, so a retry after a crash sends the same
        // key.
        val pendingSetup = pendingPasswordSetupFor(session)
        // endpoint_id in the body comes from the provider, while the stored record above uses the
        // session's endpoint id.
        val responseBody = executeContractPost(
            path = "v2/pelvania/auth/password/setup",
            body = """{"password":${quoteJsonString(requirePelvaniaPassword(password))},"endpoint_id":${quoteJsonString(endpointId())}}""",
            token = requireNonBlank(session.sessionToken, "sessionToken"),
            idempotencyKey = pendingSetup.idempotencyKey,
        )
        // The stored setup record is cleared only once the returned session passes the binding
        // checks; on failure it stays for the retry.
        requireCurrentMobileSession(mapMobileAccountSession(responseBody), "Pelvania password setup").also {
            clearPendingPasswordSetup(pendingSetup)
        }
    }

    suspend fun refreshSession(session: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot {
        // Every call throws the expired-session exception and makes no network call, so callers
        // must send the user back to sign-in.
        throw NativeAuthSessionExpiredException("登录状态已失效，请重新登录。")
    }

    suspend fun revokeSession(session: NativeAuthSessionSnapshot) {
        accountCall {
            // Logout accepts a session that is either still in password setup or complete.
            requireMobileSession(session, "Pelvania session logout")
            val idempotencyKey = idempotencyKeyProvider().trim()
                .takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException(
                "Pelvania session logout idempotency key is required")
            val response = executeContractPost(
                path = "v2/pelvania/auth/logout",
                body = """{"scope":"current_session"}""",
                token = requireNonBlank(session.sessionToken, "sessionToken"),
                idempotencyKey = idempotencyKey,
            )
            val result = SimpleJsonObject.parse(response)
            // The response must confirm revoked=true and echo the current_session scope. A failed
            // require throws an IllegalArgumentException, which accountCall passes on unchanged.
            require(result.requiredBoolean("revoked")) {
                "Pelvania session logout response must confirm revocation"
            }
            require(result.requiredString("scope") == "current_session") {
                "Pelvania session logout response scope must be current_session"
            }
            val revokedSessions = result.requiredLong("sessions_revoked")
            // The count must lie in 0..2 inclusive. For example, 0 (already gone) passes, and 3
            // fails.
            require(revokedSessions in 0L..2L) {
                "Pelvania session logout response sessions_revoked must be between 0 and 2"
            }
            Unit
        }
    }

    suspend fun updateAccountProfile(
        session: NativeAuthSessionSnapshot,
        gender: String?,
        birthDate: String?,
    ): NativeAuthSessionSnapshot {
        // Every call throws; profile writes do not go through this client.
        throw UnsupportedOperationException(
            "Pelvania profile fields must be written through the Pelvania product profile BFF."
        )
    }

    suspend fun updateAccountGender(
        session: NativeAuthSessionSnapshot,
        gender: String,
    ): NativeAuthSessionSnapshot {
        throw UnsupportedOperationException(
            "Pelvania profile fields must be written through the Pelvania product profile BFF."
        )
    }

    suspend fun getAccountProfile(
        session: NativeAuthSessionSnapshot,
    ): NativeAccountProfile = accountCall<Nothing> {
        throw unsupportedPhaseOneOperation("account profile")
    }

    suspend fun requestAccountDeletion(session: NativeAuthSessionSnapshot) {
        accountCall {
            requireCompleteMobileSession(session, "Pelvania account deletion")
            // Deletion also needs a session whose first assurance factor is "password"; an
            // OTP-only session fails here.
            require(session.assuranceFirstFactor == "password") {
                "Pelvania account deletion requires a fresh password-authenticated session"
            }
            val idempotencyKey = idempotencyKeyProvider().trim()
                .takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException(
                "Pelvania account deletion idempotency key is required")
            // A new lifecycle client is built on each call from the current platform config, with
            // no app attestation.
            val lifecycleClient = PelvaniaAccountLifecycleClient(
                currentPlatformConfig(),
                httpClient,
                PlatformAppAttestationProvider.NONE,
            )
            val response = lifecycleClient.requestDeletion(
                requireNonBlank(session.sessionToken, "sessionToken"),
                idempotencyKey,
            )
            // The deleted account must be the session's account. A mismatch throws after the
            // server has already answered.
            require(response.accountId() == session.accountId) {
                "Pelvania account deletion response account does not match this session"
            }
            Unit
        }
    }

    // Public entry to the registry-based policy list. accountCall runs it on the IO dispatcher and
    // maps SDK failures.
    suspend fun requiredAccountConsentPolicies(): List<NativeAccountConsentPolicy> =
        accountCall { loadRequiredAccountConsentPolicies() }

    // Maps an Account session response against the configured Account base URL and the session held now.
    private fun mapMobileAccountSession(responseBody: String): NativeAuthSessionSnapshot =
        responseBody.toNativeSession(
            baseUrl = runtimeConfigProvider().platformAccountBaseUrl,
            fallbackPhoneNumber = "",
            currentSession = currentSessionReader(),
        )

    // The OTP attempt is the only sign-in state this client keeps in memory.
    private fun clearInMemoryNativeAuthSession() {
        pendingOtpAttempt = null
    }

    private fun requireCompleteMobileSession(
        session: NativeAuthSessionSnapshot,
        operation: String,
    ) {
        // The general mobile-session checks run first, so a wrong provider or binding is reported
        // before an incomplete stage.
        requireMobileSession(session, operation)
        require(session.authStage == NativeAuthStage.COMPLETE) {
            "$operation requires a completed Account session"
        }
    }

    private fun requireMobileSession(session: NativeAuthSessionSnapshot, operation: String) {
        require(session.authProvider == "platform_native_account") { "$operation requires a native Account session" }
        require(session.authStage == NativeAuthStage.PASSWORD_SETUP ||
            session.authStage == NativeAuthStage.COMPLETE) {
            "$operation requires an active Account session"
        }
        require(session.sessionClass == "mobile") { "$operation requires a mobile Account session" }
        // Compared against the provider values after they are checked, so an invalid provider id
        // throws its own error instead of a mismatch.
        require(session.endpointId == endpointId()) { "$operation endpoint does not match this installation" }
        require(session.installationId == installationId()) { "$operation installation does not match this app" }
    }

    // The password is returned untrimmed. It needs 8..32 UTF-16 chars, an ASCII letter and an
    // ASCII digit, and no control characters (codes 0–31 and 127). Its lowercased form must not be
    // in PELVANIA_WEAK_PASSWORDS. "abcdefg1" meets every rule except possibly the weak list;
    // "12345678" fails for lack of a letter.
    private fun requirePelvaniaPassword(password: String): String =
        password.takeIf { value ->
            value.length in 8..32 &&
            value.any { it in 'A'..'Z' || it in 'a'..'z' } &&
            value.any { it in '0'..'9' } &&
            value.none { it.code < 32 || it.code == 127 } &&
            value.lowercase() !in PELVANIA_WEAK_PASSWORDS
        } ?: throw IllegalArgumentException(
            "Pelvania password must be 8 to 32 characters and contain a letter and a digit")

    // Puts the token before the key in the parameter list and forwards to contractPost; both
    // default to null for calls without auth or a key.
    private fun executeContractPost(
        path: String,
        body: String,
        token: String? = null,
        idempotencyKey: String? = null,
    ): String = contractPost(path, body, idempotencyKey, token)

    private fun contractPost(
        path: String,
        body: String,
        idempotencyKey: String? = null,
        token: String? = null,
    ): String {
        val config = currentPlatformConfig()
        // Authorization and Idempotency-Key are added only when the trimmed value is non-empty.
        // With Map.plus, these entries replace any same-named header from the defaults.
        val headers = PlatformRequestHeaders.json(config) + buildMap {
            token?.trim()?.takeIf { it.isNotEmpty() }?.let { put("Authorization", "Bearer $it") }
            idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }?.let { put("Idempotency-Key", it) }
        }
        // The relative path is resolved against the Account base of the current config. A
        // PlatformSdkException from execute leaves this method, and accountCall turns it into
        // NativeAuthApiException.
        val response = httpClient.execute(
            PlatformRequest(
                "POST",
                config.resolveAccountPath(path),
                headers,
                body,
            ),
        )
        // Any status outside 200..299 becomes NativeAuthApiException, carrying the status and the
        // raw body for the caller.
        if (response.statusCode() !in 200..299) {
            throw NativeAuthApiException(
                statusCode = response.statusCode(),
                message = "Pelvania Account request failed (${response.statusCode()})",
                rawJson = response.body(),
            )
        }
        return response.body()
    }

    // Every value goes through quoteJsonString, so phones and purposes are escaped rather than
    // spliced into the JSON raw.
    private fun otpSendBody(
        phone: String,
        purpose: String,
        policies: List<NativeAccountConsentPolicy>,
    ): String = """{"phone":${quoteJsonString(phone)},"purpose":${quoteJsonString(purpose)},"endpoint_context":${endpointContextJson()},"accepted_consents":${acceptedConsentsJson(policies)}}"""

    private fun passwordResetOtpSendBody(phone: String): String =
        """{"phone":${quoteJsonString(phone)},"endpoint_context":${endpointContextJson()}}"""

    // The checks run while the string is built, so an invalid field throws before any request is
    // made.
    private fun otpVerifyBody(phone: String, challengeId: String, code: String): String =
        """{"phone":${quoteJsonString(requireE164Phone(phone))},"challenge_id":${quoteJsonString(
            requireBoundContractIdentifier(challengeId, "challengeId", 16),
        )},"code":${quoteJsonString(requireOtpCode(code))},"purpose":"login_register","endpoint_context":${endpointContextJson()}}"""

    private fun passwordLoginBody(
        phone: String,
        password: String,
        policies: List<NativeAccountConsentPolicy>,
    ): String = """{"phone":${quoteJsonString(phone)},"password":${quoteJsonString(
        password,
    )},"endpoint_context":${endpointContextJson()},"accepted_consents":${acceptedConsentsJson(
        policies,
    )}}"""

    private fun passwordResetBody(
        phone: String,
        challengeId: String,
        code: String,
        password: String,
    ): String = """{"phone":${quoteJsonString(requireE164Phone(phone))},"challenge_id":${quoteJsonString(
        requireBoundContractIdentifier(challengeId, "challengeId", 16),
    )},"code":${quoteJsonString(requireOtpCode(code))},"new_password":${quoteJsonString(
        requirePelvaniaPassword(password),
    )},"endpoint_context":${endpointContextJson()}}"""

    // Identity, product, app, platform and session-class fields are fixed literals. Only
    // endpoint_id and installation_id vary, and both are checked again on each call.
    private fun endpointContextJson(): String =
        """{"identity_domain":"pelvania","product_id":"pelvania","app_id":"pelvania-android","platform":"android","endpoint_type":"mobile_app","session_class":"mobile","endpoint_id":${quoteJsonString(
            endpointId(),
        )},"installation_id":${quoteJsonString(installationId())}}"""

    // An empty list gives "[]". Every entry is sent with decision "accepted", and its hash is
    // lowercased so the case matches what the server receives.
    private fun acceptedConsentsJson(
        policies: List<NativeAccountConsentPolicy>,
    ): String = policies.joinToString(prefix = "[", postfix = "]") { policy ->
        """{"product_id":${quoteJsonString(
            policy.productId,
        )},"scope":${quoteJsonString(policy.scope)},"consent_code":${quoteJsonString(
            policy.consentCode,
        )},"policy_version":${quoteJsonString(policy.policyVersion)},"policy_body_sha256":${quoteJsonString(
            policy.policyBodySha256.lowercase(),
        )},"decision":"accepted"}"""
    }

    // simpleJsonString gives the quoted, escaped JSON form of the value.
    private fun quoteJsonString(value: String): String = value.simpleJsonString()

    private fun parseOtpChallenge(
        body: String,
        phone: String,
        purpose: String,
    ): NativeOtpChallenge {
        val json = SimpleJsonObject.parse(body)
        // The server must echo the expected purpose, so a challenge meant for another flow is
        // rejected.
        require(json.requiredString("purpose") == purpose) { "Pelvania OTP response purpose does not match request" }
        val expiresIn = json.requiredInt("expires_in")
        // expires_in must be 1..900 seconds and retry_after 0..900. Zero expiry fails, while zero
        // retry means the user may resend at once.
        require(expiresIn in 1..900) { "Pelvania OTP expires_in is invalid" }
        val retryAfter = json.requiredInt("retry_after")
        require(retryAfter in 0..900) { "Pelvania OTP retry_after is invalid" }
        // expiresAt is computed from the local clock. For example, now plus expires_in of 300
        // gives an instant 300 s later, rendered with Instant.toString.
        return NativeOtpChallenge(
            challengeId = requireBoundContractIdentifier(
                json.requiredString("challenge_id"),
                "challenge_id",
                16,
            ),
            purpose = purpose,
            phoneNumberMasked = maskPhoneForChallenge(phone),
            expiresAt = clock().plusSeconds(expiresIn.toLong()).toString(),
            retryAfterSeconds = retryAfter,
            deliveryChannel = "sms",
            deliveryProvider = "account-pelvania-native-auth-v3",
        )
    }

    // The id is read from the provider again each time; it must be non-blank and at most 160
    // characters after trimming.
    private fun endpointId(): String =
        requireBoundContractIdentifier(endpointIdProvider(), "endpointId")

    private fun installationId(): String =
        requireBoundContractIdentifier(installationIdProvider(), "installationId")

    // Checks a session returned by the server. The app id must also be "pelvania-android", and the
    // session must be bound to this endpoint and installation.
    private fun requireCurrentMobileSession(
        session: NativeAuthSessionSnapshot,
        operation: String,
    ): NativeAuthSessionSnapshot {
        if (
            session.authProvider != "platform_native_account" ||
            session.appId != "pelvania-android" ||
            session.sessionClass != "mobile"
        ) {
            throw invalidNativeResponse("$operation returned an invalid Pelvania mobile session binding")
        }
        // Both ids are compared with the checked provider values, so a session issued to another
        // installation is rejected as an invalid response.
        if (session.endpointId != endpointId() || session.installationId != installationId()) {
            throw invalidNativeResponse("$operation returned a session bound to another installation")
        }
        return session
    }

    // Built again on each call from the current runtime config and installation id, never cached.
    private fun currentPlatformConfig(): PlatformSdkConfig =
        PelvaniaProductPlatformConfig.build(
            runtimeConfigProvider(),
            installationId(),
        )

    // The registry is fetched on every call. Its token supplier reads the current session at
    // request time.
    private fun loadRequiredAccountConsentPolicies(): List<NativeAccountConsentPolicy> {
        val registry = PelvaniaAccountConsentClient(
            currentPlatformConfig(),
            httpClient,
            { currentSessionReader()?.sessionToken ?: "" },
        ).registry()
        // A null result (404) means no documents are available, and each policy then gets its
        // title and body from consentPolicyBodyProvider.
        val documents = loadAccountConsentPolicyDocuments()
        val now = clock()
        // Exactly two policies are returned, always the user agreement first and the privacy
        // policy second, each the latest one in effect at this moment.
        return listOf(
            registry.requireLatestPolicy("legal", "user_agreement", now)
                .toNativePolicy(documents, consentPolicyBodyProvider),
            registry.requireLatestPolicy("privacy", "privacy_policy", now)
                .toNativePolicy(documents, consentPolicyBodyProvider),
        )
    }

    private fun loadAccountConsentPolicyDocuments(): List<NativeAccountConsentPolicy>? {
        val config = currentPlatformConfig()
        val response = httpClient.execute(
            PlatformRequest(
                "GET",
                config.resolveAccountPath("v2/pelvania/consents/policy-documents"),
                PlatformRequestHeaders.json(config),
                "",
            ),
        )
        // 404 is the only non-2xx status treated as "no documents"; every other failure throws.
        if (response.statusCode() == 404) return null
        if (response.statusCode() !in 200..299) {
            throw NativeAuthApiException(
                statusCode = response.statusCode(),
                message = "Pelvania Account policy document request failed (${response.statusCode()})",
                rawJson = response.body(),
            )
        }
        return try {
            // The top level must hold exactly the "items" key, so extra fields fail as well as
            // missing ones.
            require(SimpleJsonObject.parse(response.body()).keys() == setOf("items")) {
                "Pelvania policy document response has unexpected fields"
            }
            PlatformJson.objectArray(response.body(), "items").map { parseAccountConsentPolicyDocument(it) }
                .also { documents ->
                    require(documents.size == 2 && documents.map {
                        "${it.scope}:${it.consentCode}"
                    }.toSet() == setOf(
                        "legal:user_agreement",
                        "privacy:privacy_policy",
                    )) { "Pelvania policy documents must contain both required policies" }
                }
        } catch (failure: IllegalArgumentException) {
            // Only IllegalArgumentException is converted to an invalid-response error.
            // parsePolicyTimestamp signals a malformed effective_at with error(), which is an
            // IllegalStateException and passes through unchanged.
            throw invalidNativeResponse(
                failure.message ?: "invalid Pelvania policy document response",
            )
        }
    }

    private fun parseAccountConsentPolicyDocument(body: String): NativeAccountConsentPolicy {
        val json = SimpleJsonObject.parse(body)
        // The key set must match exactly, so a document with a missing or extra field is rejected
        // before any value is read.
        require(
            json.keys() == setOf(
                "product_id",
                "scope",
                "consent_code",
                "policy_version",
                "title",
                "policy_body",
                "policy_body_sha256",
                "effective_at",
                "required",
            ),
        ) { "Pelvania policy document has missing or unexpected fields" }
        return NativeAccountConsentPolicy(
            productId = json.requiredString("product_id"),
            scope = json.requiredString("scope"),
            consentCode = json.requiredString("consent_code"),
            policyVersion = json.requiredString("policy_version"),
            title = json.requiredString("title"),
            policyBody = json.requiredString("policy_body"),
            policyBodySha256 = json.requiredString("policy_body_sha256"),
            effectiveAt = json.requiredString("effective_at"),
            required = json.requiredBoolean("required"),
        ).also {
            require(it.productId == "pelvania") { "Pelvania policy product_id is invalid" }
            require((it.scope == "legal" && it.consentCode == "user_agreement") ||
                (it.scope == "privacy" && it.consentCode == "privacy_policy")) {
                "Pelvania policy scope and consent_code are invalid"
            }
            // Length limits are on UTF-16 characters: version up to 80, title up to 200, body up
            // to 100000.
            require(it.policyVersion.length <= 80) {
                "Pelvania policy_version is invalid"
            }
            require(it.title.length <= 200) { "Pelvania policy title is invalid" }
            require(it.policyBody.length <= 100_000) {
                "Pelvania policy_body is invalid"
            }
            require(it.required) { "Pelvania policy must be required" }
            // Called only for its check: a blank or unparsable effective_at throws, and the parsed
            // instant is dropped.
            parsePolicyTimestamp(it.effectiveAt)
            // hasVerifiedBody must hold; a failure is reported as a body/hash mismatch.
            require(it.hasVerifiedBody()) {
                "Pelvania policy_body_sha256 does not match policy_body"
            }
        }
    }

    private fun requireAcceptedConsentPolicies(
        acceptedConsentPolicies: List<NativeAccountConsentPolicy>,
    ): List<NativeAccountConsentPolicy> {
        // Size 2 together with both `any` checks means exactly one user agreement and one privacy
        // policy, so duplicates fail. Both must be for the "pelvania" product and marked required.
        require(
            acceptedConsentPolicies.size == 2 &&
                acceptedConsentPolicies.all { it.productId == "pelvania" && it.required } &&
                acceptedConsentPolicies.any { it.scope == "legal" && it.consentCode == "user_agreement" } &&
                acceptedConsentPolicies.any { it.scope == "privacy" && it.consentCode == "privacy_policy" },
        ) { "Pelvania login requires the displayed current Account consent policies" }
        // Runs after the shape check, so a wrong set of policies is reported before a body
        // failure.
        require(acceptedConsentPolicies.all { it.hasVerifiedBody() }) {
            "Pelvania login requires verified Account consent policy bodies"
        }
        return acceptedConsentPolicies
    }

    private fun requireConsentSnapshotIsCurrent(
        acceptedPolicies: List<NativeAccountConsentPolicy>,
        currentPolicies: List<NativeAccountConsentPolicy>,
    ) {
        // Both snapshots are compared pairwise in a stable scope/consent order.
        if (acceptedPolicies.size != currentPolicies.size ||
            acceptedPolicies.sortedWith(
                compareBy<NativeAccountConsentPolicy> { it.scope }.thenBy { it.consentCode },
            ).zip(
                currentPolicies.sortedWith(
                    compareBy<NativeAccountConsentPolicy> { it.scope }.thenBy { it.consentCode },
                ),
            ).any { (accepted, current) ->
                !accepted.matchesRegistryMetadata(current)
            }
        ) throw NativeAuthConsentReconfirmationRequiredException()
    }

    private fun pendingOtpAttemptFor(
        phoneNumber: String,
        purpose: String,
        consentFingerprint: String,
    ): PendingOtpAttempt {
        // First lock: try the cached attempt, then the stored ones. A stored match is also cached,
        // so later calls skip the store.
        synchronized(this) {
            (pendingOtpAttempt
                ?.takeIf {
                    it.phoneNumber == phoneNumber &&
                        it.purpose == purpose &&
                        it.consentFingerprint == consentFingerprint
                }
                ?: pendingOtpAttemptStore.readPendingOtpAttempts()
                    .firstNotNullOfOrNull { record ->
                        record.toPendingOtpAttempt().takeIf {
                            it.phoneNumber == phoneNumber &&
                                it.purpose == purpose &&
                                it.consentFingerprint == consentFingerprint
                        }
                    }?.also { stored -> pendingOtpAttempt = stored })
                ?.let { return it }
        }
        // The candidate key is drawn outside the lock, so a slow provider does not block other
        // callers. A trimmed-blank key throws here.
        val candidate = PendingOtpAttempt(
            phoneNumber = phoneNumber,
            purpose = purpose,
            consentFingerprint = consentFingerprint,
            idempotencyKey = idempotencyKeyProvider().trim()
                .takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException(
                "Pelvania OTP idempotency key is required"
            ),
        )
        // Second lock: another caller may have installed a matching attempt since the first check.
        // That one wins, so both send the same key; otherwise the candidate is cached and saved.
        return synchronized(this) {
            pendingOtpAttempt?.takeIf {
                it.phoneNumber == phoneNumber &&
                    it.purpose == purpose &&
                    it.consentFingerprint == consentFingerprint
            } ?: candidate.also {
                pendingOtpAttempt = it
                pendingOtpAttemptStore.savePendingOtpAttempt(it.toRecord())
            }
        }
    }

    private fun clearPendingOtpAttempt(attempt: PendingOtpAttempt) {
        synchronized(this) {
            // Data-class equality compares all four fields, so the cache is cleared only when it
            // still holds this attempt. The store is told to clear this record either way.
            if (pendingOtpAttempt == attempt) pendingOtpAttempt = null
            pendingOtpAttemptStore.clearPendingOtpAttempt(attempt.toRecord())
        }
    }

    // Drops the cached attempt and every stored one, so the next send draws a new key.
    internal fun cancelPendingOtpAttempt() {
        synchronized(this) {
            pendingOtpAttempt = null
            pendingOtpAttemptStore.clearPendingOtpAttempt()
        }
    }

    // Field-for-field copy, so a record and an attempt convert back and forth without loss.
    private fun PendingOtpAttempt.toRecord(): SecurePlatformTokenStore.PendingOtpAttemptRecord =
        SecurePlatformTokenStore.PendingOtpAttemptRecord(
            phoneNumber = phoneNumber,
            purpose = purpose,
            consentFingerprint = consentFingerprint,
            idempotencyKey = idempotencyKey,
        )

    private fun SecurePlatformTokenStore.PendingOtpAttemptRecord.toPendingOtpAttempt():
        PendingOtpAttempt = PendingOtpAttempt(
        phoneNumber = phoneNumber,
        purpose = purpose,
        consentFingerprint = consentFingerprint,
        idempotencyKey = idempotencyKey,
    )

    private fun pendingPasswordSetupFor(
        session: NativeAuthSessionSnapshot,
    ): PendingPasswordSetup {
        // A stored setup is reused only when account, session and endpoint all match this session;
        // the installation is not compared.
        val stored = pendingOtpAttemptStore.readPendingPasswordSetup()?.let {
            PendingPasswordSetup(it.accountId, it.sessionId, it.endpointId, it.idempotencyKey)
        }?.takeIf {
            it.accountId == session.accountId &&
                it.sessionId == session.sessionId &&
                it.endpointId == session.endpointId
        }
        if (stored != null) return stored
        // A new setup needs a non-blank session id, an endpoint id of 1..160 characters and a
        // non-blank key. It is saved before it is returned.
        return PendingPasswordSetup(
            accountId = session.accountId,
            sessionId = requireNonBlank(session.sessionId, "sessionId"),
            endpointId = requireBoundContractIdentifier(session.endpointId, "endpointId"),
            idempotencyKey = idempotencyKeyProvider().trim().takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException(
                    "Pelvania password setup idempotency key is required"),
        ).also {
            pendingOtpAttemptStore.savePendingPasswordSetup(
                SecurePlatformTokenStore.PendingPasswordSetupRecord(
                    accountId = it.accountId,
                    sessionId = it.sessionId,
                    endpointId = it.endpointId,
                    idempotencyKey = it.idempotencyKey,
                ),
            )
        }
    }

    // Clears by a record rebuilt from the setup, so the store gets the same four values it saved.
    private fun clearPendingPasswordSetup(setup: PendingPasswordSetup) {
        pendingOtpAttemptStore.clearPendingPasswordSetup(
            SecurePlatformTokenStore.PendingPasswordSetupRecord(
                accountId = setup.accountId,
                sessionId = setup.sessionId,
                endpointId = setup.endpointId,
                idempotencyKey = setup.idempotencyKey,
            ),
        )
    }

    // Equality over all four fields is what clearPendingOtpAttempt relies on to tell the cached
    // attempt from another one.
    private data class PendingOtpAttempt(
        val phoneNumber: String,
        val purpose: String,
        val consentFingerprint: String,
        val idempotencyKey: String,
    )

    private data class PendingPasswordSetup(
        val accountId: String,
        val sessionId: String,
        val endpointId: String,
        val idempotencyKey: String,
    )
}

/**
 * Upper length bound for requireBoundContractIdentifier; minimums are passed per call, 16 for
 * challenge ids.
 */
private const val CONTRACT_MAX_BOUND_IDENTIFIER_LENGTH = 160
private const val CONTRACT_MIN_CHALLENGE_ID_LENGTH = 16
private const val PELVANIA_ANDROID_APP_ID = "pelvania-android"
private const val PELVANIA_IDENTITY_DOMAIN = "pelvania"
private const val PELVANIA_MOBILE_SESSION_CLASS = "mobile"
private const val PELVANIA_PRODUCT_ID = "pelvania"
private const val PLATFORM_NATIVE_AUTH_PROVIDER_LABEL = "account-pelvania-native-auth-v3"
private const val PRIVACY_POLICY_CONSENT_CODE = "privacy_policy"
private const val USER_AGREEMENT_CONSENT_CODE = "user_agreement"
private const val PRIVACY_POLICY_SCOPE = "privacy"
private const val USER_AGREEMENT_SCOPE = "legal"

private val OTP_RETRYABLE_HTTP_STATUS_CODES = setOf(408, 425, 429)
/**
 * Compared with the lowercased password, so "Password1" and "PASSWORD1" are both rejected as
 * "password1".
 */
private val PELVANIA_WEAK_PASSWORDS = setOf(
    "password1",
    "password123",
    "12345678a",
    "qwerty123",
    "abc123456",
    "11111111a"
)

// Policies are joined with the unit separator, their fields with the record separator.
private fun otpConsentFingerprint(endpointId: String, policies: List<NativeAccountConsentPolicy>): String =
    endpointId + "\u001D" + policies.consentMetadataFingerprint()

/**
 * Sorting by scope, then consent code, makes the result independent of input order: [privacy,
 * legal] and [legal, privacy] give the same string. The hash is lowercased with Locale.ROOT, so a
 * case change alone does not start a new attempt.
 */
private fun List<NativeAccountConsentPolicy>.consentMetadataFingerprint(): String {
    return sortedWith(compareBy<NativeAccountConsentPolicy> { item -> item.scope }
        .thenBy { item -> item.consentCode })
        .joinToString(separator = "\u001F") { item ->
            listOf(
                item.productId,
                item.scope,
                item.consentCode,
                item.policyVersion,
                item.policyBodySha256.lowercase(Locale.ROOT),
                item.effectiveAt,
                item.required.toString()
            ).joinToString(separator = "\u001E")
        }
}

private fun List<PelvaniaConsentRegistryItem>.requireLatestPolicy(
    scope: String,
    consentCode: String,
    now: Instant
): PelvaniaConsentRegistryItem {
    // Only required Pelvania items already in effect at now qualify. && short-circuits, so
    // timestamps are parsed only for items whose other fields match. A malformed one throws rather
    // than being skipped.
    val latest = asSequence()
        .filter { item ->
            item.productId() == PELVANIA_PRODUCT_ID &&
                item.required() &&
                item.scope() == scope &&
                item.consentCode() == consentCode &&
                !parsePolicyTimestamp(item.effectiveAt()).isAfter(now)
        }
        .maxWithOrNull(
            compareBy<PelvaniaConsentRegistryItem> { item -> parsePolicyTimestamp(item.effectiveAt()) }
                .thenBy { item -> item.policyVersion() }
        )
    // Ties on effective_at are broken by comparing policyVersion as text, so "10" sorts before
    // "9". No match raises IllegalStateException through error().
    return latest
        ?: error("Missing release-ready Pelvania account consent policy: $scope/$consentCode")
}

private fun PelvaniaConsentRegistryItem.toNativePolicy(
    policyDocuments: List<NativeAccountConsentPolicy>?,
    consentPolicyBodyProvider: PelvaniaConsentPolicyBodyProvider
): NativeAccountConsentPolicy {
    // The base policy holds only registry metadata; title and body are added below when a source
    // supplies them.
    val router = NativeAccountConsentPolicy(
        productId = productId(),
        scope = scope(),
        consentCode = consentCode(),
        policyVersion = policyVersion(),
        effectiveAt = effectiveAt(),
        required = required(),
        policyBodySha256 = policyBodySha256()
    )
    // When documents are present they must include one that matches the registry metadata;
    // otherwise this throws and the body provider is not consulted.
    if (policyDocuments != null) {
        val document = policyDocuments.firstOrNull { item -> item.matchesRegistryMetadata(router) }
            ?: error(
                "Account policy document does not match Registry metadata: " +
                    "${scope()}/${consentCode()}"
            )
        return router.copy(
            title = document.title,
            policyBody = document.policyBody
        )
    }
    // The provider is used only without documents. A null result returns the metadata-only policy,
    // leaving title and body at their defaults.
    val resolved = consentPolicyBodyProvider.resolve(router) ?: return router
    return router.copy(
        title = resolved.title,
        policyBody = resolved.body
    )
}

// Rebuilds the native Account response into the canonical shape understood by the session parser.
private fun String.toNativeSession(
    baseUrl: String,
    fallbackPhoneNumber: String,
    currentSession: NativeAuthSessionSnapshot?
): NativeAuthSessionSnapshot {
    return try {
        val response = SimpleJsonObject.parse(this)
        val session = response.obj("session") ?: throw invalidNativeResponse("session is missing")
        // Refresh and access token fields are rejected in both casings, at the top level and
        // inside session, so only session_token carries the credential.
        require(!response.has("refreshToken") && !response.has("refresh_token") &&
            !session.has("refreshToken") && !session.has("refresh_token")) {
            "Pelvania native Account sessions must not contain a refresh token"
        }
        require(!response.has("accessToken") && !response.has("access_token") &&
            !session.has("accessToken") && !session.has("access_token")) {
            "Pelvania native Account sessions must not contain an access token alias"
        }
        // Only the two Account stages are passed on; any other value is an invalid response.
        val stage = when (val authStage = response.requiredString("account_auth_stage")) {
            "password_setup_required",
            "account_complete" -> authStage
            else -> throw invalidNativeResponse("account_auth_stage is unsupported")
        }
        // Only the listed fields are copied, and unknown fields are dropped. A missing assurance
        // object gives empty level and first_factor strings rather than an error.
        val canonicalResponse = simpleJsonObject(
            "account_id" to simpleJsonString(response.requiredString("account_id")),
            "identity_domain" to simpleJsonString(response.requiredString("identity_domain")),
            "product_id" to simpleJsonString(response.requiredString("product_id")),
            "account_lifecycle_status" to simpleJsonString(
                response.requiredString("account_lifecycle_status")
            ),
            "registration_status" to simpleJsonString(response.requiredString("registration_status")),
            "account_auth_stage" to simpleJsonString(stage),
            "session" to simpleJsonObject(
                "session_token" to simpleJsonString(session.requiredString("session_token")),
                "session_id" to simpleJsonString(session.requiredString("session_id")),
                "token_type" to simpleJsonString(session.requiredString("token_type")),
                "expires_in" to session.requiredInt("expires_in").toString(),
                "expires_at" to simpleJsonString(session.requiredString("expires_at")),
                "identity_domain" to simpleJsonString(session.requiredString("identity_domain")),
                "product_id" to simpleJsonString(session.requiredString("product_id")),
                "app_id" to simpleJsonString(session.requiredString("app_id")),
                "session_class" to simpleJsonString(session.requiredString("session_class")),
                "endpoint_id" to simpleJsonString(session.requiredString("endpoint_id")),
                "installation_id" to simpleJsonString(session.requiredString("installation_id")),
                "access_mode" to simpleJsonString(session.requiredString("access_mode")),
                "assurance" to simpleJsonObject(
                    "level" to simpleJsonString(session.obj("assurance")?.requiredString("level").orEmpty()),
                    "first_factor" to simpleJsonString(
                        session.obj("assurance")?.requiredString("first_factor").orEmpty()
                    )
                ),
                "same_class_session_replaced" to simpleJsonBoolean(
                    session.boolean("same_class_session_replaced")
                )
            )
        )
        // The canonical JSON goes to the shared parser together with the base URL and current
        // session. What it does with them is decided there.
        NativeAuthResponseParser().parseVerifiedSession(
            rawJson = canonicalResponse,
            baseUrl = baseUrl,
            fallbackPhoneNumber = fallbackPhoneNumber,
            currentSession = currentSession
        )
    } catch (exception: NativeAuthApiException) {
        // NativeAuthApiException, including the invalid-response errors raised above, is rethrown
        // as is so its code is kept.
        throw exception
    } catch (exception: IllegalArgumentException) {
        // Other IllegalArgumentException failures while reading or building the session become an
        // invalid-response error carrying the same message.
        throw invalidNativeResponse(exception.message ?: "invalid native Account response")
    }
}

/**
 * Trims first. A blank value fails through require, and an unparsable one fails through error(),
 * so the two cases throw different exception types.
 */
private fun parsePolicyTimestamp(value: String): Instant {
    val timestamp = value.trim()
    require(timestamp.isNotEmpty()) {
        "Pelvania Account consent policy effective_at is required"
    }
    return runCatching { Instant.parse(timestamp) }.getOrElse {
        error("Pelvania Account consent policy effective_at is malformed: $timestamp")
    }
}

// Every login or sign-up alias maps to the combined login_register purpose.
private fun normalizeOtpPurpose(purpose: String): String {
    // Matching ignores case and surrounding spaces, so " Login " becomes "login_register"; any
    // other word throws.
    return when (purpose.trim().lowercase(Locale.ROOT)) {
        "login",
        "signup",
        "register",
        "login_register",
        "login_signup" -> "login_register"
        "password_reset" -> "password_reset"
        else -> throw IllegalArgumentException("Unsupported Pelvania OTP purpose: $purpose")
    }
}

private fun requireE164Phone(value: String): String {
    val phone = value.trim()
    // A plus sign, a first digit 1–9, then 7 to 14 more digits: 8 to 15 digits in all. "+12345678"
    // passes; a leading +0 or a space inside fails.
    require(Regex("^\\+[1-9][0-9]{7,14}$").matches(phone)) {
        "Pelvania phone must use E.164 format"
    }
    return phone
}

/**
 * Trimmed first; 4 to 8 ASCII digits only, so "12 34" and "123" fail.
 */
private fun requireOtpCode(value: String): String {
    val code = value.trim()
    require(Regex("^[0-9]{4,8}$").matches(code)) {
        "Pelvania OTP code is invalid"
    }
    return code
}

/**
 * Null, empty and whitespace-only values all fail. The value is returned trimmed.
 */
private fun requireNonBlank(value: String?, fieldName: String): String {
    return value?.trim()?.takeIf { item -> item.isNotEmpty() }
        ?: throw IllegalArgumentException("$fieldName is required")
}

private fun requireBoundContractIdentifier(
    value: String?,
    fieldName: String,
    minimumLength: Int = 1
): String {
    // The length is checked on the trimmed value, so surrounding spaces neither count toward the
    // limit nor reach the server.
    val identifier = requireNonBlank(value, fieldName)
    require(identifier.length in minimumLength..CONTRACT_MAX_BOUND_IDENTIFIER_LENGTH) {
        "$fieldName must be between $minimumLength and $CONTRACT_MAX_BOUND_IDENTIFIER_LENGTH characters"
    }
    return identifier
}

/**
 * Keeps the first 3 and last 4 characters. For example, "+12345678" becomes "+12****5678"; 7
 * characters or fewer are returned as is.
 */
private fun maskPhoneForChallenge(phoneNumber: String): String {
    val phone = phoneNumber.trim()
    return if (phone.length > 7) phone.take(3) + "****" + phone.takeLast(4) else phone
}

/**
 * Status 0 marks a failure found on the client in the response contents, not in an HTTP status;
 * the code lets callers tell it apart.
 */
private fun invalidNativeResponse(detail: String): NativeAuthApiException {
    return NativeAuthApiException(
        statusCode = 0,
        message = "Account auth response is invalid: $detail.",
        code = "INVALID_ACCOUNT_NATIVE_RESPONSE"
    )
}

/**
 * Only builds the exception; each caller throws it.
 */
private fun unsupportedPhaseOneOperation(name: String): UnsupportedOperationException {
    return UnsupportedOperationException(
        "Pelvania phase-one native auth does not expose $name in account.pelvania-native-auth.public@3"
    )
}

/**
 * Runs the blocking block on Dispatchers.IO. Only PlatformSdkException is translated, keeping its
 * status and code and using the code when there is no message; every other exception propagates
 * unchanged.
 */
private suspend fun <T> accountCall(
    block: () -> T
): T = withContext(Dispatchers.IO) {
    try {
        block()
    } catch (exception: PlatformSdkException) {
        throw NativeAuthApiException(
            statusCode = exception.statusCode(),
            message = exception.message ?: exception.code(),
            code = exception.code()
        )
    }
}
