package com.pelvania.mobile.app

import android.content.Context

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope
import com.pelvania.mobile.lifecapsule.coshoot.CoShootUiState
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel
import com.pelvania.mobile.records.LifeScreenRoute
import com.pelvania.mobile.records.LifeScreenRouteSurface
import com.pelvania.mobile.records.LifeScreenViewModel

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds the values of one composition pass and renders the body for the active tab. Plain Boolean
 * flags such as coShootInteractionActive are captured by value, so handlers built from them keep
 * that value.
 */
internal class SharedMomentsRouteBody(
    private val activeTab: SharedMomentsChromeTab,
    private val bodySurfaceActive: Boolean,
    private val coShootPresentationHistoryReadOnly: Boolean,
    private val displayedCoShootState: CoShootUiState,
    private val scope: CoShootScope,
    private val coShootInteractionActive: Boolean,
    private val calendarVisible: MutableState<Boolean>,
    private val sameShotRouteActive: Boolean,
    private val onOpenLifeSettings: () -> Unit,
    private val coShootViewModel: CoShootViewModel,
    private val coroutineScope: CoroutineScope,
    private val captureInFlight: MutableState<Boolean>,
    private val context: Context,
    private val currentScopeRef: AtomicReference<CoShootScope?>,
    private val colors: ListenBondColors,
    private val exportJob: MutableState<Job?>,
    private val coShootState: State<CoShootUiState>,
    private val latestOnCaptureActiveChanged: State<(Boolean, Long) -> Unit>,
    private val captureSceneLatched: MutableState<Boolean>,
    private val menuVisible: MutableState<Boolean>,
    private val captionEditorSlotId: MutableState<String?>,
    private val captionEditorScopeKey: MutableState<String?>,
    private val captionDraft: MutableState<String>,
    private val captionEditorError: MutableState<String?>,
    private val captionFailureDismissed: MutableState<Boolean>,
    private val dayScrollState: ScrollState,
    private val monthScrollState: ScrollState,
    private val instantPresentation: SharedMomentsInstantPresentation,
    private val renderMomentBackground: Boolean,
    private val lifeScreenViewModel: LifeScreenViewModel,
    private val currentAccountId: String,
    private val lifeScreenScopeKey: String,
    private val currentAvatarUrl: String,
    private val counterpartyAvatarUrl: String,
    private val lifeScreenProjection: MobileLifeScreenRouteProjection,
    private val routeSurfaceActive: Boolean,
    private val selectedTab: MutableState<SharedMomentsChromeTab>,
    private val lifeScreenLocalInteractionBlocked: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Only the same-shot and instant tabs render a body. Any other tab renders nothing.
        when (activeTab) {
            // isActiveSurface depends only on the surface being active and not read-only. Each
            // handler still checks coShootInteractionActive on its own.
            SharedMomentsChromeTab.SAME_SHOT -> CoShootContent(
                state = displayedCoShootState,
                scope = scope,
                isActiveSurface = bodySurfaceActive && !coShootPresentationHistoryReadOnly,
                onOpenCalendar = remember(coShootInteractionActive, scope, calendarVisible) {
                    // Because it is remembered on its inputs, the same toggle instance is reused
                    // until one of them changes. The handlers passed without remember are rebuilt
                    // on every recomposition.
                    SharedMomentsShowCalendarIfValid(coShootInteractionActive, scope, calendarVisible)
                },
                onReturnToday = SharedMomentsReturnToTodayAction(coShootInteractionActive, coShootViewModel),
                onOpenSettings = remember(sameShotRouteActive, onOpenLifeSettings) {
                    // Rebuilt only when the route-active flag or the callback changes.
                    SharedMomentsSameShotOpenLifeSettings(sameShotRouteActive, onOpenLifeSettings)
                },
                onRetry = SharedMomentsLoadScopeAction(coShootInteractionActive, coShootViewModel, scope),
                onRetryExport = SharedMomentsCoShootExportIfActive(
                    coShootInteractionActive,
                    coShootViewModel,
                    coroutineScope,
                    captureInFlight,
                    coShootState,
                    context,
                    currentScopeRef,
                    colors,
                    exportJob = exportJob,
                ),
                onSwipeHour = SharedMomentsHourSwipeHandler(coShootInteractionActive, coShootViewModel),
                onCapture = SharedMomentsCaptureHandler(
                    coShootInteractionActive,
                    coShootViewModel,
                    latestOnCaptureActiveChanged,
                    captureSceneLatched,
                    calendarVisible,
                    menuVisible,
                    captionEditorSlotId,
                    captionEditorScopeKey,
                    captionEditorError,
                ),
                onRetrySlot = SharedMomentsRetryHandler(coShootInteractionActive, coShootViewModel),
                onEditCaption =
                    remember(coShootState, captionEditorSlotId, captionEditorScopeKey, captionDraft, captionEditorError, captionFailureDismissed) {
                        // The keys are the State holders themselves, not their values. The opener
                        // stays the same while it still reads the latest coShootState when
                        // invoked.
                        SharedMomentsCaptionEditorOpener(coShootState, captionEditorSlotId, captionEditorScopeKey, captionDraft, captionEditorError, captionFailureDismissed)
                    },
                dayScrollState = dayScrollState,
                monthScrollState = monthScrollState,
                modifier = Modifier
        .fillMaxSize(),
            )
            // Reached only for the instant tab. The moment background flag is passed through
            // sharedMomentsMomentBackgroundVisibleForBody with this tab.
            SharedMomentsChromeTab.INSTANT -> LifeScreenRoute(
                model =
                    lifeScreenViewModel,
                currentAccountId = currentAccountId,
                lifeScreenScopeKey = lifeScreenScopeKey,
                currentAvatarUrl = currentAvatarUrl,
                counterpartyAvatarUrl = counterpartyAvatarUrl,
                surfaceOverride = LifeScreenRouteSurface.LIFE_SCREEN,
                projection = lifeScreenProjection,
                presentationRelationshipBound = instantPresentation.relationshipBound,
                historicalReadOnly = instantPresentation.historicalReadOnly,
                renderMomentBackground = sharedMomentsMomentBackgroundVisibleForBody(activeTab, renderMomentBackground),
                onInteractionBlockedChanged = remember(routeSurfaceActive, selectedTab, lifeScreenLocalInteractionBlocked) {
                    // selectedTab is passed as a MutableState, so the blocker reads the current
                    // tab rather than the one captured here.
                    SharedMomentsInstantTabBlockedToggle(routeSurfaceActive, selectedTab, lifeScreenLocalInteractionBlocked)
                },
                modifier = Modifier.fillMaxSize(),
            )
            else -> Unit
        }
    }
}
