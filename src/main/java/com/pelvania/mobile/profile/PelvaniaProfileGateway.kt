/*
 * Loads and edits a member's profile by merging a product-profile session with an account profile.
 * All remote work comes in as injected suspend functions. load fetches the product session and
 * passes it to the session saver. It then builds a minimal profile for the platform_native_account
 * provider, or fetches the account profile otherwise. Last, it overlays the product fields. Each
 * edit method calls its update function and then runs load on the returned session, so the caller
 * gets a freshly merged profile.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAccountProfile
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

class PelvaniaProfileGateway(
    private val getProductProfileCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val updateProductProfileCall: suspend (NativeAuthSessionSnapshot, String?, String?, String?, String?) -> NativeAuthSessionSnapshot,
    private val clearProductProfileAvatarCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = {
        throw UnsupportedOperationException("Pelvania product profile avatar clearing is unavailable")
    },
    private val getAccountProfileCall: suspend (NativeAuthSessionSnapshot) -> NativeAccountProfile,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
) {

    suspend fun load(session: NativeAuthSessionSnapshot): NativeAccountProfile {
        val productSession = getProductProfileCall(session)
        // The session is saved before the account lookup, so it is kept even if
        // getAccountProfileCall then throws.
        sessionSaver(productSession)
        // This provider skips the account call. displayName starts empty here and is filled by the
        // overlay below.
        val accountProfile = if (productSession.authProvider == "platform_native_account") {
            NativeAccountProfile(
                id = productSession.accountId,
                displayName = "",
                phoneNumber = productSession.phoneNumber,
            )
        } else {
            getAccountProfileCall(productSession)
        }
        return accountProfile.withPelvaniaProductProfile(productSession)
    }

    suspend fun updateDisplayName(
        session: NativeAuthSessionSnapshot,
        displayName: String,
    ): NativeAccountProfile {
        val normalizedDisplayName = displayName.trim()
        // For example, " x " becomes "x", while a blank input like "   " fails here with
        // IllegalArgumentException.
        require(normalizedDisplayName.isNotEmpty()) { "Display name is required." }
        return updateAndReload(
            session = session,
            displayName = normalizedDisplayName,
            avatarMediaKey = null,
        )
    }

    suspend fun updateAvatar(
        session: NativeAuthSessionSnapshot,
        avatarMediaKey: String,
    ): NativeAccountProfile {
        val normalizedAvatarMediaKey = avatarMediaKey.trim()
        require(normalizedAvatarMediaKey.isNotEmpty()) { "Avatar media key is required." }
        // The current session name is resent with the new avatar, trimmed. It is null when missing
        // or blank.
        val displayName = session.displayName?.trim()?.takeIf { it.isNotEmpty() }
        return updateAndReload(
            session = session,
            displayName = displayName,
            avatarMediaKey = normalizedAvatarMediaKey,
        )
    }

    suspend fun clearAvatar(session: NativeAuthSessionSnapshot): NativeAccountProfile {
        // With the default constructor value, this throws UnsupportedOperationException before any
        // reload.
        val updatedProductSession = clearProductProfileAvatarCall(session)
        return load(updatedProductSession)
    }

    private suspend fun updateAndReload(
        session: NativeAuthSessionSnapshot,
        displayName: String?,
        avatarMediaKey: String?,
    ): NativeAccountProfile {
        // The last two String? arguments are always null here, so only the first two text
        // arguments carry values.
        val updatedProductSession = updateProductProfileCall(
            session,
            displayName,
            avatarMediaKey,
            null,
            null,
        )
        return load(updatedProductSession)
    }
}

private fun NativeAccountProfile.withPelvaniaProductProfile(
    productSession: NativeAuthSessionSnapshot,
): NativeAccountProfile {
    // copy keeps the account's other fields, such as id and phoneNumber. Each overlaid field is
    // trimmed, and a blank value becomes null, except displayName, which falls back to "". For
    // example, an avatarUrl of " " becomes null.
    return copy(
        displayName = productSession.displayName?.trim()?.takeIf { it.isNotEmpty() } ?: "",
        avatarUrl = productSession.avatarUrl?.trim()?.takeIf { it.isNotEmpty() },
        gender = productSession.gender?.trim()?.takeIf { it.isNotEmpty() },
        birthDate = productSession.birthDate?.trim()?.takeIf { it.isNotEmpty() },
    )
}
