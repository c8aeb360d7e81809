/*
 * Renders the previously shown shell surface as an inactive scene beside the displayed one. The
 * constructor captures shell snapshots, insets, MutableState holders and State-wrapped callbacks.
 * The composable invoke reads the mutable holders and derives bottom padding, chrome visibility,
 * header actions and a render mode. It then passes all of these to MobileShellSceneSurface with
 * isActiveSurface set to false. Each callback wrapper is remembered keyed on its State holder, so
 * it is rebuilt only when a different holder is supplied, not on every recomposition.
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

/**
 * Plain values are fixed per instance, while the MutableState fields are read inside invoke, so
 * each composition sees their current values.
 */
internal class ShellSceneContent(
    private val previousSurface: MobileAppShellSurface,
    private val imeState: MobileShellImeState,
    private val statusBarInset: Dp,
    private val navigationBarInset: Dp,
    private val previousLifeScreenRouteSurface: LifeScreenRouteSurface?,
    private val lifeScreenRouteSurfaceForChrome: LifeScreenRouteSurface,
    private val relationshipBoundForShell: Boolean,
    private val fullscreenOverlayPresented: Boolean,
    private val previousShellSceneKey: MobileShellSceneKey?,
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>,
    private val directRootTabTargetState: MutableState<MobileAppShellSurface>,
    private val tabs: List<MobileAppTabContent>,
    private val selectedShellTab: MobileAppTab,
    private val imeVisible: Boolean,
    private val windowSizeClass: ListenBondWindowSizeClass,
    private val latestSelectTab: State<(MobileAppTab, ChatConversationMode?) -> Boolean>,
    private val latestOpenMemoryAlbum: State<() -> Boolean>,
    private val latestOpenHomePelvaniaContract: State<() -> Boolean>,
    private val latestOpenLifeCapsule: State<() -> Boolean>,
    private val latestOpenLifeScreen: State<() -> Boolean>,
    private val displaySurface: MobileAppShellSurface,
    private val displayedProfileRouteHistory: List<ProfileSettingsRoute>,
    private val renderSurface: @Composable (
        MobileAppShellSurface,
        Modifier,
        Dp,
        Boolean,
        LifeScreenRouteSurface?,
        Boolean,
        Boolean,
        Dp,
        MobileShellProfileRouteOverrides,
    ) -> Unit,
    private val profileSettingsChromeVisible: MutableState<Boolean>,
    private val sharedMomentsActiveTab: MutableState<SharedMomentsChromeTab>,
    private val sharedMomentsCaptureHostFullBleed: MutableState<Boolean>,
    private val sharedMomentsCaptureActive: MutableState<Boolean>,
    private val homeStateSnapshot: MutableState<HomeUiState>,
    private val displayedPrivateMemoryItemId: String?,
    private val displayedChatFavoritesItemId: String?,
    private val coReadingRecordsChromeVisible: MutableState<Boolean>,
    private val petDiarySelectedDiaryId: MutableState<String?>,
    private val pendingSceneTransition: MutableState<SwipeBackSceneTransition?>,
) {
    @Composable
    operator fun invoke() {
        // Renders the previous surface as a retained scene.
        val surface = previousSurface
        // These locals copy the same-named properties and shadow them for the rest of invoke.
        val imeState = imeState
        val statusBarInset = statusBarInset
        // Bottom padding is derived from the previous surface together with the navigation-bar
        // inset and window size class; the profile-settings chrome flag is passed as its
        // MutableState holder rather than its value.
        val bottomPadding = surface.shellContentBottomPadding(
            shellChromeHidden = imeVisible,
            bottomNavInset = navigationBarInset,
            bottomBarVisible = fullscreenOverlayPresented,
            windowSizeClass = windowSizeClass,
            showProfileSettingsDetailHeader = profileSettingsChromeVisible,
        )
        val navigationBarInset = navigationBarInset
        // The chrome's current life-screen route surface is used when no previous one was
        // recorded, so the retained scene always receives a non-null route surface.
        val retainedLifeScreenRouteSurface = previousLifeScreenRouteSurface
            ?: lifeScreenRouteSurfaceForChrome
        val relationshipBoundForShell = relationshipBoundForShell
        // Reading these holder values during composition makes changes to any of them recompose
        // this scene.
        val sharedMomentsActiveTab = sharedMomentsActiveTab.value
        val sharedMomentsCaptureHostFullBleed = sharedMomentsCaptureHostFullBleed.value
        val sharedMomentsCaptureIsActive = sharedMomentsCaptureActive.value
        val homeState = homeStateSnapshot.value
        // A presented fullscreen overlay hides chrome outright. Otherwise visibility is decided
        // per surface, with a title override taken from the previous scene key's saved-content
        // item id. That override is flagged as present only for the chat-favorites and
        // private-memory surfaces.
        val shellChromeVisible = if (fullscreenOverlayPresented) {
            false
        } else {
            previousSurface.shellChromeVisibleForSurface(
                primaryDetailKey = displayedPrivateMemoryItemId,
                secondaryDetailKey = displayedChatFavoritesItemId,
                chromeVisibleState = coReadingRecordsChromeVisible,
                overrideShellHeaderTitle = previousShellSceneKey?.privateSavedContentItemId,
                hasOverrideShellHeaderTitle = previousSurface == MobileAppShellSurface.CHAT_FAVORITES ||
                    previousSurface == MobileAppShellSurface.PRIVATE_MEMORY,
            )
        }
        // Header actions are resolved from both the displayed surface and the previous one, with
        // the pet-diary selection passed as its holder.
        val diaryHeaderActions = diaryShellHeaderActions(
            currentSurface = displaySurface,
            diaryShellMode = petDiarySelectedDiaryId,
            surface = previousSurface,
        )
        // Keyed on the latestRequestBack holder, this wrapper stays the same instance across
        // recompositions until a different holder arrives.
        val sceneBackCallbacks = remember(latestRequestBack) { MobileAppShellRenderSurface72(latestRequestBack) }
        val directRootTabTarget = directRootTabTargetState.value

        // The mode is resolved as for an inactive surface. A transition counts as active whenever
        // a pending swipe-back transition is stored. Whether a complete inactive render is wanted
        // depends only on the previous surface.
        val shellSceneRenderMode = resolveMobileShellSceneRenderMode(
            isActiveSurface = false,
            sceneTransitionActive = pendingSceneTransition.value != null,
            renderCompleteInactiveSurface = shouldRenderCompleteInactiveMobileShellSurface(previousSurface),
        )

        // isActiveSurface is false here, as in the mode resolution above. prewarmRouteContent is
        // also false, and headerTitleOverride is null, so no explicit title is forced on this
        // scene.
        MobileShellSceneSurface(
            surface = surface,
            imeState = imeState,
            statusBarInset = statusBarInset,
            contentBottomPadding = bottomPadding,
            navigationBarInset = navigationBarInset,
            lifeScreenRouteSurface = retainedLifeScreenRouteSurface,
            relationshipBound = relationshipBoundForShell,
            sharedMomentsActiveTab = sharedMomentsActiveTab,
            sharedMomentsCaptureHostFullBleed = sharedMomentsCaptureHostFullBleed,
            sharedMomentsCaptureActive = sharedMomentsCaptureIsActive,
            homeState = homeState,
            showChrome = shellChromeVisible,
            headerActions = diaryHeaderActions,
            headerTitleOverride = null,
            onBack = sceneBackCallbacks,
            isActiveSurface = false,
            directRootTabTarget = directRootTabTarget,
            renderMode = shellSceneRenderMode,
            tabs = tabs,
            selectedTab = surface.shellTabForScene(selectedShellTab),
            imeVisible = imeVisible,
            windowSizeClass = windowSizeClass,
            profileSettingsChromeVisible = profileSettingsChromeVisible.value,
            fullscreenOverlayPresented = fullscreenOverlayPresented,
            transitionActive = pendingSceneTransition.value != null,
            prewarmRouteContent = false,
            onSelectTab = remember(latestSelectTab) { ShellSelectTabAction(latestSelectTab) },
            onOpenMemoryAlbum = remember(latestOpenMemoryAlbum) { ShellOpenMemoryAlbumAction(latestOpenMemoryAlbum) },
            onOpenPelvaniaContract = remember(latestOpenHomePelvaniaContract) {
                // This follows the same remember-per-holder pattern as the tab and memory-album
                // wrappers around it.
                ShellOpenHomePelvaniaContractAction(latestOpenHomePelvaniaContract)
            },
            onOpenLifeCapsule = remember(latestOpenLifeCapsule) { MobileAppShellRenderSurface8(latestOpenLifeCapsule) },
            onOpenLifeScreen = remember(latestOpenLifeScreen) { MobileAppShellRenderSurface71(latestOpenLifeScreen) },
            profileSettingsRouteOverride = previousShellSceneKey?.profileSettingsRoute,
            // Route two steps back in the displayed profile history.
            profileSettingsPreviousRouteOverride = if (
                previousSurface == MobileAppShellSurface.PROFILE_SETTINGS &&
                    displaySurface == MobileAppShellSurface.PROFILE_SETTINGS
            ) {
                // With history [A, B, C, D], dropLast(2) leaves [A, B] and lastOrNull gives B.
                // With two or fewer entries the list becomes empty and the override is null.
                displayedProfileRouteHistory.dropLast(2).lastOrNull()
            } else {
                // Any other pair of previous and displayed surfaces supplies no previous-route
                // override.
                null
            },
            pelvaniaContractRouteOverride = previousShellSceneKey?.pelvaniaContractRoute,
            coReadingRecordIdOverride = previousShellSceneKey?.coReadingRecordId,
            privateSavedContentItemIdOverride = previousShellSceneKey?.privateSavedContentItemId,
            renderSurface = renderSurface,
        )
    }
}
