/*
 * Manages the app's stored auth session and runs sign-in, registration, profile and revocation
 * calls around it. AuthSessionRepository receives its storage and network operations as function
 * parameters. The secondary constructor and fromApiClient wire these to a session store and an
 * optional platform client, while tests can pass plain lambdas. Flows persist their results
 * through the session saver and keep NativeOnboardingProcessSessionRegistry in step by remembering
 * or forgetting sessions. Network flows other than profile update, refresh and revocation are
 * wrapped by traceAuthFlow. Top-level helpers validate registration input, compare sessions for
 * revocation and map results to diagnostic fields.
 */
package com.pelvania.mobile.auth

import java.time.LocalDate
import java.util.concurrent.CancellationException

/**
 * True only for a 409 status whose message contains the mismatch phrase, ignoring case; a null
 * message is treated as empty and so never matches.
 */
private fun NativeAuthApiException.isEndpointAccountMismatch(): Boolean =
    statusCode == 409 && message.orEmpty().contains("endpoint account mismatch", ignoreCase = true)

/**
 * RequiresLogin becomes a single stage entry, and a Session is described by authFlowSessionFields.
 * Because resetPassword always returns RequiresLogin, its success event always carries the stage
 * entry.
 */
internal fun authFlowPasswordResetResultFields(result: NativePasswordResetResult): Map<String, String> =
    when (result) {
        NativePasswordResetResult.RequiresLogin -> mapOf("stage" to "requires_login")
        is NativePasswordResetResult.Session -> authFlowSessionFields(result.session)
    }

/**
 * Returns Nothing, so a call can be the body of any default lambda whatever its declared result
 * type; it always throws UnsupportedOperationException naming the method.
 */
internal fun unsupported(methodName: String): Nothing =
    throw UnsupportedOperationException("AuthSessionRepository missing dependency for $methodName")

/**
 * Two sessions are the same revoke target only if base URL, account, endpoint and both tokens are
 * all equal, so a copy whose tokens were refreshed after queuing no longer matches.
 */
private fun NativeAuthSessionSnapshot.matchesRevokeTarget(other: NativeAuthSessionSnapshot): Boolean =
    baseUrl == other.baseUrl &&
        accountId == other.accountId &&
        endpointId == other.endpointId &&
        accessToken == other.accessToken &&
        refreshToken == other.refreshToken

/**
 * Trims the input, and null or blank input returns null. Otherwise the trimmed text must exactly
 * match one of four lowercase values: " female " gives "female", while "Female" throws
 * IllegalArgumentException.
 */
internal fun normalizeRegistrationSex(sex: String?): String? {
    val normalized = sex?.trim().orEmpty()
    if (normalized.isEmpty()) {
        return null
    }
    require(normalized in setOf("male", "female", "other", "prefer_not_to_say")) {
        "Unsupported registration sex."
    }
    return normalized
}

/**
 * Throws IllegalArgumentException unless the trimmed text is a real ISO date from 1900-01-01 up to
 * today. Every failure gives the same message.
 */
internal fun requireRegistrationBirthDate(birthDate: String) {
    val value = birthDate.trim()
    // The regex checks only the shape: "2024-02-30" passes here and is then rejected by the parse
    // below.
    require(Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(value)) { "Invalid registration birth date." }
    // A parse failure becomes null instead of propagating, so it ends in the same require message
    // as the other checks.
    val parsed = runCatching { LocalDate.parse(value) }.getOrNull()
    require(parsed != null) { "Invalid registration birth date." }
    require(parsed >= LocalDate.of(1900, 1, 1)) { "Invalid registration birth date." }
    // Today itself is allowed; LocalDate.now() uses the device's default time zone.
    require(!parsed.isAfter(LocalDate.now())) { "Invalid registration birth date." }
}

/**
 * Keeps no mutable state of its own. Sessions are read and written only through the injected
 * functions and NativeOnboardingProcessSessionRegistry. By default it reads no session, saves
 * nothing, and makes network calls throw through unsupported, so a test supplies only what it
 * exercises. The internal properties are reachable from same-module extension functions, which
 * call them without tracing or retries.
 */
class AuthSessionRepository(
  private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
  internal val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
  private val newSessionSaver: (NativeAuthSessionSnapshot) -> Unit = sessionSaver,
  private val sessionClearer: () -> Unit = {},
  private val endpointIdResetter: (() -> Unit)? = null,
  private val pendingSessionRevokeReader: () -> NativeAuthSessionSnapshot? = { null },
  private val pendingSessionRevokeSaver: (NativeAuthSessionSnapshot) -> Unit = {},
  private val pendingSessionRevokeClearer: () -> Unit = {},
  private val sendOtpCall: suspend (phoneNumber: String, purpose: String) -> NativeOtpChallenge = { _, _ -> unsupported("sendOtp") },
  private val sendOtpWithConsentsCall: suspend (
    phoneNumber: String,
    purpose: String,
    acceptedConsentPolicies: List<NativeAccountConsentPolicy>,
  ) -> NativeOtpChallenge = { phoneNumber, purpose, _ -> sendOtpCall(phoneNumber, purpose) },
  private val requiredAccountConsentPoliciesCall: suspend () -> List<NativeAccountConsentPolicy> =
    { emptyList() },
  internal val verifyOtpCall: suspend (
    sessionId: String,
    phoneNumber: String,
    code: String,
  ) -> NativeAuthSessionSnapshot = { _, _, _ -> unsupported("verifyOtp") },
  private val passwordLoginCall: suspend (
    phoneNumber: String,
    password: String,
    currentSession: NativeAuthSessionSnapshot?,
  ) -> NativePasswordLoginResult = { _, _, _ -> unsupported("passwordLogin") },
  internal val passwordLoginWithConsentsCall: suspend (
    phoneNumber: String,
    password: String,
    currentSession: NativeAuthSessionSnapshot?,
    acceptedConsentPolicies: List<NativeAccountConsentPolicy>,
  ) -> NativePasswordLoginResult = { phoneNumber, password, currentSession, _ ->
    passwordLoginCall(phoneNumber, password, currentSession)
  },
  internal val verifyPasswordMfaCall: suspend (
    challengeId: String,
    phoneNumber: String,
    code: String,
    currentSession: NativeAuthSessionSnapshot?,
  ) -> NativeAuthSessionSnapshot = { _, _, _, _ -> unsupported("verifyPasswordMfa") },
  internal val resetPasswordCall: suspend (
    challengeId: String,
    phoneNumber: String,
    code: String,
    newPassword: String,
    currentSession: NativeAuthSessionSnapshot?,
  ) -> NativePasswordResetResult = { _, _, _, _, _ -> unsupported("resetPassword") },
  internal val setupPasswordCall: suspend (
    session: NativeAuthSessionSnapshot,
    password: String,
  ) -> NativeAuthSessionSnapshot = { _, _ -> unsupported("setupPassword") },
  private val updateAccountGenderCall: suspend (
    session: NativeAuthSessionSnapshot,
    gender: String,
  ) -> NativeAuthSessionSnapshot = { _, _ -> unsupported("updateAccountGender") },
  private val updateAccountProfileCall: suspend (
    session: NativeAuthSessionSnapshot,
    displayName: String,
    gender: String,
  ) -> NativeAuthSessionSnapshot = { session, _, gender -> updateAccountGenderCall(session, gender) },
  private val updatePelvaniaProductProfileCall: suspend (
    session: NativeAuthSessionSnapshot,
    nickname: String?,
    avatarUrl: String?,
    gender: String?,
    birthDate: String?,
  ) -> NativeAuthSessionSnapshot = { _, _, _, _, _ -> unsupported("updatePelvaniaProductProfile") },
  private val getPelvaniaProductProfileCall: suspend (
    session: NativeAuthSessionSnapshot,
  ) -> NativeAuthSessionSnapshot = { _ -> unsupported("getPelvaniaProductProfile") },
  private val refreshSessionCall: suspend (
    session: NativeAuthSessionSnapshot,
  ) -> NativeAuthSessionSnapshot = { _ -> unsupported("refreshSession") },
  private val getMeCall: suspend (
    session: NativeAuthSessionSnapshot,
  ) -> NativeAccountProfile = { _ -> unsupported("getMe") },
  private val revokeSessionCall: suspend (session: NativeAuthSessionSnapshot) -> Unit = {},
  private val diagnostics: AuthFlowDiagnostics = AuthFlowDiagnostics.NONE,
) {
  // Wires storage to a NativeAuthSessionStore and network calls to the platform client when one is
  // present. newSessionSaver is not passed, so it falls back to the same store save as
  // sessionSaver. Without a pending-revoke store, reading yields null and saving or clearing does
  // nothing. Without a client, consent policies are an empty list, revocation does nothing and the
  // other calls throw. The purpose "password_reset" routes OTP sending to sendPasswordResetOtp and
  // drops the consents. Product profile calls come from the two function parameters, and account
  // gender updates always throw.
  constructor(
    sessionStore: NativeAuthSessionStore,
    platformPelvaniaAuthClient: PlatformPelvaniaAuthClient? = null,
    pendingSessionRevokeStore: PendingSessionRevokeStore? = null,
    endpointIdStore: EndpointIdStore? = null,
    productProfileUpdateCall: suspend (
      session: NativeAuthSessionSnapshot,
      nickname: String?,
      avatarUrl: String?,
      gender: String?,
      birthDate: String?,
    ) -> NativeAuthSessionSnapshot = { _, _, _, _, _ -> unsupported("updatePelvaniaProductProfile") },
    productProfileGetCall: suspend (
      session: NativeAuthSessionSnapshot,
    ) -> NativeAuthSessionSnapshot = { _ -> unsupported("getPelvaniaProductProfile") },
    diagnostics: AuthFlowDiagnostics = AuthFlowDiagnostics.NONE,
  ) : this(
    currentSessionReader = { sessionStore.read() },
    sessionSaver = { session -> sessionStore.save(session) },
    sessionClearer = { sessionStore.clear() },
    endpointIdResetter = endpointIdStore?.let { store -> store::clear },
    pendingSessionRevokeReader = { pendingSessionRevokeStore?.read()?.session },
    pendingSessionRevokeSaver = { session -> pendingSessionRevokeStore?.save(session) },
    pendingSessionRevokeClearer = { pendingSessionRevokeStore?.clear() },
    sendOtpCall = if (platformPelvaniaAuthClient != null) {
      { phoneNumber, purpose -> platformPelvaniaAuthClient.sendOtp(phoneNumber, purpose) }
    } else {
      { _, _ -> unsupported("sendOtp") }
    },
    sendOtpWithConsentsCall = if (platformPelvaniaAuthClient != null) {
      { phoneNumber, purpose, acceptedConsentPolicies ->
        if (purpose == "password_reset") platformPelvaniaAuthClient.sendPasswordResetOtp(phoneNumber, purpose)
        else platformPelvaniaAuthClient.sendOtp(phoneNumber, purpose, acceptedConsentPolicies)
      }
    } else {
      { _, _, _ -> unsupported("sendOtp") }
    },
    requiredAccountConsentPoliciesCall = if (platformPelvaniaAuthClient != null) {
      platformPelvaniaAuthClient::requiredAccountConsentPolicies
    } else {
      { emptyList() }
    },
    verifyOtpCall = if (platformPelvaniaAuthClient != null) {
      platformPelvaniaAuthClient::verifyOtp
    } else {
      { _, _, _ -> unsupported("verifyOtp") }
    },
    passwordLoginCall = if (platformPelvaniaAuthClient != null) {
      { phoneNumber, password, currentSession ->
        platformPelvaniaAuthClient.login(phoneNumber, password, currentSession)
      }
    } else {
      { _, _, _ -> unsupported("passwordLogin") }
    },
    passwordLoginWithConsentsCall = if (platformPelvaniaAuthClient != null) {
      { phoneNumber, password, currentSession, acceptedConsentPolicies ->
        platformPelvaniaAuthClient.login(phoneNumber, password, currentSession, acceptedConsentPolicies)
      }
    } else {
      { _, _, _, _ -> unsupported("passwordLogin") }
    },
    verifyPasswordMfaCall = if (platformPelvaniaAuthClient != null) {
      platformPelvaniaAuthClient::verifyPasswordLoginMfa
    } else {
      { _, _, _, _ -> unsupported("verifyPasswordMfa") }
    },
    resetPasswordCall = { challengeId, phoneNumber, code, newPassword, currentSession ->
      platformPelvaniaAuthClient?.resetPassword(challengeId, phoneNumber, code, newPassword, currentSession)
        ?: unsupported("resetPassword")
    },
    setupPasswordCall = if (platformPelvaniaAuthClient != null) {
      platformPelvaniaAuthClient::setupPassword
    } else {
      { _, _ -> unsupported("setupPassword") }
    },
    updateAccountGenderCall = { _, _ -> unsupported("updateAccountGender") },
    updateAccountProfileCall = if (platformPelvaniaAuthClient != null) {
      platformPelvaniaAuthClient::updateAccountProfile
    } else {
      { _, _, _ -> unsupported("updateAccountProfile") }
    },
    updatePelvaniaProductProfileCall = productProfileUpdateCall,
    getPelvaniaProductProfileCall = productProfileGetCall,
    refreshSessionCall = if (platformPelvaniaAuthClient != null) {
      platformPelvaniaAuthClient::refreshSession
    } else {
      { _ -> unsupported("refreshSession") }
    },
    getMeCall = if (platformPelvaniaAuthClient != null) {
      platformPelvaniaAuthClient::getAccountProfile
    } else {
      { _ -> unsupported("getMe") }
    },
    revokeSessionCall = if (platformPelvaniaAuthClient != null) {
      // Without a client this no-op still counts as a successful revocation, so
      // flushQueuedSessionRevoke would clear the queue.
      platformPelvaniaAuthClient::revokeSession
    } else {
      {}
    },
    diagnostics = diagnostics,
  )

  // Returns the stored session only when its provider passes isPlatformAuthProvider.
  fun currentSession(): NativeAuthSessionSnapshot? {
    val storedSession = currentSessionReader() ?: return null
    return if (isPlatformAuthProvider(storedSession.authProvider)) {
      storedSession
    } else {
      // A stored session from any other provider is erased here, so even this read changes
      // storage. Every default parameter that calls currentSession() triggers this on each call.
      sessionClearer()
      null
    }
  }

  // The stored session is forgotten in the registry before the store is cleared, because
  // afterwards there is nothing left to read. The read may return null when nothing is stored.
  fun clearSession() {
    NativeOnboardingProcessSessionRegistry.forget(currentSessionReader())
    sessionClearer()
  }

  // Only records the session; nothing is sent until flushQueuedSessionRevoke runs.
  fun queueSessionRevoke(session: NativeAuthSessionSnapshot) {
    pendingSessionRevokeSaver(session)
  }

  // Returns true only when a queued and a stored session both exist and match under
  // matchesRevokeTarget, and only then clears the current session. The revoke queue itself is left
  // for flushQueuedSessionRevoke.
  fun clearSessionQueuedForRevoke(): Boolean {
    val queuedSession = pendingSessionRevokeReader() ?: return false
    val currentSession = currentSessionReader() ?: return false
    if (!currentSession.matchesRevokeTarget(queuedSession)) return false
    NativeOnboardingProcessSessionRegistry.forget(currentSession)
    sessionClearer()
    return true
  }

  // Traced as otp_send with no success fields; whether the consent list is used depends on the
  // injected call.
  suspend fun sendOtp(
    phoneNumber: String,
    purpose: String,
    acceptedConsentPolicies: List<NativeAccountConsentPolicy> = emptyList(),
  ): NativeOtpChallenge = traceAuthFlow("otp_send") {
    sendOtpWithConsentsCall(phoneNumber, purpose, acceptedConsentPolicies)
  }

  suspend fun requiredAccountConsentPolicies(): List<NativeAccountConsentPolicy> =
    traceAuthFlow("consent_registry") {
      requiredAccountConsentPoliciesCall()
    }

  // The verified session is remembered in the registry and saved with newSessionSaver exactly as
  // returned. Unlike password login, no product profile is fetched here.
  suspend fun verifyOtp(
    challengeId: String,
    phoneNumber: String,
    code: String,
  ): NativeAuthSessionSnapshot = traceAuthFlow(
    name = "otp_verify",
    successFields = ::authFlowSessionFields,
  ) {
    val verifiedSession =
      retryOnceAfterEndpointAccountMismatch {
        verifyOtpCall(challengeId, phoneNumber, code)
      }
    NativeOnboardingProcessSessionRegistry.remember(verifiedSession)
    newSessionSaver(verifiedSession)
    verifiedSession
  }

  // The currentSession default is evaluated per call. Only a Session result touches storage; any
  // other result is passed through untouched.
  suspend fun login(
    phoneNumber: String,
    password: String,
    currentSession: NativeAuthSessionSnapshot? = currentSession(),
    acceptedConsentPolicies: List<NativeAccountConsentPolicy> = emptyList(),
  ): NativePasswordLoginResult = traceAuthFlow(
    name = "password_login",
    successFields = ::authFlowResultFields,
  ) {
    val loginResult =
      retryOnceAfterEndpointAccountMismatch {
        passwordLoginWithConsentsCall(phoneNumber, password, currentSession, acceptedConsentPolicies)
      }
    when (loginResult) {
      is NativePasswordLoginResult.Session -> {
      NativeOnboardingProcessSessionRegistry.remember(loginResult.session)
      // Saved once before the profile fetch, so the new session is kept even if that fetch fails
      // and its exception propagates.
      newSessionSaver(loginResult.session)
      val authoritativeSession = resolvePelvaniaProductProfileIfNeeded(loginResult.session)
      // Saved again with the profile-resolved copy, and the returned Session wraps that copy
      // instead of the server's original.
      sessionSaver(authoritativeSession)
      return@traceAuthFlow NativePasswordLoginResult.Session(authoritativeSession)
      }
      else -> loginResult
    }
  }

  // Uses the same order as login: the raw verified session is saved through newSessionSaver, then
  // the profile-resolved one through sessionSaver and returned.
  suspend fun verifyPasswordLoginMfa(
    challengeId: String,
    phoneNumber: String,
    code: String,
    currentSession: NativeAuthSessionSnapshot? = currentSession(),
  ): NativeAuthSessionSnapshot = traceAuthFlow(
    name = "password_login_mfa_verify",
    successFields = ::authFlowSessionFields,
  ) {
    val verifiedSession =
      retryOnceAfterEndpointAccountMismatch {
        verifyPasswordMfaCall(challengeId, phoneNumber, code, currentSession)
      }
    NativeOnboardingProcessSessionRegistry.remember(verifiedSession)
    newSessionSaver(verifiedSession)
    val authoritativeSession = resolvePelvaniaProductProfileIfNeeded(verifiedSession)
    sessionSaver(authoritativeSession)
    authoritativeSession
  }

  // Both result kinds end the same way: the caller's session is forgotten, the store is cleared
  // and RequiresLogin is returned. A session issued by the reset is therefore never saved.
  suspend fun resetPassword(
    challengeId: String,
    phoneNumber: String,
    code: String,
    newPassword: String,
    currentSession: NativeAuthSessionSnapshot? = currentSession(),
  ): NativePasswordResetResult = traceAuthFlow(
    name = "password_reset",
    successFields = ::authFlowPasswordResetResultFields,
  ) {
    val resetResult =
      retryOnceAfterEndpointAccountMismatch {
        resetPasswordCall(challengeId, phoneNumber, code, newPassword, currentSession)
      }
    when (resetResult) {
      NativePasswordResetResult.RequiresLogin -> {
        NativeOnboardingProcessSessionRegistry.forget(currentSession)
        sessionClearer()
        NativePasswordResetResult.RequiresLogin
      }
      is NativePasswordResetResult.Session -> {
        NativeOnboardingProcessSessionRegistry.forget(currentSession)
        // The session issued by the reset is also removed from the registry, since it is thrown
        // away rather than kept.
        NativeOnboardingProcessSessionRegistry.forget(resetResult.session)
        sessionClearer()
        NativePasswordResetResult.RequiresLogin
      }
    }
  }

  // Provider and stage are checked before tracing starts, so those failures throw
  // IllegalArgumentException without a password_setup failure event.
  suspend fun setupPassword(
    session: NativeAuthSessionSnapshot,
    password: String,
  ): NativeAuthSessionSnapshot {
    require(isPlatformAuthProvider(session.authProvider)) {
      "Password setup must use a Platform auth session."
    }
    require(session.authStage.requiresPasswordSetup()) {
      "Password setup requires a password-setup Account session."
    }
    return traceAuthFlow("password_setup", successFields = ::authFlowSessionFields) {
      // preferPersistedSession is false, so the given session is used even when the store holds
      // other credentials for it.
      val setupSession =
        withAccessTokenRefreshRetry(session, preferPersistedSession = false) { account ->
          setupPasswordCall(account, password)
        }
      NativeOnboardingProcessSessionRegistry.forget(setupSession)
      // Saved before the completeness check, so a result still in incomplete registration is
      // persisted and then the require below throws.
      sessionSaver(setupSession)
      require(!setupSession.authStage.isIncompleteRegistration()) {
        "Password setup did not complete."
      }
      val authoritativeSession = resolvePelvaniaProductProfileIfNeeded(setupSession)
      sessionSaver(authoritativeSession)
      authoritativeSession
    }
  }

  // Delegates to completeRegistrationSession with this repository and traces it as
  // registration_complete; the second positional argument is the success-field mapper.
  suspend fun completeRegistration(
    session: NativeAuthSessionSnapshot,
    password: String,
    displayName: String,
    sex: String? = null,
    birthDate: String? = null,
    avatarMediaKey: String? = null,
  ): NativeAuthSessionSnapshot = traceAuthFlow("registration_complete", ::authFlowSessionFields) {
    completeRegistrationSession(
      repository = this,
      session = session,
      displayName = displayName,
      sex = sex,
      birthDate = birthDate,
      avatarMediaKey = avatarMediaKey,
      password = password,
    )
  }

  // Traced wrapper around saveRegistrationProfileSession, which validates input before calling
  // updatePelvaniaProductProfile.
  suspend fun saveRegistrationProfile(
    session: NativeAuthSessionSnapshot,
    displayName: String,
    sex: String? = null,
    birthDate: String? = null,
    avatarMediaKey: String? = null,
  ): NativeAuthSessionSnapshot = traceAuthFlow("registration_profile", ::authFlowSessionFields) {
    saveRegistrationProfileSession(
      session = session,
      displayName = displayName,
      sex = sex,
      birthDate = birthDate,
      avatarMediaKey = avatarMediaKey,
    )
  }

  // Not traced. requiresVerifiedWrite is taken from the input session before the write. Any failed
  // write, including a failed token refresh, is wrapped in NativeProductProfileWriteException. The
  // write result is saved directly only when neither the input nor the result has an authoritative
  // product profile. After a successful write, the profile is always read back, and that copy is
  // saved and returned.
  suspend fun updatePelvaniaProductProfile(
    session: NativeAuthSessionSnapshot,
    displayName: String,
    avatarMediaKey: String? = null,
    sex: String? = null,
    birthDate: String? = null,
  ): NativeAuthSessionSnapshot {
    val requiresVerifiedWrite = session.hasAuthoritativePelvaniaProductProfile()
    val updatedSession =
      try {
        withAccessTokenRefreshRetry(session) { activeSession ->
          updatePelvaniaProductProfileCall(activeSession, displayName, avatarMediaKey, sex, birthDate)
        }
      } catch (cause: CancellationException) {
        // Rethrown unchanged so coroutine cancellation is not turned into a write error.
        throw cause
      } catch (cause: Exception) {
        throw NativeProductProfileWriteException(cause)
      }
    if (!requiresVerifiedWrite && !updatedSession.hasAuthoritativePelvaniaProductProfile()) {
      sessionSaver(updatedSession)
    }
    // Read-back failures are not wrapped, unlike the write above.
    return readBackPelvaniaProductProfile(updatedSession)
  }

  // The default argument throws IllegalArgumentException when no platform session is stored. Not
  // traced, and the refresh call itself gets no 401 retry. A stored session with the same identity
  // replaces the argument, so a caller holding an older snapshot refreshes with the stored
  // credentials.
  suspend fun refreshSession(
    session: NativeAuthSessionSnapshot = currentSession()
      ?: throw IllegalArgumentException("No auth session available to refresh."),
  ): NativeAuthSessionSnapshot {
    val activeSession = currentSessionReader()?.takeIf { storedSession ->
      storedSession.matchesSessionIdentity(session)
    } ?: session
    val refreshedSession = refreshSessionCall(activeSession)
    // Saved before the profile fetch, so the refreshed tokens survive if that fetch fails.
    sessionSaver(refreshedSession)
    val authoritativeSession = resolvePelvaniaProductProfileIfNeeded(refreshedSession)
    sessionSaver(authoritativeSession)
    return authoritativeSession
  }

  // With preferPersistedSession true, a stored session with the argument's identity is used
  // instead. If the fetched account profile already matches, the session is returned without
  // saving; otherwise the merged copy is saved and returned.
  suspend fun hydrateCurrentAccountProfile(
    session: NativeAuthSessionSnapshot = currentSession()
      ?: throw IllegalArgumentException("No auth session available to hydrate."),
    preferPersistedSession: Boolean = true,
  ): NativeAuthSessionSnapshot {
    val activeSession = (if (preferPersistedSession) currentSessionReader() else null)
      ?.takeIf { storedSession -> storedSession.matchesSessionIdentity(session) }
      ?: session
    return traceAuthFlow(
      name = "account_profile_hydrate",
      successFields = ::authFlowSessionFields,
    ) {
      val profile = getMeCall(activeSession)
      if (activeSession.matchesAccountProfile(profile)) {
        activeSession
      } else {
        activeSession.withAccountProfile(profile).also(sessionSaver)
      }
    }
  }

  // Uses the stored copy when it has the argument's identity, and requires a completed
  // registration stage before tracing begins. The resolved session is saved even when it did not
  // change.
  suspend fun hydratePelvaniaProductProfile(
    session: NativeAuthSessionSnapshot = currentSession()
      ?: throw IllegalArgumentException("No auth session available to hydrate."),
  ): NativeAuthSessionSnapshot {
    val activeSession = currentSessionReader()?.takeIf { storedSession ->
      storedSession.matchesSessionIdentity(session)
    } ?: session
    require(!activeSession.authStage.isIncompleteRegistration()) {
      "Pelvania product profile requires a completed Account auth session."
    }
    return traceAuthFlow(
      name = "pelvania_product_profile_hydrate",
      successFields = ::authFlowSessionFields,
    ) {
      resolvePelvaniaProductProfileIfNeeded(activeSession).also(sessionSaver)
    }
  }

  // A null session returns without any call; by default that means no platform session is stored.
  // Exceptions from the revoke call propagate.
  suspend fun revokeSession(session: NativeAuthSessionSnapshot? = currentSession()) {
    if (session == null) return
    revokeSessionCall(session)
  }

  // The queue is cleared only after revocation returns; if it throws, the queued session stays for
  // a later attempt.
  suspend fun flushQueuedSessionRevoke() {
    val queuedSession = pendingSessionRevokeReader() ?: return
    revokeSession(queuedSession)
    pendingSessionRevokeClearer()
  }

  // On an endpoint-account mismatch, if an endpoint-id resetter exists, it clears the endpoint id
  // and runs the block exactly once more. Any other NativeAuthApiException, a mismatch with no
  // resetter, or a failure on the second attempt propagates. Non-API exceptions are not caught.
  private suspend fun <T> retryOnceAfterEndpointAccountMismatch(block: suspend () -> T): T =
    try {
      block()
    } catch (cause: NativeAuthApiException) {
      val resetter = endpointIdResetter
      if (!cause.isEndpointAccountMismatch() || resetter == null) {
        throw cause
      }
      resetter()
      block()
    }

  // A session in incomplete registration is returned as is, with no network call. Otherwise the
  // product profile call supplies the session to use, with one refresh retry on 401.
  private suspend fun resolvePelvaniaProductProfileIfNeeded(
    session: NativeAuthSessionSnapshot,
  ): NativeAuthSessionSnapshot {
    if (session.authStage.isIncompleteRegistration()) {
      return session
    }
    return withAccessTokenRefreshRetry(session) { activeSession ->
      getPelvaniaProductProfileCall(activeSession)
    }
  }

  // Forces the given session over the stored one, so the read uses the credentials the write just
  // produced; the result is then saved.
  private suspend fun readBackPelvaniaProductProfile(
    session: NativeAuthSessionSnapshot,
  ): NativeAuthSessionSnapshot {
    val profileSession = withAccessTokenRefreshRetry(session, preferPersistedSession = false) { activeSession ->
      getPelvaniaProductProfileCall(activeSession)
    }
    sessionSaver(profileSession)
    return profileSession
  }

  // Emits name_start, then either name_success with fields from successFields or name_failure with
  // the cause before rethrowing. For example "otp_verify" yields otp_verify_start then
  // otp_verify_success. Every Throwable is caught, so cancellation is also reported as a failure.
  private suspend fun <T> traceAuthFlow(
    name: String,
    successFields: (T) -> Map<String, String> = { emptyMap() },
    block: suspend () -> T,
  ): T {
    diagnostics.event("${name}_start")
    return try {
      val result = block()
      diagnostics.event("${name}_success", successFields(result))
      result
    } catch (cause: Throwable) {
      diagnostics.failure("${name}_failure", cause)
      throw cause
    }
  }

  // Runs operation once, and only a NativeAuthApiException with status 401 starts recovery; any
  // other error propagates. For the platform_native_account provider, a 401 becomes
  // NativeAuthSessionExpiredException carrying a fixed user notice. Otherwise the session is
  // refreshed, saved and the operation retried once, and a second failure propagates as is.
  // Passing false for preferPersistedSession skips the store lookup.
  internal suspend fun <T> withAccessTokenRefreshRetry(
    session: NativeAuthSessionSnapshot,
    preferPersistedSession: Boolean = true,
    operation: suspend (NativeAuthSessionSnapshot) -> T,
  ): T {
    // Use the persisted copy when it is the same session but holds different credentials.
    val activeSession = (if (preferPersistedSession) currentSessionReader() else null)
      ?.takeIf { storedSession ->
        storedSession.matchesSessionIdentity(session) &&
          !storedSession.hasSameSessionCredentials(session)
      } ?: session
    try {
      return operation(activeSession)
    } catch (cause: NativeAuthApiException) {
      if (cause.statusCode != 401) {
        throw cause
      }
      if (activeSession.authProvider == "platform_native_account") {
        throw NativeAuthSessionExpiredException(
          noticeMessage = "登录状态已失效，请重新登录。",
          cause = cause,
        )
      }

      // Refresh errors propagate directly. The refreshed session is saved before the retry, so it
      // is kept even if the retry fails.
      val refreshedSession = refreshSessionForProductProfile(activeSession)
      sessionSaver(refreshedSession)
      return operation(refreshedSession)
    }
  }

  // Plain refresh with no saving or tracing; the caller saves the result.
  private suspend fun refreshSessionForProductProfile(
    session: NativeAuthSessionSnapshot,
  ): NativeAuthSessionSnapshot = refreshSessionCall(session)

  companion object {
    // Builds the repository through the secondary constructor with the same wiring, as a named
    // factory.
    fun fromApiClient(
      sessionStore: NativeAuthSessionStore,
      platformPelvaniaAuthClient: PlatformPelvaniaAuthClient? = null,
      pendingSessionRevokeStore: PendingSessionRevokeStore? = null,
      endpointIdStore: EndpointIdStore? = null,
      productProfileUpdateCall: suspend (
        session: NativeAuthSessionSnapshot,
        nickname: String?,
        avatarUrl: String?,
        gender: String?,
        birthDate: String?,
      ) -> NativeAuthSessionSnapshot = { _, _, _, _, _ -> unsupported("updatePelvaniaProductProfile") },
      productProfileGetCall: suspend (
        session: NativeAuthSessionSnapshot,
      ) -> NativeAuthSessionSnapshot = { _ -> unsupported("getPelvaniaProductProfile") },
      diagnostics: AuthFlowDiagnostics = AuthFlowDiagnostics.NONE,
    ): AuthSessionRepository = AuthSessionRepository(
      sessionStore = sessionStore,
      platformPelvaniaAuthClient = platformPelvaniaAuthClient,
      pendingSessionRevokeStore = pendingSessionRevokeStore,
      endpointIdStore = endpointIdStore,
      productProfileUpdateCall = productProfileUpdateCall,
      productProfileGetCall = productProfileGetCall,
      diagnostics = diagnostics,
    )
  }
}
