/*
 * Hosts a two-tab moments screen: an instant tab backed by LifeScreenViewModel and a same-shot tab
 * backed by a CoShootViewModel, with a full-screen capture overlay, two calendars, a settings
 * dialog and a caption editor drawn over them. Account and relationship inputs are first reduced
 * to a CoShootScope. That scope selects a keyed view model, and effects push the scope and surface
 * activity into it. Other effects report navigation blocking, the active tab and capture activity
 * back to the shell through callbacks. Exports run on the IO dispatcher and report their outcome
 * on the main thread. The remaining top-level functions are pure predicates and mappers that hold
 * the route's visibility and enablement rules.
 */
package com.pelvania.mobile.app

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvania.mobile.lifecapsule.coshoot.CoShootCalendar
import com.pelvania.mobile.lifecapsule.coshoot.SpaceGate
import com.pelvania.mobile.lifecapsule.coshoot.SpaceGateRuntime
import com.pelvania.mobile.lifecapsule.coshoot.CoShootCaptionEditor
import com.pelvania.mobile.lifecapsule.coshoot.CoShootCaptionUpdateStatus
import com.pelvania.mobile.lifecapsule.coshoot.CoShootCaptureRoute
import com.pelvania.mobile.lifecapsule.coshoot.CoShootCaptureStatus
import com.pelvania.mobile.lifecapsule.coshoot.CoShootDayView
import com.pelvania.mobile.lifecapsule.coshoot.CoShootExportStatus
import com.pelvania.mobile.lifecapsule.coshoot.CoShootExporter
import com.pelvania.mobile.lifecapsule.coshoot.CoShootHourSwipe
import com.pelvania.mobile.lifecapsule.coshoot.CoShootMonthView
import com.pelvania.mobile.lifecapsule.coshoot.CoShootSlotStatus
import com.pelvania.mobile.lifecapsule.coshoot.CoShootOverflowMenu
import com.pelvania.mobile.lifecapsule.coshoot.CoShootParticipantMode
import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope
import com.pelvania.mobile.lifecapsule.coshoot.CoShootSlotKey
import com.pelvania.mobile.lifecapsule.coshoot.CoShootUiState
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewMode
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel
import com.pelvania.mobile.lifecapsule.coshoot.canExportCoShootState
import com.pelvania.mobile.lifecapsule.coshoot.canSelectCoShootDate
import com.pelvania.mobile.lifecapsule.coshoot.shouldDeleteCoShootCapturePreviewOnCancel
import com.pelvania.mobile.lifecapsule.deleteLifeCapsuleCapturedVideoFile
import com.pelvania.mobile.records.LifeScreenCalendar
import com.pelvania.mobile.records.LifeScreenViewModel
import com.pelvania.mobile.records.personalLifeCapsuleScopeId
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Composes the whole route: it derives the co-shoot scope, obtains the view model for that scope,
 * keeps local overlay and editor state, and wires callbacks so that every user action is gated by
 * the current surface, tab and capture status.
 */
@Composable
fun SharedMomentsRoute(
    initialTab: SharedMomentsChromeTab,
    initialTabRequestVersion: Int,
    lifeScreenViewModel: LifeScreenViewModel,
    currentAccountId: String?,
    lifeScreenScopeKey: String?,
    lifeScreenProjection: MobileLifeScreenRouteProjection,
    relationshipBound: Boolean,
    relationshipRetentionState: RelationshipRetentionState = RelationshipRetentionState(),
    relationshipHistoricalReadAuthority: RelationshipHistoricalReadAuthority? = null,
    relationshipSpaceId: String?,
    relationshipLifecycleEpoch: String?,
    relationshipCapabilitySnapshotId: String?,
    currentAvatarUrl: String?,
    counterpartyAvatarUrl: String?,
    isActiveSurface: Boolean,
    onBack: () -> Unit,
    backDispatcher: MobileShellBackDispatcher? = null,
    onOpenLifeSettings: () -> Unit,
    onActiveTabChanged: (SharedMomentsChromeTab) -> Unit = {},
    onNavigationBlockedChanged: (Boolean) -> Unit = {},
    onCaptureActiveChanged: (Boolean, Long) -> Unit = { _, _ -> },
    shellActiveTab: SharedMomentsChromeTab? = null,
    topChromeInset: Dp = 0.dp,
    renderMomentBackground: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val applicationContext = LocalContext.current.applicationContext

    // The scope is rebuilt only when one of these five inputs changes, so recompositions for other
    // reasons keep the same instance and do not restart effects keyed on it.
    val scope = remember(
        currentAccountId,
        relationshipBound,
        relationshipSpaceId,
        relationshipLifecycleEpoch,
        relationshipCapabilitySnapshotId,
    ) {
        coShootScope(
            currentAccountId,
            relationshipBound,
            relationshipSpaceId,
            relationshipLifecycleEpoch,
            relationshipCapabilitySnapshotId,
        )
    }
    // The view model factory reads the latest scope through this reference.
    val currentScopeRef = remember { AtomicReference<CoShootScope?>(null) }
    // SideEffect runs only after a composition commits, so the reference read by the factory and
    // the exporter, and the global SpaceGateRuntime gate, always follow the scope of the last
    // committed frame rather than one from a discarded composition.
    SideEffect { currentScopeRef.set(scope); SpaceGateRuntime.current = SpaceGate(scope) }
    // A different scope gives a different key, for example "co-shoot:" followed by the new stable
    // key, so the store owner hands back a separate view model instance instead of reusing the
    // previous scope's one.
    val viewModelKey = coShootViewModelKey(scope)

    // The factory depends only on the application context; it gets the scope lazily through
    // currentScopeRef::get, so it never holds a stale scope captured at creation.
    val factory = remember(applicationContext) {
        CoShootViewModel.factory(
            applicationContext,
            scopeProvider = currentScopeRef::get,
        )
    }
    // Throws IllegalStateException with this message when the composition provides no store owner,
    // because a keyed view model cannot be scoped without one.
    val owner = checkNotNull(LocalViewModelStoreOwner.current) {
        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    }
    // Owners that supply default creation extras pass them through to the factory; any other owner
    // gets empty extras.
    val extras = if (owner is HasDefaultViewModelProviderFactory) {
        owner.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }
    // With an explicit key, the owner's store returns the existing instance for that key and only
    // calls the factory the first time the key is seen.
    val coShootViewModel = viewModel<CoShootViewModel>(
        viewModelStoreOwner = owner,
        key = viewModelKey,
        factory = factory,
        extras = extras,
    )
    // Identifies this route as a surface owner of the co-shoot view model.
    val surfaceOwner = remember(coShootViewModel) { Any() }
    // The State holder is kept as well as the delegated value, so the export and view-mode actions
    // can read the newest state when they run instead of the value seen at composition time.
    val coShootStateHolder = coShootViewModel.state.collectAsStateWithLifecycle()
    val coShootState by coShootStateHolder

    val lifeScreenState by lifeScreenViewModel.state.collectAsStateWithLifecycle()
    val parentSurfaceActive = LocalMobileSurfaceActive.current
    // The route counts as active only when the enclosing surface is active and the caller marks
    // this route as the active surface.
    val routeSurfaceActive = parentSurfaceActive && isActiveSurface
    val motionProfile = rememberListenBondMotionProfile()
    val colors = rememberListenBondColors()

    val coroutineScope = rememberCoroutineScope()
    // Keyed by the request version, so a new version discards the saved tab and starts again from
    // initialTab; within one version the choice survives configuration changes.
    var selectedTab by rememberSaveable(initialTabRequestVersion) { mutableStateOf(initialTab) }
    var calendarVisible by rememberSaveable { mutableStateOf(false) }
    var menuVisible by rememberSaveable { mutableStateOf(false) }
    var lifeSettingsVisible by rememberSaveable { mutableStateOf(false) }
    // In-flight and export-job flags use plain remember because a running coroutine job cannot
    // outlive the composition that started it.
    val captureInFlightState = remember { mutableStateOf(false) }
    var captureInFlight by captureInFlightState
    val exportJobState = remember { mutableStateOf<Job?>(null) }
    var exportJob by exportJobState
    // Latches the capture scene so the overlay stays up after the route loses focus mid-capture;
    // it resets whenever a different view model instance is used.
    var captureSceneLatched by remember(coShootViewModel) { mutableStateOf(false) }
    // Remembers the generation of the last capture that owned the overlay, so it can still be
    // reported after capture ends.
    var captureOwnerGeneration by remember(coShootViewModel) { mutableStateOf(0L) }
    var captionEditorSlotId by rememberSaveable { mutableStateOf<String?>(null) }
    var captionEditorScopeKey by rememberSaveable { mutableStateOf<String?>(null) }
    var captionDraft by rememberSaveable { mutableStateOf("") }
    var captionEditorError by rememberSaveable { mutableStateOf<String?>(null) }
    var captionFailureDismissed by rememberSaveable { mutableStateOf(false) }
    // Keyed by the life-screen scope key, so a scope change clears any local interaction block
    // left by the previous scope.
    var lifeScreenLocalInteractionBlocked by remember(lifeScreenScopeKey) {
        mutableStateOf(false)
    }
    // rememberUpdatedState lets long-lived effects and onDispose blocks call the newest callbacks
    // without restarting when the caller passes new lambdas.
    val latestOnActiveTabChanged = rememberUpdatedState(onActiveTabChanged)
    val latestOnNavigationBlockedChanged = rememberUpdatedState(onNavigationBlockedChanged)
    val latestOnCaptureActiveChanged = rememberUpdatedState(onCaptureActiveChanged)
    val dayScrollState = rememberScrollState()
    val monthScrollState = rememberScrollState()

    val captureState = coShootState.captureState
    val activeSlot = captureState.activeSlot
    // Capture is active only with both a target slot and a non-IDLE status; a slot left over with
    // status IDLE does not count.
    val captureActive = activeSlot != null && captureState.status != CoShootCaptureStatus.IDLE
    // Overlay shows while capture is active and either the surface is active or the scene is
    // latched; see sharedMomentsCaptureOverlayVisible.
    val captureOverlayVisible = sharedMomentsCaptureOverlayVisible(
        isActiveSurface,
        activeSlot,
        captureState.status,
        captureSceneLatched,
    )
    val latestCaptureOverlayVisible = rememberUpdatedState(captureOverlayVisible)
    val latestCaptureActive = rememberUpdatedState(captureActive)
    val latestCaptureOwnerGeneration = rememberUpdatedState(captureOwnerGeneration)
    // The historical check receives the life screen's capsule date parsed to LocalDate, or null
    // when the date is blank or not ISO formatted.
    val instantPresentation = resolveSharedMomentsInstantPresentation(
        relationshipBound,
        relationshipRetentionState.canPresentHistoricalRecords(
            RelationshipRetentionFeature.INSTANT,
            relationshipHistoricalReadAuthority,
            parseLifeScreenDate(lifeScreenState.lifeScreen.capsuleDate),
        ),
    )
    // Bound relationships always present co-shoot content; otherwise presentation depends on
    // retention rules evaluated for the currently selected co-shoot date.
    val coShootPresentationAllowed = relationshipBound ||
        relationshipRetentionState.canPresentHistoricalRecords(
            RelationshipRetentionFeature.COSHOOT,
            relationshipHistoricalReadAuthority,
            coShootState.selectedDate,
        )
    // Unbound relationships may still show retained co-shoot history, but only read-only.
    val coShootPresentationHistoryReadOnly = !relationshipBound && coShootPresentationAllowed
    // When presentation is allowed, the displayed state is a copy built with
    // CoShootParticipantMode.COUPLE, so retained history from an unbound relationship still
    // renders in the couple layout; the view model's own state is not changed.
    val displayedCoShootState = if (coShootPresentationAllowed) {
        coShootState.copy(CoShootParticipantMode.COUPLE)
    } else {
        coShootState
    }

    // Runs when the tab request version changes: it reapplies initialTab and closes the calendar
    // and menu so a new external request starts with a clean screen.
    LaunchedEffect(initialTabRequestVersion) {
        selectedTab = initialTab
        calendarVisible = false
        menuVisible = false
    }
    // The latch is set only while capture is active and the route is visible, and cleared only
    // when capture ends; losing the surface mid-capture leaves it unchanged.
    LaunchedEffect(captureActive, routeSurfaceActive) {
        if (!captureActive) {
            captureSceneLatched = false
        } else if (routeSurfaceActive) {
            captureSceneLatched = true
        }
    }
    // Follows the shell's tab only when the route is active, no capture is running and the tabs
    // differ, so the shell cannot switch tabs under an active capture.
    LaunchedEffect(shellActiveTab, routeSurfaceActive, captureActive) {
        if (sharedMomentsShouldSyncShellTab(routeSurfaceActive, captureActive, shellActiveTab, selectedTab)) {
            selectedTab = requireNotNull(shellActiveTab)
        }
    }
    // The scope is pushed to the view model only while the route is visible. Surface activity also
    // counts a visible overlay, so a latched capture keeps the view model active and loading even
    // after the route loses focus.
    LaunchedEffect(scope, routeSurfaceActive, selectedTab, captureActive, captureOverlayVisible) {
        if (routeSurfaceActive) {
            coShootViewModel.onScopeChanged(scope)
        }
        val coShootSurfaceActive = sharedMomentsCoShootSurfaceActive(
            routeSurfaceActive || captureOverlayVisible,
            selectedTab,
            captureActive,
        )
        coShootViewModel.onSurfaceActive(coShootSurfaceActive, surfaceOwner)
        if (coShootSurfaceActive) {
            coShootViewModel.load(scope)
        }
    }
    // Whenever the view model instance changes or the route leaves composition, this owner
    // withdraws its active claim, so the view model is not left active for a surface that is gone.
    DisposableEffect(coShootViewModel) {
        onDispose {
            coShootViewModel.onSurfaceActive(false, surfaceOwner)
        }
    }
    // Each tab switch closes the menu, the calendar and the caption editor; the caption draft text
    // is kept.
    LaunchedEffect(selectedTab) {
        menuVisible = false
        calendarVisible = false
        captionEditorSlotId = null
        captionEditorScopeKey = null
        captionEditorError = null
        captionFailureDismissed = false
    }
    // Keyed on status, slot id and generation, so a repeated failure or save for the same slot
    // still retriggers the effect as long as the generation moves.
    LaunchedEffect(
        coShootState.captionUpdateState.status,
        coShootState.captionUpdateState.key?.stableId,
        coShootState.captionUpdateState.generation,
    ) {
        val captionUpdateState = coShootState.captionUpdateState
        // A new failure clears the dismissed flag so its error message shows again in the editor.
        if (captionUpdateState.status == CoShootCaptionUpdateStatus.FAILED) {
            captionFailureDismissed = false
        }
        // A save only closes the editor when it belongs to the slot currently open; saves for
        // other slots leave the editor as it is.
        if (captionUpdateState.status == CoShootCaptionUpdateStatus.SAVED &&
            captionUpdateState.key?.stableId == captionEditorSlotId
        ) {
            captionEditorSlotId = null
            captionEditorError = null
        }
    }
    LaunchedEffect(routeSurfaceActive, selectedTab) {
        // Outside the visible instant tab, a local block from the instant body no longer applies,
        // so it is dropped.
        if (!routeSurfaceActive || selectedTab != SharedMomentsChromeTab.INSTANT) {
            lifeScreenLocalInteractionBlocked = false
        }
    }
    val instantNavigationBlocked =
        lifeScreenState.lifeScreen.isNavigationBlocked || lifeScreenLocalInteractionBlocked
    LaunchedEffect(routeSurfaceActive, selectedTab, instantNavigationBlocked) {
        // Reports blocked only while the visible tab is INSTANT; every other combination reports
        // false, so the shell is never left blocked by a hidden tab.
        latestOnNavigationBlockedChanged.value(
            routeSurfaceActive && selectedTab == SharedMomentsChromeTab.INSTANT && instantNavigationBlocked,
        )
    }
    DisposableEffect(Unit) {
        onDispose {
            // Leaving composition always reports unblocked, covering the case where the last
            // report was true.
            latestOnNavigationBlockedChanged.value(false)
        }
    }
    // When capture is active the current generation is stored and reported; when it has ended, the
    // stored generation is reported with the overlay flag, so the shell can match the end to the
    // capture that started it.
    LaunchedEffect(isActiveSurface, captureActive, captureOverlayVisible, captureState.generation) {
        // Keep reporting the generation of the capture that owned the overlay once it ends.
        val generation = if (captureActive) {
            captureState.generation.also { captureOwnerGeneration = it }
        } else {
            captureOwnerGeneration
        }
        latestOnCaptureActiveChanged.value(captureOverlayVisible, generation)
    }
    LaunchedEffect(routeSurfaceActive, captureActive) {
        if (routeSurfaceActive && captureActive) {
            // A running capture forces the shell's tab to SAME_SHOT while the route is visible,
            // keeping the shell chrome aligned with the overlay.
            latestOnActiveTabChanged.value(SharedMomentsChromeTab.SAME_SHOT)
        }
    }
    DisposableEffect(Unit) {
        onDispose {
            // On dispose, a final inactive report with the last owner generation is sent only if
            // an overlay or capture was still showing; otherwise nothing is sent.
            if (latestCaptureOverlayVisible.value || latestCaptureActive.value) {
                latestOnCaptureActiveChanged.value(false, latestCaptureOwnerGeneration.value)
            }
        }
    }
    // A new scope key cancels any running export both locally and in the view model, and fully
    // resets the caption editor including its draft, because drafts and jobs belong to the old
    // scope.
    LaunchedEffect(scope.stableKey) {
        exportJob?.cancel()
        exportJob = null
        captureInFlight = false
        coShootViewModel.cancelExport()
        captionEditorSlotId = null
        captionEditorScopeKey = null
        captionDraft = ""
        captionEditorError = null
        captionFailureDismissed = false
    }
    LaunchedEffect(scope, routeSurfaceActive, selectedTab) {
        // Leaving the same-shot tab or the active surface cancels a running export and clears the
        // in-flight flag; the caption editor is left alone here.
        if (!routeSurfaceActive || selectedTab != SharedMomentsChromeTab.SAME_SHOT) {
            exportJob?.cancel()
            exportJob = null
            captureInFlight = false
            coShootViewModel.cancelExport()
        }
    }

    // The same-shot route stays active during capture even if the selected tab is INSTANT, since
    // the overlay belongs to same-shot.
    val sameShotRouteActive = routeSurfaceActive &&
        (selectedTab == SharedMomentsChromeTab.SAME_SHOT || captureActive)
    // Co-shoot actions need the same-shot route, a writable (not history-only) scope, an idle
    // capture, no export launch in flight and no busy export status; every callback below checks
    // this again at call time.
    val coShootInteractionActive = sameShotRouteActive &&
        !coShootPresentationHistoryReadOnly &&
        captureState.status == CoShootCaptureStatus.IDLE &&
        !captureInFlight &&
        !isBusy(coShootState.exportState.status)
    // Chrome tabs and back are disabled during capture and, on the instant tab, while instant
    // navigation is blocked; see sharedMomentsChromeInteractionEnabled.
    val chromeInteractionEnabled = sharedMomentsChromeInteractionEnabled(
        routeSurfaceActive,
        captureState.status == CoShootCaptureStatus.IDLE,
        selectedTab,
        instantNavigationBlocked,
    )
    // Only the same-shot tab paints the page background; the instant tab keeps whatever is drawn
    // behind the route.
    val backgroundModifier = if (selectedTab == SharedMomentsChromeTab.SAME_SHOT) {
        Modifier.background(colors.backgroundPage)
    } else {
        Modifier
    }

    // This action is shared by the overflow menu's export entry and the body's export retry
    // button.
    val startExport = SharedMomentsCoShootExportIfActive(
        coShootInteractionActive, coShootViewModel, coroutineScope,
        captureInFlightState, coShootStateHolder, applicationContext, currentScopeRef, colors, exportJobState,
    )
    Box(modifier = modifier.fillMaxSize().then(backgroundModifier)) {
        // While the capture overlay is up, the chrome and tab bodies are not composed at all, so
        // only the overlay receives input.
        if (!captureOverlayVisible) {
            SharedMomentsTopChrome(
                activeTab = selectedTab,
                tabsEnabled = chromeInteractionEnabled,
                backEnabled = chromeInteractionEnabled,
                trailingContent = {
                    if (selectedTab == SharedMomentsChromeTab.SAME_SHOT) {
                        val exporting = isBusy(coShootState.exportState.status)
                        // The menu is shown only while the route is active, and the expand
                        // callback stores false whenever interaction is inactive, so the menu
                        // cannot reopen during capture or export.
                        CoShootOverflowMenu(
                            routeSurfaceActive && menuVisible,
                            canExportCoShootState(coShootState),
                            exporting,
                            coShootInteractionActive && !exporting,
                            { expanded -> menuVisible = coShootInteractionActive && expanded },
                            startExport,
                            {
                                // Settings open only while co-shoot interaction is active; a tap
                                // at any other time is ignored.
                                if (coShootInteractionActive) {
                                    lifeSettingsVisible = true
                                }
                            },
                            SharedMomentsViewModeToggleAction(coShootInteractionActive, coShootViewModel, coShootStateHolder),
                        )
                    } else {
                        // Calendar button for the instant tab, enabled only when chrome
                        // interaction is allowed and the life screen has a capsule date to anchor
                        // the calendar.
                        IconButton(
                            onClick = { calendarVisible = true },
                            modifier = Modifier.semantics { role = Role.Button },
                            enabled = chromeInteractionEnabled &&
                                lifeScreenState.lifeScreen.capsuleDate != null,
                            content = `ComposableSingletons$SharedMomentsRouteKt`.`lambda-1`,
                        )
                    }
                },
                modifier = Modifier.align(Alignment.TopCenter).padding(top = topChromeInset).zIndex(1f),
                onTabSelected = { tab ->
                    if (chromeInteractionEnabled) {
                        // The tab changes only when chrome is enabled, and the shell hears of it
                        // only while the route is the active surface, so background routes never
                        // move the shell's tab.
                        selectedTab = tab
                        if (routeSurfaceActive) {
                            onActiveTabChanged(tab)
                        }
                    }
                },
                onBack = {
                    if (chromeInteractionEnabled) {
                        onBack()
                    }
                },
            )
            // With reduced motion tabs cross-fade; otherwise the new tab slides in from one eighth
            // of the width while the old one slides out the same distance, for example 50 px on a
            // 400 px wide container.
            AnimatedContent(
                targetState = selectedTab,
                modifier = Modifier.fillMaxSize(),
                transitionSpec = {
                    if (motionProfile.reducedMotion) {
                        fadeIn() togetherWith fadeOut()
                    } else {
                        (slideInHorizontally(initialOffsetX = { fullWidth -> fullWidth / 8 }) + fadeIn()) togetherWith
                            (slideOutHorizontally(targetOffsetX = { fullWidth -> -fullWidth / 8 }) + fadeOut())
                    }
                },
                label = "shared-moments-body",
            ) { activeTab ->
                Box(
                    modifier = Modifier.fillMaxSize().padding(
                        top = (if (activeTab == SharedMomentsChromeTab.SAME_SHOT) 56 else 0).dp,
                    ),
                ) {
                    // Only the settled, visible tab counts as an active surface.
                    val tabSurfaceActive = parentSurfaceActive &&
                        routeSurfaceActive &&
                        activeTab == selectedTab &&
                        (activeTab != SharedMomentsChromeTab.SAME_SHOT ||
                            captureState.status == CoShootCaptureStatus.IDLE)
                    // During a transition both tabs are composed, but only the settled target tab
                    // gets an active surface, and the same-shot tab only while capture is idle, so
                    // hidden or outgoing content ignores input.
                    CompositionLocalProvider(LocalMobileSurfaceActive provides tabSurfaceActive) {
                        if (activeTab == SharedMomentsChromeTab.SAME_SHOT) {
                            // The co-shoot body receives the displayed state (possibly forced to
                            // couple mode) while the view model keeps the raw state.
                            SharedMomentsCoShootBody(
                                state = displayedCoShootState,
                                scope = scope,
                                historyReadOnly = coShootPresentationHistoryReadOnly,
                                interactionActive = coShootInteractionActive,
                                dayScrollState = dayScrollState,
                                monthScrollState = monthScrollState,
                                onRetryExport = startExport,
                                onOpenCalendar = {
                                    if (coShootInteractionActive) {
                                        calendarVisible = true
                                    }
                                },
                                onEditCaption = { slot, caption ->
                                    if (coShootInteractionActive) {
                                        // The editor records the slot's stable id and the scope
                                        // key at open time, so a later scope change makes the
                                        // editor stale and hides it; a null caption starts an
                                        // empty draft.
                                        captionEditorSlotId = slot.stableId
                                        captionEditorScopeKey = scope.stableKey
                                        captionDraft = caption.orEmpty()
                                        captionEditorError = null
                                        captionFailureDismissed = false
                                    }
                                },
                                onOpenSettings = onOpenLifeSettings,
                                onStartCapture = { slot ->
                                    if (sameShotRouteActive && coShootInteractionActive) {
                                        // Starting capture closes the menu and calendar and
                                        // latches the scene before beginCapture, so the overlay
                                        // appears even if surface activity changes as the capture
                                        // state arrives.
                                        menuVisible = false
                                        calendarVisible = false
                                        captureSceneLatched = true
                                        coShootViewModel.beginCapture(slot)
                                    }
                                },
                            )
                        } else {
                            // Instant body; its local block request is stored only while the route
                            // is visible on the instant tab, and false in every other case.
                            SharedMomentsInstantBody(
                                presentation = instantPresentation,
                                lifeScreenViewModel = lifeScreenViewModel,
                                currentAccountId = currentAccountId,
                                lifeScreenScopeKey = lifeScreenScopeKey,
                                lifeScreenProjection = lifeScreenProjection,
                                currentAvatarUrl = currentAvatarUrl,
                                counterpartyAvatarUrl = counterpartyAvatarUrl,
                                renderMomentBackground = renderMomentBackground,
                                onOpenLifeSettings = onOpenLifeSettings,
                                onLocalInteractionBlockedChanged = { blocked ->
                                    lifeScreenLocalInteractionBlocked = routeSurfaceActive &&
                                        selectedTab == SharedMomentsChromeTab.INSTANT &&
                                        blocked
                                },
                            )
                        }
                    }
                }
            }
        }
        // The overlay needs a non-null slot as well as the visibility flag; the slot is captured
        // in each callback, so callbacks always refer to the capture's own slot. Confirm and retry
        // report success as a non-null return from the view model.
        if (captureOverlayVisible && activeSlot != null) {
            CoShootCaptureRoute(
                activeSlot,
                captureState.status,
                captureState.generation,
                captureState.localPreviewUri,
                captureState.previewDurationSeconds,
                captureState.retryAllowed,
                captureOverlayVisible,
                backDispatcher,
                { uri, durationSeconds, capturedAtEpochMillis ->
                    coShootViewModel.setCapturePreview(activeSlot, uri, capturedAtEpochMillis, durationSeconds)
                },
                { previewUri ->
                    if (shouldDeleteCoShootCapturePreviewOnCancel(captureState.status) && previewUri != null) {
                        // The preview file is deleted only when the status allows it and a preview
                        // URI exists; the capture is then cancelled in the view model in every
                        // case.
                        deleteLifeCapsuleCapturedVideoFile(applicationContext, previewUri)
                    }
                    coShootViewModel.cancelCapture()
                },
                { bytes, mimeType, fileName, durationSeconds, capturedAtEpochMillis, previewUri, onStaged ->
                    coShootViewModel.confirmCapture(
                        activeSlot,
                        bytes,
                        mimeType,
                        fileName,
                        durationSeconds,
                        capturedAtEpochMillis,
                        previewUri,
                        onStaged,
                    ) != null
                },
                { bytes, mimeType, fileName, durationSeconds, capturedAtEpochMillis, previewUri, onStaged ->
                    coShootViewModel.retryCapture(
                        activeSlot,
                        bytes,
                        mimeType,
                        fileName,
                        durationSeconds,
                        capturedAtEpochMillis,
                        previewUri,
                        onStaged,
                    ) != null
                },
                Modifier.fillMaxSize(),
            )
        }
        // Co-shoot calendar, shown only on the active same-shot tab; a flag left true from the
        // other tab does not show it here.
        if (calendarVisible && routeSurfaceActive && selectedTab == SharedMomentsChromeTab.SAME_SHOT) {
            CoShootCalendar(
                coShootState.selectedDate,
                coShootState.businessToday,
                coShootState.datesWithContent,
                coShootState.captureHours,
                { date ->
                    val selected = coShootViewModel.selectDate(date)
                    // The calendar closes only when the view model accepts the date; the same
                    // boolean is returned so the calendar can react to a refused date.
                    if (selected) {
                        calendarVisible = false
                    }
                    selected
                },
                { calendarVisible = false },
            )
        }
        if (calendarVisible && routeSurfaceActive && selectedTab == SharedMomentsChromeTab.INSTANT) {
            // Date selection is enabled only on the active surface and when the life screen does
            // not block it; picking a date always closes the calendar, with no acceptance check.
            LifeScreenCalendar(
                lifeScreenState.lifeScreen.capsuleDate,
                lifeScreenState.lifeScreen.businessToday,
                lifeScreenState.lifeScreen.availableDates,
                isActiveSurface && !lifeScreenState.lifeScreen.isDateSelectionBlocked,
                lifeScreenState.lifeScreen.canGoPreviousDate,
                lifeScreenState.lifeScreen.canGoNextDate,
                { lifeScreenViewModel.openPreviousLifeScreenDate() },
                { lifeScreenViewModel.openNextLifeScreenDate() },
                { month -> lifeScreenViewModel.loadLifeScreenCalendarMonth(month) },
                { date ->
                    lifeScreenViewModel.selectLifeScreenDate(date)
                    calendarVisible = false
                },
                { calendarVisible = false },
            )
        }
        if (lifeSettingsVisible && sameShotRouteActive) {
            // Dismissing only closes the dialog; the confirm action also reloads co-shoot data for
            // the current scope so changed settings take effect.
            SharedMomentsLifeSettingsDialog(scope, { lifeSettingsVisible = false }) { lifeSettingsVisible = false; coShootViewModel.load(scope) }
        }
        // A malformed stored slot id yields null instead of throwing, and the editor then simply
        // does not show.
        val captionEditorKey = captionEditorSlotId?.let { slotId ->
            runCatching { CoShootSlotKey.parseStableId(slotId) }.getOrNull()
        }
        val captionEditorIsCurrent = coShootCaptionEditorIsCurrent(captionEditorScopeKey, coShootState.scope)
        // The editor shows only for a parsed slot, a matching valid scope, an active same-shot
        // route and an idle capture; otherwise it is hidden but its saved fields remain.
        if (captionEditorKey != null && captionEditorIsCurrent && sameShotRouteActive &&
            captureState.status == CoShootCaptureStatus.IDLE
        ) {
            val captionUpdateState = coShootState.captionUpdateState
            // Update status is used only when it refers to the slot in the editor; updates for
            // other slots never show as saving or failing here.
            val captionUpdateMatches = captionUpdateState.key?.stableId == captionEditorKey.stableId
            CoShootCaptionEditor(
                captionEditorKey.date,
                captionEditorKey.hour,
                captionDraft,
                captionUpdateMatches && captionUpdateState.status == CoShootCaptionUpdateStatus.SAVING,
                if (captionUpdateMatches &&
                    captionUpdateState.status == CoShootCaptionUpdateStatus.FAILED &&
                    !captionFailureDismissed
                ) {
                    // A view model failure message wins unless the user has edited since; editing
                    // sets the dismissed flag, so the local error (often null) shows instead.
                    captionUpdateState.errorMessage
                } else {
                    captionEditorError
                },
                { value ->
                    captionDraft = value
                    // Any edit clears the local error and hides the current failure message until
                    // a new failure arrives.
                    captionEditorError = null
                    captionFailureDismissed = true
                },
                {
                    // Closing clears the slot and scope key but keeps the draft text, so it can
                    // prefill nothing on its own; the next open replaces it.
                    captionEditorSlotId = null
                    captionEditorScopeKey = null
                    captionEditorError = null
                    captionFailureDismissed = false
                },
                {
                    // A local error is shown when the editor's scope is no longer current or the
                    // view model refuses the update by returning null; an accepted update reports
                    // through captionUpdateState instead.
                    if (!captionEditorIsCurrent ||
                        coShootViewModel.updateCaption(captionEditorKey, captionDraft) == null
                    ) {
                        captionEditorError = "当前片段暂时不能编辑字幕。"
                    }
                },
            )
        }
    }
}

/**
 * A null scope maps to "co-shoot:signed-out", so signed-out sessions share one view model key
 * instead of failing.
 */
internal fun coShootViewModelKey(scope: CoShootScope?): String =
    "co-shoot:${scope?.stableKey ?: "signed-out"}"

internal fun resolveSharedMomentsInstantPresentation(
    currentRelationshipBound: Boolean,
    historicalReadAuthorized: Boolean,
): SharedMomentsInstantPresentation {
    // Mode priority: a bound relationship always gives PAIR; otherwise historical authority gives
    // the read-only single view; anything else is plain SINGLE.
    return SharedMomentsInstantPresentation(
        mode = when {
            currentRelationshipBound -> SharedMomentsInstantPresentationMode.PAIR
            historicalReadAuthorized -> SharedMomentsInstantPresentationMode.SINGLE_HISTORICAL_READ_ONLY
            else -> SharedMomentsInstantPresentationMode.SINGLE
        },
    )
}

/**
 * True only when the editor has a scope key, the current scope exists and is valid, and both keys
 * are equal; a null scope or null key gives false.
 */
internal fun coShootCaptionEditorIsCurrent(
    editorScopeKey: String?,
    currentScope: CoShootScope?,
): Boolean =
    editorScopeKey != null &&
        currentScope?.isValid() == true &&
        editorScopeKey == currentScope.stableKey

internal fun sharedMomentsChromeInteractionEnabled(
    routeSurfaceActive: Boolean,
    sameShotCaptureIdle: Boolean,
    selectedTab: SharedMomentsChromeTab,
    instantNavigationBlocked: Boolean,
): Boolean {
    // For example, active route and idle capture on SAME_SHOT gives true even if instant
    // navigation is blocked, while the same inputs on INSTANT with a block give false.
    return routeSurfaceActive &&
        sameShotCaptureIdle &&
        (selectedTab != SharedMomentsChromeTab.INSTANT || !instantNavigationBlocked)
}

internal fun sharedMomentsMomentBackgroundVisibleForBody(
    bodyTab: SharedMomentsChromeTab,
    routeRenderMomentBackground: Boolean,
): Boolean {
    // The instant tab always shows the moment background; other tabs follow the route-level flag.
    return bodyTab == SharedMomentsChromeTab.INSTANT || routeRenderMomentBackground
}

internal fun sharedMomentsCoShootSurfaceActive(
    routeSurfaceActive: Boolean,
    selectedTab: SharedMomentsChromeTab,
    captureActive: Boolean = false,
): Boolean {
    // Active co-shoot surface needs route activity plus either the same-shot tab or a running
    // capture, so capture keeps it active from the other tab.
    return routeSurfaceActive && (selectedTab == SharedMomentsChromeTab.SAME_SHOT || captureActive)
}

internal fun sharedMomentsCaptureOverlayVisible(
    visualSurfaceActive: Boolean,
    captureKey: CoShootSlotKey?,
    captureStatus: CoShootCaptureStatus,
    captureSceneLatched: Boolean = false,
): Boolean {
    // The latch stands in for surface activity; for example an inactive surface with a latched
    // scene, a slot and status other than IDLE still shows the overlay.
    return (visualSurfaceActive || captureSceneLatched) &&
        captureKey != null &&
        captureStatus != CoShootCaptureStatus.IDLE
}

/**
 * For portrait images (ratio below 1) the tap's y is forced to the vertical centre and x kept; for
 * example ratio 0.75 with tap (0.3, 0.8) gives (0.3, 0.5). Landscape or square taps and null pass
 * through unchanged.
 */
private fun CoShootTapPointUi?.snappedTo(aspectRatio: Float): CoShootTapPointUi? {
    val tap = this ?: return null
    return if (aspectRatio < 1f) CoShootTapPointUi(x = tap.x, y = 0.5f) else tap
}

/**
 * Copies the capture's display fields into a pending record; the slot key is not carried over.
 */
private fun CoShootCaptureUi.toPendingCaptureUi(): CoShootPendingCaptureUi =
    CoShootPendingCaptureUi(
        scopeKey = scopeKey,
        photo = photo,
        aspectRatio = aspectRatio,
        tapPoint = tapPoint,
        watermark = watermark,
    )

/**
 * Builds a caption request for the capture's slot; the tap hint is snapped by aspect ratio while
 * the aspect ratio hint is passed as is.
 */
private fun CoShootCaptureUi.toCaptionRequest(caption: String): CoShootCaptionRequest =
    CoShootCaptionRequest(
        slotKey = slotKey,
        photo = photo,
        caption = caption,
        aspectRatioHint = aspectRatio,
        tapPointHint = tapPoint.snappedTo(aspectRatio),
    )

// State accessors for the route and the launcher for the co-shoot export.
internal fun getChromeTab(state: MutableState<SharedMomentsChromeTab>): SharedMomentsChromeTab = state.value

internal fun setFlag10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFlag9(state: MutableState<Boolean>): Boolean = state.value

private fun getFlag11(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag12(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Read by the export launcher's guard, so a second export cannot start while one launch is
 * pending.
 */
private fun getCaptureInFlight14(state: MutableState<Boolean>): Boolean = state.value

private fun getCoShootState(state: State<CoShootUiState>): CoShootUiState = state.value

/**
 * Written by the export launcher before the view model is asked to prepare and cleared again if
 * preparation is refused.
 */
internal fun setCaptureInFlight15(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getExportJob17(state: MutableState<Job?>): Job? = state.value

private fun getFlag20(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag21(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getElapsedMillis23(state: MutableState<Long>): Long = state.value

private fun setElapsedMillis24(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun getText25(state: MutableState<String>): String = state.value

private fun getText27(state: MutableState<String>): String = state.value

private fun getSelectedLineId29(state: MutableState<String?>): String? = state.value

private fun getText31(state: MutableState<String>): String = state.value

private fun getFlag33(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag34(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFlag36(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag37(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Runs the export on the IO dispatcher and reports the outcome on the main thread;
// a cancellation is still reported before it is rethrown.
internal fun startCoShootExport(
    enabled: Boolean,
    model: CoShootViewModel,
    scope: CoroutineScope,
    captureInFlight: MutableState<Boolean>,
    coShootState: State<CoShootUiState>,
    appContext: Context,
    currentScopeRef: AtomicReference<CoShootScope?>,
    colors: ListenBondColors,
    exportJob: MutableState<Job?>
) {
    // Returns without any change when export is disabled, a launch is already in flight, or the
    // export status is PREPARING, RENDERING or SAVING.
    if (!enabled || getCaptureInFlight14(captureInFlight) || getCoShootState(coShootState).exportState.status.isBusy()) return
    // The scope is captured before launch, so progress, result, failure and cancellation reports
    // all name the scope the export started in, even if the route's scope changes meanwhile.
    val exportScope = getCoShootState(coShootState).scope
    setCaptureInFlight15(captureInFlight, true)
    // If the view model refuses to enter preparing for this scope, the in-flight flag is cleared
    // and no job is launched.
    if (!model.setExportPreparing(exportScope)) {
        setCaptureInFlight15(captureInFlight, false)
        return
    }
    // Export work runs on the IO dispatcher; the job is stored only after launch returns, at the
    // end of this function.
    val job = scope.launch(Dispatchers.IO) {
        try {
            // The exporter reads the current scope through the shared reference each time it asks,
            // so it sees scope changes committed by the route.
            val exporter = CoShootExporter(appContext, currentScopeReader = { currentScopeRef.get() })
            // The export reads the state holder's value when the coroutine runs, which may be
            // newer than the state at the time of the tap.
            val result = exporter.export(
                state = getCoShootState(coShootState),
                colors = colors,
                onProgress = exportProgressHandler(model, exportScope),
                onSaving = exportErrorHandler(model, exportScope)
            )
            // Main.immediate runs the result handler without another dispatch when already on the
            // main thread, keeping Compose state writes on the main thread.
            withContext(Dispatchers.Main.immediate) {
                onExportResult(model, result, exportScope, captureInFlight, exportJob)
            }
        } catch (cause: CancellationException) {
            // NonCancellable lets the cleanup run on the main thread even though this job is
            // already cancelled; the exception is then rethrown so the coroutine still completes
            // as cancelled.
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                onExportCancelled(model, exportScope, captureInFlight, exportJob)
            }
            throw cause
        } catch (error: Throwable) {
            // Any other error is reported as a failure and swallowed, so the parent scope is not
            // cancelled by a failed export.
            withContext(Dispatchers.Main.immediate) {
                onExportFailed(model, exportScope, captureInFlight, exportJob)
            }
        }
    }
    setExportJob(exportJob, job)
}

// Draws the calendar header, the open-calendar row, the error or retry area,
// the export progress line and the day or month view.
@Composable
internal fun CoShootContent(
    state: CoShootUiState,
    scope: CoShootScope?,
    isActiveSurface: Boolean,
    onOpenCalendar: () -> Unit,
    onReturnToday: () -> Unit,
    onOpenSettings: () -> Unit,
    onRetry: () -> Unit,
    onRetryExport: () -> Unit,
    onSwipeHour: (CoShootHourSwipe) -> Unit,
    onCapture: (CoShootSlotKey) -> Unit,
    onRetrySlot: (CoShootSlotKey) -> Unit,
    onEditCaption: (CoShootSlotKey) -> Unit,
    dayScrollState: ScrollState,
    monthScrollState: ScrollState,
    modifier: Modifier = Modifier,
) {
    // The label is reformatted only when the selected date changes, using the default locale with
    // a fixed year-month-day pattern.
    val selectedLabel = remember(state.selectedDate) {
        state.selectedDate.format(
            DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.getDefault()),
        )
    }
    // A valid scope decides both the error action shown and whether the body and progress line
    // render at all.
    val hasScope = state.scope?.isValid() == true
    Column(
        modifier = modifier.padding(
            horizontal = ListenBondSpacing.xxs,
            vertical = ListenBondSpacing.xs,
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 88 dp horizontal padding keeps the centred calendar target clear of the return-today
        // button and refresh indicator drawn at the end of the same 48 dp row.
        Box(Modifier.fillMaxWidth().height(48.dp)) {
            Box(
                modifier = Modifier.align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = 88.dp)
                    .height(48.dp)
                    .clickable(
                        enabled = isActiveSurface,
                        role = Role.Button,
                        onClickLabel = "打开${selectedLabel}日历",
                        onClick = onOpenCalendar,
                    )
                    .semantics { contentDescription = "选择$selectedLabel" }
                    .padding(horizontal = ListenBondSpacing.md),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.DateRange,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(ListenBondSpacing.sm))
                    Text(
                        text = selectedLabel,
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Row(
                modifier = Modifier.align(Alignment.CenterEnd).height(48.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Enabled only when today itself is a selectable date, checked by passing
                // businessToday as both the candidate date and today against available dates and
                // capture hours.
                TextButton(
                    enabled = isActiveSurface && canSelectCoShootDate(
                        date = state.businessToday,
                        today = state.businessToday,
                        datesWithContent = state.availableDates,
                        availableCaptureHours = state.captureHours,
                    ),
                    onClick = onReturnToday,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .semantics { contentDescription = "回到今天" },
                    content = `ComposableSingletons$SharedMomentsRouteKt`.`lambda-2`,
                )
                // A small spinner appears beside the button while a refresh runs, without hiding
                // current content.
                if (state.isRefreshing) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                }
            }
        }

        // Null or blank messages draw nothing. The action shown is settings when the scope is
        // missing or invalid, export retry when the export failed, and a plain retry otherwise.
        state.errorMessage?.takeIf(String::isNotBlank)?.let { message ->
            val settings = !hasScope
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = ListenBondSpacing.pageHorizontal),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
            ) {
                Text(
                    text = message,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                )
                if (settings) {
                    Button(
                        enabled = isActiveSurface,
                        onClick = onOpenSettings,
                        modifier = Modifier.heightIn(min = 48.dp),
                        content = `ComposableSingletons$SharedMomentsRouteKt`.`lambda-3`,
                    )
                } else if (state.exportState.status == CoShootExportStatus.FAILED) {
                    Button(
                        enabled = isActiveSurface,
                        onClick = onRetryExport,
                        modifier = Modifier.heightIn(min = 48.dp),
                        content = `ComposableSingletons$SharedMomentsRouteKt`.`lambda-4`,
                    )
                } else {
                    Button(
                        enabled = isActiveSurface,
                        onClick = onRetry,
                        modifier = Modifier.heightIn(min = 48.dp),
                        content = `ComposableSingletons$SharedMomentsRouteKt`.`lambda-5`,
                    )
                }
            }
        }

        // Without a valid scope only the header and any error row are drawn.
        if (hasScope) {
            if (state.exportState.status.isBusy()) {
                // SAVING reads as saving; the other busy states read as preparing. Progress 0.426
                // shows as 42 because toInt truncates, and values outside 0..1 are clamped, so 1.3
                // shows 100.
                val action = if (state.exportState.status == CoShootExportStatus.SAVING) {
                    "正在保存"
                } else {
                    "正在准备保存"
                }
                Text(
                    text = "$action ${(state.exportState.progress * 100).toInt().coerceIn(0, 100)}%",
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = ListenBondSpacing.pageHorizontal),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Only DAY and MONTH draw a view; any other mode leaves the area empty. Each view
            // keeps its own scroll state, so switching modes keeps both positions.
            when (state.viewMode) {
                CoShootViewMode.DAY -> CoShootDayView(
                    state = state,
                    scope = scope,
                    scopeValid = hasScope,
                    isActiveSurface = isActiveSurface,
                    onSwipeHour = onSwipeHour,
                    onCapture = onCapture,
                    onRetrySlot = onRetrySlot,
                    onEditCaption = onEditCaption,
                    scrollState = dayScrollState,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )
                CoShootViewMode.MONTH -> CoShootMonthView(
                    state = state,
                    scope = scope,
                    scopeValid = hasScope,
                    isActiveSurface = isActiveSurface,
                    onSwipeHour = onSwipeHour,
                    onCapture = onCapture,
                    onRetrySlot = onRetrySlot,
                    onEditCaption = onEditCaption,
                    scrollState = monthScrollState,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )
                else -> {}
            }
        }
    }
}

// A bound relationship with both a space id and a lifecycle epoch makes the scope a couple scope;
// otherwise the scope is personal to the account.
fun coShootScope(
    accountId: String?,
    relationshipBound: Boolean,
    relationshipSpaceId: String?,
    relationshipLifecycleEpoch: String?,
    relationshipCapabilitySnapshotId: String?,
): CoShootScope {
    // Account ids are trimmed and null becomes empty; space and epoch become null when blank after
    // trimming.
    val normalizedAccountId = accountId?.trim().orEmpty()
    val normalizedSpaceId = relationshipSpaceId?.trim()?.takeIf(String::isNotEmpty)
    val normalizedLifecycle = relationshipLifecycleEpoch?.trim()?.takeIf(String::isNotEmpty)
    // Couple mode needs the bound flag plus a non-blank space id and epoch; for example bound with
    // space "s" but a blank epoch falls back to a personal scope.
    val coupleReady = relationshipBound && normalizedSpaceId != null && normalizedLifecycle != null
    // A personal scope id is derived only for a non-empty account outside couple mode, so an empty
    // account gives no personal id; relationship fields are kept only in couple mode, and the
    // snapshot id must also be non-blank.
    return CoShootScope(
        accountId = normalizedAccountId,
        personalScopeId = normalizedAccountId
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

/**
 * The explicit JVM name keeps this function's JVM signature distinct from the extension below,
 * which would otherwise compile to the same name and parameter type.
 */
@JvmName("isBusyStatus")
private fun isBusy(status: CoShootExportStatus): Boolean = status.isBusy()

private fun CoShootExportStatus.isBusy(): Boolean {
    // PREPARING, RENDERING and SAVING count as busy; every other status allows a new export and
    // enables co-shoot interaction.
    return this == CoShootExportStatus.PREPARING ||
        this == CoShootExportStatus.RENDERING ||
        this == CoShootExportStatus.SAVING
}

private fun parseLifeScreenDate(value: String?): LocalDate? {
    // Accepts only trimmed ISO-8601 dates such as 2020-01-31; null, blank or unparsable input
    // gives null instead of throwing.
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
    // For example, an active route with no capture, shell tab INSTANT and selected tab SAME_SHOT
    // gives true; a null shell tab or a running capture gives false.
    return routeSurfaceActive && !captureActive && shellActiveTab != null && selectedTab != shellActiveTab
}

fun shouldClearSharedMomentsCaptureOnDispose(
    captureOverlayVisible: Boolean,
    captureActive: Boolean,
): Boolean {
    // True only when neither the overlay nor a capture is active.
    return !captureOverlayVisible && !captureActive
}

fun shouldPublishSharedMomentsCaptureActive(
    renderedSurfaceMatches: Boolean,
    isActiveSurface: Boolean,
    captureActive: Boolean,
): Boolean {
    // Publishes only when the rendered surface matches, and then either because capture is active
    // or because the surface is active.
    return renderedSurfaceMatches && (captureActive || isActiveSurface)
}
