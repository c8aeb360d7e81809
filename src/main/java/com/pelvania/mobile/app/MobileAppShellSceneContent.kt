/*
 * Composes the shell scenes, with one class rendering the displayed surface and another rendering
 * a warm surface whose route content is prewarmed. Each gathers insets, chrome state and route
 * overrides and passes them, along with a caller-supplied renderSurface, to
 * MobileShellSceneSurface. Navigation callbacks arrive as lambdas held in State objects and are
 * wrapped with remember keyed on the State, so a newer lambda in the same State needs no new
 * wrapper. The displayed scene takes routes from displayed fields, and the warm scene takes them
 * from the last entries of its route histories. The action classes and mobileAppShellRequestBack
 * turn State lambdas into plain callbacks and drop their Boolean results.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.home.HomeUiState
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.records.LifeScreenRouteSurface
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition

// Scene content for the displayed shell surface: resolves chrome visibility,
// header actions, routes and the remembered navigation callbacks, then hands
// everything to the scene surface.
internal class MobileAppShellSceneContent(
    private val displaySurface: MobileAppShellSurface,
    private val imeState: MobileShellImeState,
    private val statusBarInset: Dp,
    private val navigationBarInset: Dp,
    private val lifeScreenRouteSurfaceForChrome: LifeScreenRouteSurface?,
    private val relationshipBoundForShell: Boolean,
    private val fullscreenOverlayPresented: Boolean,
    private val currentShellSceneKey: MobileShellSceneKey,
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>,
    private val directRootTabTargetState: MutableState<MobileAppShellSurface?>,
    private val tabs: List<MobileAppTabContent>,
    private val selectedShellTab: MobileAppTab?,
    private val imeVisible: Boolean,
    private val windowSizeClass: ListenBondWindowSizeClass,
    private val latestSelectTab: State<(MobileAppTab, ChatConversationMode?) -> Boolean>,
    private val latestOpenMemoryAlbum: State<() -> Boolean>,
    private val latestOpenHomePelvaniaContract: State<() -> Boolean>,
    private val latestOpenLifeCapsule: State<() -> Boolean>,
    private val latestOpenLifeScreen: State<() -> Boolean>,
    private val displayedProfileRoute: ProfileSettingsRoute?,
    private val displayedProfilePreviousRoute: ProfileSettingsRoute?,
    private val displayedPelvaniaContractRoute: PelvaniaContractRoute?,
    private val displayedCoReadingRecordId: String?,
    private val displayedChatFavoritesItemId: String?,
    private val displayedPrivateMemoryItemId: String?,
    private val renderSurface: @Composable (
        renderedSurface: MobileAppShellSurface,
        modifier: Modifier,
        bottomContentPadding: Dp,
        coReadingChromeHidden: Boolean,
        lifeScreenRouteSurface: LifeScreenRouteSurface?,
        memoryAlbumRouteActive: Boolean,
        relationshipBoundForShell: Boolean,
        currentNavigationBarInset: Dp,
        profileRouteOverrides: MobileShellProfileRouteOverrides,
    ) -> Unit,
    private val profileSettingsChromeVisibleState: MutableState<Boolean>,
    private val sharedMomentsActiveTabState: MutableState<SharedMomentsChromeTab>,
    private val sharedMomentsCaptureHostFullBleedState: MutableState<Boolean>,
    private val sharedMomentsCaptureActiveState: MutableState<Boolean>,
    private val homeStateSnapshotState: MutableState<HomeUiState>,
    private val coReadingRecordsChromeVisibleState: MutableState<Boolean>,
    private val petDiarySelectedDiaryIdState: MutableState<String?>,
    private val pendingSceneTransitionState: MutableState<SwipeBackSceneTransition?>,
) : @Composable () -> Unit {
    // Reads the shared MutableState values during composition, so a change to any of them
    // recomposes this scene. The callbacks built below are remembered, so the scene surface
    // receives the same objects across recompositions while their State keys stay the same.
    @Composable
    override fun invoke() {
        val renderedSurface = displaySurface
        val activeImeState = imeState
        val activeStatusBarInset = statusBarInset
        // Bottom padding is derived from the IME visibility, the navigation bar inset, the
        // fullscreen overlay flag, the window size class and the profile settings chrome state
        // object itself rather than its value. The warm scene below computes it with the same
        // arguments.
        val renderedBottomContentPadding = renderedSurface.shellContentBottomPadding(
            shellChromeHidden = imeVisible,
            bottomNavInset = navigationBarInset,
            bottomBarVisible = fullscreenOverlayPresented,
            windowSizeClass = windowSizeClass,
            showProfileSettingsDetailHeader = profileSettingsChromeVisibleState,
        )
        val currentNavigationBarInset = navigationBarInset
        val lifeScreenRouteSurface = lifeScreenRouteSurfaceForChrome
        val relationshipBoundForShell = relationshipBoundForShell
        // These snapshot values are read once here and passed down as plain values, so the scene
        // surface gets one consistent set per recomposition.
        val activeSharedMomentsTab = sharedMomentsActiveTabState.value
        val sharedMomentsCaptureHostFullBleed =
            sharedMomentsCaptureHostFullBleedState.value
        val sharedMomentsCaptureActive =
            sharedMomentsCaptureActiveState.value
        val homeStateSnapshot = homeStateSnapshotState.value
        // True only when no fullscreen overlay is presented and shellChromeVisibleForSurface
        // returns true; the result is passed as showChrome. hasOverrideShellHeaderTitle is true
        // only on CHAT_FAVORITES or PRIVATE_MEMORY, so on PROFILE_SETTINGS, for example, it is
        // false whatever the scene key holds.
        val coReadingChromeHidden = !fullscreenOverlayPresented &&
            displaySurface.shellChromeVisibleForSurface(
                primaryDetailKey = displayedPrivateMemoryItemId,
                secondaryDetailKey = displayedChatFavoritesItemId,
                chromeVisibleState = coReadingRecordsChromeVisibleState,
                overrideShellHeaderTitle = currentShellSceneKey.privateSavedContentItemId,
                hasOverrideShellHeaderTitle = displaySurface == MobileAppShellSurface.CHAT_FAVORITES ||
                    displaySurface == MobileAppShellSurface.PRIVATE_MEMORY,
            )
        // Header actions come from the displayed surface together with the pet diary selection
        // state, which is passed as the state object rather than its current value.
        val shellHeaderActions = diaryShellHeaderActions(
            currentSurface = displaySurface,
            diaryShellMode = petDiarySelectedDiaryIdState,
            surface = displaySurface,
        )
        // Keyed on the State object rather than its current lambda, so a new lambda stored in the
        // same State does not rebuild this wrapper; only a different State object does.
        val requestBack = remember(latestRequestBack) {
            MobileAppShellRenderSurface72(latestRequestBack = latestRequestBack)
        }
        // Read as a value here, so a change of the direct root tab target recomposes this scene.
        val directRootTabTarget = directRootTabTargetState.value
        // ShellSelectTabAction reads the newest lambda on each tap, so the remembered instance
        // never needs rebuilding for a new lambda.
        val selectTab = remember(latestSelectTab) {
            ShellSelectTabAction(latestSelectTab = latestSelectTab)
        }
        // Same keying as above: one remembered wrapper per State, rebuilt only when the State
        // object itself changes.
        val openMemoryAlbum = remember(latestOpenMemoryAlbum) {
            ShellOpenMemoryAlbumAction(latestOpenMemoryAlbum = latestOpenMemoryAlbum)
        }
        val openHomePelvaniaContract = remember(latestOpenHomePelvaniaContract) {
            ShellOpenHomePelvaniaContractAction(
                latestOpenHomePelvaniaContract = latestOpenHomePelvaniaContract,
            )
        }
        // The life capsule and life screen wrappers follow the same keying on their State objects.
        val openLifeCapsule = remember(latestOpenLifeCapsule) {
            MobileAppShellRenderSurface8(latestOpenLifeCapsule = latestOpenLifeCapsule)
        }
        val openLifeScreen = remember(latestOpenLifeScreen) {
            MobileAppShellRenderSurface71(latestOpenLifeScreen = latestOpenLifeScreen)
        }
        // renderMode and transitionActive both come from the same check, a non-null pending
        // swipe-back transition. headerTitleOverride is always null here and isActiveSurface is
        // always true. selectedTab falls back to HOME when no shell tab is selected, and
        // shellTabForScene then maps that tab for the displayed surface.
        MobileShellSceneSurface(
            renderMode = resolveMobileShellSceneRenderMode(
                isActiveSurface = true,
                sceneTransitionActive = pendingSceneTransitionState.value != null,
            ),
            imeState = activeImeState,
            statusBarInset = activeStatusBarInset,
            contentBottomPadding = renderedBottomContentPadding,
            navigationBarInset = currentNavigationBarInset,
            lifeScreenRouteSurface = lifeScreenRouteSurface,
            relationshipBound = relationshipBoundForShell,
            sharedMomentsActiveTab = activeSharedMomentsTab,
            sharedMomentsCaptureHostFullBleed = sharedMomentsCaptureHostFullBleed,
            sharedMomentsCaptureActive = sharedMomentsCaptureActive,
            homeState = homeStateSnapshot,
            showChrome = coReadingChromeHidden,
            headerActions = shellHeaderActions,
            headerTitleOverride = null,
            onBack = requestBack,
            isActiveSurface = true,
            directRootTabTarget = directRootTabTarget,
            surface = renderedSurface,
            tabs = tabs,
            selectedTab = displaySurface.shellTabForScene(selectedShellTab ?: MobileAppTab.HOME),
            imeVisible = imeVisible,
            windowSizeClass = windowSizeClass,
            profileSettingsChromeVisible = profileSettingsChromeVisibleState.value,
            fullscreenOverlayPresented = fullscreenOverlayPresented,
            transitionActive = pendingSceneTransitionState.value != null,
            onSelectTab = selectTab,
            onOpenMemoryAlbum = openMemoryAlbum,
            onOpenPelvaniaContract = openHomePelvaniaContract,
            onOpenLifeCapsule = openLifeCapsule,
            onOpenLifeScreen = openLifeScreen,
            profileSettingsRouteOverride = if (displaySurface == MobileAppShellSurface.PROFILE_SETTINGS) displayedProfileRoute else null,
            profileSettingsPreviousRouteOverride = if (displaySurface == MobileAppShellSurface.PROFILE_SETTINGS) {
                // Both profile overrides, the current and the previous route, are forwarded only
                // on PROFILE_SETTINGS; on every other surface both are null.
                displayedProfilePreviousRoute
            } else {
                null
            },
            pelvaniaContractRouteOverride = if (displaySurface == MobileAppShellSurface.PELVANIA_CONTRACT) {
                // Only PELVANIA_CONTRACT receives its displayed route; on any other surface this
                // override is null.
                displayedPelvaniaContractRoute
            } else {
                null
            },
            coReadingRecordIdOverride = if (displaySurface == MobileAppShellSurface.CO_READING_RECORDS) {
                // Only CO_READING_RECORDS receives the displayed record id; other surfaces get
                // null.
                displayedCoReadingRecordId
            } else {
                null
            },
            privateSavedContentItemIdOverride = when (displaySurface) {
                // CHAT_FAVORITES and PRIVATE_MEMORY share the single private saved content slot,
                // each filling it from its own displayed id; every other surface gets null.
                MobileAppShellSurface.CHAT_FAVORITES -> displayedChatFavoritesItemId
                MobileAppShellSurface.PRIVATE_MEMORY -> displayedPrivateMemoryItemId
                else -> null
            },
            renderSurface = renderSurface,
        )
    }
}

// Renders the warm scene surface with the shell chrome state captured from MobileAppShell.
private class MobileAppShellWarmSceneContent(
    private val warmSceneSurface: MobileAppShellSurface?,
    private val fullscreenOverlayPresented: Boolean,
    private val sceneKey: MobileShellSceneKey?,
    private val directRootTabTargetState: MutableState<MobileAppShellSurface?>,
    private val selectedShellTab: MobileAppTab,
    private val imeState: MobileShellImeState,
    private val statusBarInset: Dp,
    private val navigationBarInset: Dp,
    private val lifeScreenRouteSurfaceForChrome: LifeScreenRouteSurface?,
    private val relationshipBoundForShell: Boolean,
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>,
    private val tabs: List<MobileAppTabContent>,
    private val imeVisible: Boolean,
    private val windowSizeClass: ListenBondWindowSizeClass,
    private val latestSelectTab: State<(MobileAppTab, ChatConversationMode?) -> Boolean>,
    private val latestOpenMemoryAlbum: State<() -> Boolean>,
    private val latestOpenHomePelvaniaContract: State<() -> Boolean>,
    private val latestOpenLifeCapsule: State<() -> Boolean>,
    private val latestOpenLifeScreen: State<() -> Boolean>,
    private val renderSurface: @Composable (
        surface: MobileAppShellSurface,
        shellContentModifier: Modifier,
        shellContentBottomPadding: Dp,
        profileSettingsChromeForeground: Boolean,
        lifeScreenRouteSurfaceForChrome: LifeScreenRouteSurface?,
        relationshipBoundForShell: Boolean,
        hasSharedMomentsCaptureHost: Boolean,
        sharedMomentsCaptureHostBottomSpacer: Dp,
        profileOverrides: MobileShellProfileRouteOverrides,
    ) -> Unit,
    private val profileSettingsChromeVisibleDelegate: MutableState<Boolean>,
    private val sharedMomentsActiveTabDelegate: MutableState<SharedMomentsChromeTab>,
    private val sharedMomentsCaptureHostFullBleedDelegate: MutableState<Boolean>,
    private val sharedMomentsCaptureActiveDelegate: MutableState<Boolean>,
    private val homeStateSnapshotDelegate: MutableState<HomeUiState?>,
    private val displayedPrivateMemoryItemId: String?,
    private val displayedChatFavoritesItemId: String?,
    private val coReadingRecordsChromeVisibleDelegate: MutableState<Boolean>,
    private val pendingSceneTransitionDelegate: MutableState<SwipeBackSceneTransition?>,
    private val profileSettingsRouteHistoryDelegate: MutableState<List<ProfileSettingsRoute>>,
    private val pelvaniaContractRouteHistoryDelegate: MutableState<List<PelvaniaContractRoute>>,
    private val coReadingRecordRouteHistoryDelegate: MutableState<List<String>>,
    private val chatFavoritesRouteHistoryDelegate: MutableState<List<String>>,
    private val privateMemoryRouteHistoryDelegate: MutableState<List<String>>,
) {
    // Uses the same wiring as the displayed scene, but builds its callbacks inline and takes route
    // overrides from the end of each route history list. The last entry is the current route, and
    // for profile settings the entry before it is the previous route. For example, history [A, B,
    // C] gives current C and previous B, [A] gives A and null, and an empty list gives null for
    // both.
    @Composable
    operator fun invoke() {
        // Throws IllegalArgumentException when there is no warm surface, so the caller must invoke
        // this only with one set. After the check, warmSceneSurface is smart cast to non-null for
        // the rest of the body.
        requireNotNull(warmSceneSurface)
        // Each inline callback is remembered on its State object and reads .value when called, so
        // it reaches the newest lambda. Back presses go through mobileAppShellRequestBack as
        // BACK_BUTTON.
        val onRequestBack = remember(latestRequestBack) {
            {
                mobileAppShellRequestBack(latestRequestBack = latestRequestBack)
            }
        }
        // Tab selections from the warm scene pass a null conversation mode, as
        // ShellSelectTabAction does. The Boolean result is dropped because the lambda is typed to
        // return Unit.
        val onSelectTab = remember<(MobileAppTab) -> Unit>(latestSelectTab) {
            { tab ->
                latestSelectTab.value(tab, null)
            }
        }
        // The open callbacks below are typed () -> Unit, so the Boolean result of each State
        // lambda is discarded.
        val onOpenMemoryAlbum = remember<() -> Unit>(latestOpenMemoryAlbum) {
            {
                latestOpenMemoryAlbum.value.invoke()
            }
        }
        val onOpenPelvaniaContract = remember<() -> Unit>(latestOpenHomePelvaniaContract) {
            {
                latestOpenHomePelvaniaContract.value.invoke()
            }
        }
        val onOpenLifeCapsule = remember<() -> Unit>(latestOpenLifeCapsule) {
            {
                latestOpenLifeCapsule.value.invoke()
            }
        }
        val onOpenLifeScreen = remember<() -> Unit>(latestOpenLifeScreen) {
            {
                latestOpenLifeScreen.value.invoke()
            }
        }
        // This call differs from the displayed scene in four ways. renderMode is always FULL and
        // prewarmRouteContent is true. fullscreenOverlayPresented is passed as false, while the
        // real flag still drives bottom padding and showChrome. A missing home snapshot falls back
        // to a default HomeUiState(). The private saved content override reads chat favorites or
        // private memory history by surface and is null elsewhere.
        MobileShellSceneSurface(
            surface = warmSceneSurface,
            imeState = imeState,
            statusBarInset = statusBarInset,
            navigationBarInset = navigationBarInset,
            contentBottomPadding = warmSceneSurface.shellContentBottomPadding(
                shellChromeHidden = imeVisible,
                bottomNavInset = navigationBarInset,
                bottomBarVisible = fullscreenOverlayPresented,
                windowSizeClass = windowSizeClass,
                showProfileSettingsDetailHeader = profileSettingsChromeVisibleDelegate),
            lifeScreenRouteSurface = lifeScreenRouteSurfaceForChrome,
            relationshipBound = relationshipBoundForShell,
            sharedMomentsActiveTab = sharedMomentsActiveTabDelegate.value,
            sharedMomentsCaptureHostFullBleed = sharedMomentsCaptureHostFullBleedDelegate.value,
            sharedMomentsCaptureActive = sharedMomentsCaptureActiveDelegate.value,
            homeState = homeStateSnapshotDelegate.value ?: HomeUiState(),
            showChrome = if (fullscreenOverlayPresented) {
                // Under a fullscreen overlay the warm scene always hides the chrome without
                // consulting the surface.
                false
            } else {
                // The title key comes from the optional scene key, so it is null when there is no
                // scene key. The override title flag is true only on CHAT_FAVORITES or
                // PRIVATE_MEMORY.
                warmSceneSurface.shellChromeVisibleForSurface(
                    primaryDetailKey = displayedPrivateMemoryItemId,
                    secondaryDetailKey = displayedChatFavoritesItemId,
                    chromeVisibleState = coReadingRecordsChromeVisibleDelegate,
                    overrideShellHeaderTitle = sceneKey?.privateSavedContentItemId,
                    hasOverrideShellHeaderTitle = (warmSceneSurface == MobileAppShellSurface.CHAT_FAVORITES || warmSceneSurface == MobileAppShellSurface.PRIVATE_MEMORY))
            },
            directRootTabTarget = directRootTabTargetState.value,
            renderMode = MobileShellSceneRenderMode.FULL,
            selectedTab = warmSceneSurface.shellTabForScene(selectedShellTab),
            profileSettingsChromeVisible = profileSettingsChromeVisibleDelegate.value,
            isActiveSurface = true,
            transitionActive = pendingSceneTransitionDelegate.value != null,
            onBack = onRequestBack,
            prewarmRouteContent = true,
            tabs = tabs,
            imeVisible = imeVisible,
            windowSizeClass = windowSizeClass,
            fullscreenOverlayPresented = false,
            onSelectTab = onSelectTab,
            onOpenMemoryAlbum = onOpenMemoryAlbum,
            onOpenPelvaniaContract = onOpenPelvaniaContract,
            onOpenLifeCapsule = onOpenLifeCapsule,
            onOpenLifeScreen = onOpenLifeScreen,
            profileSettingsRouteOverride = if ((warmSceneSurface == MobileAppShellSurface.PROFILE_SETTINGS)) profileSettingsRouteHistoryDelegate.value.lastOrNull<ProfileSettingsRoute>() else null,
            profileSettingsPreviousRouteOverride = if ((warmSceneSurface == MobileAppShellSurface.PROFILE_SETTINGS)) profileSettingsRouteHistoryDelegate.value.dropLast(1).lastOrNull<ProfileSettingsRoute>() else null,
            pelvaniaContractRouteOverride = if ((warmSceneSurface == MobileAppShellSurface.PELVANIA_CONTRACT)) pelvaniaContractRouteHistoryDelegate.value.lastOrNull<PelvaniaContractRoute>() else null,
            coReadingRecordIdOverride = if ((warmSceneSurface == MobileAppShellSurface.CO_READING_RECORDS)) coReadingRecordRouteHistoryDelegate.value.lastOrNull<String>() else null,
            privateSavedContentItemIdOverride = if ((warmSceneSurface == MobileAppShellSurface.CHAT_FAVORITES)) chatFavoritesRouteHistoryDelegate.value.lastOrNull<String>() else if ((warmSceneSurface == MobileAppShellSurface.PRIVATE_MEMORY)) privateMemoryRouteHistoryDelegate.value.lastOrNull<String>() else null,
            renderSurface = renderSurface)
    }
}

// Tab bar taps carry no conversation mode, so the shell keeps or resolves its own; the Boolean
// result is dropped.
internal class ShellSelectTabAction(
    private val latestSelectTab: State<(MobileAppTab, ChatConversationMode?) -> Boolean>,
) : (MobileAppTab) -> Unit {
    /**
     * Reads the State's value at call time, so a remembered instance still reaches the newest
     * select-tab lambda.
     */
    override fun invoke(tab: MobileAppTab) {
        latestSelectTab.value.invoke(tab, null)
    }
}

/**
 * Callback that opens the memory album through the newest lambda in the State, reading it only
 * when invoked and dropping the Boolean result.
 */
internal class ShellOpenMemoryAlbumAction(
    private val latestOpenMemoryAlbum: State<() -> Boolean>,
) : () -> Unit {
    override fun invoke() {
        latestOpenMemoryAlbum.value.invoke()
    }
}

/**
 * Works like the memory album action but for the home contract: the current lambda is looked up on
 * each call and its Boolean result is ignored.
 */
internal class ShellOpenHomePelvaniaContractAction(
    private val latestOpenHomePelvaniaContract: State<() -> Boolean>,
) : () -> Unit {
    override fun invoke() {
        latestOpenHomePelvaniaContract.value.invoke()
    }
}

// One back press through the newest back handler, reported as a back button press; its result is
// dropped.
internal fun mobileAppShellRequestBack(latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>) {
    // The State is read on every call, so the warm scene's remembered back callback always reaches
    // the current handler.
    latestRequestBack.value.invoke(MobileShellTransitionReason.BACK_BUTTON)
}
