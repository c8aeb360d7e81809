/*
 * Completes registration for a Platform session that is waiting for password setup. It checks the
 * inputs, then sets the password inside a token-refresh retry and records the new session. It then
 * saves the profile and returns the snapshot from that save.
 */
package com.pelvania.mobile.auth

internal suspend fun completeRegistrationSession(
    session: NativeAuthSessionSnapshot,
    displayName: String,
    sex: String?,
    repository: AuthSessionRepository,
    birthDate: String?,
    avatarMediaKey: String?,
    password: String,
): NativeAuthSessionSnapshot {
    require(isPlatformAuthProvider(session.authProvider)) {
        "Registration completion must use a Platform auth session."
    }
    // Both checks throw IllegalArgumentException before any repository call is made.
    require(session.authStage.requiresPasswordSetup()) {
        "Registration completion requires a password-setup Account session."
    }
    // A name made only of spaces trims to empty and fails the check below. The trimmed value is
    // the one that gets saved.
    val trimmedDisplayName = displayName.trim()
    require(trimmedDisplayName.isNotEmpty()) { "Display name is required." }
    val normalizedSex = normalizeRegistrationSex(sex)

    val passwordConfiguredSession = repository.withAccessTokenRefreshRetry(
        session = session,
        preferPersistedSession = false,
    ) { refreshedSession ->
        setupPasswordSession(
            repository = repository,
            snapshot = refreshedSession,
            password = password,
        )
    }
    // The session leaves the registry and is saved before the stage check, so it stays saved even
    // if that check fails.
    NativeOnboardingProcessSessionRegistry.forget(passwordConfiguredSession)
    repository.sessionSaver(passwordConfiguredSession)
    require(!passwordConfiguredSession.authStage.isIncompleteRegistration()) {
        "Password setup did not complete."
    }
    return repository.saveRegistrationProfile(
        session = passwordConfiguredSession,
        displayName = trimmedDisplayName,
        sex = normalizedSex,
        birthDate = birthDate,
        avatarMediaKey = avatarMediaKey,
    )
}
