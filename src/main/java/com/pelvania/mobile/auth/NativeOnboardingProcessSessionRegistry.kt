package com.pelvania.mobile.auth

import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers sessions with an incomplete registration seen by this process.
 * The keys are held in memory only, so a process restart clears this registry.
 */
internal object NativeOnboardingProcessSessionRegistry {
    private val sessionKeys = ConcurrentHashMap.newKeySet<String>()

    fun remember(session: NativeAuthSessionSnapshot) {
        // Sessions that are not incomplete registrations are never added here.
        if (session.authStage.isIncompleteRegistration()) {
            sessionKeys.add(processRegistrationKey(session))
        }
    }

    fun contains(session: NativeAuthSessionSnapshot): Boolean =
        sessionKeys.contains(processRegistrationKey(session))

    fun forget(session: NativeAuthSessionSnapshot?) {
        // A null session is a no-op.
        if (session == null) {
            return
        }
        sessionKeys.remove(processRegistrationKey(session))
    }

    /**
     * Trailing slashes and surrounding spaces are ignored, and a null installationId matches a
     * blank one. For example, "base/", " a ", "e", null gives "base|a|e|".
     */
    private fun processRegistrationKey(session: NativeAuthSessionSnapshot): String =
        listOf(
            session.baseUrl.trimEnd('/'),
            session.accountId.trim(),
            session.endpointId.trim(),
            session.installationId.orEmpty().trim(),
        ).joinToString("|")
}
