package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.mirror.AppMirrorSnapshot

/**
 * Every call runs inside withLifeSessionRefreshRetry, which is handed the session reader, saver
 * and refresh call; the block receives the session to use.
 */
internal class LifeFeaturesTransportRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val appMirrorReader: () -> AppMirrorSnapshot,
    private val refreshSessionCall: suspend (savedSession: NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val getLifeCapsuleTodayCall: suspend (session: NativeAuthSessionSnapshot) -> String,
    private val updateLifeCapsuleSettingsCall: suspend (
        session: NativeAuthSessionSnapshot,
        request: UpdateLifeCapsuleSettingsRequest,
    ) -> String,
    private val canonicalMediaReadUrlFactory: (mediaId: String) -> String,
) {
    fun activeRelationshipCapabilitySnapshotIdOrNull(): String? {
        // No snapshot id is returned without a cached relationship space id, even if the mirror
        // holds one.
        if (cachedRelationshipSpaceId() == null) return null
        // Surrounding whitespace is trimmed, and a blank id is returned as null.
        return appMirrorReader().relationshipCapabilitySnapshotId?.trim()?.takeIf { it.isNotEmpty() }
    }

    suspend fun getLifeCapsuleToday(expectedScope: LifeCapsuleRequestScope? = null): LifeFeaturesToday {
        return withLifeSessionRefreshRetry(
            expectedScope = expectedScope,
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before loading 同拍.",
        ) { currentSession ->
            requireLifeCapsuleRequestScope(currentSession, expectedScope)
            // The request scope is checked before the fetch and again after parsing, so the result
            // is returned only if both checks pass for the same session.
            parseLifeFeaturesToday(
                getLifeCapsuleTodayCall(currentSession),
                expectedScope,
                currentSession.accountId,
                canonicalMediaReadUrlFactory,
                canonicalProductionTransport,
            ).also { response ->
                requireLifeCapsuleRequestScope(currentSession, expectedScope)
                // The parsed response must also match expectedScope, not just the session.
                requireLifeFeaturesTodayResponseScope(response, expectedScope)
            }
        }
    }

    suspend fun updateLifeCapsuleSettings(
        reminderEnabled: Boolean? = null,
        reminderStartHour: Int? = null,
        reminderEndHour: Int? = null,
        expectedScope: LifeCapsuleRequestScope? = null,
    ): LifeCapsuleSettings {
        return withLifeSessionRefreshRetry(
            expectedScope = expectedScope,
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before updating 同拍.",
        ) { currentSession ->
            requireLifeCapsuleRequestScope(currentSession, expectedScope)
            // When the response lacks them, the space id comes from expectedScope and the owner
            // from the session's account.
            parseLifeCapsuleSettings(
                json = SimpleJsonObject.parse(
                    updateLifeCapsuleSettingsCall(
                        currentSession,
                        UpdateLifeCapsuleSettingsRequest(
                            reminderEnabled = reminderEnabled,
                            reminderStartHour = reminderStartHour,
                            reminderEndHour = reminderEndHour,
                        ),
                    ),
                ),
                fallbackSpaceId = expectedScope?.spaceId,
                fallbackOwnerAccountId = currentSession.accountId,
                canonicalOnly = canonicalProductionTransport,
            ).also { settings ->
                requireLifeCapsuleRequestScope(currentSession, expectedScope)
                // This checks the parsed spaceId, which may be the expectedScope fallback.
                requireLifeCapsuleResponseScope(settings.spaceId, expectedScope)
            }
        }
    }
}
