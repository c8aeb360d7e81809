package com.pelvania.mobile.app

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pelvania.mobile.binding.RelationshipBindingViewModel
import com.pelvania.mobile.chat.AiChatViewModel
import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.chat.ChatViewModel
import com.pelvania.mobile.chat.CoReadingViewModel
import com.pelvania.mobile.companionprobe.CompanionProbeViewModel
import com.pelvania.mobile.countdown.CountdownViewModel
import com.pelvania.mobile.handbook.RelationshipHandbookPageKey
import com.pelvania.mobile.home.HomeUiState
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.plan.PelvaniaContractRouteRequest
import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.records.LifeScreenRouteSurface
import com.pelvania.mobile.records.LifeScreenViewModel
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition

/**
 * Reading Lazy.value builds the instance on first access and returns the same one afterwards. The
 * accessors below follow the same rule.
 */
private fun sessionActivationOwner(
    owner: Lazy<MobileSessionViewModelActivationOwner>,
): MobileSessionViewModelActivationOwner = owner.value

private fun countdownViewModel(owner: Lazy<CountdownViewModel>): CountdownViewModel = owner.value

internal fun relationshipBindingViewModel(owner: Lazy<RelationshipBindingViewModel>): RelationshipBindingViewModel =
    owner.value

internal fun chatViewModel(owner: Lazy<ChatViewModel>): ChatViewModel = owner.value

internal fun aiChatViewModel(owner: Lazy<AiChatViewModel>): AiChatViewModel = owner.value

internal fun companionProbeViewModel(owner: Lazy<CompanionProbeViewModel>): CompanionProbeViewModel =
    owner.value

internal fun coReadingViewModel(owner: Lazy<CoReadingViewModel>): CoReadingViewModel =
    owner.value

/**
 * These are top-level Compose snapshot states, so reads during composition recompose when the
 * values change.
 */
private var headerTitle by mutableStateOf("")
private var isShellVisible by mutableStateOf(false)
private var homeUiState by mutableStateOf(HomeUiState())
private var dismissedNoticeIds by mutableStateOf(emptySet<String>())

private fun lifeScreenViewModel(owner: Lazy<LifeScreenViewModel>): LifeScreenViewModel = owner.value
private var surfaceHistory by mutableStateOf(emptyList<MobileAppShellSurface>())
private var tabSurfaceHistories by mutableStateOf(emptyMap<MobileAppTab, List<MobileAppShellSurface>>())
private var lifeScreenRouteSurface by mutableStateOf(LifeScreenRouteSurface.MEMORY)
private var sharedMomentsChromeTab by mutableStateOf(SharedMomentsChromeTab.SHARED)
private var pendingSharedMomentsChromeTab by mutableStateOf(SharedMomentsChromeTab.SHARED)
private var sharedMomentsRefreshCount by mutableIntStateOf(0)
private var isSharedMomentsCaptureActive by mutableStateOf(false)
private var isPhysicalNavigationPending by mutableStateOf(false)
private var sharedMomentsCaptureOwnerId by mutableStateOf<Long?>(null)
private var sharedMomentsCaptureSettled by mutableStateOf<Boolean?>(null)
private var chatConversationMode by mutableStateOf(ChatConversationMode.HOME)
private var pelvaniaContractRouteRequest by mutableStateOf(
    PelvaniaContractRouteRequest(route = PelvaniaContractRoute.NEW)
)
private var pelvaniaContractRouteHistory by mutableStateOf(emptyList<PelvaniaContractRoute>())
private var coReadingRecordRouteHistory by mutableStateOf(emptyList<String>())
private var chatFavoritesRouteHistory by mutableStateOf(emptyList<String>())
private var privateMemoryRouteHistory by mutableStateOf(emptyList<String>())
private var pendingRouteActivationKey by mutableStateOf("")

private var pendingSurfaceActivationKey by mutableStateOf("")
private var pendingProfileActivationKey by mutableStateOf("")
private var activeAccountId by mutableStateOf("")

private var isLifeScreenVisible by mutableStateOf(false)
private var pendingTransactionId by mutableStateOf<Long?>(null)
private var pendingContractId by mutableStateOf("")
private var isProfileSheetVisible by mutableStateOf(false)
private var pendingProfileRouteKey by mutableStateOf("")
private var isProfileEditing by mutableStateOf(false)
private var profileRouteHistory by mutableStateOf(emptyList<ProfileSettingsRoute>())
private var homeRefreshCount by mutableIntStateOf(0)
private var pendingNoticeId by mutableStateOf("")
private var pendingMomentId by mutableStateOf("")
private var lifeScreenRefreshCount by mutableIntStateOf(0)
private var primarySurface by mutableStateOf<MobileAppShellSurface?>(null)
private var secondarySurface by mutableStateOf<MobileAppShellSurface?>(null)
private var tertiarySurface by mutableStateOf<MobileAppShellSurface?>(null)
private var navigationTransition by mutableStateOf<MobileShellNavigationTransaction?>(null)
private var profileRouteTransition by mutableStateOf<MobileShellProfileRouteTransition?>(null)
private var pelvaniaContractRouteTransition by mutableStateOf<MobileShellPelvaniaContractRouteTransition?>(null)
private var coReadingRecordRouteTransition by mutableStateOf<MobileShellCoReadingRecordRouteTransition?>(null)
private var privateSavedContentRouteTransition by mutableStateOf<MobileShellPrivateSavedContentRouteTransition?>(null)
private var physicalNavigationSnapshot by mutableStateOf<MobileShellPhysicalNavigationSnapshot?>(null)
private var queuedShellInput by mutableStateOf<MobileShellQueuedInput?>(null)
private var pendingSwipeTransactionId by mutableLongStateOf(0L)
private var swipeBackTransition by mutableStateOf<SwipeBackSceneTransition?>(null)
private var swipeBackRefreshCount by mutableIntStateOf(0)
/**
 * 0 means no physical navigation is in progress. Commit and recovery reset it to 0 once they
 * match.
 */
private var physicalNavigationTransactionId by mutableLongStateOf(0L)
/**
 * 0 means the shell has no id of its own, and ensureNavigationTransactionId falls back to the
 * transition's id.
 */
private var transitionTransactionId by mutableLongStateOf(0L)
/**
 * These actions are discarded unrun when a physical scene is recovered.
 */
private var pendingCleanupActions by mutableStateOf<List<() -> Unit>>(emptyList())
private var transitionReason by mutableStateOf(MobileShellTransitionReason.REMOTE_REFRESH)

private var isSurfaceSheetOpen by mutableStateOf(false)
private var isChatPanelOpen by mutableStateOf(false)
private var isNoticeVisible by mutableStateOf(false)
private var isSearchActive by mutableStateOf(false)

private var isFavoritesPanelOpen by mutableStateOf(false)
private var isMemoryPanelOpen by mutableStateOf(false)
private var isHandbookOpen by mutableStateOf(false)
private var handbookPageKey by mutableStateOf<RelationshipHandbookPageKey?>(null)

// A positive shell transaction id takes precedence over the one carried by the transition.
private fun ensureNavigationTransactionId(
    transition: SwipeBackSceneTransition,
): SwipeBackSceneTransition {
    val transactionId = transitionTransactionId.takeIf { it > 0L } ?: transition.transactionId
    // This throws IllegalArgumentException when neither the shell nor the transition has a
    // positive id. For example, 0 and 0 fail, while 0 and 7 yield 7.
    require(transactionId > 0L) { "Navigation transition must carry a positive transaction id." }
    // If the ids already agree, the same instance is returned. If shell id 5 meets a transition
    // carrying 7, a copy with 5 is returned.
    return if (transition.transactionId == transactionId) transition else transition.copy(transactionId = transactionId)
}

private fun beginImmediatePhysicalNavigationTransaction(): Long =
    physicalNavigationTransactionId.takeIf { it > 0L } ?: nextMobileNavigationTransactionId().also {
        physicalNavigationTransactionId = it
    }

private fun clearSharedMomentsCaptureOwner() {
    // The pending flag, the owner and the settled status are reset together, so no capture state
    // outlives its owner.
    isPhysicalNavigationPending = false
    sharedMomentsCaptureOwnerId = null
    sharedMomentsCaptureSettled = null
}

private fun shellNavigationIsBlocked(
    retentionState: RelationshipRetentionState?,
    isTerminalRetentionVisible: Boolean,
): Boolean {
    // An in-flight back swipe with a captured snapshot does not count as an open surface sheet.
    val settledBackSwipeTransition =
        transitionReason == MobileShellTransitionReason.BACK_SWIPE &&
            physicalNavigationTransactionId > 0L &&
            physicalNavigationSnapshot != null
    return shouldBlockMobileShellNavigation(
        hasNavigationTransition = navigationTransition != null,
        hasSwipeBackTransition = swipeBackTransition != null,
        isSurfaceSheetOpen = isSurfaceSheetOpen && !settledBackSwipeTransition,
        isTerminalRetentionVisible = isTerminalRetentionVisible,
    )
}

private fun queueShellInput(
    retentionState: RelationshipRetentionState?,
    isTerminalRetentionVisible: Boolean,
    input: MobileShellQueuedInput,
): Boolean {
    // While terminal retention is visible, the input is dropped and false tells the caller it was
    // not queued.
    if (isTerminalRetentionVisible) {
        return false
    }
    // This overwrites any earlier queued input, so only the most recent one is kept.
    queuedShellInput = input
    return true
}

private fun requestHomeRefresh() {
    // Observers react to the count changing, not to its value. Each call therefore forces one more
    // refresh.
    homeRefreshCount += 1
}

private fun refreshVisibleMirrorBackedSurface(surface: MobileAppShellSurface) {
    // The surface is canonicalised first, so any surface that maps to HOME also refreshes. Every
    // other surface is a no-op.
    when (surface.canonicalMobileAppShellSurface()) {
        MobileAppShellSurface.HOME -> requestHomeRefresh()
        else -> Unit
    }
}

private fun capturePhysicalNavigationSnapshot(
    accountId: String,
    relationshipScopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
) {
    // The first capture wins, so repeated calls during one gesture keep the histories from before
    // navigation began. The snapshot is released only by a matching commit or recovery.
    if (physicalNavigationSnapshot != null) return
    physicalNavigationSnapshot = MobileShellPhysicalNavigationSnapshot(
        accountId = accountId,
        relationshipScopeKey = relationshipScopeKey,
        surfaceHistory = surfaceHistory,
        tabSurfaceHistories = tabSurfaceHistories,
        selectedTab = tab,
        chatConversationMode = chatConversationMode,
        profileRouteHistory = profileRouteHistory,
        pelvaniaContractRouteHistory = pelvaniaContractRouteHistory,
        coReadingRecordRouteHistory = coReadingRecordRouteHistory,
        chatFavoritesRouteHistory = chatFavoritesRouteHistory,
        privateMemoryRouteHistory = privateMemoryRouteHistory,
    )
}

private fun onPhysicalSceneCommitted(
    committedTransactionId: Long,
) {
    // Requiring a non-zero id stops a commit carrying 0 from matching the idle state. A commit
    // with an id from an earlier transaction is ignored.
    if (physicalNavigationTransactionId != 0L && committedTransactionId == physicalNavigationTransactionId) {
        physicalNavigationSnapshot = null
        physicalNavigationTransactionId = 0L
    }
}

private fun onPhysicalSceneRecovery(
    accountId: String,
    relationshipScopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    recoveredTransactionId: Long,
) {
    // This uses the same matching rule as commit, so a stale recovery leaves the current
    // transaction and its snapshot alone.
    if (physicalNavigationTransactionId != 0L && recoveredTransactionId == physicalNavigationTransactionId) {
        // Read the snapshot before clearing the field, because it is still needed for the restore
        // below.
        val snapshot = physicalNavigationSnapshot
        // Everything below is cleared even when the snapshot is missing or belongs to another
        // account or scope. Pending cleanup actions are dropped without being run.
        physicalNavigationSnapshot = null
        navigationTransition = null
        profileRouteTransition = null
        pelvaniaContractRouteTransition = null
        coReadingRecordRouteTransition = null
        privateSavedContentRouteTransition = null
        swipeBackTransition = null
        pendingCleanupActions = emptyList()
        primarySurface = null
        physicalNavigationTransactionId = 0L
        // Only restore histories captured for the same account and relationship scope.
        if (snapshot != null &&
            snapshot.accountId == accountId &&
            snapshot.relationshipScopeKey == relationshipScopeKey
        ) {
            surfaceHistory = snapshot.surfaceHistory
            tabSurfaceHistories = snapshot.tabSurfaceHistories
            chatConversationMode = snapshot.chatConversationMode
            profileRouteHistory = snapshot.profileRouteHistory
            pelvaniaContractRouteHistory = snapshot.pelvaniaContractRouteHistory
            coReadingRecordRouteHistory = snapshot.coReadingRecordRouteHistory
            chatFavoritesRouteHistory = snapshot.chatFavoritesRouteHistory
            privateMemoryRouteHistory = snapshot.privateMemoryRouteHistory
            // The callback is read from State so the latest lambda is used. It runs only when the
            // tab actually differs, which avoids a redundant selection.
            if (snapshot.selectedTab != tab) onTabSelected.value(snapshot.selectedTab)
        }
    }
}
