package com.pelvania.mobile.app

import com.pelvania.mobile.lifecapsule.coshoot.CoShootExportStatus
import com.pelvania.mobile.lifecapsule.coshoot.CoShootParticipantMode
import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope
import com.pelvania.mobile.records.personalLifeCapsuleScopeId
import java.time.LocalDate

// A bound relationship with both a space id and a lifecycle epoch makes the scope a couple scope;
// otherwise the scope is personal to the account.
fun coShootScope(
    accountId: String?,
    relationshipBound: Boolean,
    relationshipSpaceId: String?,
    relationshipLifecycleEpoch: String?,
    relationshipCapabilitySnapshotId: String?,
): CoShootScope {
    // A null or blank account gives an empty accountId and no personal scopeId.
    val normalizedAccountId = accountId?.trim().orEmpty()
    val normalizedSpaceId = relationshipSpaceId?.trim()?.takeIf(String::isNotEmpty)
    val normalizedLifecycle = relationshipLifecycleEpoch?.trim()?.takeIf(String::isNotEmpty)
    // A blank space id or epoch downgrades a bound relationship to single mode.
    val coupleReady = relationshipBound && normalizedSpaceId != null && normalizedLifecycle != null
    // Couple and personal fields never mix: scopeId is set only outside couple mode, and the
    // relationship fields only inside it. A blank snapshot id becomes null.
    return CoShootScope(
        accountId = normalizedAccountId,
        scopeId = normalizedAccountId
            .takeIf { it.isNotEmpty() && !coupleReady }
            ?.let(::personalLifeCapsuleScopeId),
        relationshipSpaceId = normalizedSpaceId.takeIf { coupleReady },
        relationshipLifecycleEpoch = normalizedLifecycle.takeIf { coupleReady },
        relationshipCapabilitySnapshotId = relationshipCapabilitySnapshotId
            ?.trim()
            ?.takeIf { it.isNotEmpty() && coupleReady },
        participantMode = if (coupleReady) {
            CoShootParticipantMode.COUPLE
        } else {
            CoShootParticipantMode.SINGLE
        },
    )
}

private fun CoShootExportStatus.isBusy(): Boolean {
    return this == CoShootExportStatus.PREPARING ||
        this == CoShootExportStatus.RENDERING ||
        this == CoShootExportStatus.SAVING
}

/**
 * Blank or non-ISO text returns null instead of throwing.
 */
private fun parseLifeScreenDate(value: String?): LocalDate? {
    return value
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.let { raw -> runCatching { LocalDate.parse(raw) }.getOrNull() }
}

fun sharedMomentsShouldSyncShellTab(
    routeSurfaceActive: Boolean,
    captureActive: Boolean,
    shellActiveTab: SharedMomentsChromeTab?,
    selectedTab: SharedMomentsChromeTab,
): Boolean {
    // Tab sync is held off during capture.
    return routeSurfaceActive && !captureActive && shellActiveTab != null && selectedTab != shellActiveTab
}

fun shouldClearSharedMomentsCaptureOnDispose(
    captureOverlayVisible: Boolean,
    captureActive: Boolean,
): Boolean {
    return !captureOverlayVisible && !captureActive
}

fun shouldPublishSharedMomentsCaptureActive(
    renderedSurfaceMatches: Boolean,
    isActiveSurface: Boolean,
    captureActive: Boolean,
): Boolean {
    // An ongoing capture keeps publishing even when this surface is not active.
    return renderedSurfaceMatches && (captureActive || isActiveSurface)
}
