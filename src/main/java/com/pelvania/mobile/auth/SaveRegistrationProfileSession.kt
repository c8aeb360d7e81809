/*
 * Validates and normalizes registration profile input, then writes it through
 * updatePelvaniaProductProfile, which reads the profile back and stores it.
 */
package com.pelvania.mobile.auth

suspend fun AuthSessionRepository.saveRegistrationProfileSession(
    session: NativeAuthSessionSnapshot,
    displayName: String,
    sex: String?,
    birthDate: String?,
    avatarMediaKey: String?,
): NativeAuthSessionSnapshot {
    require(isPlatformAuthProvider(session.authProvider)) { "Registration profile must use a Platform auth session." }
    require(!session.authStage.isIncompleteRegistration()) { "Registration profile requires a completed Account auth session." }

    val normalizedDisplayName = displayName.trim()
    require(normalizedDisplayName.isNotEmpty()) { "Display name is required." }
    val normalizedSex = normalizeRegistrationSex(sex)
    // A blank birth date becomes null and skips validation; a non-blank one must pass
    // requireRegistrationBirthDate, or this throws.
    val normalizedBirthDate = birthDate?.trim()?.takeIf(String::isNotEmpty)?.also(::requireRegistrationBirthDate)
    val normalizedAvatarMediaKey = avatarMediaKey?.trim()?.takeIf(String::isNotEmpty)

    return updatePelvaniaProductProfile(
        session,
        normalizedDisplayName,
        normalizedAvatarMediaKey,
        normalizedSex,
        normalizedBirthDate,
    )
}
