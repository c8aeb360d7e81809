/*
 * Holds the state of a phone-based sign-in flow and keeps it in step with an
 * AuthSessionRepository. Most operations call the repository and then write one new
 * AuthSessionViewState into a single MutableStateFlow, which the UI reads through state. The mode
 * is never stored as asked: it passes through coerceMode, which weighs the session's auth stage,
 * product profile status and hydration state. Profile hydration moves from LOADING to IDLE on
 * success, or to RETRYABLE_ERROR with a message on failure, and errors that
 * NativeAuthSessionRecoveryPolicy flags clear the stored session. isCurrentSession guards late
 * results so that a reply for an older session does not overwrite a newer one.
 */
package com.pelvania.mobile.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvania.mobile.ui.NativeAuthMode
import com.pelvania.mobile.ui.releaseAuthFailureMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Built through factory(repository); the repository's stored session is read once during
 * construction to seed the state.
 */
class AuthSessionViewModel(
    private val repository: AuthSessionRepository,
) : ViewModel() {
    /**
     * initialState() runs while this field is being initialised, so nothing it calls may read
     * _state.
     */
    private val _state = MutableStateFlow(initialState())

    val state: StateFlow<AuthSessionViewState> = _state.asStateFlow()

    /**
     * The mode is only a request: coerceMode may replace it, using the current hydration state
     * through its default argument. For example, PASSWORD_SETUP with no session becomes OTP.
     */
    fun setMode(mode: NativeAuthMode) {
        _state.value = _state.value.copy(
            mode = coerceMode(mode, _state.value.currentSession),
        )
    }

    fun refreshFromStore() {
        val session = repository.currentSession()
        // False when either side is null, so signing in, signing out or switching accounts all
        // count as a new session.
        val isSameSession = session != null &&
            _state.value.currentSession?.let { current ->
                current.matchesSessionIdentity(session)
            } == true
        // The first matching branch wins. No session or an incomplete registration gives IDLE, and
        // the same session already in RETRYABLE_ERROR stays there. An authoritative product
        // profile gives IDLE, and anything else starts LOADING.
        val nextHydrationState = when {
            session == null || session.authStage.isIncompleteRegistration() -> NativeAuthProfileHydrationState.IDLE
            isSameSession &&
                _state.value.profileHydrationState ==
                NativeAuthProfileHydrationState.RETRYABLE_ERROR -> {
                _state.value.profileHydrationState
            }
            // session is non-null here, because the first branch took the null case.
            session.hasAuthoritativePelvaniaProductProfile() -> NativeAuthProfileHydrationState.IDLE
            else -> {
                NativeAuthProfileHydrationState.LOADING
            }
        }
        // The notice is kept only when there is no session, so a message set by clearSession
        // survives a later refresh.
        _state.value = _state.value.copy(
            currentSession = session,
            noticeMessage = if (session == null) _state.value.noticeMessage else null,
            profileHydrationState = nextHydrationState,
            profileHydrationErrorMessage =
                if (nextHydrationState == NativeAuthProfileHydrationState.RETRYABLE_ERROR) {
                    // The error message is carried over only together with the RETRYABLE_ERROR
                    // state kept above.
                    _state.value.profileHydrationErrorMessage
                } else {
                    null
                },
        ).let { nextState ->
            nextState.copy(mode = coerceMode(nextState.mode, session, nextHydrationState))
        }
    }

    fun markProfileHydrationStarted(session: NativeAuthSessionSnapshot) {
        // Applies only if the session is still current, has finished registration and is not yet
        // ready for the runtime; otherwise the call does nothing.
        if (
            isCurrentSession(session) &&
            !session.authStage.isIncompleteRegistration() &&
            !session.isReadyForPelvaniaRuntime()
        ) {
            _state.value = _state.value.copy(
                mode = NativeAuthMode.PROFILE_HYDRATION,
                noticeMessage = null,
                profileHydrationState = NativeAuthProfileHydrationState.LOADING,
                profileHydrationErrorMessage = null,
            )
        }
    }

    /**
     * Uses the same guard as markProfileHydrationStarted, and also stores the passed session as
     * the current one.
     */
    fun markProfileHydrationFailure(session: NativeAuthSessionSnapshot, message: String) {
        if (
            isCurrentSession(session) &&
            !session.authStage.isIncompleteRegistration() &&
            !session.isReadyForPelvaniaRuntime()
        ) {
            // A blank or whitespace-only message, such as "  ", is replaced by the fixed fallback
            // text.
            _state.value = _state.value.copy(
                mode = NativeAuthMode.PROFILE_HYDRATION,
                currentSession = session,
                noticeMessage = null,
                profileHydrationState = NativeAuthProfileHydrationState.RETRYABLE_ERROR,
                profileHydrationErrorMessage = message.trim().takeIf { it.isNotEmpty() }
                    ?: "资料暂时无法加载，请重试。",
            )
        }
    }

    /**
     * With no argument and no current session, the default throws IllegalArgumentException before
     * any state changes.
     */
    suspend fun retryProfileHydration(
        session: NativeAuthSessionSnapshot = requireNotNull(_state.value.currentSession) {
            "No auth session available to hydrate."
        },
    ): NativeAuthSessionSnapshot {
        // Shows LOADING before the suspend call, so the UI leaves RETRYABLE_ERROR while the
        // request runs.
        markProfileHydrationStarted(session)
        return try {
            // On success the hydrated session replaces the current one and the mode is coerced
            // again.
            repository.hydratePelvaniaProductProfile(session).also(::applySessionState)
        } catch (error: Exception) {
            when {
                // The session is cleared only when it is still the current one, so a failure for
                // an old session cannot sign out a newer one.
                NativeAuthSessionRecoveryPolicy.shouldClearSessionForAuthFailure(error) &&
                    isCurrentSession(session) -> clearSession("登录状态已失效，请重新登录。")
                else -> markProfileHydrationFailure(
                    session = session,
                    message = releaseAuthFailureMessage(error),
                )
            }
            // The error is rethrown after the state update in both branches, so callers still see
            // the failure.
            throw error
        }
    }

    /**
     * Passes straight through to the repository and leaves the state unchanged.
     */
    suspend fun sendOtp(
        phoneNumber: String,
        purpose: String,
        acceptedConsentPolicies: List<NativeAccountConsentPolicy> = emptyList(),
    ) = repository.sendOtp(phoneNumber, purpose, acceptedConsentPolicies)

    suspend fun requiredAccountConsentPolicies() = repository.requiredAccountConsentPolicies()

    suspend fun verifyOtp(
        challengeId: String,
        phoneNumber: String,
        code: String,
    ): NativeAuthSessionSnapshot {
        // The state is updated before the session is returned, so observers already hold it when
        // the caller resumes.
        val session = repository.verifyOtp(challengeId, phoneNumber, code)
        applySessionState(session)
        return session
    }

    suspend fun login(
        phoneNumber: String,
        password: String,
        currentSession: NativeAuthSessionSnapshot? = _state.value.currentSession,
        acceptedConsentPolicies: List<NativeAccountConsentPolicy> = emptyList(),
    ): NativePasswordLoginResult {
        val result = repository.login(
            phoneNumber = phoneNumber,
            password = password,
            currentSession = currentSession,
            acceptedConsentPolicies = acceptedConsentPolicies,
        )
        // RequiresMfa goes through setMode, so with a held session coerceMode may replace MFA, for
        // example with PROFILE_HYDRATION while hydration is not IDLE.
        when (result) {
            is NativePasswordLoginResult.RequiresMfa -> setMode(NativeAuthMode.MFA)
            is NativePasswordLoginResult.Session -> applySessionState(result.session)
        }
        return result
    }

    suspend fun verifyPasswordLoginMfa(
        challengeId: String,
        phoneNumber: String,
        code: String,
        currentSession: NativeAuthSessionSnapshot? = _state.value.currentSession,
    ): NativeAuthSessionSnapshot {
        val session = repository.verifyPasswordLoginMfa(challengeId, phoneNumber, code, currentSession)
        applySessionState(session)
        return session
    }

    suspend fun resetPassword(
        challengeId: String,
        phoneNumber: String,
        code: String,
        newPassword: String,
        currentSession: NativeAuthSessionSnapshot? = _state.value.currentSession,
    ): NativeAuthSessionSnapshot {
        // Wraps resetPasswordResult; a RequiresLogin result becomes an IllegalStateException from
        // error().
        return when (
            val result = resetPasswordResult(
                challengeId = challengeId,
                phoneNumber = phoneNumber,
                code = code,
                newPassword = newPassword,
                currentSession = currentSession,
            )
        ) {
            is NativePasswordResetResult.Session -> result.session
            NativePasswordResetResult.RequiresLogin ->
                error("Password reset completed; login is required.")
        }
    }

    suspend fun resetPasswordResult(
        challengeId: String,
        phoneNumber: String,
        code: String,
        newPassword: String,
        currentSession: NativeAuthSessionSnapshot? = _state.value.currentSession,
    ): NativePasswordResetResult {
        return when (
            val result = repository.resetPassword(
                challengeId = challengeId,
                phoneNumber = phoneNumber,
                code = code,
                newPassword = newPassword,
                currentSession = currentSession,
            )
        ) {
            // Resets the same fields as clearSession, but leaves the repository alone and sets no
            // notice.
            NativePasswordResetResult.RequiresLogin -> {
                _state.value = _state.value.copy(
                    mode = NativeAuthMode.OTP,
                    currentSession = null,
                    noticeMessage = null,
                    profileHydrationState = NativeAuthProfileHydrationState.IDLE,
                    profileHydrationErrorMessage = null,
                )
                NativePasswordResetResult.RequiresLogin
            }
            is NativePasswordResetResult.Session -> {
                // A returned session is dropped as well; the user always logs in again after a reset.
                repository.clearSession()
                _state.value = _state.value.copy(
                    mode = NativeAuthMode.OTP,
                    currentSession = null,
                    noticeMessage = null,
                    profileHydrationState = NativeAuthProfileHydrationState.IDLE,
                    profileHydrationErrorMessage = null,
                )
                NativePasswordResetResult.RequiresLogin
            }
        }
    }

    /**
     * The repository is cleared before the state, so isCurrentSession checks made afterwards see
     * no stored session.
     */
    fun clearSession(noticeMessage: String? = null) {
        repository.clearSession()
        _state.value = _state.value.copy(
            mode = NativeAuthMode.OTP,
            currentSession = null,
            noticeMessage = noticeMessage,
            profileHydrationState = NativeAuthProfileHydrationState.IDLE,
            profileHydrationErrorMessage = null,
        )
    }

    suspend fun setupPassword(
        session: NativeAuthSessionSnapshot,
        password: String,
    ): NativeAuthSessionSnapshot {
        // The returned session replaces the current one, and its auth stage decides the next mode.
        val nextSession = repository.setupPassword(session, password)
        applySessionState(nextSession)
        return nextSession
    }

    suspend fun completeRegistration(
        session: NativeAuthSessionSnapshot,
        password: String,
        displayName: String,
        sex: String? = null,
        birthDate: String? = null,
        avatarMediaKey: String? = null,
    ): NativeAuthSessionSnapshot {
        // On failure the state is repaired from the repository's stored session and the original
        // error is still thrown.
        return try {
            repository.completeRegistration(session, password, displayName, sex, birthDate, avatarMediaKey)
                .also(::applySessionState)
        } catch (error: Exception) {
            preserveCompletedRegistrationSession(session, error)
            throw error
        }
    }

    suspend fun saveRegistrationProfile(
        session: NativeAuthSessionSnapshot,
        displayName: String,
        sex: String? = null,
        birthDate: String? = null,
        avatarMediaKey: String? = null,
    ): NativeAuthSessionSnapshot {
        return try {
            repository.saveRegistrationProfile(session, displayName, sex, birthDate, avatarMediaKey)
                .also(::applySessionState)
        } catch (error: Exception) {
            preserveCompletedRegistrationSession(session, error)
            throw error
        }
    }

    suspend fun updatePelvaniaProductProfile(
        session: NativeAuthSessionSnapshot,
        displayName: String,
        avatarMediaKey: String? = null,
    ): NativeAuthSessionSnapshot {
        // No error handling here; commitNickname handles failures for its own calls.
        return repository.updatePelvaniaProductProfile(session, displayName, avatarMediaKey)
            .also(::applySessionState)
    }

    /** The nickname typed on the gate, kept until it is committed. */
    private var pendingNickname: String = ""

    fun updateNickname(nickname: String) {
        // Only stored; nothing is sent until commitNickname runs.
        pendingNickname = nickname
    }

    /** Saves the nickname to the current session's product profile. */
    fun commitNickname(nickname: String) {
        // Does nothing without a session.
        val session = _state.value.currentSession ?: return
        // The argument wins unless it is blank. For example, "  " with " Ann " pending gives
        // "Ann", and both blank returns early.
        val displayName = nickname.ifBlank { pendingNickname }.trim().takeIf { it.isNotEmpty() } ?: return
        // Runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            runCatching { updatePelvaniaProductProfile(session, displayName) }
                .onFailure { error ->
                    if (error !is Exception || error is CancellationException || !isCurrentSession(session)) {
                        return@onFailure
                    }
                    if (NativeAuthSessionRecoveryPolicy.shouldClearSessionForAuthFailure(error)) {
                        // Other failures are only shown as a notice; the session and mode stay as
                        // they were.
                        clearSession("登录状态已失效，请重新登录。")
                    } else {
                        _state.value = _state.value.copy(noticeMessage = releaseAuthFailureMessage(error))
                    }
                }
        }
    }

    /**
     * Hydration starts as LOADING only for a stored session that has finished registration and
     * lacks an authoritative product profile.
     */
    private fun initialState(): AuthSessionViewState {
        val session = repository.currentSession()
        val hydrationState = if (
            session != null &&
            !session.authStage.isIncompleteRegistration() &&
            !session.hasAuthoritativePelvaniaProductProfile()
        ) {
            NativeAuthProfileHydrationState.LOADING
        } else {
            NativeAuthProfileHydrationState.IDLE
        }
        return AuthSessionViewState(
            mode = coerceMode(NativeAuthMode.OTP, session, hydrationState),
            currentSession = session,
            profileHydrationState = hydrationState,
        )
    }

    /**
     * Unlike the hydration marks, this does not check isCurrentSession; whatever session is passed
     * becomes the current one.
     */
    private fun applySessionState(session: NativeAuthSessionSnapshot) {
        val hydrationState = if (
            !session.authStage.isIncompleteRegistration() &&
            !session.hasAuthoritativePelvaniaProductProfile()
        ) {
            NativeAuthProfileHydrationState.LOADING
        } else {
            NativeAuthProfileHydrationState.IDLE
        }
        // The current mode is the request, so coerceMode decides whether it moves to
        // PROFILE_HYDRATION, PROFILE_SETUP, PASSWORD_SETUP or OTP.
        _state.value = _state.value.copy(
            mode = coerceMode(_state.value.mode, session, hydrationState),
            currentSession = session,
            noticeMessage = null,
            profileHydrationState = hydrationState,
            profileHydrationErrorMessage = null,
        )
    }

    /**
     * The checks run in order: no stored session or a stale request changes nothing, and a
     * session-clearing auth failure signs out. A registration that is still incomplete keeps its
     * state, and only then is the stored session shown again.
     */
    private fun preserveCompletedRegistrationSession(
        requestedSession: NativeAuthSessionSnapshot,
        error: Exception,
    ) {
        val nextSession = repository.currentSession() ?: return
        if (!isCurrentSession(requestedSession)) {
            return
        }
        if (NativeAuthSessionRecoveryPolicy.shouldClearSessionForAuthFailure(error)) {
            clearSession("登录状态已失效，请重新登录。")
            return
        }
        // The repository still holds an unfinished registration, so the user stays where they
        // were.
        if (nextSession.authStage.isIncompleteRegistration()) {
            return
        }

        // A profile write that needs correction sends the user back to PROFILE_SETUP with the
        // stored session instead of a retry screen.
        if (error is NativeProductProfileWriteException && error.requiresProfileCorrection) {
            _state.value = _state.value.copy(
                mode = NativeAuthMode.PROFILE_SETUP,
                currentSession = nextSession,
                noticeMessage = null,
                profileHydrationState = NativeAuthProfileHydrationState.IDLE,
                profileHydrationErrorMessage = null,
            )
        } else {
            // Any other error becomes a retryable hydration failure for the stored session.
            markProfileHydrationFailure(
                session = nextSession,
                message = releaseAuthFailureMessage(error),
            )
        }
    }

    /**
     * True unless the view state or the repository holds a different session; a null on either
     * side counts as a match. For example, with no stored session and the same session in state,
     * the result is true.
     */
    private fun isCurrentSession(session: NativeAuthSessionSnapshot): Boolean =
        _state.value.currentSession?.let { current -> current.matchesSessionIdentity(session) } != false &&
            repository.currentSession()?.let { current -> current.matchesSessionIdentity(session) } != false

    /**
     * The branches are checked in order and only the first match applies, so moving one changes
     * which mode wins.
     */
    private fun coerceMode(
        requestedMode: NativeAuthMode,
        currentSession: NativeAuthSessionSnapshot?,
        hydrationState: NativeAuthProfileHydrationState = _state.value.profileHydrationState,
    ): NativeAuthMode {
        var nextMode = requestedMode
        when {
            // Setup screens need a session, so without one they fall back to OTP.
            currentSession == null && nextMode == NativeAuthMode.PASSWORD_SETUP -> {
                nextMode = NativeAuthMode.OTP
            }
            currentSession == null && nextMode == NativeAuthMode.PROFILE_SETUP -> {
                nextMode = NativeAuthMode.OTP
            }
            // A finished registration that is still hydrating or failed is shown as
            // PROFILE_HYDRATION, before any password or profile rule.
            currentSession != null &&
                !currentSession.authStage.isIncompleteRegistration() &&
                hydrationState != NativeAuthProfileHydrationState.IDLE -> {
                nextMode = NativeAuthMode.PROFILE_HYDRATION
            }
            // A complete profile with a pending password always goes to PASSWORD_SETUP.
            currentSession?.authStage != null &&
                currentSession.authStage.requiresPasswordSetup() &&
                currentSession.productProfileStatus == NativeProductProfileStatus.COMPLETE -> {
                nextMode = NativeAuthMode.PASSWORD_SETUP
            }
            // With the profile not complete, PASSWORD_SETUP is kept only when it was asked for
            // from PROFILE_SETUP; this runs before the incomplete-registration rule below.
            currentSession?.authStage != null &&
                currentSession.authStage.requiresPasswordSetup() &&
                nextMode == NativeAuthMode.PASSWORD_SETUP &&
                _state.value.mode == NativeAuthMode.PROFILE_SETUP -> {
                nextMode = NativeAuthMode.PASSWORD_SETUP
            }
            currentSession?.authStage != null &&
                currentSession.authStage.isIncompleteRegistration() -> {
                nextMode = NativeAuthMode.PROFILE_SETUP
            }
            // An authoritative but incomplete product profile needs PROFILE_SETUP.
            currentSession?.hasAuthoritativePelvaniaProductProfile() == true &&
                currentSession.productProfileStatus != NativeProductProfileStatus.COMPLETE -> {
                nextMode = NativeAuthMode.PROFILE_SETUP
            }
            // Any other session maps to OTP; with no session, any mode other than the setup modes
            // is kept as asked.
            currentSession != null -> nextMode = NativeAuthMode.OTP
        }
        return nextMode
    }

    companion object {
        /**
         * Each create call builds a new AuthSessionViewModel that shares the given repository.
         */
        fun factory(repository: AuthSessionRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Accepts AuthSessionViewModel or any of its supertypes; the unchecked cast
                    // relies on this check.
                    if (modelClass.isAssignableFrom(AuthSessionViewModel::class.java)) {
                        return AuthSessionViewModel(repository) as T
                    }
                    // Any other requested class is rejected with its name in the message.
                    throw IllegalArgumentException("Unsupported ViewModel class: ${modelClass.name}")
                }
            }
    }
}
