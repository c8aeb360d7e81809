package com.pelvania.mobile.app

import com.pelvania.mobile.lifecapsule.coshoot.CoShootCaptureStatus
import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope
import com.pelvania.mobile.lifecapsule.coshoot.CoShootSlotKey

internal fun coShootViewModelKey(scope: CoShootScope?): String =
    "co-shoot:${scope?.stableKey ?: "signed-out"}"

internal fun resolveSharedMomentsInstantPresentation(
    currentRelationshipBound: Boolean,
    historicalReadAuthorized: Boolean,
): SharedMomentsInstantPresentation {
    return SharedMomentsInstantPresentation(
        mode = when {
            // A current relationship wins even when historical read access is also granted.
            currentRelationshipBound -> SharedMomentsInstantPresentationMode.PAIR
            historicalReadAuthorized -> SharedMomentsInstantPresentationMode.SINGLE_HISTORICAL_READ_ONLY
            else -> SharedMomentsInstantPresentationMode.SINGLE
        },
    )
}

/**
 * A null editor key or an invalid scope is never current, even if the keys would match.
 */
internal fun coShootCaptionEditorIsCurrent(
    editorScopeKey: String?,
    currentScope: CoShootScope?,
): Boolean =
    editorScopeKey != null &&
        currentScope?.isValid == true &&
        editorScopeKey == currentScope.stableKey

internal fun sharedMomentsChromeInteractionEnabled(
    routeSurfaceActive: Boolean,
    sameShotCaptureIdle: Boolean,
    selectedTab: SharedMomentsChromeTab,
    instantNavigationBlocked: Boolean,
): Boolean {
    // A blocked instant navigation disables the chrome only while the INSTANT tab is selected.
    return routeSurfaceActive &&
        sameShotCaptureIdle &&
        (selectedTab != SharedMomentsChromeTab.INSTANT || !instantNavigationBlocked)
}

internal fun sharedMomentsMomentBackgroundVisibleForBody(
    bodyTab: SharedMomentsChromeTab,
    routeRenderMomentBackground: Boolean,
): Boolean {
    return bodyTab == SharedMomentsChromeTab.INSTANT || routeRenderMomentBackground
}

internal fun sharedMomentsCoShootSurfaceActive(
    routeSurfaceActive: Boolean,
    selectedTab: SharedMomentsChromeTab,
    captureActive: Boolean = false,
): Boolean {
    // An active capture keeps the co-shoot surface alive on any tab.
    return routeSurfaceActive && (selectedTab == SharedMomentsChromeTab.SAME_SHOT || captureActive)
}

internal fun sharedMomentsCaptureOverlayVisible(
    visualSurfaceActive: Boolean,
    captureKey: CoShootSlotKey?,
    captureStatus: CoShootCaptureStatus,
    captureSceneLatched: Boolean = false,
): Boolean {
    // A latched capture scene keeps the overlay up even after the visual surface goes inactive. A
    // missing key or an IDLE status always hides it.
    return (visualSurfaceActive || captureSceneLatched) &&
        captureKey != null &&
        captureStatus != CoShootCaptureStatus.IDLE
}

/**
 * Portrait ratios (below 1) keep only the tap's x and pin y to the vertical centre, 0.5. Wider
 * ratios keep the tap unchanged, and a null tap stays null.
 */
private fun CoShootTapPointUi?.snappedTo(aspectRatio: Float): CoShootTapPointUi? {
    val tap = this ?: return null
    return if (aspectRatio < 1f) CoShootTapPointUi(x = tap.x, y = 0.5f) else tap
}

private fun CoShootCaptureUi.toPendingCaptureUi(): CoShootPendingCaptureUi =
    CoShootPendingCaptureUi(
        scopeKey = scopeKey,
        photo = photo,
        aspectRatio = aspectRatio,
        tapPoint = tapPoint,
        watermark = watermark,
    )

private fun CoShootCaptureUi.toCaptionRequest(caption: String): CoShootCaptionRequest =
    CoShootCaptionRequest(
        slotKey = slotKey,
        photo = photo,
        caption = caption,
        aspectRatioHint = aspectRatio,
        tapPointHint = tapPoint.snappedTo(aspectRatio),
    )

private fun CoShootRadarUi.currentUserLabel(): String =
    status.currentUserState.toRadarSlotLabel(self.messageTitle)

private fun CoShootRadarUi.partnerLabel(): String =
    status.partnerState.toRadarSlotLabel(counterpart.messageTitle)

private fun CoShootSlotState.toRadarSlotLabel(fallbackTitle: String?): String =
    when (status) {
        CoShootSlotStatus.SCHEDULED,
        CoShootSlotStatus.CAPTURING,
        CoShootSlotStatus.PROCESSING -> "同频闪光中"

        CoShootSlotStatus.READY -> "等待同框图"
        CoShootSlotStatus.EMPTY -> "尚未定格"
        // A null or blank fallback title falls back to fixed text.
        CoShootSlotStatus.SKIPPED,
        CoShootSlotStatus.BROKEN -> if (fallbackTitle.isNullOrBlank()) "这次没有留下定格" else fallbackTitle
    }
