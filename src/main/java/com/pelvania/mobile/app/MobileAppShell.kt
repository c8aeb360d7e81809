package com.pelvania.mobile.app

import com.pelvania.mobile.chat.ChatScreen
import com.pelvania.mobile.chat.SoloCoReadingRecorderRoute
import com.pelvania.mobile.countdown.CountdownListScreen
import com.pelvania.mobile.countdown.CreateCountdownScreen
import com.pelvania.mobile.countdown.CountdownDetailScreen
import com.pelvania.mobile.petdiary.PetDiaryScreen
import com.pelvania.mobile.coreadingrecords.CoReadingRecordsRoute
import com.pelvania.mobile.savedcontent.PrivateSavedContentRoute
import com.pelvania.mobile.coupon.ComfortVoucherScreen
import com.pelvania.mobile.handbook.RelationshipHandbookScreen
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvania.mobile.binding.RelationshipBindingMirrorState
import com.pelvania.mobile.binding.RelationshipBindingViewModel
import com.pelvania.mobile.chat.AiChatViewModel
import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.chat.ChatTimelineCardType
import com.pelvania.mobile.chat.ChatUiState
import com.pelvania.mobile.chat.ChatViewModel
import com.pelvania.mobile.chat.CoReadingViewModel
import com.pelvania.mobile.chat.PairChatRouteCommandPort
import com.pelvania.mobile.companionprobe.CompanionProbeRouteRequest
import com.pelvania.mobile.companionprobe.CompanionProbeViewModel
import com.pelvania.mobile.countdown.CountdownViewModel
import com.pelvania.mobile.coupon.ComfortVoucherResponseCoordinator
import com.pelvania.mobile.coupon.ComfortVoucherResponseRecord
import com.pelvania.mobile.coupon.ComfortVoucherResponseUiState
import com.pelvania.mobile.handbook.RelationshipHandbookPageKey
import com.pelvania.mobile.home.HomeInactivePreviewScreen
import com.pelvania.mobile.home.HomeProactivePromptTarget
import com.pelvania.mobile.home.HomeUiState
import com.pelvania.mobile.home.homeVisualPalette
import com.pelvania.mobile.plan.PelvaniaContractEntrySource
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.plan.PelvaniaContractRouteRequest
import com.pelvania.mobile.plan.pelvaniaContractPopRoute
import com.pelvania.mobile.plan.pelvaniaContractPushRoute
import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.profile.profileSettingsInitialRouteHistory
import com.pelvania.mobile.profile.profileSettingsPopRoute
import com.pelvania.mobile.profile.profileSettingsPushRoute
import com.pelvania.mobile.profile.profileSettingsReplaceCurrentRoute
import com.pelvania.mobile.profile.profileSettingsSceneTransition
import com.pelvania.mobile.records.LifeScreenRoute
import com.pelvania.mobile.records.LifeScreenRouteSurface
import com.pelvania.mobile.records.LifeScreenViewModel
import com.pelvania.mobile.records.WorldFeedScreen
import com.pelvania.mobile.savedcontent.PrivateSavedContentKind
import com.pelvania.mobile.swipeback.SwipeBackComposeHost
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition
import com.pelvania.mobile.swipeback.SwipeBackSceneTransitionMode
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.LazyThreadSafetyMode
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.chat.AndroidCoReadingAudioRecorder
import com.pelvania.mobile.chat.DecisionWheelAnimationPointer
import com.pelvania.mobile.chat.FileCoReadingDraftStore
import com.pelvania.mobile.countdown.RoomCountdownRepository
import com.pelvania.mobile.home.HomeScreen
import com.pelvania.mobile.home.HomeViewModel
import com.pelvania.mobile.media.PermissionManager
import com.pelvania.mobile.push.PelvaniaComfortVoucherEvent
import kotlinx.coroutines.flow.Flow
import androidx.compose.runtime.rememberUpdatedState
import com.pelvania.mobile.chat.ChatViewModelPairChatRouteCommandPort
import com.pelvania.mobile.chat.CoReadingRepository
import kotlinx.coroutines.delay
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.DisposableEffect
import com.pelvania.mobile.coupon.ComfortVoucherResponseSheet
import com.pelvania.mobile.chat.RenderedPairChatState
import kotlinx.coroutines.flow.MutableStateFlow
import com.pelvania.mobile.chat.sessionScopedViewModelKey
import com.pelvania.mobile.nativeSessionScopeKey
import com.pelvania.mobile.chat.unboundNativeSessionGenerationKey
import com.pelvania.mobile.binding.RelationshipBindingScreen
import com.pelvania.mobile.chat.AiChatScreenRoute
import com.pelvania.mobile.companionprobe.CompanionProbeScreen
import com.pelvania.mobile.device.DeviceBindingViewModel
import com.pelvania.mobile.profile.ProfileSettingsScreen
import com.pelvania.mobile.profile.ProfileSettingsViewModel

private const val MOBILE_APP_SHELL_TAG = "MobileAppShell"
private const val MOBILE_SHELL_WARM_RESTORE_TIMEOUT_MS = 1200L
private val MobileShellChromeContentTopPadding = 68.dp
private val MobileShellSecondaryContentClearance = 64.dp

// Tracks the IME bottom inset; the collector restarts whenever the insets or density change.
@Composable
private fun rememberMobileShellImeState(): MobileShellImeState {
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime
    // Not keyed, so this object outlives density and inset changes.
    val state = remember { MobileShellImeState() }
    LaunchedEffect(density, imeInsets) {
        // Pixels become Dp inside the flow, so bottomInset never holds raw pixels. Equal values
        // are dropped, so state is not rewritten.
        MobileAppShellImeDpFlow(snapshotFlow(MobileAppShellImeBottomInset(imeInsets, density)), density)
            .distinctUntilChanged()
            .collect(MobileAppShellImeBottomInsetCollector(state))
    }
    return state
}

// The view model is resolved from the store on first access; the factory is not a remember key.
@Composable
private fun <T : ViewModel> rememberMobileShellViewModelLazy(
    store: MobileShellViewModelStore,
    key: String,
    modelClass: Class<T>,
    factory: () -> ViewModelProvider.Factory,
): Lazy<T> = remember(store, key, modelClass) {
    // NONE skips locking, so the first access must come from one thread. factory() runs at most
    // once for each store, key and class.
    lazy(LazyThreadSafetyMode.NONE) { store.get(key, modelClass, factory()) }
}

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
private var lifeScreenRouteSurface by mutableStateOf(LifeScreenRouteSurface.LIFE_SCREEN)
private var sharedMomentsChromeTab by mutableStateOf(SharedMomentsChromeTab.SAME_SHOT)
private var pendingSharedMomentsChromeTab by mutableStateOf(SharedMomentsChromeTab.SAME_SHOT)
private var sharedMomentsRefreshCount by mutableIntStateOf(0)
private var isSharedMomentsCaptureActive by mutableStateOf(false)
private var isPhysicalNavigationPending by mutableStateOf(false)
private var sharedMomentsCaptureOwnerId by mutableStateOf<Long?>(null)
private var sharedMomentsCaptureSettled by mutableStateOf<Boolean?>(null)
private var chatConversationMode by mutableStateOf(ChatConversationMode.PAIR)
private var pelvaniaContractRouteRequest by mutableStateOf(
    PelvaniaContractRouteRequest()
)
private var pelvaniaContractRouteHistory by mutableStateOf(emptyList<PelvaniaContractRoute>())
private var coReadingRecordRouteHistory by mutableStateOf(emptyList<String?>())
private var chatFavoritesRouteHistory by mutableStateOf(emptyList<String?>())
private var privateMemoryRouteHistory by mutableStateOf(emptyList<String?>())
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
private var transitionReason by mutableStateOf(MobileShellTransitionReason.FORWARD)

private var isSurfaceSheetOpen by mutableStateOf(false)
private var isChatPanelOpen by mutableStateOf(false)
private var isNoticeVisible by mutableStateOf(false)
private var isSearchActive by mutableStateOf(false)

private var isFavoritesPanelOpen by mutableStateOf(false)
private var isMemoryPanelOpen by mutableStateOf(false)
private var isHandbookOpen by mutableStateOf(false)
private var handbookPageKey by mutableStateOf<RelationshipHandbookPageKey?>(null)

// The navigation helpers read and write the shell's states passed in to them through these accessors.
private fun <T> readAlbumCandidates(state: State<T>): T = state.value
private fun <T> readAlbumIds(state: State<T>): T = state.value
private fun <T> readChatFavoritesSelection(state: State<T>): T = state.value
private fun <T> readChatFavoritesTarget(state: State<T>): T = state.value
private fun <T> readChromeTab(state: State<T>): T = state.value
private fun <T> readCoReadingRecordPaths(state: State<T>): T = state.value
private fun <T> readCoReadingRecordsSelection(state: State<T>): T = state.value
private fun <T> readCoReadingRecordsTarget(state: State<T>): T = state.value
private fun <T> readContractRouteRequest(state: State<T>): T = state.value
private fun <T> readContractRoutes(state: State<T>): T = state.value
private fun <T> readCountdownDetailId(state: State<T>): T = state.value
private fun <T> readLifeScreenSurface(state: State<T>): T = state.value
private fun <T> readNavigationRevision(state: State<T>): T = state.value
private fun <T> readNavigationTransaction(state: State<T>): T = state.value
private fun <T> readPelvaniaContractRoutes(state: State<T>): T = state.value
private fun <T> readPetDiaryEntryId(state: State<T>): T = state.value
private fun <T> readPetDiaryId(state: State<T>): T = state.value
private fun <T> readPetDiaryRevision(state: State<T>): T = state.value
private fun <T> readPetDiaryScrollTarget(state: State<T>): T = state.value
private fun <T> readPrivateMemorySelection(state: State<T>): T = state.value
private fun <T> readPrivateMemoryTarget(state: State<T>): T = state.value
private fun <T> readRingPrimaryId(state: State<T>): T = state.value
private fun <T> readRingSecondaryId(state: State<T>): T = state.value
private fun <T> readRingTertiaryId(state: State<T>): T = state.value
private fun <T> readSecondaryChromeTab(state: State<T>): T = state.value
private fun <T> readSharedMomentsFlag(state: State<T>): T = state.value
private fun <T> readShotCounter(state: State<T>): T = state.value
private fun <T> readSwipeBackTransition(state: State<T>): T = state.value
private fun <T> readTransitionReason(state: State<T>): T = state.value
private fun <T> chatFavoriteHistory(state: State<T>): T = state.value
private fun <T> chatFavoriteItemId(state: State<T>): T = state.value
private fun <T> chatModeOf(state: State<T>): T = state.value
private fun <T> coReadingRecordHistory(state: State<T>): T = state.value
private fun <T> coReadingRecordId(state: State<T>): T = state.value
private fun <T> favoritesRouteHistory(state: State<T>): T = state.value
private fun <T> navigationGeneration(state: State<T>): T = state.value
private fun <T> notesRouteHistory(state: State<T>): T = state.value
private fun <T> privateMemoryHistory(state: State<T>): T = state.value
private fun <T> privateMemoryItemId(state: State<T>): T = state.value
private fun <T> profileRouteHistory(state: State<T>): T = state.value
private fun <T> profileSettingsRoutes(state: State<T>): T = state.value
private fun <T> relationshipHandbookPage(state: State<T>): T = state.value
private fun <T> relationshipRingLevel(state: State<T>): T = state.value
private fun <T> relationshipRingSegmentId(state: State<T>): T = state.value
private fun <T> relationshipRingTargetDate(state: State<T>): T = state.value
private fun <T> sceneCompletionCallbacksOf(state: State<T>): T = state.value
private fun <T> sceneTransitionOf(state: State<T>): T = state.value
private fun <T> surfaceHistoryOf(state: State<T>): T = state.value
private fun <T> tabHistoriesOf(state: State<T>): T = state.value
private fun <T> transitionReasonOf(state: State<T>): T = state.value
private fun <T> setChatFavoriteHistory(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setChatFavoriteItemId(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setChatMode(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setCoReadingRecordHistory(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setCoReadingRecordId(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setFavoritesRouteHistory(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setNavigationGeneration(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setNavigationTransaction(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setNavigationTransactionId(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setNotesRouteHistory(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setPrivateMemoryHistory(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setPrivateMemoryItemId(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setPrivateRouteTransition(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setProfileRouteHistory(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setProfileRouteTransition(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setProfileRoutes(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setProfileSettingsRoutes(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setRelationshipHandbookPage(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setRelationshipRingLevel(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setRelationshipRingSegmentId(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setRelationshipRingTargetDate(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSceneCompletionCallbacks(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSceneTransition(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSurfaceHistory(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSwipeBackTransition(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setTabHistories(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setTransitionReason(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeAlbumCandidates(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeAlbumIds(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeChatFavoritesFilter(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeChatFavoritesTarget(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeChromeTab(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeCoReadingRecordPaths(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeCoReadingRecordRouteTransition(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeCoReadingRecordsFilter(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeCoReadingRecordsTarget(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeContractRouteRequest(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeContractRoutes(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeCountdownDetailId(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeLifeScreenSurface(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeNavigationRevision(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeNavigationTransactionId(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writePelvaniaContractRouteTransition(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writePelvaniaContractRoutes(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writePetDiaryEntryId(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writePetDiaryId(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writePetDiaryRevision(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writePetDiaryScrollTarget(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writePrivateMemoryFilter(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writePrivateMemoryTarget(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeRingPrimaryId(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeRingSecondaryId(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeRingTertiaryId(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeSecondaryChromeTab(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeSharedMomentsFlag(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeShotCounter(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeSwipeBackTransition(state: MutableState<T>, value: T) { state.value = value }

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
        pendingShellNavigation = navigationTransition != null,
        pendingSceneTransition = swipeBackTransition != null,
        backGestureActive = isSurfaceSheetOpen && !settledBackSwipeTransition,
        sharedMomentsCaptureActive = isTerminalRetentionVisible,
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
    when (canonicalMobileAppShellSurface(surface)) {
        MobileAppShellSurface.HOME -> requestHomeRefresh()
        else -> Unit
    }
}

internal fun capturePhysicalNavigationSnapshot(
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

// The navigation helpers hand the shell's states in; these forms follow the rules above on them.
private fun ensureNavigationTransactionId(
    transactionIdState: State<Long>,
    transition: SwipeBackSceneTransition,
): SwipeBackSceneTransition {
    val transactionId = transactionIdState.value.takeIf { it > 0L } ?: transition.transactionId
    require(transactionId > 0L) { "Navigation transaction id must be positive." }
    return if (transition.transactionId == transactionId) transition else transition.copy(transactionId = transactionId)
}

private fun beginImmediatePhysicalNavigationTransaction(transactionIdState: MutableState<Long>): Long =
    transactionIdState.value.takeIf { it > 0L } ?: nextMobileNavigationTransactionId().also {
        transactionIdState.value = it
    }

private fun shellNavigationIsBlocked(
    retentionState: RelationshipRetentionState?,
    isSurfaceSheetOpen: State<Boolean>,
    isTerminalRetentionVisible: Boolean,
    transitionReason: State<MobileShellTransitionReason>,
    physicalTransactionId: State<Long>,
    physicalNavigationSnapshot: State<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransition: State<MobileShellNavigationTransaction?>,
    swipeBackTransition: State<SwipeBackSceneTransition?>,
): Boolean {
    val settledBackSwipeTransition =
        transitionReason.value == MobileShellTransitionReason.BACK_SWIPE &&
            physicalTransactionId.value > 0L &&
            physicalNavigationSnapshot.value != null
    return shouldBlockMobileShellNavigation(
        navigationTransition.value != null,
        swipeBackTransition.value != null,
        isSurfaceSheetOpen.value && !settledBackSwipeTransition,
        isTerminalRetentionVisible,
    )
}

private fun queueShellInput(
    retentionState: RelationshipRetentionState?,
    isTerminalRetentionVisible: Boolean,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    input: MobileShellQueuedInput,
): Boolean {
    if (isTerminalRetentionVisible) {
        return false
    }
    queuedInput.value = input
    return true
}

internal fun capturePhysicalNavigationSnapshot(
    accountId: String?,
    relationshipScopeKey: MobileRelationshipScopeKey?,
    tab: MobileAppTab,
    snapshotState: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    surfaceHistory: State<List<MobileAppShellSurface>>,
    tabSurfaceHistories: State<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatConversationMode: State<ChatConversationMode>,
    profileRouteHistory: State<List<ProfileSettingsRoute>>,
    pelvaniaContractRouteHistory: State<List<PelvaniaContractRoute>>,
    coReadingRecordRouteHistory: State<List<String?>>,
    chatFavoritesRouteHistory: State<List<String?>>,
    privateMemoryRouteHistory: State<List<String?>>,
) {
    if (snapshotState.value != null) return
    snapshotState.value = MobileShellPhysicalNavigationSnapshot(
        accountId = accountId,
        relationshipScopeKey = relationshipScopeKey,
        surfaceHistory = surfaceHistory.value,
        tabSurfaceHistories = tabSurfaceHistories.value,
        selectedTab = tab,
        chatConversationMode = chatConversationMode.value,
        profileRouteHistory = profileRouteHistory.value,
        pelvaniaContractRouteHistory = pelvaniaContractRouteHistory.value,
        coReadingRecordRouteHistory = coReadingRecordRouteHistory.value,
        chatFavoritesRouteHistory = chatFavoritesRouteHistory.value,
        privateMemoryRouteHistory = privateMemoryRouteHistory.value,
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

// Commit steps that apply finished route and scene transitions, and the profile
// route helpers that start, push, replace or pop routes.
private fun commitShellNavigation(
    tab: MobileAppTab,
    onTabChange: State<(MobileAppTab) -> Unit>,
    shellHistoryState: MutableState<List<MobileAppShellSurface>>,
    shellTabHistoriesState: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatConversationModeState: MutableState<ChatConversationMode>,
    profileRouteHistoryState: MutableState<List<ProfileSettingsRoute>>,
    pelvaniaContractRouteHistoryState: MutableState<List<PelvaniaContractRoute>>,
    shellNavigationTransactionState: MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    transactionIdState: MutableLongState,
    pendingInputActionsState: MutableState<List<() -> Unit>>,
    transaction: MobileShellNavigationTransaction
) {
    shellHistoryState.value = transaction.targetHistory
    shellTabHistoriesState.value = transaction.targetTabHistories
    // A null target leaves that state as it is. Only the shell history and the per-tab histories
    // are always overwritten.
    transaction.targetChatConversationMode?.let { chatConversationModeState.value = it }
    transaction.targetProfileRouteHistory?.let { profileRouteHistoryState.value = it }
    transaction.targetPelvaniaContractRouteHistory?.let { pelvaniaContractRouteHistoryState.value = it }
    // The tab is not written here. It is reported through the callback, and only when it differs
    // from the current tab.
    if (transaction.targetTab != tab) {
        onTabChange.value(transaction.targetTab)
    }
    // Clear the pending transaction only if it is still this one. A newer transaction installed in
    // the meantime must stay in place.
    if (shellNavigationTransactionState.value === transaction) {
        shellNavigationTransactionState.value = null
    }
    // Same rule for the visible scene transition: a transition that has already replaced this one
    // is kept.
    if (swipeBackTransitionState.value === transaction.transition) {
        swipeBackTransitionState.value = null
    }
    // Resetting to 0 unblocks scene callbacks only if no newer transaction has claimed the id.
    if (transactionIdState.longValue == transaction.transactionId) {
        transactionIdState.longValue = 0L
    }
    // Take the queued actions and clear the list before running any of them. Actions queued while
    // these run land in the fresh list and wait for the next commit instead of joining this loop.
    // They run in queue order, after the navigation state above is already cleared.
    val pendingActions = pendingInputActionsState.value
    pendingInputActionsState.value = emptyList()
    pendingActions.forEach { action -> action() }
}

/**
 * Commits a finished profile route transition: writes its target history, then clears the
 * transition and the state it claimed.
 */
private fun commitProfileRouteNavigation(
    transitionState: MutableState<MobileShellProfileRouteTransition?>,
    profileRouteHistoryState: MutableState<List<ProfileSettingsRoute>>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    transactionIdState: MutableLongState,
    pendingInputActionsState: MutableState<List<() -> Unit>>,
    transition: MobileShellProfileRouteTransition
) {
    if (transitionState.value !== transition) {
        // A newer profile route transition has replaced this one; the stale
        // callback is ignored.
        return
    }
    profileRouteHistoryState.value = transition.targetHistory
    transitionState.value = null
    if (swipeBackTransitionState.value === transition.transition) {
        swipeBackTransitionState.value = null
    }
    if (transactionIdState.longValue == transition.transactionId) {
        transactionIdState.longValue = 0L
    }
    val pendingActions = pendingInputActionsState.value
    pendingInputActionsState.value = emptyList()
    pendingActions.forEach { action -> action() }
}

/**
 * Commits a finished contract route transition, following the same steps as the profile route
 * commit.
 */
private fun commitPelvaniaContractRouteNavigation(
    transitionState: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    routeHistoryState: MutableState<List<PelvaniaContractRoute>>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    transactionIdState: MutableLongState,
    pendingInputActionsState: MutableState<List<() -> Unit>>,
    transition: MobileShellPelvaniaContractRouteTransition
) {
    // Stale callback: this contract route transition is no longer the pending one, so it is
    // ignored.
    if (transitionState.value !== transition) return
    routeHistoryState.value = transition.targetHistory
    transitionState.value = null
    if (swipeBackTransitionState.value === transition.transition) {
        swipeBackTransitionState.value = null
    }
    if (transactionIdState.longValue == transition.transactionId) {
        transactionIdState.longValue = 0L
    }
    val pendingActions = pendingInputActionsState.value
    pendingInputActionsState.value = emptyList()
    pendingActions.forEach { action -> action() }
}

/**
 * Commits a finished co-reading record route transition. Its history is a list of route strings.
 */
private fun commitCoReadingRecordRouteNavigation(
    transitionState: MutableState<MobileShellCoReadingRecordRouteTransition?>,
    routeHistoryState: MutableState<List<String?>>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    transactionIdState: MutableLongState,
    pendingInputActionsState: MutableState<List<() -> Unit>>,
    transition: MobileShellCoReadingRecordRouteTransition
) {
    // Stale callback: this co-reading record transition is no longer the pending one, so it is
    // ignored.
    if (transitionState.value !== transition) return
    routeHistoryState.value = transition.targetHistory
    transitionState.value = null
    if (swipeBackTransitionState.value === transition.transition) {
        swipeBackTransitionState.value = null
    }
    if (transactionIdState.longValue == transition.transactionId) {
        transactionIdState.longValue = 0L
    }
    val pendingActions = pendingInputActionsState.value
    pendingInputActionsState.value = emptyList()
    pendingActions.forEach { action -> action() }
}

/**
 * Returns the history of whichever saved-content kind is asked for. Each kind keeps its own
 * separate route list.
 */
private fun privateSavedContentRouteHistory(
    favoritesRouteHistoryState: MutableState<List<String?>>,
    notesRouteHistoryState: MutableState<List<String?>>,
    kind: PrivateSavedContentKind
): List<String?> = when (kind) {
    PrivateSavedContentKind.FAVORITES -> favoritesRouteHistory(favoritesRouteHistoryState)
    PrivateSavedContentKind.NOTES -> notesRouteHistory(notesRouteHistoryState)
}

private fun setPrivateSavedContentRouteHistory(
    favoritesRouteHistoryState: MutableState<List<String?>>,
    notesRouteHistoryState: MutableState<List<String?>>,
    kind: PrivateSavedContentKind,
    routes: List<String?>
) {
    when (kind) {
        PrivateSavedContentKind.FAVORITES -> setFavoritesRouteHistory(favoritesRouteHistoryState, routes)
        PrivateSavedContentKind.NOTES -> setNotesRouteHistory(notesRouteHistoryState, routes)
    }
}

/**
 * Commits a finished private saved content transition into the history for its kind.
 */
private fun commitPrivateSavedContentRouteNavigation(
    transitionState: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    favoritesRouteHistoryState: MutableState<List<String?>>,
    notesRouteHistoryState: MutableState<List<String?>>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    transactionIdState: MutableLongState,
    pendingInputActionsState: MutableState<List<() -> Unit>>,
    transition: MobileShellPrivateSavedContentRouteTransition
) {
    // Stale callback: this private saved content transition is no longer the pending one, so it is
    // ignored.
    if (transitionState.value !== transition) return
    // The transition's kind chooses whether the favorites history or the notes history receives
    // the target routes.
    setPrivateSavedContentRouteHistory(
        favoritesRouteHistoryState,
        notesRouteHistoryState,
        transition.kind,
        transition.targetHistory
    )
    transitionState.value = null
    if (swipeBackTransitionState.value === transition.transition) {
        swipeBackTransitionState.value = null
    }
    if (transactionIdState.longValue == transition.transactionId) {
        transactionIdState.longValue = 0L
    }
    val pendingActions = pendingInputActionsState.value
    pendingInputActionsState.value = emptyList()
    pendingActions.forEach { action -> action() }
}

/**
 * Entry point for a finished scene transition. It hands the transition to whichever pending
 * navigation owns it.
 */
private fun commitSceneTransition(
    transactionIdState: MutableLongState,
    shellNavigationTransactionState: MutableState<MobileShellNavigationTransaction?>,
    tab: MobileAppTab,
    onTabChange: State<(MobileAppTab) -> Unit>,
    shellHistoryState: MutableState<List<MobileAppShellSurface>>,
    shellTabHistoriesState: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatConversationModeState: MutableState<ChatConversationMode>,
    profileRouteHistoryState: MutableState<List<ProfileSettingsRoute>>,
    pelvaniaContractRouteHistoryState: MutableState<List<PelvaniaContractRoute>>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    pendingInputActionsState: MutableState<List<() -> Unit>>,
    profileRouteNavigationTransactionState: MutableState<MobileShellProfileRouteTransition?>,
    pelvaniaContractRouteNavigationTransactionState: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    coReadingRecordRouteNavigationTransactionState: MutableState<MobileShellCoReadingRecordRouteTransition?>,
    coReadingRecordRouteHistoryState: MutableState<List<String?>>,
    privateSavedContentRouteNavigationTransactionState: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    favoritesRouteHistoryState: MutableState<List<String?>>,
    notesRouteHistoryState: MutableState<List<String?>>,
    transition: SwipeBackSceneTransition
) {
    // A transaction id of 0 means no transaction is active, so any transition is accepted. A
    // non-zero id accepts only the transition carrying that same id.
    val activeTransactionId = transactionIdState.longValue
    if (activeTransactionId != 0L && transition.transactionId != activeTransactionId) {
        return
    }
    // A callback from another transaction was ignored above; otherwise the
    // transition is committed by the pending navigation it belongs to.
    val transaction = shellNavigationTransactionState.value
    // Matching is by identity, not equality, and checks run in a fixed order: shell transaction,
    // then profile, contract, co-reading record, then private saved content. The first pending
    // transition holding this exact object commits; if none holds it, the callback does nothing.
    if (transaction?.transition === transition) {
        commitShellNavigation(
            tab = tab,
            onTabChange = onTabChange,
            shellHistoryState = shellHistoryState,
            shellTabHistoriesState = shellTabHistoriesState,
            chatConversationModeState = chatConversationModeState,
            profileRouteHistoryState = profileRouteHistoryState,
            pelvaniaContractRouteHistoryState = pelvaniaContractRouteHistoryState,
            shellNavigationTransactionState = shellNavigationTransactionState,
            swipeBackTransitionState = swipeBackTransitionState,
            transactionIdState = transactionIdState,
            pendingInputActionsState = pendingInputActionsState,
            transaction = transaction
        )
        return
    }
    val profileTransition = profileRouteNavigationTransactionState.value
    if (profileTransition?.transition === transition) {
        commitProfileRouteNavigation(
            transitionState = profileRouteNavigationTransactionState,
            profileRouteHistoryState = profileRouteHistoryState,
            swipeBackTransitionState = swipeBackTransitionState,
            transactionIdState = transactionIdState,
            pendingInputActionsState = pendingInputActionsState,
            transition = profileTransition
        )
        return
    }
    val pelvaniaTransition = pelvaniaContractRouteNavigationTransactionState.value
    if (pelvaniaTransition?.transition === transition) {
        commitPelvaniaContractRouteNavigation(
            transitionState = pelvaniaContractRouteNavigationTransactionState,
            routeHistoryState = pelvaniaContractRouteHistoryState,
            swipeBackTransitionState = swipeBackTransitionState,
            transactionIdState = transactionIdState,
            pendingInputActionsState = pendingInputActionsState,
            transition = pelvaniaTransition
        )
        return
    }
    val coReadingTransition = coReadingRecordRouteNavigationTransactionState.value
    if (coReadingTransition?.transition === transition) {
        commitCoReadingRecordRouteNavigation(
            transitionState = coReadingRecordRouteNavigationTransactionState,
            routeHistoryState = coReadingRecordRouteHistoryState,
            swipeBackTransitionState = swipeBackTransitionState,
            transactionIdState = transactionIdState,
            pendingInputActionsState = pendingInputActionsState,
            transition = coReadingTransition
        )
        return
    }
    val privateSavedTransition = privateSavedContentRouteNavigationTransactionState.value
    if (privateSavedTransition?.transition === transition) {
        commitPrivateSavedContentRouteNavigation(
            transitionState = privateSavedContentRouteNavigationTransactionState,
            favoritesRouteHistoryState = favoritesRouteHistoryState,
            notesRouteHistoryState = notesRouteHistoryState,
            swipeBackTransitionState = swipeBackTransitionState,
            transactionIdState = transactionIdState,
            pendingInputActionsState = pendingInputActionsState,
            transition = privateSavedTransition
        )
    }
}

/**
 * Starts a profile route change. It returns false when the target is unchanged or the lock is
 * found on the second check. When the lock holds at the first check, it returns what
 * queueShellInput reports. Otherwise it returns true after committing synchronously or installing
 * an animated transition.
 */
private fun startProfileRouteNavigation(
    profile: ListenBondMotionProfile,
    selectedSurfaceState: MutableState<MobileAppShellSurface?>,
    profileRouteHistoryState: MutableState<List<ProfileSettingsRoute>>,
    relationshipRetentionState: RelationshipRetentionState,
    profileRestorePendingState: MutableState<Boolean>,
    appBusy: Boolean,
    shellTransitionReasonState: MutableState<MobileShellTransitionReason>,
    shellTransactionIdState: MutableLongState,
    physicalNavigationSnapshotState: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    shellNavigationTransactionState: MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    pendingInputState: MutableState<MobileShellQueuedInput?>,
    navigationTransactionIdState: MutableLongState,
    physicalNavigationSnapshotLabelState: String,
    physicalNavigationSnapshotScopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    shellHistoryState: MutableState<List<MobileAppShellSurface>>,
    shellTabHistoriesState: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatConversationModeState: MutableState<ChatConversationMode>,
    pelvaniaContractRouteHistoryState: MutableState<List<PelvaniaContractRoute>>,
    favoritesRouteHistoryState: MutableState<List<String?>>,
    notesRouteHistoryState: MutableState<List<String?>>,
    coReadingRecordRouteHistoryState: MutableState<List<String?>>,
    profileRouteNavigationTransactionState: MutableState<MobileShellProfileRouteTransition?>,
    profileRouteNavigationCountState: MutableIntState,
    targetRoutes: List<ProfileSettingsRoute>,
    replaceCurrent: Boolean = false
): Boolean {
    // Profile sub-route navigation obeys the shell navigation lock; blocked
    // navigation is queued as shell input.
    if (targetRoutes == profileRouteHistory(profileRouteHistoryState)) return false
    // A target equal to the current history has already returned false above, so a no-op
    // navigation is never queued. When the lock holds, the result is whatever queueShellInput
    // reports.
    if (shellNavigationIsBlocked(
            relationshipRetentionState,
            profileRestorePendingState,
            appBusy,
            shellTransitionReasonState,
            shellTransactionIdState,
            physicalNavigationSnapshotState,
            shellNavigationTransactionState,
            swipeBackTransitionState
        )
    ) {
        return queueShellInput(
            retentionState = relationshipRetentionState,
            isTerminalRetentionVisible = appBusy,
            queuedInput = pendingInputState,
            input = MobileShellQueuedInput.ProfileRouteNavigation(
                targetHistory = targetRoutes,
                suppressAnimation = replaceCurrent
            )
        )
    }
    // An empty history counts as being on HOME, so the scene transition always has a route to
    // start from.
    val currentRoute = profileRouteHistory(profileRouteHistoryState).lastOrNull()
        ?: ProfileSettingsRoute.HOME
    // An empty target also resolves to HOME.
    val targetRoute = targetRoutes.lastOrNull() ?: ProfileSettingsRoute.HOME
    // The overall duration is the longer of the enter and exit durations. For example, enter 300
    // ms and exit 250 ms give 300 ms. A null result means this route change has no scene
    // transition.
    val generatedTransition = profileSettingsSceneTransition(
        currentRoute = currentRoute,
        targetRoute = targetRoute,
        replaceCurrent = replaceCurrent,
        durationMs = max(
            profile.pageEnterDurationMs.toLong(),
            profile.pageExitDurationMs.toLong()
        ),
        enterDurationMs = profile.pageEnterDurationMs,
        exitDurationMs = profile.pageExitDurationMs,
        reduceMotion = profile.reducedMotion
    )
    // Attach a navigation transaction id to the generated transition. A null transition stays
    // null.
    val transition = generatedTransition?.let { candidate ->
        ensureNavigationTransactionId(navigationTransactionIdState, candidate)
    }
    if (replaceCurrent &&
        shellTransitionReasonState.value == MobileShellTransitionReason.BACK_SWIPE
    ) {
        // A replacement during a back-swipe first captures a physical navigation
        // snapshot and opens an immediate physical navigation transaction.
        capturePhysicalNavigationSnapshot(
            accountId = physicalNavigationSnapshotLabelState,
            relationshipScopeKey = physicalNavigationSnapshotScopeKey,
            tab = tab,
            snapshotState = physicalNavigationSnapshotState,
            surfaceHistory = shellHistoryState,
            tabSurfaceHistories = shellTabHistoriesState,
            chatConversationMode = chatConversationModeState,
            profileRouteHistory = profileRouteHistoryState,
            pelvaniaContractRouteHistory = pelvaniaContractRouteHistoryState,
            coReadingRecordRouteHistory = coReadingRecordRouteHistoryState,
            chatFavoritesRouteHistory = favoritesRouteHistoryState,
            privateMemoryRouteHistory = notesRouteHistoryState
        )
        beginImmediatePhysicalNavigationTransaction(shellTransactionIdState)
    }
    // On a replacement the generated transition is discarded even when one was produced.
    if (transition == null || replaceCurrent) {
        // Replacements and routes without a scene transition commit the route
        // history synchronously and install no transition.
        setProfileRouteHistory(profileRouteHistoryState, targetRoutes)
        setProfileRouteTransition(profileRouteNavigationTransactionState, null)
        setSwipeBackTransition(swipeBackTransitionState, null)
        return true
    }
    // Unlike the first check, a lock found here returns false and queues nothing.
    if (shellNavigationIsBlocked(
            relationshipRetentionState,
            profileRestorePendingState,
            appBusy,
            shellTransitionReasonState,
            shellTransactionIdState,
            physicalNavigationSnapshotState,
            shellNavigationTransactionState,
            swipeBackTransitionState
        )
    ) {
        // Re-check the navigation lock after computing the scene transition.
        return false
    }
    // Clear the selected surface before the animated profile transition starts.
    selectedSurfaceState.value = null
    // Counts only animated profile navigations. Synchronous commits and replacements return before
    // this point.
    profileRouteNavigationCountState.value++
    profileRouteNavigationTransactionState.value = MobileShellProfileRouteTransition(
        transactionId = transition.transactionId,
        targetHistory = targetRoutes,
        transition = transition
    )
    // The route history is not changed yet. It is written only when the scene transition commits,
    // so until then profileRouteHistory still reports the old routes.
    swipeBackTransitionState.value = transition
    // Storing the transition's id makes commitSceneTransition accept only this transition's
    // callback. The id goes back to 0 when this transition commits.
    shellTransactionIdState.longValue = transition.transactionId
    return true
}

/**
 * Builds the target history by pushing or replacing the given route, then starts navigation toward
 * it.
 */
private fun navigateProfileRoute(
    profileRouteHistoryState: MutableState<List<ProfileSettingsRoute>>,
    profile: ListenBondMotionProfile,
    selectedSurfaceState: MutableState<MobileAppShellSurface?>,
    relationshipRetentionState: RelationshipRetentionState,
    profileRestorePendingState: MutableState<Boolean>,
    appBusy: Boolean,
    shellTransitionReasonState: MutableState<MobileShellTransitionReason>,
    shellTransactionIdState: MutableLongState,
    physicalNavigationSnapshotState: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    shellNavigationTransactionState: MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    pendingInputState: MutableState<MobileShellQueuedInput?>,
    navigationTransactionIdState: MutableLongState,
    physicalNavigationSnapshotLabelState: String,
    physicalNavigationSnapshotScopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    shellHistoryState: MutableState<List<MobileAppShellSurface>>,
    shellTabHistoriesState: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatConversationModeState: MutableState<ChatConversationMode>,
    pelvaniaContractRouteHistoryState: MutableState<List<PelvaniaContractRoute>>,
    favoritesRouteHistoryState: MutableState<List<String?>>,
    notesRouteHistoryState: MutableState<List<String?>>,
    coReadingRecordRouteHistoryState: MutableState<List<String?>>,
    profileRouteNavigationTransactionState: MutableState<MobileShellProfileRouteTransition?>,
    profileRouteNavigationCountState: MutableIntState,
    route: ProfileSettingsRoute,
    replaceCurrent: Boolean = false
): Boolean {
    val currentHistory = profileRouteHistory(profileRouteHistoryState)
    // replaceCurrent decides whether the route replaces the top of the history or is pushed onto
    // it.
    val targetHistory = if (replaceCurrent) {
        profileSettingsReplaceCurrentRoute(currentHistory, route)
    } else {
        profileSettingsPushRoute(currentHistory, route)
    }
    return startProfileRouteNavigation(
        profile = profile,
        selectedSurfaceState = selectedSurfaceState,
        profileRouteHistoryState = profileRouteHistoryState,
        relationshipRetentionState = relationshipRetentionState,
        profileRestorePendingState = profileRestorePendingState,
        appBusy = appBusy,
        shellTransitionReasonState = shellTransitionReasonState,
        shellTransactionIdState = shellTransactionIdState,
        physicalNavigationSnapshotState = physicalNavigationSnapshotState,
        shellNavigationTransactionState = shellNavigationTransactionState,
        swipeBackTransitionState = swipeBackTransitionState,
        pendingInputState = pendingInputState,
        navigationTransactionIdState = navigationTransactionIdState,
        physicalNavigationSnapshotLabelState = physicalNavigationSnapshotLabelState,
        physicalNavigationSnapshotScopeKey = physicalNavigationSnapshotScopeKey,
        tab = tab,
        shellHistoryState = shellHistoryState,
        shellTabHistoriesState = shellTabHistoriesState,
        chatConversationModeState = chatConversationModeState,
        pelvaniaContractRouteHistoryState = pelvaniaContractRouteHistoryState,
        favoritesRouteHistoryState = favoritesRouteHistoryState,
        notesRouteHistoryState = notesRouteHistoryState,
        coReadingRecordRouteHistoryState = coReadingRecordRouteHistoryState,
        profileRouteNavigationTransactionState = profileRouteNavigationTransactionState,
        profileRouteNavigationCountState = profileRouteNavigationCountState,
        targetRoutes = targetHistory
    )
}

/**
 * Pops the top profile route with a scene transition, if there is one to pop.
 */
private fun navigateProfileBack(
    profileRouteHistoryState: MutableState<List<ProfileSettingsRoute>>,
    profile: ListenBondMotionProfile,
    selectedSurfaceState: MutableState<MobileAppShellSurface?>,
    relationshipRetentionState: RelationshipRetentionState,
    profileRestorePendingState: MutableState<Boolean>,
    appBusy: Boolean,
    shellTransitionReasonState: MutableState<MobileShellTransitionReason>,
    shellTransactionIdState: MutableLongState,
    physicalNavigationSnapshotState: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    shellNavigationTransactionState: MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    pendingInputState: MutableState<MobileShellQueuedInput?>,
    navigationTransactionIdState: MutableLongState,
    physicalNavigationSnapshotLabelState: String,
    physicalNavigationSnapshotScopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    shellHistoryState: MutableState<List<MobileAppShellSurface>>,
    shellTabHistoriesState: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatConversationModeState: MutableState<ChatConversationMode>,
    pelvaniaContractRouteHistoryState: MutableState<List<PelvaniaContractRoute>>,
    favoritesRouteHistoryState: MutableState<List<String?>>,
    notesRouteHistoryState: MutableState<List<String?>>,
    coReadingRecordRouteHistoryState: MutableState<List<String?>>,
    profileRouteNavigationTransactionState: MutableState<MobileShellProfileRouteTransition?>,
    profileRouteNavigationCountState: MutableIntState,
    replaceCurrent: Boolean = false
): Boolean {
    val currentHistory = profileRouteHistory(profileRouteHistoryState)
    // At the root, or with an empty history, there is nothing to pop. This returns false without
    // queueing, even when navigation is locked.
    if (currentHistory.size <= 1) return false
    // The target history is the current history with its top route popped. replaceCurrent is
    // passed through unchanged.
    return startProfileRouteNavigation(
        profile = profile,
        selectedSurfaceState = selectedSurfaceState,
        profileRouteHistoryState = profileRouteHistoryState,
        relationshipRetentionState = relationshipRetentionState,
        profileRestorePendingState = profileRestorePendingState,
        appBusy = appBusy,
        shellTransitionReasonState = shellTransitionReasonState,
        shellTransactionIdState = shellTransactionIdState,
        physicalNavigationSnapshotState = physicalNavigationSnapshotState,
        shellNavigationTransactionState = shellNavigationTransactionState,
        swipeBackTransitionState = swipeBackTransitionState,
        pendingInputState = pendingInputState,
        navigationTransactionIdState = navigationTransactionIdState,
        physicalNavigationSnapshotLabelState = physicalNavigationSnapshotLabelState,
        physicalNavigationSnapshotScopeKey = physicalNavigationSnapshotScopeKey,
        tab = tab,
        shellHistoryState = shellHistoryState,
        shellTabHistoriesState = shellTabHistoriesState,
        chatConversationModeState = chatConversationModeState,
        pelvaniaContractRouteHistoryState = pelvaniaContractRouteHistoryState,
        favoritesRouteHistoryState = favoritesRouteHistoryState,
        notesRouteHistoryState = notesRouteHistoryState,
        coReadingRecordRouteHistoryState = coReadingRecordRouteHistoryState,
        profileRouteNavigationTransactionState = profileRouteNavigationTransactionState,
        profileRouteNavigationCountState = profileRouteNavigationCountState,
        targetRoutes = profileSettingsPopRoute(currentHistory),
        replaceCurrent = replaceCurrent
    )
}

/**
 * Applies a new Pelvania contract route list, either directly or as an animated stack transition.
 * Returns false when the list is unchanged or the late block check drops it. Returns true when the
 * routes are written or the transition is started. Returns the queue's result when the shell is
 * blocked.
 */
private fun startPelvaniaContractRouteNavigation(
    profile: ListenBondMotionProfile,
    surfaceState: androidx.compose.runtime.MutableState<MobileAppShellSurface?>,
    pelvaniaContractRoutesState: androidx.compose.runtime.MutableState<List<PelvaniaContractRoute>>,
    retentionState: RelationshipRetentionState,
    navigationBlockedState: androidx.compose.runtime.MutableState<Boolean>,
    shellBusy: Boolean,
    transitionReasonState: androidx.compose.runtime.MutableState<MobileShellTransitionReason>,
    transactionIdState: androidx.compose.runtime.MutableLongState,
    physicalSnapshotState: androidx.compose.runtime.MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransactionState: androidx.compose.runtime.MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: androidx.compose.runtime.MutableState<SwipeBackSceneTransition?>,
    queuedInputState: androidx.compose.runtime.MutableState<MobileShellQueuedInput?>,
    transactionIdSourceState: androidx.compose.runtime.MutableLongState,
    snapshotSource: String,
    scopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    surfaceStackState: androidx.compose.runtime.MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTabState: androidx.compose.runtime.MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatModeState: androidx.compose.runtime.MutableState<com.pelvania.mobile.chat.ChatConversationMode>,
    profileRoutesState: androidx.compose.runtime.MutableState<List<com.pelvania.mobile.profile.ProfileSettingsRoute>>,
    historyPathStateA: androidx.compose.runtime.MutableState<List<String?>>,
    historyPathStateB: androidx.compose.runtime.MutableState<List<String?>>,
    historyPathStateC: androidx.compose.runtime.MutableState<List<String?>>,
    pelvaniaContractTransitionState: androidx.compose.runtime.MutableState<MobileShellPelvaniaContractRouteTransition?>,
    navigationRevisionState: androidx.compose.runtime.MutableIntState,
    routes: List<PelvaniaContractRoute>,
    isBackSwipe: Boolean = false,
): Boolean {
    // An equal list is a no-op that returns false, and nothing is queued even if the shell is
    // blocked.
    val source = readPelvaniaContractRoutes(pelvaniaContractRoutesState)
    if (routes == source) return false

    if (shellNavigationIsBlocked(
            retentionState,
            navigationBlockedState,
            shellBusy,
            transitionReasonState,
            transactionIdState,
            physicalSnapshotState,
            navigationTransactionState,
            swipeBackTransitionState,
        )
    ) {
        // When blocked, the request is queued together with its back-swipe flag, and no navigation
        // state here is touched.
        return queueShellInput(
            retentionState,
            shellBusy,
            queuedInputState,
            MobileShellQueuedInput.PelvaniaContractRouteNavigation(
                targetHistory = routes,
                suppressAnimation = isBackSwipe,
            ),
        )
    }

    val sourcePage = readPelvaniaContractRoutes(pelvaniaContractRoutesState).lastOrNull() ?: PelvaniaContractRoute.HOME
    val targetPage = routes.lastOrNull() ?: PelvaniaContractRoute.HOME
    // Only a change of top page animates. A list that differs only below its top entry is written
    // directly at the end, with no transition and no revision bump. An empty list counts as HOME
    // on both sides, so [] and [HOME] never animate against each other.
    val shouldAnimate = !isBackSwipe && sourcePage != targetPage
    var stackTransition: SwipeBackSceneTransition? = null
    if (shouldAnimate) {
        // requireNotNull throws IllegalArgumentException when pelvaniaContractStackTransitionMode
        // returns no mode for the pair. So every two distinct top pages that can be reached here
        // need a mode. Back swipes and unchanged top pages never reach this call.
        val mode =
            requireNotNull(pelvaniaContractStackTransitionMode(sourcePage, targetPage))
        // There are three duration arguments: the longer of enter and exit, then enter, then exit.
        // Reduced motion sets all three to 0 but still yields a transition. Example: enter 320 and
        // exit 240 give 320, 320, 240.
        stackTransition = SwipeBackSceneTransition(
            mode,
            if (profile.reducedMotion) 0L
            else maxOf(profile.pageEnterDurationMs.toLong(), profile.pageExitDurationMs.toLong()),
            if (profile.reducedMotion) 0L else profile.pageEnterDurationMs.toLong(),
            if (profile.reducedMotion) 0L else profile.pageExitDurationMs.toLong(),
        )
    }
    stackTransition = stackTransition?.let {
        ensureNavigationTransactionId(
            transactionIdSourceState,
            it,
        )
    }
    // A back swipe never builds a stack transition. When the current reason is BACK_SWIPE, the
    // pre-navigation state is captured and an immediate transaction begun before the routes are
    // written at the end. Any other back swipe writes the routes with no snapshot.
    if (isBackSwipe && readTransitionReason(transitionReasonState) == MobileShellTransitionReason.BACK_SWIPE) {
        // historyPathStateA fills the co-reading slot of the snapshot; B and C fill the private
        // saved content and trash slots.
        capturePhysicalNavigationSnapshot(
            accountId = snapshotSource,
            relationshipScopeKey = scopeKey,
            tab = tab,
            snapshotState = physicalSnapshotState,
            surfaceHistory = surfaceStackState,
            tabSurfaceHistories = surfaceStacksByTabState,
            chatConversationMode = chatModeState,
            profileRouteHistory = profileRoutesState,
            pelvaniaContractRouteHistory = pelvaniaContractRoutesState,
            coReadingRecordRouteHistory = historyPathStateA,
            chatFavoritesRouteHistory = historyPathStateB,
            privateMemoryRouteHistory = historyPathStateC,
        )
        beginImmediatePhysicalNavigationTransaction(transactionIdState)
    }
    if (stackTransition != null && !isBackSwipe) {
        // This is the second block check, made after the transaction id is attached. A block here
        // drops the request and returns false, where the first check would have queued it.
        if (shellNavigationIsBlocked(
                retentionState,
                navigationBlockedState,
                shellBusy,
                transitionReasonState,
                transactionIdState,
                physicalSnapshotState,
                navigationTransactionState,
                swipeBackTransitionState,
            )
        ) {
            return false
        }
        // This is captured before any write below, so the snapshot holds the routes as they were
        // before this navigation.
        capturePhysicalNavigationSnapshot(
            accountId = snapshotSource,
            relationshipScopeKey = scopeKey,
            tab = tab,
            snapshotState = physicalSnapshotState,
            surfaceHistory = surfaceStackState,
            tabSurfaceHistories = surfaceStacksByTabState,
            chatConversationMode = chatModeState,
            profileRouteHistory = profileRoutesState,
            pelvaniaContractRouteHistory = pelvaniaContractRoutesState,
            coReadingRecordRouteHistory = historyPathStateA,
            chatFavoritesRouteHistory = historyPathStateB,
            privateMemoryRouteHistory = historyPathStateC,
        )
        surfaceState.value = null
        // The revision is bumped only on the animated path. Direct writes leave it unchanged.
        writeNavigationRevision(
            navigationRevisionState,
            readNavigationRevision(navigationRevisionState) + 1,
        )
        // The animated path leaves pelvaniaContractRoutesState at its old value. The target list
        // travels in this record, tagged with the same transaction id as the swipe-back
        // transition, and that id is written to transactionIdState last, after both records.
        writePelvaniaContractRouteTransition(
            pelvaniaContractTransitionState,
            MobileShellPelvaniaContractRouteTransition(
                transactionId = stackTransition.transactionId,
                targetHistory = routes,
                transition = stackTransition,
            ),
        )
        writeSwipeBackTransition(swipeBackTransitionState, stackTransition)
        writeNavigationTransactionId(transactionIdState, stackTransition.transactionId)
        return true
    }
    // This is reached for back swipes and for changes that keep the same top page. Both transition
    // records are cleared together with the write.
    writePelvaniaContractRoutes(pelvaniaContractRoutesState, routes)
    writePelvaniaContractRouteTransition(pelvaniaContractTransitionState, null)
    writeSwipeBackTransition(swipeBackTransitionState, null)
    return true
}

private fun navigatePelvaniaContractRoute(
    pelvaniaContractRoutesState: androidx.compose.runtime.MutableState<List<PelvaniaContractRoute>>,
    profile: ListenBondMotionProfile,
    surfaceState: androidx.compose.runtime.MutableState<MobileAppShellSurface?>,
    retentionState: RelationshipRetentionState,
    navigationBlockedState: androidx.compose.runtime.MutableState<Boolean>,
    shellBusy: Boolean,
    transitionReasonState: androidx.compose.runtime.MutableState<MobileShellTransitionReason>,
    transactionIdState: androidx.compose.runtime.MutableLongState,
    physicalSnapshotState: androidx.compose.runtime.MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransactionState: androidx.compose.runtime.MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: androidx.compose.runtime.MutableState<SwipeBackSceneTransition?>,
    queuedInputState: androidx.compose.runtime.MutableState<MobileShellQueuedInput?>,
    transactionIdSourceState: androidx.compose.runtime.MutableLongState,
    snapshotSource: String,
    scopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    surfaceStackState: androidx.compose.runtime.MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTabState: androidx.compose.runtime.MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatModeState: androidx.compose.runtime.MutableState<com.pelvania.mobile.chat.ChatConversationMode>,
    profileRoutesState: androidx.compose.runtime.MutableState<List<com.pelvania.mobile.profile.ProfileSettingsRoute>>,
    historyPathStateA: androidx.compose.runtime.MutableState<List<String?>>,
    historyPathStateB: androidx.compose.runtime.MutableState<List<String?>>,
    historyPathStateC: androidx.compose.runtime.MutableState<List<String?>>,
    pelvaniaContractTransitionState: androidx.compose.runtime.MutableState<MobileShellPelvaniaContractRouteTransition?>,
    navigationRevisionState: androidx.compose.runtime.MutableIntState,
    route: PelvaniaContractRoute,
): Boolean {
    // Arguments are positional, and the callee takes profile before the routes state.
    // historyPathStateB and historyPathStateC share a type, so swapping them would still compile.
    return startPelvaniaContractRouteNavigation(
        profile,
        surfaceState,
        pelvaniaContractRoutesState,
        retentionState,
        navigationBlockedState,
        shellBusy,
        transitionReasonState,
        transactionIdState,
        physicalSnapshotState,
        navigationTransactionState,
        swipeBackTransitionState,
        queuedInputState,
        transactionIdSourceState,
        snapshotSource,
        scopeKey,
        tab,
        surfaceStackState,
        surfaceStacksByTabState,
        chatModeState,
        profileRoutesState,
        historyPathStateA,
        historyPathStateB,
        historyPathStateC,
        pelvaniaContractTransitionState,
        navigationRevisionState,
        pelvaniaContractPushRoute(
            readPelvaniaContractRoutes(pelvaniaContractRoutesState),
            route,
        ),
    )
}

private fun navigatePelvaniaContractBack(
    pelvaniaContractRoutesState: androidx.compose.runtime.MutableState<List<PelvaniaContractRoute>>,
    profile: ListenBondMotionProfile,
    surfaceState: androidx.compose.runtime.MutableState<MobileAppShellSurface?>,
    retentionState: RelationshipRetentionState,
    navigationBlockedState: androidx.compose.runtime.MutableState<Boolean>,
    shellBusy: Boolean,
    transitionReasonState: androidx.compose.runtime.MutableState<MobileShellTransitionReason>,
    transactionIdState: androidx.compose.runtime.MutableLongState,
    physicalSnapshotState: androidx.compose.runtime.MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransactionState: androidx.compose.runtime.MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: androidx.compose.runtime.MutableState<SwipeBackSceneTransition?>,
    queuedInputState: androidx.compose.runtime.MutableState<MobileShellQueuedInput?>,
    transactionIdSourceState: androidx.compose.runtime.MutableLongState,
    snapshotSource: String,
    scopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    surfaceStackState: androidx.compose.runtime.MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTabState: androidx.compose.runtime.MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatModeState: androidx.compose.runtime.MutableState<com.pelvania.mobile.chat.ChatConversationMode>,
    profileRoutesState: androidx.compose.runtime.MutableState<List<com.pelvania.mobile.profile.ProfileSettingsRoute>>,
    historyPathStateA: androidx.compose.runtime.MutableState<List<String?>>,
    historyPathStateB: androidx.compose.runtime.MutableState<List<String?>>,
    historyPathStateC: androidx.compose.runtime.MutableState<List<String?>>,
    pelvaniaContractTransitionState: androidx.compose.runtime.MutableState<MobileShellPelvaniaContractRouteTransition?>,
    navigationRevisionState: androidx.compose.runtime.MutableIntState,
    isBackSwipe: Boolean = false,
): Boolean {
    // The last route is never popped. A stack of one or no routes returns false without queuing.
    if (readPelvaniaContractRoutes(pelvaniaContractRoutesState).size <= 1) return false
    return startPelvaniaContractRouteNavigation(
        profile,
        surfaceState,
        pelvaniaContractRoutesState,
        retentionState,
        navigationBlockedState,
        shellBusy,
        transitionReasonState,
        transactionIdState,
        physicalSnapshotState,
        navigationTransactionState,
        swipeBackTransitionState,
        queuedInputState,
        transactionIdSourceState,
        snapshotSource,
        scopeKey,
        tab,
        surfaceStackState,
        surfaceStacksByTabState,
        chatModeState,
        profileRoutesState,
        historyPathStateA,
        historyPathStateB,
        historyPathStateC,
        pelvaniaContractTransitionState,
        navigationRevisionState,
        pelvaniaContractPopRoute(
            readPelvaniaContractRoutes(pelvaniaContractRoutesState),
        ),
        isBackSwipe,
    )
}

/**
 * This is the co-reading counterpart of startPelvaniaContractRouteNavigation, with the same return
 * values. A null last entry in the chain means the list view with no open record.
 */
private fun startCoReadingRecordRouteNavigation(
    profile: ListenBondMotionProfile,
    surfaceState: androidx.compose.runtime.MutableState<MobileAppShellSurface?>,
    coReadingPathState: androidx.compose.runtime.MutableState<List<String?>>,
    retentionState: RelationshipRetentionState,
    navigationBlockedState: androidx.compose.runtime.MutableState<Boolean>,
    shellBusy: Boolean,
    transitionReasonState: androidx.compose.runtime.MutableState<MobileShellTransitionReason>,
    transactionIdState: androidx.compose.runtime.MutableLongState,
    physicalSnapshotState: androidx.compose.runtime.MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransactionState: androidx.compose.runtime.MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: androidx.compose.runtime.MutableState<SwipeBackSceneTransition?>,
    queuedInputState: androidx.compose.runtime.MutableState<MobileShellQueuedInput?>,
    transactionIdSourceState: androidx.compose.runtime.MutableLongState,
    snapshotSource: String,
    scopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    surfaceStackState: androidx.compose.runtime.MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTabState: androidx.compose.runtime.MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatModeState: androidx.compose.runtime.MutableState<com.pelvania.mobile.chat.ChatConversationMode>,
    profileRoutesState: androidx.compose.runtime.MutableState<List<com.pelvania.mobile.profile.ProfileSettingsRoute>>,
    pelvaniaContractRoutesState: androidx.compose.runtime.MutableState<List<PelvaniaContractRoute>>,
    historyPathStateB: androidx.compose.runtime.MutableState<List<String?>>,
    historyPathStateC: androidx.compose.runtime.MutableState<List<String?>>,
    coReadingTransitionState: androidx.compose.runtime.MutableState<MobileShellCoReadingRecordRouteTransition?>,
    navigationRevisionState: androidx.compose.runtime.MutableIntState,
    paths: List<String?>,
    isBackSwipe: Boolean = false,
): Boolean {
    // Empty input becomes [null], so the chain handed on is never empty and the queued request
    // carries the normalised list.
    val target = paths.ifEmpty { listOf<String?>(null) }
    if (target == readCoReadingRecordPaths(coReadingPathState)) return false

    if (shellNavigationIsBlocked(
            retentionState,
            navigationBlockedState,
            shellBusy,
            transitionReasonState,
            transactionIdState,
            physicalSnapshotState,
            navigationTransactionState,
            swipeBackTransitionState,
        )
    ) {
        return queueShellInput(
            retentionState,
            shellBusy,
            queuedInputState,
            MobileShellQueuedInput.CoReadingRecordRouteNavigation(
                targetHistory = target,
                suppressAnimation = isBackSwipe,
            ),
        )
    }

    var stackTransition: SwipeBackSceneTransition? = null
    // Unlike contract routes, every non-swipe change animates, even one that only touches entries
    // below the top. The direction comes from the target's last entry alone. For example, [null,
    // "a"] to [null, "b"] animates FORWARD, and [null, "a"] to [null] animates BACKWARD.
    if (!isBackSwipe) {
        stackTransition = SwipeBackSceneTransition(
            if (target.lastOrNull() == null) {
                SwipeBackSceneTransitionMode.BACKWARD
            } else {
                SwipeBackSceneTransitionMode.FORWARD
            },
            if (profile.reducedMotion) 0L else maxOf(
                profile.pageEnterDurationMs.toLong(),
                profile.pageExitDurationMs.toLong(),
            ),
            if (profile.reducedMotion) 0L else profile.pageEnterDurationMs.toLong(),
            if (profile.reducedMotion) 0L else profile.pageExitDurationMs.toLong(),
        )
    }
    stackTransition = stackTransition?.let {
        ensureNavigationTransactionId(
            transactionIdSourceState,
            it,
        )
    }
    // Only a back swipe whose current reason is BACK_SWIPE gets a snapshot and an immediate
    // transaction. The chain is then written directly below.
    if (isBackSwipe && readTransitionReason(transitionReasonState) == MobileShellTransitionReason.BACK_SWIPE) {
        capturePhysicalNavigationSnapshot(
            accountId = snapshotSource,
            relationshipScopeKey = scopeKey,
            tab = tab,
            snapshotState = physicalSnapshotState,
            surfaceHistory = surfaceStackState,
            tabSurfaceHistories = surfaceStacksByTabState,
            chatConversationMode = chatModeState,
            profileRouteHistory = profileRoutesState,
            pelvaniaContractRouteHistory = pelvaniaContractRoutesState,
            coReadingRecordRouteHistory = coReadingPathState,
            chatFavoritesRouteHistory = historyPathStateB,
            privateMemoryRouteHistory = historyPathStateC,
        )
        beginImmediatePhysicalNavigationTransaction(transactionIdState)
    }
    // stackTransition is non-null exactly when isBackSwipe is false. So this branch handles every
    // non-swipe request, and the direct write below runs only for back swipes.
    if (stackTransition != null && !isBackSwipe) {
        if (shellNavigationIsBlocked(
                retentionState,
                navigationBlockedState,
                shellBusy,
                transitionReasonState,
                transactionIdState,
                physicalSnapshotState,
                navigationTransactionState,
                swipeBackTransitionState,
            )
        ) {
            return false
        }
        // This is taken before any write below, so the snapshot keeps the chain as it was before
        // this navigation.
        capturePhysicalNavigationSnapshot(
            accountId = snapshotSource,
            relationshipScopeKey = scopeKey,
            tab = tab,
            snapshotState = physicalSnapshotState,
            surfaceHistory = surfaceStackState,
            tabSurfaceHistories = surfaceStacksByTabState,
            chatConversationMode = chatModeState,
            profileRouteHistory = profileRoutesState,
            pelvaniaContractRouteHistory = pelvaniaContractRoutesState,
            coReadingRecordRouteHistory = coReadingPathState,
            chatFavoritesRouteHistory = historyPathStateB,
            privateMemoryRouteHistory = historyPathStateC,
        )
        surfaceState.value = null
        writeNavigationRevision(
            navigationRevisionState,
            readNavigationRevision(navigationRevisionState) + 1,
        )
        // coReadingPathState keeps its old chain here. The target chain travels in this record
        // under the transition's transaction id, which is written to transactionIdState last.
        writeCoReadingRecordRouteTransition(
            coReadingTransitionState,
            MobileShellCoReadingRecordRouteTransition(
                transactionId = stackTransition.transactionId,
                targetHistory = target,
                transition = stackTransition,
            ),
        )
        writeSwipeBackTransition(swipeBackTransitionState, stackTransition)
        writeNavigationTransactionId(transactionIdState, stackTransition.transactionId)
        return true
    }
    // Only back swipes reach this point. The target is written as is, with no revision bump and no
    // surface reset.
    writeCoReadingRecordPaths(coReadingPathState, target)
    writeCoReadingRecordRouteTransition(coReadingTransitionState, null)
    writeSwipeBackTransition(swipeBackTransitionState, null)
    return true
}

private fun navigateCoReadingRecord(
    coReadingPathState: androidx.compose.runtime.MutableState<List<String?>>,
    profile: ListenBondMotionProfile,
    surfaceState: androidx.compose.runtime.MutableState<MobileAppShellSurface?>,
    retentionState: RelationshipRetentionState,
    navigationBlockedState: androidx.compose.runtime.MutableState<Boolean>,
    shellBusy: Boolean,
    transitionReasonState: androidx.compose.runtime.MutableState<MobileShellTransitionReason>,
    transactionIdState: androidx.compose.runtime.MutableLongState,
    physicalSnapshotState: androidx.compose.runtime.MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransactionState: androidx.compose.runtime.MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: androidx.compose.runtime.MutableState<SwipeBackSceneTransition?>,
    queuedInputState: androidx.compose.runtime.MutableState<MobileShellQueuedInput?>,
    transactionIdSourceState: androidx.compose.runtime.MutableLongState,
    snapshotSource: String,
    scopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    surfaceStackState: androidx.compose.runtime.MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTabState: androidx.compose.runtime.MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatModeState: androidx.compose.runtime.MutableState<com.pelvania.mobile.chat.ChatConversationMode>,
    profileRoutesState: androidx.compose.runtime.MutableState<List<com.pelvania.mobile.profile.ProfileSettingsRoute>>,
    pelvaniaContractRoutesState: androidx.compose.runtime.MutableState<List<PelvaniaContractRoute>>,
    historyPathStateB: androidx.compose.runtime.MutableState<List<String?>>,
    historyPathStateC: androidx.compose.runtime.MutableState<List<String?>>,
    coReadingTransitionState: androidx.compose.runtime.MutableState<MobileShellCoReadingRecordRouteTransition?>,
    navigationRevisionState: androidx.compose.runtime.MutableIntState,
    pathText: String?,
): Boolean {
    // Null, empty or whitespace-only text resets the whole chain to [null], not just its top
    // entry.
    val path = pathText?.trim()?.takeIf { it.isNotEmpty() }
    // From the list view the record is pushed; from an open record it replaces the current one.
    val chain =
        when {
            path == null -> listOf<String?>(null)
            // An empty chain also has a null last entry, so the path is appended alone. [] gives
            // ["a"], while [null] gives [null, "a"].
            readCoReadingRecordPaths(coReadingPathState).lastOrNull() == null -> {
                 readCoReadingRecordPaths(coReadingPathState) + path
            }
            else -> readCoReadingRecordPaths(coReadingPathState).dropLast(1) + path
        }
    return startCoReadingRecordRouteNavigation(
        profile,
        surfaceState,
        coReadingPathState,
        retentionState,
        navigationBlockedState,
        shellBusy,
        transitionReasonState,
        transactionIdState,
        physicalSnapshotState,
        navigationTransactionState,
        swipeBackTransitionState,
        queuedInputState,
        transactionIdSourceState,
        snapshotSource,
        scopeKey,
        tab,
        surfaceStackState,
        surfaceStacksByTabState,
        chatModeState,
        profileRoutesState,
        pelvaniaContractRoutesState,
        historyPathStateB,
        historyPathStateC,
        coReadingTransitionState,
        navigationRevisionState,
        chain,
    )
}

private fun navigateCoReadingRecordBack(
    coReadingPathState: androidx.compose.runtime.MutableState<List<String?>>,
    profile: ListenBondMotionProfile,
    surfaceState: androidx.compose.runtime.MutableState<MobileAppShellSurface?>,
    retentionState: RelationshipRetentionState,
    navigationBlockedState: androidx.compose.runtime.MutableState<Boolean>,
    shellBusy: Boolean,
    transitionReasonState: androidx.compose.runtime.MutableState<MobileShellTransitionReason>,
    transactionIdState: androidx.compose.runtime.MutableLongState,
    physicalSnapshotState: androidx.compose.runtime.MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransactionState: androidx.compose.runtime.MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: androidx.compose.runtime.MutableState<SwipeBackSceneTransition?>,
    queuedInputState: androidx.compose.runtime.MutableState<MobileShellQueuedInput?>,
    transactionIdSourceState: androidx.compose.runtime.MutableLongState,
    snapshotSource: String,
    scopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    surfaceStackState: androidx.compose.runtime.MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTabState: androidx.compose.runtime.MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatModeState: androidx.compose.runtime.MutableState<com.pelvania.mobile.chat.ChatConversationMode>,
    profileRoutesState: androidx.compose.runtime.MutableState<List<com.pelvania.mobile.profile.ProfileSettingsRoute>>,
    pelvaniaContractRoutesState: androidx.compose.runtime.MutableState<List<PelvaniaContractRoute>>,
    historyPathStateB: androidx.compose.runtime.MutableState<List<String?>>,
    historyPathStateC: androidx.compose.runtime.MutableState<List<String?>>,
    coReadingTransitionState: androidx.compose.runtime.MutableState<MobileShellCoReadingRecordRouteTransition?>,
    navigationRevisionState: androidx.compose.runtime.MutableIntState,
    isBackSwipe: Boolean = false,
): Boolean {
    // A chain of one or no entries returns false. Otherwise the last entry is dropped: [null, "a"]
    // gives [null], which ends in null and so animates BACKWARD unless this is a back swipe.
    if (readCoReadingRecordPaths(coReadingPathState).size <= 1) return false
    return startCoReadingRecordRouteNavigation(
        profile,
        surfaceState,
        coReadingPathState,
        retentionState,
        navigationBlockedState,
        shellBusy,
        transitionReasonState,
        transactionIdState,
        physicalSnapshotState,
        navigationTransactionState,
        swipeBackTransitionState,
        queuedInputState,
        transactionIdSourceState,
        snapshotSource,
        scopeKey,
        tab,
        surfaceStackState,
        surfaceStacksByTabState,
        chatModeState,
        profileRoutesState,
        pelvaniaContractRoutesState,
        historyPathStateB,
        historyPathStateC,
        coReadingTransitionState,
        navigationRevisionState,
        readCoReadingRecordPaths(coReadingPathState).dropLast(1),
        isBackSwipe,
    )
}

// ─── Back handling for the visible surface ──────────────────────────

internal fun handleVisibleSurfaceBack(
    overlayVisible: Boolean,
    modalOpen: Boolean,
    currentSurface: MobileAppShellSurface,
    pendingDiaryId: MutableState<String?>,
    backCounter: MutableIntState,
    pendingDiaryAnchor: MutableState<String?>,
    pendingDiaryFocus: MutableState<String?>,
    previousSurface: MobileAppShellSurface,
    currentTab: MobileAppTab,
    fallbackSurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    transitionReason: MutableState<MobileShellTransitionReason>,
    pendingSceneFollowUps: MutableState<List<() -> Unit>>,
    profileSettingsRoutes: MutableState<List<ProfileSettingsRoute>>,
    pelvaniaContractRoutes: MutableState<List<PelvaniaContractRoute>>,
    pendingReaderIds: MutableState<List<String?>>,
    savedContentIds: MutableState<List<String?>>,
    recordIds: MutableState<List<String?>>,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    pendingKey: String,
    relationshipScopeKey: MobileRelationshipScopeKey,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    surfaceHistoryByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    conversationMode: MutableState<ChatConversationMode>,
    pendingSurface: MutableState<MobileAppShellSurface?>,
    retentionState: RelationshipRetentionState,
    isRouteInTransition: MutableState<Boolean>,
    pendingBackTransactionId: MutableLongState,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    activeBackTransactionId: MutableLongState,
    profileRouteTransition: MutableState<MobileShellProfileRouteTransition?>,
    tabRevision: MutableIntState,
    pelvaniaContractRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    coReadingRecordRouteTransition: MutableState<MobileShellCoReadingRecordRouteTransition?>,
    privateSavedContentRouteTransition: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    routeLocked: Boolean,
    onSceneFinished: State<() -> Unit>,
    reason: MobileShellTransitionReason = MobileShellTransitionReason.BACK_BUTTON,
): Boolean {
    // A visible overlay handles back itself.
    if (overlayVisible) return false
    // Modal open means the dialog consumes back.
    if (modalOpen) return false
    // On the Pelvania diary, back first clears the open entry.
    if (currentSurface == MobileAppShellSurface.PELVANIA_DIARY && pendingDiaryId.value != null) {
        // Back is consumed here without leaving the diary surface. The counter is bumped so this
        // consumed back still shows up as a state change.
        backCounter.intValue = backCounter.intValue + 1
        // Id, anchor and focus are cleared together, so no anchor or focus from this entry is left
        // behind for the next one opened.
        pendingDiaryId.value = null
        pendingDiaryAnchor.value = null
        pendingDiaryFocus.value = null
        return true
    }
    // Delegate to targeted backward navigation.
    return handleBack(
        surface = currentSurface,
        fallbackSurface = previousSurface,
        tab = currentTab,
        fromSurface = fallbackSurface,
        motionProfile = motionProfile,
        tabSelector = onTabSelected,
        navigationTransaction = navigationTransaction,
        sceneTransition = sceneTransition,
        transitionReason = transitionReason,
        pendingActions = pendingSceneFollowUps,
        profileRoutes = profileSettingsRoutes,
        pelvaniaRoutes = pelvaniaContractRoutes,
        selectedIds = pendingReaderIds,
        recentIds = savedContentIds,
        draftIds = recordIds,
        surfaceStack = surfaceStack,
        messageId = pendingKey,
        scopeKey = relationshipScopeKey,
        physicalSnapshot = physicalNavigationSnapshot,
        surfaceHistoryByTab = surfaceHistoryByTab,
        chatMode = conversationMode,
        activeSurface = pendingSurface,
        retentionState = retentionState,
        navigationBusy = isRouteInTransition,
        animated = overlayVisible,
        transactionCounter = pendingBackTransactionId,
        queuedInput = queuedInput,
        transactionId = activeBackTransactionId,
        profileRouteTransition = profileRouteTransition,
        requestCounter = tabRevision,
        pelvaniaRouteTransition = pelvaniaContractRouteTransition,
        coReadingRouteTransition = coReadingRecordRouteTransition,
        privateSavedRouteTransition = privateSavedContentRouteTransition,
        keepHistory = routeLocked,
        afterSettled = onSceneFinished,
        reason = reason,
    )
}

// ─── System back ───────────────────────────────────

/**
 * Handles system Back in priority order:
 * 1. confirmationOverlayVisible - a confirmation overlay takes the event
 * 2. modalOpen - an open modal takes the event
 * 3. overlayVisible - a visible overlay takes the event
 * 4. sceneTransition - back is ignored while a scene transition runs
 * 5. readerOpen - the co-reading reader is closed
 * 6. otherwise the visible surface handles back
 * Returns true only when the visible surface handled the event.
 */
private fun handleSystemBack(
    confirmationOverlayVisible: Boolean,
    modalOpen: Boolean,
    overlayVisible: Boolean,
    readerOpen: Boolean,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    coReadingViewModelLazy: Lazy<CoReadingViewModel>,
    currentSurface: MobileAppShellSurface,
    pendingDiaryId: MutableState<String?>,
    backCounter: MutableIntState,
    pendingDiaryAnchor: MutableState<String?>,
    pendingDiaryFocus: MutableState<String?>,
    previousSurface: MobileAppShellSurface,
    currentTab: MobileAppTab,
    fallbackSurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    transitionReason: MutableState<MobileShellTransitionReason>,
    pendingSceneFollowUps: MutableState<List<() -> Unit>>,
    profileSettingsRoutes: MutableState<List<ProfileSettingsRoute>>,
    pelvaniaContractRoutes: MutableState<List<PelvaniaContractRoute>>,
    pendingReaderIds: MutableState<List<String?>>,
    savedContentIds: MutableState<List<String?>>,
    recordIds: MutableState<List<String?>>,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    pendingKey: String,
    relationshipScopeKey: MobileRelationshipScopeKey,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    surfaceHistoryByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    conversationMode: MutableState<ChatConversationMode>,
    pendingSurface: MutableState<MobileAppShellSurface?>,
    retentionState: RelationshipRetentionState,
    isRouteInTransition: MutableState<Boolean>,
    pendingBackTransactionId: MutableLongState,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    activeBackTransactionId: MutableLongState,
    profileRouteTransition: MutableState<MobileShellProfileRouteTransition?>,
    tabRevision: MutableIntState,
    pelvaniaContractRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    coReadingRecordRouteTransition: MutableState<MobileShellCoReadingRecordRouteTransition?>,
    privateSavedContentRouteTransition: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    routeLocked: Boolean,
    onSceneFinished: State<() -> Unit>,
    isSwipeBack: Boolean,
): Boolean {
    // A confirmation overlay is checked first.
    if (mobileShellShouldConsumeConfirmationOverlayBack(confirmationOverlayVisible)) {
        return false
    }
    // An open modal handles back itself.
    if (modalOpen) {
        return false
    }
    // A visible overlay handles back itself.
    if (overlayVisible) {
        return false
    }
    // Back is ignored while a scene transition is running.
    if (sceneTransition.value != null) {
        return false
    }
    // An open reader is closed instead.
    if (readerOpen) {
        coReadingViewModelLazy.value.closeReader()
        // The result stays false even though the reader was closed, because true is reported only
        // when the visible surface handled back.
        return false
    }
    // Otherwise the visible surface handles back; swipes are reported as BACK_SWIPE.
    return handleVisibleSurfaceBack(
        overlayVisible = overlayVisible,
        modalOpen = modalOpen,
        currentSurface = currentSurface,
        pendingDiaryId = pendingDiaryId,
        backCounter = backCounter,
        pendingDiaryAnchor = pendingDiaryAnchor,
        pendingDiaryFocus = pendingDiaryFocus,
        previousSurface = previousSurface,
        currentTab = currentTab,
        fallbackSurface = fallbackSurface,
        motionProfile = motionProfile,
        onTabSelected = onTabSelected,
        navigationTransaction = navigationTransaction,
        sceneTransition = sceneTransition,
        transitionReason = transitionReason,
        pendingSceneFollowUps = pendingSceneFollowUps,
        profileSettingsRoutes = profileSettingsRoutes,
        pelvaniaContractRoutes = pelvaniaContractRoutes,
        pendingReaderIds = pendingReaderIds,
        savedContentIds = savedContentIds,
        recordIds = recordIds,
        surfaceStack = surfaceStack,
        pendingKey = pendingKey,
        relationshipScopeKey = relationshipScopeKey,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        surfaceHistoryByTab = surfaceHistoryByTab,
        conversationMode = conversationMode,
        pendingSurface = pendingSurface,
        retentionState = retentionState,
        isRouteInTransition = isRouteInTransition,
        pendingBackTransactionId = pendingBackTransactionId,
        queuedInput = queuedInput,
        activeBackTransactionId = activeBackTransactionId,
        profileRouteTransition = profileRouteTransition,
        tabRevision = tabRevision,
        pelvaniaContractRouteTransition = pelvaniaContractRouteTransition,
        coReadingRecordRouteTransition = coReadingRecordRouteTransition,
        privateSavedContentRouteTransition = privateSavedContentRouteTransition,
        routeLocked = routeLocked,
        onSceneFinished = onSceneFinished,
        reason = if (isSwipeBack) MobileShellTransitionReason.BACK_SWIPE
        else MobileShellTransitionReason.BACK_BUTTON,
    )
}

// ─────────────────────────────────────────────
private fun consumePendingNavigationAfterFinalCommit(
    shellState: MobileAppShellState,
    onPushNavigationCommitted: State<(MobileAppNavigationRequest) -> Unit>,
    onConsumePendingNavigation: State<() -> Unit>,
    pendingSceneTransition: MutableState<SwipeBackSceneTransition?>,
    pendingSceneTransitionFollowUps: MutableState<List<() -> Unit>>,
) {
    // The pending navigation is committed only once no scene transition is running.
    if (pendingSceneTransition.value == null) {
        // A null pending request skips the push callback. The consume callback below still runs,
        // so pending state is cleared either way.
        shellState.pendingNavigationRequest?.let { request ->
            onPushNavigationCommitted.value(request)
        }
        onConsumePendingNavigation.value()
    } else {
        // While a scene transition is pending, the commit is re-queued behind it instead of
        // running now.
        runAfterSceneTransition(pendingSceneTransition, pendingSceneTransitionFollowUps) {
            // This re-enters the whole check rather than committing directly. If another
            // transition has started by the time the follow-up runs, the commit waits again until
            // none is pending.
            consumePendingNavigationAfterFinalCommit(
                shellState = shellState,
                onPushNavigationCommitted = onPushNavigationCommitted,
                onConsumePendingNavigation = onConsumePendingNavigation,
                pendingSceneTransition = pendingSceneTransition,
                pendingSceneTransitionFollowUps = pendingSceneTransitionFollowUps,
            )
        }
    }
}

/**
 * Runs one back press as a dispatcher transaction. It returns whether the internal handler or the
 * shell surface handled it, and false if another transaction was already active.
 */
private fun requestBack(
    dispatcher: MobileShellBackDispatcher,
    pendingBackTransactionId: MutableLongState,
    activeBackTransactionId: MutableLongState,
    overlayVisible: Boolean,
    modalOpen: Boolean,
    currentSurface: MobileAppShellSurface,
    pendingDiaryId: MutableState<String?>,
    backCounter: MutableIntState,
    pendingDiaryAnchor: MutableState<String?>,
    pendingDiaryFocus: MutableState<String?>,
    previousSurface: MobileAppShellSurface,
    currentTab: MobileAppTab,
    fallbackSurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    transitionReason: MutableState<MobileShellTransitionReason>,
    pendingSceneFollowUps: MutableState<List<() -> Unit>>,
    profileSettingsRoutes: MutableState<List<ProfileSettingsRoute>>,
    pelvaniaContractRoutes: MutableState<List<PelvaniaContractRoute>>,
    pendingReaderIds: MutableState<List<String?>>,
    savedContentIds: MutableState<List<String?>>,
    recordIds: MutableState<List<String?>>,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    pendingKey: String,
    relationshipScopeKey: MobileRelationshipScopeKey,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    surfaceHistoryByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    conversationMode: MutableState<ChatConversationMode>,
    pendingSurface: MutableState<MobileAppShellSurface?>,
    retentionState: RelationshipRetentionState,
    isRouteInTransition: MutableState<Boolean>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    profileRouteTransition: MutableState<MobileShellProfileRouteTransition?>,
    tabRevision: MutableIntState,
    pelvaniaContractRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    coReadingRecordRouteTransition: MutableState<MobileShellCoReadingRecordRouteTransition?>,
    privateSavedContentRouteTransition: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    routeLocked: Boolean,
    onSceneFinished: State<() -> Unit>,
    reason: MobileShellTransitionReason,
): Boolean {
    // Only one back transaction runs at a time. A back that arrives while one is active is dropped
    // and reported as unhandled, with no state changed.
    if (dispatcher.hasActiveTransaction()) return false
    // A pre-assigned pending id is reused only when it is positive. Zero or a negative value means
    // none was reserved, so a fresh id is taken.
    val transactionId = pendingBackTransactionId.longValue
        .takeIf { it > 0L }
        ?: nextMobileNavigationTransactionId()
    // The id is published before the session begins, so work during dispatch can see which back
    // transaction is running.
    activeBackTransactionId.longValue = transactionId
    val session = dispatcher.beginTransaction(false, transactionId)
    // This starts as false so a throw during dispatch is finished as unhandled.
    var handled = false
    try {
        // The session picks the target. INTERNAL goes to the dispatcher's own handler, and SHELL
        // falls through to the shell's surface back handling.
        handled = when (session.target) {
            // The dispatcher gets only a swipe flag. Any reason other than BACK_SWIPE counts as a
            // non-swipe back.
            MobileShellBackTarget.INTERNAL -> dispatcher.dispatchInternal(
                session,
                reason == MobileShellTransitionReason.BACK_SWIPE,
            )
            MobileShellBackTarget.SHELL -> handleVisibleSurfaceBack(
                overlayVisible = overlayVisible,
                modalOpen = modalOpen,
                currentSurface = currentSurface,
                pendingDiaryId = pendingDiaryId,
                backCounter = backCounter,
                pendingDiaryAnchor = pendingDiaryAnchor,
                pendingDiaryFocus = pendingDiaryFocus,
                previousSurface = previousSurface,
                currentTab = currentTab,
                fallbackSurface = fallbackSurface,
                motionProfile = motionProfile,
                onTabSelected = onTabSelected,
                navigationTransaction = navigationTransaction,
                sceneTransition = sceneTransition,
                transitionReason = transitionReason,
                pendingSceneFollowUps = pendingSceneFollowUps,
                profileSettingsRoutes = profileSettingsRoutes,
                pelvaniaContractRoutes = pelvaniaContractRoutes,
                pendingReaderIds = pendingReaderIds,
                savedContentIds = savedContentIds,
                recordIds = recordIds,
                surfaceStack = surfaceStack,
                pendingKey = pendingKey,
                relationshipScopeKey = relationshipScopeKey,
                physicalNavigationSnapshot = physicalNavigationSnapshot,
                surfaceHistoryByTab = surfaceHistoryByTab,
                conversationMode = conversationMode,
                pendingSurface = pendingSurface,
                retentionState = retentionState,
                isRouteInTransition = isRouteInTransition,
                pendingBackTransactionId = pendingBackTransactionId,
                queuedInput = queuedInput,
                activeBackTransactionId = activeBackTransactionId,
                profileRouteTransition = profileRouteTransition,
                tabRevision = tabRevision,
                pelvaniaContractRouteTransition = pelvaniaContractRouteTransition,
                coReadingRecordRouteTransition = coReadingRecordRouteTransition,
                privateSavedContentRouteTransition = privateSavedContentRouteTransition,
                routeLocked = routeLocked,
                onSceneFinished = onSceneFinished,
                reason = reason,
            )
        }
    } finally {
        // This runs even when dispatch throws. The session is then finished with handled = false,
        // so the dispatcher is never left with an open transaction.
        dispatcher.finish(session, handled, false)
        // Clear the active id only if it still holds this transaction's id. If a back started
        // while this one ran stored a different id, that newer value is left in place.
        if (activeBackTransactionId.longValue == transactionId) {
            activeBackTransactionId.longValue = 0L
        }
    }
    return handled
}

/**
 * Dismisses a pending comfort voucher response by deferring it with the coordinator. Returns false
 * when the token is not pending, when there is no coordinator, or when the defer is refused. In
 * those cases nothing is recorded.
 */
fun dismissComfortVoucherResponse(
    coordinator: ComfortVoucherResponseCoordinator?,
    records: List<ComfortVoucherResponseRecord>,
    responseState: State<ComfortVoucherResponseUiState>,
    dismissedTokens: MutableState<Set<String>>,
    responseToken: String,
): Boolean {
    // The token is looked up among the current pending responses, not in records. A token that is
    // no longer pending returns false and changes nothing.
    val record = responseState.value
        .pending
        .firstOrNull { it.responseToken == responseToken }
        ?: return false
    // Without a coordinator nothing can be deferred, so dismissal is refused.
    val response = coordinator ?: return false
    // The coordinator must accept the defer first. If it refuses, dismissedTokens is left
    // unchanged and false is returned.
    if (!response.defer(record.responseToken)) return false
    // Everything is folded into one set, so repeats collapse. For example, dismissed {a}, records
    // [b, c] and token d give {a, b, c, d}. If d is also among the records, the result is still
    // four tokens.
    dismissedTokens.value =
        dismissedTokens.value +
            records.map { it.responseToken }.toSet() +
            record.responseToken
    return true
}

/**
 * Opens the pair chat for a comfort voucher response, closes the tool panels when the chat
 * opened, and records the navigation attempt with the coordinator.
 */
fun openPairChatFromComfortVoucherResponse(
    coordinator: ComfortVoucherResponseCoordinator?,
    pairNavigation: State<(MobileAppTab, ChatConversationMode) -> Boolean>,
    port: PairChatRouteCommandPort,
    responseToken: String,
) {
    // Without a coordinator no navigation is attempted and nothing is recorded.
    val response = coordinator ?: return
    // Navigation always targets the CHAT tab in PAIR mode. The navigation result is the only
    // signal of success.
    val opened = pairNavigation.value(MobileAppTab.CHAT, ChatConversationMode.PAIR)
    // Tool panels are closed only when the chat actually opened, so a failed navigation leaves
    // them as they were.
    if (opened) {
        port.closeToolPanels()
    }
    // The attempt is recorded whether or not the chat opened, along with that outcome.
    response.markNavigationAttempt(responseToken, opened)
}

@Composable
private fun MobileShellScenePreviewFrame(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(horizontal = ListenBondSpacing.pageHorizontal),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(136.dp),
            shape = ListenBondShapes.corner28,
            color = MaterialTheme.colorScheme.surfaceContainerLow
        ) {}
        repeat(2) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp),
                shape = ListenBondShapes.corner24,
                color = MaterialTheme.colorScheme.surfaceContainer
            ) {}
        }
    }
}

@Composable
private fun MobileShellHomeBackground(colors: ListenBondColors, allowBitmapWork: Boolean) {
    val palette = homeVisualPalette(colors)
    // The filter is rebuilt only when the scrim colour changes.
    val imageFilter = remember(palette.backgroundScrimBottom) {
        ColorFilter.tint(palette.backgroundScrimBottom, BlendMode.SrcAtop)
    }
    val heroBackground = rememberMobileShellHomeBackgroundImage(
        resId = palette.backgroundResId,
        darkTheme = colors.isDark,
        allowBitmapWork = allowBitmapWork
    )
    // With no image, this shows the scrim composited over the fallback colour.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                palette.backgroundScrimBottom.compositeOver(palette.backgroundFallback)
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The image is null while loading, after a failed decode, or when bitmap work is off and
        // nothing is cached. The plain background then shows alone.
        heroBackground?.let { image ->
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                colorFilter = imageFilter
            )
        }
    }
}

@Composable
private fun rememberMobileShellHomeBackgroundImage(
    resId: Int,
    darkTheme: Boolean,
    allowBitmapWork: Boolean
): ImageBitmap? {
    // The application context is used so the decode never holds onto an Activity context.
    val appContext = LocalContext.current.applicationContext
    val initialImage = if (darkTheme) {
        MobileShellHomeBackgroundImageCache.dark
    } else {
        MobileShellHomeBackgroundImageCache.light
    }
    // State is re-created when resId or the theme changes, starting from whatever that theme's
    // cache slot holds at that moment.
    val loadedImage = remember(resId, darkTheme) { mutableStateOf(initialImage) }

    // Without bitmap work only an already cached image is shown.
    if (!allowBitmapWork) return initialImage

    LaunchedEffect(resId, darkTheme, allowBitmapWork) {
        // The cache is read again here because another composition may have filled it after
        // initialImage was read.
        val cachedImage = if (darkTheme) {
            MobileShellHomeBackgroundImageCache.dark
        } else {
            MobileShellHomeBackgroundImageCache.light
        }
        if (cachedImage != null) {
            loadedImage.value = cachedImage
            return@LaunchedEffect
        }

        // Decoding runs on the IO dispatcher so the main thread never waits on it. A null result
        // leaves the current image in place.
        val decodedImage = withContext(Dispatchers.IO) {
            decodeHomeBackgroundImage(appContext, resId)
        }
        if (decodedImage != null) {
            // The cache holds one image per theme, not per resId.
            if (darkTheme) {
                MobileShellHomeBackgroundImageCache.dark = decodedImage
            } else {
                MobileShellHomeBackgroundImageCache.light = decodedImage
            }
            loadedImage.value = decodedImage
        }
    }
    return loadedImage.value
}

fun shouldLoadMobileShellHomeBackground(
    isActiveSurface: Boolean,
    sceneTransitionActive: Boolean = false
): Boolean = shouldDecodeMobileShellHomeBackgroundBitmap(isActiveSurface, sceneTransitionActive)

// Shared shell helpers: scene preview and home background decisions, and co-reading card lookup.

fun shouldRenderMobileShellHomePreview(
    surface: MobileAppShellSurface,
    isActiveSurface: Boolean,
    sceneTransitionActive: Boolean
): Boolean {
    return shouldRenderMobileShellHomePreview(
        surface = surface,
        renderMode = resolveMobileShellSceneRenderMode(
            isActiveSurface = isActiveSurface,
            sceneTransitionActive = sceneTransitionActive
        )
    )
}

fun shouldRenderMobileShellHomePreview(
    surface: MobileAppShellSurface,
    renderMode: MobileShellSceneRenderMode
): Boolean {
    // Surfaces other than HOME never render the preview, whatever the render mode.
    return surface == MobileAppShellSurface.HOME &&
        shouldRenderMobileShellScenePreview(renderMode)
}

// Card ids are compared after trimming; a blank id never matches.
private fun pairThreadContainsCoReadingResultCard(chatState: ChatUiState, cardId: String): Boolean {
    val trimmedCardId = cardId.trim()
    if (trimmedCardId.isEmpty()) {
        return false
    }
    // Items with no timeline card, or a card whose id is null, never match.
    return chatState.items.any { item ->
        item.timelineCard?.let { card ->
            card.type == ChatTimelineCardType.CO_READING_RESULT &&
                card.cardId?.trim() == trimmedCardId
        } == true
    }
}

fun shouldResetPetDiaryToList(
    currentSurface: MobileAppShellSurface,
    requestedDiaryId: String?
): Boolean {
    // Reset only when the diary surface is already showing and no specific diary is requested.
    return currentSurface == MobileAppShellSurface.PELVANIA_DIARY && requestedDiaryId == null
}

fun shouldDecodeMobileShellHomeBackgroundBitmap(
    isActiveSurface: Boolean,
    sceneTransitionActive: Boolean
): Boolean {
    // Decode only for the active surface and while no scene transition is running.
    return isActiveSurface && !sceneTransitionActive
}

fun shouldDecodeMobileShellHomeBackgroundOffMainThread(): Boolean {
    return true
}

// Navigation helpers of the shell: private saved-content route moves, shell navigation,
// override surfaces, deferred actions after scene transitions and tab selection.
// Members used here but declared elsewhere in the shell:
//   sceneTransitionOf(state: MutableState<SwipeBackSceneTransition?>): SwipeBackSceneTransition?
//   navigationGeneration(state: MutableIntState): Int
//   ensureNavigationTransactionId(state: MutableLongState, transition: SwipeBackSceneTransition): SwipeBackSceneTransition
//   queueShellInput(retention: RelationshipRetentionState, physicalSystemBackNavigationActive: Boolean, queuedInput: MutableState<MobileShellQueuedInput?>, input: MobileShellQueuedInput): Boolean
//   privateSavedContentRouteHistory(routeHistory: MutableState<List<String?>>, alternateRouteHistory: MutableState<List<String?>>, contentKind: PrivateSavedContentKind): List<String?>
//   setPrivateRouteTransition(state: MutableState<MobileShellPrivateSavedContentRouteTransition?>, transition: MobileShellPrivateSavedContentRouteTransition?)
//   setSceneTransition(state: MutableState<SwipeBackSceneTransition?>, transition: SwipeBackSceneTransition?)
//   setSceneCompletionCallbacks(state: MutableState<List<() -> Unit>>, callbacks: List<() -> Unit>)
//   by name only: shellNavigationIsBlocked, capturePhysicalNavigationSnapshot, beginImmediatePhysicalNavigationTransaction,
//   setPrivateSavedContentRouteHistory, setNavigationGeneration, setNavigationTransactionId, setNavigationTransaction,
//   setTransitionReason, transitionReasonOf, surfaceHistoryOf, setSurfaceHistory, tabHistoriesOf, setTabHistories,
//   setChatMode, chatModeOf, sceneCompletionCallbacksOf, setProfileRoutes, setProfileRouteTransition
private fun startPrivateSavedContentRouteNavigation(
    profile: ListenBondMotionProfile,
    surface: MutableState<MobileAppShellSurface?>,
    routeHistory: MutableState<List<String?>>,
    alternateRouteHistory: MutableState<List<String?>>,
    retention: RelationshipRetentionState,
    navigationLocked: MutableState<Boolean>,
    physicalSystemBackNavigationActive: Boolean,
    currentTransitionReason: MutableState<MobileShellTransitionReason>,
    navigationTransactionId: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    currentNavigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    requestedNavigationTransactionId: MutableLongState,
    currentSurfaceKey: String,
    key: MobileRelationshipScopeKey?,
    tab: MobileAppTab,
    surfaceHistory: MutableState<List<MobileAppShellSurface>>,
    tabHistories: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatMode: MutableState<ChatConversationMode>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    contractRoutes: MutableState<List<PelvaniaContractRoute>>,
    contractSignatureRouteHistory: MutableState<List<String?>>,
    privateSavedContentRouteTransition: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    navigationGeneration: MutableIntState,
    contentKind: PrivateSavedContentKind,
    nextRouteHistory: List<String?>,
    immediate: Boolean = false,
): Boolean {
    // An empty target means the root, written as a single null entry. A null last entry is what
    // marks a history as being at its root.
    val targetHistory = nextRouteHistory.ifEmpty { listOf(null) }
    val currentHistory = privateSavedContentRouteHistory(
        favoritesRouteHistoryState = routeHistory,
        notesRouteHistoryState = alternateRouteHistory,
        kind = contentKind,
    )
    // Asking for the history that is already current is a no-op. It returns false and does not
    // queue anything.
    if (targetHistory == currentHistory) return false
    if (shellNavigationIsBlocked(
            retentionState = retention,
            isSurfaceSheetOpen = navigationLocked,
            isTerminalRetentionVisible = physicalSystemBackNavigationActive,
            transitionReason = currentTransitionReason,
            physicalTransactionId = navigationTransactionId,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            navigationTransition = currentNavigationTransaction,
            swipeBackTransition = sceneTransition,
        )
    ) {
        // While navigation is blocked, the request is queued with the normalized target history
        // and the immediate flag. The caller gets queueShellInput's result instead of a navigation
        // result.
        return queueShellInput(
            retentionState = retention,
            isTerminalRetentionVisible = physicalSystemBackNavigationActive,
            queuedInput = queuedInput,
            input = MobileShellQueuedInput.PrivateSavedContentRouteNavigation(
                kind = contentKind,
                targetHistory = targetHistory,
                suppressAnimation = immediate,
            ),
        )
    }
    // Whether this counts as a pop depends only on the last entry being null, not on the history
    // getting shorter. Going back from [null, "a", "b"] to [null, "a"] ends on "a", so it uses the
    // FORWARD mode.
    val isPop = targetHistory.lastOrNull() == null
    val nextTransition = if (immediate) {
        null
    } else {
        SwipeBackSceneTransition(
            mode = if (isPop) SwipeBackSceneTransitionMode.BACKWARD else SwipeBackSceneTransitionMode.FORWARD,
            durationMs = if (profile.reducedMotion) {
                0L
            } else {
                // The overall duration is the longer of the two phases; enter 300 and exit 250
                // give 300. With reduced motion all three are 0, but a transition object is still
                // built, so the animated path below is still taken.
                maxOf(
                    profile.pageEnterDurationMs.toLong(),
                    profile.pageExitDurationMs.toLong(),
                )
            },
            enterDurationMs = if (profile.reducedMotion) {
                0L
            } else {
                profile.pageEnterDurationMs.toLong()
            },
            exitDurationMs = if (profile.reducedMotion) {
                0L
            } else {
                profile.pageExitDurationMs.toLong()
            },
        )
    }
    val transition = nextTransition?.let { candidate ->
        ensureNavigationTransactionId(requestedNavigationTransactionId, candidate)
    }
    // An immediate move made during a back swipe still records a physical-navigation snapshot and
    // begins a transaction. Both happen before the history write below, so the snapshot holds the
    // state from before the change.
    if (
        immediate &&
        transitionReasonOf(currentTransitionReason) ==
        MobileShellTransitionReason.BACK_SWIPE
    ) {
        capturePhysicalNavigationSnapshot(
            accountId = currentSurfaceKey,
            relationshipScopeKey = key,
            tab = tab,
            snapshotState = physicalNavigationSnapshot,
            surfaceHistory = surfaceHistory,
            tabSurfaceHistories = tabHistories,
            chatConversationMode = chatMode,
            profileRouteHistory = profileRoutes,
            pelvaniaContractRouteHistory = contractRoutes,
            coReadingRecordRouteHistory = contractSignatureRouteHistory,
            chatFavoritesRouteHistory = routeHistory,
            privateMemoryRouteHistory = alternateRouteHistory,
        )
        beginImmediatePhysicalNavigationTransaction(
            transactionIdState = navigationTransactionId,
        )
    }
    // nextTransition is null exactly when immediate, so both halves of this test select the same
    // case. The history is written at once, and any pending private route or scene transition is
    // cleared so nothing animates over the new state.
    if (transition == null || immediate) {
        setPrivateSavedContentRouteHistory(
            favoritesRouteHistoryState = routeHistory,
            notesRouteHistoryState = alternateRouteHistory,
            kind = contentKind,
            routes = targetHistory,
        )
        setPrivateRouteTransition(privateSavedContentRouteTransition, null)
        setSceneTransition(sceneTransition, null)
        return true
    }
    // The block check runs again after the transaction id has been requested. Unlike the first
    // check, a block here returns false and drops the request instead of queueing it.
    if (
        shellNavigationIsBlocked(
            retentionState = retention,
            isSurfaceSheetOpen = navigationLocked,
            isTerminalRetentionVisible = physicalSystemBackNavigationActive,
            transitionReason = currentTransitionReason,
            physicalTransactionId = navigationTransactionId,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            navigationTransition = currentNavigationTransaction,
            swipeBackTransition = sceneTransition,
        )
    ) return false
    // The snapshot is taken before the surface is cleared and the transition is published, so it
    // describes the shell as it was before this navigation.
    capturePhysicalNavigationSnapshot(
        accountId = currentSurfaceKey,
        relationshipScopeKey = key,
        tab = tab,
        snapshotState = physicalNavigationSnapshot,
        surfaceHistory = surfaceHistory,
        tabSurfaceHistories = tabHistories,
        chatConversationMode = chatMode,
        profileRouteHistory = profileRoutes,
        pelvaniaContractRouteHistory = contractRoutes,
        coReadingRecordRouteHistory = contractSignatureRouteHistory,
        chatFavoritesRouteHistory = routeHistory,
        privateMemoryRouteHistory = alternateRouteHistory,
    )
    // routeHistory is not written on this path. The target history is carried inside
    // MobileShellPrivateSavedContentRouteTransition, so the visible history keeps its old value
    // while the transition runs.
    surface.value = null
    // The generation is bumped on every started animated navigation, including private
    // saved-content moves.
    setNavigationGeneration(
        navigationGeneration,
        navigationGeneration(navigationGeneration) + 1,
    )
    setPrivateRouteTransition(
        privateSavedContentRouteTransition,
        MobileShellPrivateSavedContentRouteTransition(
            transactionId = transition.transactionId,
            kind = contentKind,
            targetHistory = targetHistory,
            transition = transition,
        ),
    )
    // The scene transition and the navigation transaction id are set from the same
    // transition.transactionId, so the two stay matched.
    setSceneTransition(sceneTransition, transition)
    setNavigationTransactionId(navigationTransactionId, transition.transactionId)
    return true
}

private fun navigatePrivateSavedContent(
    routeHistory: MutableState<List<String?>>,
    alternateRouteHistory: MutableState<List<String?>>,
    profile: ListenBondMotionProfile,
    surface: MutableState<MobileAppShellSurface?>,
    retention: RelationshipRetentionState,
    navigationLocked: MutableState<Boolean>,
    physicalSystemBackNavigationActive: Boolean,
    currentTransitionReason: MutableState<MobileShellTransitionReason>,
    navigationTransactionId: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    currentNavigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    requestedNavigationTransactionId: MutableLongState,
    currentSurfaceKey: String,
    key: MobileRelationshipScopeKey?,
    tab: MobileAppTab,
    surfaceHistory: MutableState<List<MobileAppShellSurface>>,
    tabHistories: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatMode: MutableState<ChatConversationMode>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    contractRoutes: MutableState<List<PelvaniaContractRoute>>,
    contractSignatureRouteHistory: MutableState<List<String?>>,
    privateSavedContentRouteTransition: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    navigationGeneration: MutableIntState,
    contentKind: PrivateSavedContentKind,
    routeKey: String?,
): Boolean {
    // A null, empty or whitespace-only key becomes null, which resets the history to [null] and so
    // asks for a pop to the root.
    val normalizedRoute = routeKey?.trim()?.takeIf { it.isNotEmpty() }
    val currentHistory = privateSavedContentRouteHistory(
        favoritesRouteHistoryState = routeHistory,
        notesRouteHistoryState = alternateRouteHistory,
        kind = contentKind,
    )
    val nextHistory = when {
        normalizedRoute == null -> listOf(null)
        // At the root (last entry null, or an empty history) the route is pushed; otherwise the
        // top route is replaced. For example, [null] with "a" gives [null, "a"], and then "b"
        // gives [null, "b"]. An empty history with "a" gives ["a"].
        currentHistory.lastOrNull() == null ->
            currentHistory + normalizedRoute
        else -> currentHistory.dropLast(1) + normalizedRoute
    }
    return startPrivateSavedContentRouteNavigation(
        profile = profile,
        surface = surface,
        routeHistory = routeHistory,
        alternateRouteHistory = alternateRouteHistory,
        retention = retention,
        navigationLocked = navigationLocked,
        physicalSystemBackNavigationActive = physicalSystemBackNavigationActive,
        currentTransitionReason = currentTransitionReason,
        navigationTransactionId = navigationTransactionId,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        currentNavigationTransaction = currentNavigationTransaction,
        sceneTransition = sceneTransition,
        queuedInput = queuedInput,
        requestedNavigationTransactionId = requestedNavigationTransactionId,
        currentSurfaceKey = currentSurfaceKey,
        key = key,
        tab = tab,
        surfaceHistory = surfaceHistory,
        tabHistories = tabHistories,
        chatMode = chatMode,
        profileRoutes = profileRoutes,
        contractRoutes = contractRoutes,
        contractSignatureRouteHistory = contractSignatureRouteHistory,
        privateSavedContentRouteTransition = privateSavedContentRouteTransition,
        navigationGeneration = navigationGeneration,
        contentKind = contentKind,
        nextRouteHistory = nextHistory,
    )
}

private fun navigatePrivateSavedContentBack(
    routeHistory: MutableState<List<String?>>,
    alternateRouteHistory: MutableState<List<String?>>,
    profile: ListenBondMotionProfile,
    surface: MutableState<MobileAppShellSurface?>,
    retention: RelationshipRetentionState,
    navigationLocked: MutableState<Boolean>,
    physicalSystemBackNavigationActive: Boolean,
    currentTransitionReason: MutableState<MobileShellTransitionReason>,
    navigationTransactionId: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    currentNavigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    requestedNavigationTransactionId: MutableLongState,
    currentSurfaceKey: String,
    key: MobileRelationshipScopeKey?,
    tab: MobileAppTab,
    surfaceHistory: MutableState<List<MobileAppShellSurface>>,
    tabHistories: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatMode: MutableState<ChatConversationMode>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    contractRoutes: MutableState<List<PelvaniaContractRoute>>,
    contractSignatureRouteHistory: MutableState<List<String?>>,
    privateSavedContentRouteTransition: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    navigationGeneration: MutableIntState,
    contentKind: PrivateSavedContentKind,
    immediate: Boolean = false,
): Boolean {
    val currentHistory = privateSavedContentRouteHistory(
        favoritesRouteHistoryState = routeHistory,
        notesRouteHistoryState = alternateRouteHistory,
        kind = contentKind,
    )
    // With one entry or none there is nothing to pop, so the call returns false. For example,
    // [null, "a"] goes back to [null], which is treated as a pop.
    if (currentHistory.size <= 1) return false
    return startPrivateSavedContentRouteNavigation(
        profile = profile,
        surface = surface,
        routeHistory = routeHistory,
        alternateRouteHistory = alternateRouteHistory,
        retention = retention,
        navigationLocked = navigationLocked,
        physicalSystemBackNavigationActive = physicalSystemBackNavigationActive,
        currentTransitionReason = currentTransitionReason,
        navigationTransactionId = navigationTransactionId,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        currentNavigationTransaction = currentNavigationTransaction,
        sceneTransition = sceneTransition,
        queuedInput = queuedInput,
        requestedNavigationTransactionId = requestedNavigationTransactionId,
        currentSurfaceKey = currentSurfaceKey,
        key = key,
        tab = tab,
        surfaceHistory = surfaceHistory,
        tabHistories = tabHistories,
        chatMode = chatMode,
        profileRoutes = profileRoutes,
        contractRoutes = contractRoutes,
        contractSignatureRouteHistory = contractSignatureRouteHistory,
        privateSavedContentRouteTransition = privateSavedContentRouteTransition,
        navigationGeneration = navigationGeneration,
        contentKind = contentKind,
        nextRouteHistory = currentHistory.dropLast(1),
        immediate = immediate,
    )
}

/**
 * Unlike the other entry points, this returns false when blocked and queues nothing. Callers that
 * want queueing check first. On success it clears the surface override, bumps the generation and
 * publishes both the transaction and its transition.
 */
private fun startShellNavigation(
    surface: MutableState<MobileAppShellSurface?>,
    retention: RelationshipRetentionState,
    navigationLocked: MutableState<Boolean>,
    physicalSystemBackNavigationActive: Boolean,
    currentTransitionReason: MutableState<MobileShellTransitionReason>,
    navigationTransactionId: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    currentNavigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    requestedNavigationTransactionId: MutableLongState,
    navigationGeneration: MutableIntState,
    candidate: MobileShellNavigationTransaction,
): Boolean {
    if (
        shellNavigationIsBlocked(
            retentionState = retention,
            isSurfaceSheetOpen = navigationLocked,
            isTerminalRetentionVisible = physicalSystemBackNavigationActive,
            transitionReason = currentTransitionReason,
            physicalTransactionId = navigationTransactionId,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            navigationTransition = currentNavigationTransaction,
            swipeBackTransition = sceneTransition,
        )
    ) return false
    val committedTransition = ensureNavigationTransactionId(
        requestedNavigationTransactionId,
        candidate.transition,
    )
    // The candidate object is reused only when ensureNavigationTransactionId returned the same
    // transition with the same id. Otherwise it is copied, so the committed transaction and its
    // transition always carry one transactionId.
    val committed = if (
        committedTransition === candidate.transition &&
        candidate.transactionId == committedTransition.transactionId
    ) candidate else candidate.copy(
        transactionId = committedTransition.transactionId,
        transition = committedTransition,
    )
    surface.value = null
    setNavigationGeneration(
        navigationGeneration,
        navigationGeneration(navigationGeneration) + 1,
    )
    setNavigationTransaction(currentNavigationTransaction, committed)
    setSceneTransition(sceneTransition, committedTransition)
    setNavigationTransactionId(navigationTransactionId, committedTransition.transactionId)
    return true
}

private fun openOverrideSurface(
    baseSurface: MobileAppShellSurface,
    currentSurface: MobileAppShellSurface,
    currentTab: MobileAppTab,
    profile: ListenBondMotionProfile,
    surface: MutableState<MobileAppShellSurface?>,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    retention: RelationshipRetentionState,
    navigationLocked: MutableState<Boolean>,
    physicalSystemBackNavigationActive: Boolean,
    currentTransitionReason: MutableState<MobileShellTransitionReason>,
    navigationTransactionId: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    currentNavigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    sceneCompletionCallbacks: MutableState<List<() -> Unit>>,
    surfaceHistory: MutableState<List<MobileAppShellSurface>>,
    tabHistories: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    requestedNavigationTransactionId: MutableLongState,
    navigationGeneration: MutableIntState,
    overrideSurface: MobileAppShellSurface,
    reason: MobileShellTransitionReason = MobileShellTransitionReason.FORWARD,
    targetNativeBackHistory: List<MobileAppShellSurface>? = null,
    replaceNativeBackHistory: Boolean = false,
    preservedParentSurface: MobileAppShellSurface? = null,
    targetTabOverride: MobileAppTab? = null,
): Boolean {
    if (
        shellNavigationIsBlocked(
            retentionState = retention,
            isSurfaceSheetOpen = navigationLocked,
            isTerminalRetentionVisible = physicalSystemBackNavigationActive,
            transitionReason = currentTransitionReason,
            physicalTransactionId = navigationTransactionId,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            navigationTransition = currentNavigationTransaction,
            swipeBackTransition = sceneTransition,
        )
    ) {
        // All override options are kept in the queued input so the same navigation can be replayed
        // once the shell unblocks.
        return queueShellInput(
            retentionState = retention,
            isTerminalRetentionVisible = physicalSystemBackNavigationActive,
            queuedInput = queuedInput,
            input = MobileShellQueuedInput.OverrideSurface(
                surface = overrideSurface,
                reason = reason,
                historyPath = targetNativeBackHistory,
                replaceHistory = replaceNativeBackHistory,
                targetBaseSurfaceOverride = preservedParentSurface,
                targetTabOverride = targetTabOverride,
            ),
        )
    }
    // Completion callbacks from an earlier transition are discarded before this navigation starts,
    // so they cannot fire when this one ends.
    setSceneCompletionCallbacks(sceneCompletionCallbacks, emptyList())
    setTransitionReason(currentTransitionReason, reason)
    val targets = resolveMobileShellOverrideSurfaceTarget(
        surface = overrideSurface,
        currentBaseSurface = baseSurface,
        currentDisplaySurface = currentSurface,
        currentSurfaceHistory = surfaceHistoryOf(surfaceHistory),
        currentSelectedTab = currentTab,
        currentTabSurfaceHistories = tabHistoriesOf(tabHistories),
        historyPath = targetNativeBackHistory,
        replaceHistory = replaceNativeBackHistory,
        targetBaseSurfaceOverride = preservedParentSurface,
        targetTabOverride = targetTabOverride,
    )
    val nextTransition = mobileShellSceneTransition(
        initialSurface = currentSurface,
        targetSurface = targets.targetSurface,
        reason = reason,
        motionProfile = profile,
    )
    // With no transition to play, the histories are committed directly. onTabSelected runs only
    // when the resolved tab differs from the current one.
    if (nextTransition == null) {
        surface.value = null
        setSurfaceHistory(surfaceHistory, targets.targetHistory)
        setTabHistories(tabHistories, targets.targetTabHistories)
        if (targets.targetTab != currentTab) {
            onTabSelected.value.invoke(targets.targetTab)
        }
        return true
    }
    return startShellNavigation(
        surface = surface,
        retention = retention,
        navigationLocked = navigationLocked,
        physicalSystemBackNavigationActive = physicalSystemBackNavigationActive,
        currentTransitionReason = currentTransitionReason,
        navigationTransactionId = navigationTransactionId,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        currentNavigationTransaction = currentNavigationTransaction,
        sceneTransition = sceneTransition,
        requestedNavigationTransactionId = requestedNavigationTransactionId,
        navigationGeneration = navigationGeneration,
        candidate = MobileShellNavigationTransaction(
            transactionId = nextTransition.transactionId,
            sourceSurface = currentSurface,
            targetSurface = targets.targetSurface,
            targetBaseSurface = targets.targetBaseSurface,
            targetHistory = targets.targetHistory,
            targetTab = targets.targetTab,
            targetTabHistories = targets.targetTabHistories,
            transition = nextTransition,
        ),
    )
}

private fun runAfterSceneTransition(
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    sceneCompletionCallbacks: MutableState<List<() -> Unit>>,
    callback: () -> Unit,
) {
    // With no scene transition active, the callback runs synchronously. Otherwise it is appended,
    // so deferred callbacks keep their call order.
    if (sceneTransitionOf(sceneTransition) == null) {
        callback()
    } else {
        setSceneCompletionCallbacks(
            sceneCompletionCallbacks,
            sceneCompletionCallbacksOf(sceneCompletionCallbacks) + callback,
        )
    }
}

private fun runWhenSceneSettled(
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    sceneCompletionCallbacks: MutableState<List<() -> Unit>>,
    providerReleaseCallback: () -> Unit,
) {
    // The release callback runs at once when nothing is animating; otherwise it waits in the
    // completion list with the other deferred callbacks.
    if (sceneTransitionOf(sceneTransition) == null) {
        providerReleaseCallback()
    } else {
        runAfterSceneTransition(
            sceneTransition = sceneTransition,
            sceneCompletionCallbacks = sceneCompletionCallbacks,
            callback = providerReleaseCallback,
        )
    }
}

private fun selectTab(
    currentTab: MobileAppTab,
    baseSurface: MobileAppShellSurface,
    openFreshIfStopped: Boolean,
    currentSurface: MobileAppShellSurface,
    profile: ListenBondMotionProfile,
    surface: MutableState<MobileAppShellSurface?>,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    onChatTabOpened: State<() -> Unit>,
    retention: RelationshipRetentionState,
    navigationLocked: MutableState<Boolean>,
    physicalSystemBackNavigationActive: Boolean,
    currentTransitionReason: MutableState<MobileShellTransitionReason>,
    navigationTransactionId: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    currentNavigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    profileRouteTransition: MutableState<MobileShellProfileRouteTransition?>,
    sceneCompletionCallbacks: MutableState<List<() -> Unit>>,
    tabHistories: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    surfaceHistory: MutableState<List<MobileAppShellSurface>>,
    chatMode: MutableState<ChatConversationMode>,
    requestedNavigationTransactionId: MutableLongState,
    navigationGeneration: MutableIntState,
    targetTab: MobileAppTab,
    requestedChatMode: ChatConversationMode? = null,
    reason: MobileShellTransitionReason = MobileShellTransitionReason.TAB_SELECTION,
): Boolean {
    if (
        shellNavigationIsBlocked(
            retentionState = retention,
            isSurfaceSheetOpen = navigationLocked,
            isTerminalRetentionVisible = physicalSystemBackNavigationActive,
            transitionReason = currentTransitionReason,
            physicalTransactionId = navigationTransactionId,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            navigationTransition = currentNavigationTransaction,
            swipeBackTransition = sceneTransition,
        )
    ) {
        // The queued tab input keeps requestedChatMode but not the reason or openFreshIfStopped.
        return queueShellInput(
            retentionState = retention,
            isTerminalRetentionVisible = physicalSystemBackNavigationActive,
            queuedInput = queuedInput,
            input = MobileShellQueuedInput.Tab(targetTab, requestedChatMode),
        )
    }
    // Leaving MY resets its settings stack to HOME and drops any profile route animation, so
    // returning to the tab starts from HOME.
    if (currentTab == MobileAppTab.MY && targetTab != MobileAppTab.MY) {
        setProfileRoutes(profileRoutes, listOf(ProfileSettingsRoute.HOME))
        setProfileRouteTransition(profileRouteTransition, null)
    }
    setSceneCompletionCallbacks(sceneCompletionCallbacks, emptyList())
    val rootSurface = rootSurfaceForTab(tab = targetTab)
    // This must be set before mobileShellSceneTransition below, because that call reads
    // currentTransitionReason.value. TAB_SELECTION is refined from the committed base surface to
    // the target root; any other reason is kept unchanged.
    setTransitionReason(
        currentTransitionReason,
        if (reason == MobileShellTransitionReason.TAB_SELECTION) {
            mobileShellTabSelectionReason(
                currentBaseSurface = baseSurface,
                targetBaseSurface = rootSurface,
            )
        } else {
            reason
        },
    )
    val reselectingTab = targetTab == currentTab
    val targetHistory = resolveMobileShellTabTargetHistory()
    // Map plus pairs keeps the later value for a repeated key. When reselecting, currentTab ==
    // targetTab, so the emptyList() pair is replaced by targetHistory. When switching, the
    // outgoing tab keeps its current surface history.
    val updatedTabHistories = tabHistoriesOf(tabHistories) +
        (currentTab to if (reselectingTab) emptyList() else surfaceHistoryOf(surfaceHistory)) +
        (targetTab to targetHistory)
    val targetChatMode = resolveMobileShellChatConversationMode(
        tab = targetTab,
        requestedMode = requestedChatMode,
        relationshipBound = openFreshIfStopped,
    )
    val targetDisplaySurface = resolveMobileShellDisplaySurface(
        baseSurface = rootSurface,
        surfaceHistory = targetHistory,
    )
    // The transition is computed toward the tab's root surface, while the transaction's target
    // surface may be a deeper surface from targetHistory.
    val nextTransition = mobileShellSceneTransition(
        initialSurface = currentSurface,
        targetSurface = rootSurface,
        reason = currentTransitionReason.value,
        motionProfile = profile,
    )
    if (nextTransition == null) {
        // The override is cleared when the surface to show already matches the current one;
        // otherwise it is pointed at that surface.
        surface.value = if (targetDisplaySurface == currentSurface) null else targetDisplaySurface
        setSurfaceHistory(surfaceHistory, targetHistory)
        setTabHistories(tabHistories, updatedTabHistories)
        targetChatMode?.let { setChatMode(chatMode, it) }
        if (targetTab != currentTab) onTabSelected.value(targetTab)
        // This reads chatMode after the write above, so currentChatMode already holds the resolved
        // mode when the static update is computed.
        targetChatMode?.let { resolvedMode ->
            resolveStaticMobileShellChatModeUpdate(
                initialSurface = currentSurface,
                targetSurface = targetDisplaySurface,
                currentMode = chatModeOf(chatMode),
                targetMode = resolvedMode,
            )?.let { setChatMode(chatMode, it) }
        }
        // This runs on every CHAT selection, including reselecting CHAT while already on it.
        if (targetTab == MobileAppTab.CHAT) {
            onChatTabOpened.value.invoke()
        }
        return true
    }
    val candidate = MobileShellNavigationTransaction(
        transactionId = nextTransition.transactionId,
        sourceSurface = currentSurface,
        targetSurface = targetDisplaySurface,
        targetBaseSurface = rootSurface,
        targetHistory = targetHistory,
        targetTab = targetTab,
        targetTabHistories = updatedTabHistories,
        transition = nextTransition,
        targetChatConversationMode = targetChatMode,
    )
    val started = startShellNavigation(
        surface = surface,
        retention = retention,
        navigationLocked = navigationLocked,
        physicalSystemBackNavigationActive = physicalSystemBackNavigationActive,
        currentTransitionReason = currentTransitionReason,
        navigationTransactionId = navigationTransactionId,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        currentNavigationTransaction = currentNavigationTransaction,
        sceneTransition = sceneTransition,
        requestedNavigationTransactionId = requestedNavigationTransactionId,
        navigationGeneration = navigationGeneration,
        candidate = candidate,
    )
    // The completion list was cleared at the start of this call and startShellNavigation has just
    // set a scene transition. So this callback is deferred until that transition finishes, and it
    // is registered only if navigation actually started.
    if (started && targetTab == MobileAppTab.CHAT) {
        runAfterSceneTransition(
            sceneTransition = sceneTransition,
            sceneCompletionCallbacks = sceneCompletionCallbacks,
        ) {
            onChatTabOpened.value.invoke()
        }
    }
    return started
}

// Navigation helpers of the shell: opening the pelvania contract, the companion probe,
// module surfaces and the countdown detail. They rely on these members of the same class:
//   fun companionProbeViewModel(delegate: Lazy<CompanionProbeViewModel>): CompanionProbeViewModel
//   fun coReadingViewModel(delegate: Lazy<CoReadingViewModel>): CoReadingViewModel
//   fun readContractRouteRequest(state: MutableState<PelvaniaContractRouteRequest>): PelvaniaContractRouteRequest
//   fun readContractRoutes(state: MutableState<List<PelvaniaContractRoute>>): List<PelvaniaContractRoute>
//   fun readCoReadingRecordsSelection(state: MutableState<String?>): String?
//   fun readChatFavoritesSelection(state: MutableState<String?>): String?
//   fun readPrivateMemorySelection(state: MutableState<String?>): String?
//   fun readCountdownDetailId(state: MutableState<Long?>): Long?
//   fun writeContractRouteRequest(state: MutableState<PelvaniaContractRouteRequest>, request: PelvaniaContractRouteRequest)
//   fun writeContractRoutes(state: MutableState<List<PelvaniaContractRoute>>, routes: List<PelvaniaContractRoute>)
//   fun writeCoReadingRecordsFilter(state: MutableState<List<String?>>, list: List<String?>)
//   fun writeChatFavoritesFilter(state: MutableState<List<String?>>, list: List<String?>)
//   fun writePrivateMemoryFilter(state: MutableState<List<String?>>, list: List<String?>)
//   fun writeCountdownDetailId(state: MutableState<Long?>, id: Long?)
//   fun queueShellInput(state: RelationshipRetentionState, shellLocked: Boolean, queued: MutableState<MobileShellQueuedInput?>, input: MobileShellQueuedInput): Boolean
//   fun runAfterSceneTransition(transition: MutableState<SwipeBackSceneTransition?>, actions: MutableState<List<() -> Unit>>, action: () -> Unit)
//   fun runWhenSceneSettled(transition: MutableState<SwipeBackSceneTransition?>, actions: MutableState<List<() -> Unit>>, action: () -> Unit)
//   fun shellNavigationIsBlocked(...)
//   fun capturePhysicalNavigationSnapshot(...)
//   fun openOverrideSurface(...)
//   fun startPelvaniaContractRouteNavigation(...)
private fun openPelvaniaContract(
    currentSurface: MobileAppShellSurface,
    relationshipSpaceReady: Boolean,
    retentionState: RelationshipRetentionState,
    navigationBlocked: MutableState<Boolean>,
    shellLocked: Boolean,
    transitionReason: MutableState<MobileShellTransitionReason>,
    transitionSeq: MutableLongState,
    physicalNavSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedShellInput: MutableState<MobileShellQueuedInput?>,
    contractRouteRequest: MutableState<PelvaniaContractRouteRequest>,
    contractRoutes: MutableState<List<PelvaniaContractRoute>>,
    scopeTag: String,
    scopeKey: MobileRelationshipScopeKey,
    currentTab: MobileAppTab,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatMode: MutableState<ChatConversationMode>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    coReadingRecordsFilter: MutableState<List<String?>>,
    chatFavoritesFilter: MutableState<List<String?>>,
    privateMemoryFilter: MutableState<List<String?>>,
    stackSurface: MobileAppShellSurface,
    stackParent: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    activeSurface: MutableState<MobileAppShellSurface?>,
    tabSelector: State<(MobileAppTab) -> Unit>,
    sceneSettledActions: MutableState<List<() -> Unit>>,
    navigationSeq: MutableLongState,
    navigationDepth: MutableIntState,
    contractRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    pairChatCommandPort: PairChatRouteCommandPort,
    request: PelvaniaContractRouteRequest = PelvaniaContractRouteRequest(PelvaniaContractEntrySource.HOME),
    surfaces: List<MobileAppShellSurface>? = null
): Boolean {
    // While navigation is blocked, the open is queued and the result of queueShellInput is
    // returned. Nothing below runs in that case, so no contract state changes.
    if (shellNavigationIsBlocked(
            retentionState = retentionState,
            isSurfaceSheetOpen = navigationBlocked,
            isTerminalRetentionVisible = shellLocked,
            transitionReason = transitionReason,
            physicalTransactionId = transitionSeq,
            physicalNavigationSnapshot = physicalNavSnapshot,
            navigationTransition = navigationTransaction,
            swipeBackTransition = sceneTransition
        )
    ) {
        return queueShellInput(
            retentionState,
            shellLocked,
            queuedShellInput,
            MobileShellQueuedInput.PelvaniaContract(request, surfaces)
        )
    }
    // Both values are read before anything is written, so a failed open below can put the request
    // and the route stack back exactly as they were.
    val previousContractRequest = readContractRouteRequest(contractRouteRequest)
    val previousContractRoutes = readContractRoutes(contractRoutes)
    // The action is trimmed and lowercased, so " Contract_View_Card_Pack " still selects PACK. A
    // null action or any other text falls back to HOME.
    val target = when (request.contractAction?.trim()?.lowercase()) {
        "contract_view_card_pack" -> PelvaniaContractRoute.PACK
        else -> PelvaniaContractRoute.HOME
    }
    // The snapshot and the route reset apply only when arriving from another surface. If the
    // contract surface is already showing, its route stack is navigated in place instead.
    val openingFromOutside = currentSurface != MobileAppShellSurface.PELVANIA_CONTRACT
    if (openingFromOutside) {
        // The snapshot is taken before writeContractRoutes below, so it records the routes as they
        // stood before this open.
        capturePhysicalNavigationSnapshot(
            accountId = scopeTag,
            relationshipScopeKey = scopeKey,
            tab = currentTab,
            snapshotState = physicalNavSnapshot,
            surfaceHistory = surfaceStack,
            tabSurfaceHistories = surfaceStacksByTab,
            chatConversationMode = chatMode,
            profileRouteHistory = profileRoutes,
            pelvaniaContractRouteHistory = contractRoutes,
            coReadingRecordRouteHistory = coReadingRecordsFilter,
            chatFavoritesRouteHistory = chatFavoritesFilter,
            privateMemoryRouteHistory = privateMemoryFilter
        )
        // A fresh route stack always has HOME at its base. PACK is pushed on top of HOME, and a
        // HOME target gives just [HOME].
        writeContractRoutes(
            contractRoutes,
            if (target != PelvaniaContractRoute.HOME) {
                pelvaniaContractPushRoute(listOf(PelvaniaContractRoute.HOME), target)
            } else {
                listOf(target)
            }
        )
    }
    // The request is written before opening so the contract surface can read it, whether or not
    // the surface is newly opened.
    writeContractRouteRequest(contractRouteRequest, request)
    val opened = if (openingFromOutside) {
        openOverrideSurface(
            stackSurface,
            stackParent,
            currentTab,
            motionProfile,
            activeSurface,
            tabSelector,
            retentionState,
            navigationBlocked,
            shellLocked,
            transitionReason,
            transitionSeq,
            physicalNavSnapshot,
            navigationTransaction,
            sceneTransition,
            queuedShellInput,
            sceneSettledActions,
            surfaceStack,
            surfaceStacksByTab,
            navigationSeq,
            navigationDepth,
            MobileAppShellSurface.PELVANIA_CONTRACT,
            targetNativeBackHistory = surfaces
        )
    } else {
        // If the top route already matches the target, nothing needs to move and the call counts
        // as opened. An empty route stack has no top route, so it always navigates.
        val currentRoute = readContractRoutes(contractRoutes).lastOrNull()
        if (target == currentRoute) {
            true
        } else {
            // The whole replacement stack is passed in, rooted at HOME, rather than a single push
            // onto the current stack.
            startPelvaniaContractRouteNavigation(
                motionProfile,
                activeSurface,
                contractRoutes,
                retentionState,
                navigationBlocked,
                shellLocked,
                transitionReason,
                transitionSeq,
                physicalNavSnapshot,
                navigationTransaction,
                sceneTransition,
                queuedShellInput,
                navigationSeq,
                scopeTag,
                scopeKey,
                currentTab,
                surfaceStack,
                surfaceStacksByTab,
                chatMode,
                profileRoutes,
                coReadingRecordsFilter,
                chatFavoritesFilter,
                privateMemoryFilter,
                contractRouteTransition,
                navigationDepth,
                if (target == PelvaniaContractRoute.HOME) {
                    listOf(PelvaniaContractRoute.HOME)
                } else {
                    pelvaniaContractPushRoute(listOf(PelvaniaContractRoute.HOME), target)
                }
            )
        }
    }
    // finalOpened is true from here on, and it is returned unchanged at the end.
    val finalOpened = opened
    // If the open fails, both the request and the routes written above are rolled back, and the
    // caller sees false.
    if (!finalOpened) {
        writeContractRouteRequest(contractRouteRequest, previousContractRequest)
        writeContractRoutes(contractRoutes, previousContractRoutes)
        return false
    }
    // This is skipped unless the relationship space is ready. It is deferred until the scene
    // settles, and a thread is restored only if none is set at that point.
    if (relationshipSpaceReady) {
        runWhenSceneSettled(sceneTransition, sceneSettledActions) {
            if (pairChatCommandPort.state.value.threadId.isBlank()) {
                pairChatCommandPort.restoreLastThread()
            }
        }
    }
    return finalOpened
}

private fun openCompanionProbe(
    companionProbeId: String?,
    currentSurface: MobileAppShellSurface,
    retentionState: RelationshipRetentionState,
    navigationBlocked: MutableState<Boolean>,
    shellLocked: Boolean,
    transitionReason: MutableState<MobileShellTransitionReason>,
    transitionSeq: MutableLongState,
    physicalNavSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedShellInput: MutableState<MobileShellQueuedInput?>,
    stackSurface: MobileAppShellSurface,
    stackParent: MobileAppShellSurface,
    currentTab: MobileAppTab,
    motionProfile: ListenBondMotionProfile,
    activeSurface: MutableState<MobileAppShellSurface?>,
    tabSelector: State<(MobileAppTab) -> Unit>,
    sceneSettledActions: MutableState<List<() -> Unit>>,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    navigationSeq: MutableLongState,
    navigationDepth: MutableIntState,
    companionProbeViewModelDelegate: Lazy<CompanionProbeViewModel>,
    companionProbeMessage: String? = null,
    companionProbeTriggerTransition: Boolean = false,
    companionProbeAllowDegradedCooldown: Boolean = false
): Boolean {
    // A null id fails at once and is never queued, even when navigation is blocked.
    if (companionProbeId == null) return false
    if (shellNavigationIsBlocked(
            retentionState = retentionState,
            isSurfaceSheetOpen = navigationBlocked,
            isTerminalRetentionVisible = shellLocked,
            transitionReason = transitionReason,
            physicalTransactionId = transitionSeq,
            physicalNavigationSnapshot = physicalNavSnapshot,
            navigationTransition = navigationTransaction,
            swipeBackTransition = sceneTransition
        )
    ) {
        // The message is queued as given. Trimming happens only on the direct path below.
        return queueShellInput(
            retentionState,
            shellLocked,
            queuedShellInput,
            MobileShellQueuedInput.CompanionProbe(
                companionProbeMessage,
                companionProbeTriggerTransition,
                companionProbeAllowDegradedCooldown
            )
        )
    }
    // The message is trimmed, and a blank one becomes null: "  " gives null, while " hi " gives
    // "hi".
    val request = CompanionProbeRouteRequest(
        companionProbeId,
        companionProbeMessage?.trim()?.ifEmpty { null },
        companionProbeTriggerTransition,
        companionProbeAllowDegradedCooldown
    )
    // If the probe surface is already showing, no surface is opened and only the new request is
    // staged.
    if (currentSurface != MobileAppShellSurface.COMPANION_PROBE) {
        val opened = openOverrideSurface(
            stackSurface,
            stackParent,
            currentTab,
            motionProfile,
            activeSurface,
            tabSelector,
            retentionState,
            navigationBlocked,
            shellLocked,
            transitionReason,
            transitionSeq,
            physicalNavSnapshot,
            navigationTransaction,
            sceneTransition,
            queuedShellInput,
            sceneSettledActions,
            surfaceStack,
            surfaceStacksByTab,
            navigationSeq,
            navigationDepth,
            MobileAppShellSurface.COMPANION_PROBE
        )
        if (!opened) {
            return false
        }
    }
    // The request is staged only after the surface is showing, so a failed open leaves the view
    // model untouched.
    companionProbeViewModel(companionProbeViewModelDelegate).stageRouteRequest(request)
    return true
}

private fun openModuleSurface(
    currentSurface: MobileAppShellSurface,
    relationshipSpaceReady: Boolean,
    retentionState: RelationshipRetentionState,
    navigationBlocked: MutableState<Boolean>,
    shellLocked: Boolean,
    transitionReason: MutableState<MobileShellTransitionReason>,
    transitionSeq: MutableLongState,
    physicalNavSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedShellInput: MutableState<MobileShellQueuedInput?>,
    contractRouteRequest: MutableState<PelvaniaContractRouteRequest>,
    contractRoutes: MutableState<List<PelvaniaContractRoute>>,
    scopeTag: String,
    scopeKey: MobileRelationshipScopeKey,
    currentTab: MobileAppTab,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatMode: MutableState<ChatConversationMode>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    coReadingRecordsFilter: MutableState<List<String?>>,
    chatFavoritesFilter: MutableState<List<String?>>,
    privateMemoryFilter: MutableState<List<String?>>,
    stackSurface: MobileAppShellSurface,
    stackParent: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    activeSurface: MutableState<MobileAppShellSurface?>,
    tabSelector: State<(MobileAppTab) -> Unit>,
    sceneSettledActions: MutableState<List<() -> Unit>>,
    navigationSeq: MutableLongState,
    navigationDepth: MutableIntState,
    contractRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    pairChatCommandPort: PairChatRouteCommandPort,
    companionProbeId: String?,
    companionProbeViewModelDelegate: Lazy<CompanionProbeViewModel>,
    coReadingRecordsSelection: MutableState<String?>,
    chatFavoritesSelection: MutableState<String?>,
    privateMemorySelection: MutableState<String?>,
    coReadingViewModelDelegate: Lazy<CoReadingViewModel>,
    targetSurface: MobileAppShellSurface,
    surfaces: List<MobileAppShellSurface>? = null,
    preserveQueuedInput: Boolean = false
): Boolean {
    // Contract opens are handed off before this function's own block check. A blocked contract
    // open is therefore queued as a PelvaniaContract input carrying the default HOME request, not
    // as a ModuleSurface input, and preserveQueuedInput is not passed on.
    if (targetSurface == MobileAppShellSurface.PELVANIA_CONTRACT) {
        return openPelvaniaContract(
            currentSurface,
            relationshipSpaceReady,
            retentionState,
            navigationBlocked,
            shellLocked,
            transitionReason,
            transitionSeq,
            physicalNavSnapshot,
            navigationTransaction,
            sceneTransition,
            queuedShellInput,
            contractRouteRequest,
            contractRoutes,
            scopeTag,
            scopeKey,
            currentTab,
            surfaceStack,
            surfaceStacksByTab,
            chatMode,
            profileRoutes,
            coReadingRecordsFilter,
            chatFavoritesFilter,
            privateMemoryFilter,
            stackSurface,
            stackParent,
            motionProfile,
            activeSurface,
            tabSelector,
            sceneSettledActions,
            navigationSeq,
            navigationDepth,
            contractRouteTransition,
            pairChatCommandPort,
            surfaces = surfaces
        )
    }
    // Only the id is passed on, so the message and both flags take their defaults (null, false,
    // false).
    if (targetSurface == MobileAppShellSurface.COMPANION_PROBE) {
        return openCompanionProbe(
            companionProbeId,
            currentSurface,
            retentionState,
            navigationBlocked,
            shellLocked,
            transitionReason,
            transitionSeq,
            physicalNavSnapshot,
            navigationTransaction,
            sceneTransition,
            queuedShellInput,
            stackSurface,
            stackParent,
            currentTab,
            motionProfile,
            activeSurface,
            tabSelector,
            sceneSettledActions,
            surfaceStack,
            surfaceStacksByTab,
            navigationSeq,
            navigationDepth,
            companionProbeViewModelDelegate
        )
    }
    // Only non-contract, non-probe surfaces reach this check. They are queued with their surfaces
    // and the preserveQueuedInput flag.
    if (shellNavigationIsBlocked(
            retentionState = retentionState,
            isSurfaceSheetOpen = navigationBlocked,
            isTerminalRetentionVisible = shellLocked,
            transitionReason = transitionReason,
            physicalTransactionId = transitionSeq,
            physicalNavigationSnapshot = physicalNavSnapshot,
            navigationTransition = navigationTransaction,
            swipeBackTransition = sceneTransition
        )
    ) {
        return queueShellInput(
            retentionState,
            shellLocked,
            queuedShellInput,
            MobileShellQueuedInput.ModuleSurface(targetSurface, surfaces, preserveQueuedInput)
        )
    }
    // The follow-up action is chosen before opening but runs only if the open succeeds.
    var afterOpen: (() -> Unit)? = null
    // The filter is reset to [null] only when nothing is selected. With a selection, the existing
    // filter is left as it is.
    if (targetSurface == MobileAppShellSurface.CO_READING_RECORDS &&
        readCoReadingRecordsSelection(coReadingRecordsSelection) == null
    ) {
        writeCoReadingRecordsFilter(coReadingRecordsFilter, listOf(null))
    } else if (targetSurface == MobileAppShellSurface.CHAT_FAVORITES) {
        val selection = readChatFavoritesSelection(chatFavoritesSelection)
        // The filter always starts with a null entry, and a selection is appended after it: "abc"
        // gives [null, "abc"].
        writeChatFavoritesFilter(chatFavoritesFilter, if (selection == null) listOf(null) else listOf(null, selection))
    } else if (targetSurface == MobileAppShellSurface.PRIVATE_MEMORY) {
        val selection = readPrivateMemorySelection(privateMemorySelection)
        writePrivateMemoryFilter(privateMemoryFilter, if (selection == null) listOf(null) else listOf(null, selection))
    } else if (targetSurface == MobileAppShellSurface.PAIR_WORLD) {
        // The ready flag is the value passed to this call, read when the action runs. If the space
        // was not ready, nothing is restored or loaded.
        afterOpen = {
            if (relationshipSpaceReady) {
                if (pairChatCommandPort.state.value.threadId.isBlank()) {
                    pairChatCommandPort.restoreLastThread()
                }
                coReadingViewModel(coReadingViewModelDelegate).loadSnapshot()
            }
        }
    } else if (targetSurface == MobileAppShellSurface.COMFORT_VOUCHERS) {
        // Unlike PAIR_WORLD, this runs without checking relationshipSpaceReady. The thread is
        // restored only if its id is blank, and the snapshot always loads.
        afterOpen = {
            if (pairChatCommandPort.state.value.threadId.isBlank()) {
                pairChatCommandPort.restoreLastThread()
            }
            coReadingViewModel(coReadingViewModelDelegate).loadSnapshot()
        }
    }
    val opened = openOverrideSurface(
        stackSurface,
        stackParent,
        currentTab,
        motionProfile,
        activeSurface,
        tabSelector,
        retentionState,
        navigationBlocked,
        shellLocked,
        transitionReason,
        transitionSeq,
        physicalNavSnapshot,
        navigationTransaction,
        sceneTransition,
        queuedShellInput,
        sceneSettledActions,
        surfaceStack,
        surfaceStacksByTab,
        navigationSeq,
        navigationDepth,
        targetSurface,
        targetNativeBackHistory = surfaces,
    )
    if (!opened) {
        return false
    }
    // The action is handed to runAfterSceneTransition rather than invoked directly, so it waits on
    // the scene transition.
    afterOpen?.let { action -> runAfterSceneTransition(sceneTransition, sceneSettledActions, action) }
    return true
}

private fun openCountdownDetail(
    retentionState: RelationshipRetentionState,
    navigationBlocked: MutableState<Boolean>,
    shellLocked: Boolean,
    transitionReason: MutableState<MobileShellTransitionReason>,
    transitionSeq: MutableLongState,
    physicalNavSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedShellInput: MutableState<MobileShellQueuedInput?>,
    countdownDetailId: MutableState<Long?>,
    stackSurface: MobileAppShellSurface,
    stackParent: MobileAppShellSurface,
    currentTab: MobileAppTab,
    motionProfile: ListenBondMotionProfile,
    activeSurface: MutableState<MobileAppShellSurface?>,
    tabSelector: State<(MobileAppTab) -> Unit>,
    sceneSettledActions: MutableState<List<() -> Unit>>,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    navigationSeq: MutableLongState,
    navigationDepth: MutableIntState,
    eventId: Long,
    surfaces: List<MobileAppShellSurface>
): Boolean {
    // Ids of zero or below are rejected before the block check, so they are never queued.
    if (eventId <= 0L) return false
    if (shellNavigationIsBlocked(
            retentionState = retentionState,
            isSurfaceSheetOpen = navigationBlocked,
            isTerminalRetentionVisible = shellLocked,
            transitionReason = transitionReason,
            physicalTransactionId = transitionSeq,
            physicalNavigationSnapshot = physicalNavSnapshot,
            navigationTransition = navigationTransaction,
            swipeBackTransition = sceneTransition
        )
    ) {
        // The queued input keeps both the id and the surfaces, so it can be replayed later.
        return queueShellInput(
            retentionState,
            shellLocked,
            queuedShellInput,
            MobileShellQueuedInput.CountdownDetail(eventId, surfaces)
        )
    }
    val previousEventId = readCountdownDetailId(countdownDetailId)
    // The id is written before opening so the detail surface can read it.
    writeCountdownDetailId(countdownDetailId, eventId)
    val opened = openOverrideSurface(
        stackSurface,
        stackParent,
        currentTab,
        motionProfile,
        activeSurface,
        tabSelector,
        retentionState,
        navigationBlocked,
        shellLocked,
        transitionReason,
        transitionSeq,
        physicalNavSnapshot,
        navigationTransaction,
        sceneTransition,
        queuedShellInput,
        sceneSettledActions,
        surfaceStack,
        surfaceStacksByTab,
        navigationSeq,
        navigationDepth,
        MobileAppShellSurface.COUNTDOWN_DETAIL,
        targetNativeBackHistory = surfaces
    )
    // On failure the previous id is restored, which may be null if no detail was open.
    if (!opened) writeCountdownDetailId(countdownDetailId, previousEventId)
    return opened
}

/*
 * Helpers that open the life capsule, life screen, pet diary and memory album entry surfaces.
 * Each one queues its input while shell navigation is blocked, and otherwise saves the state
 * it changes and restores it when the surface does not open.
 */
private fun openLifeCapsule(
    suppressOpen: Boolean,
    retention: RelationshipRetentionState,
    userActionInFlight: MutableState<Boolean>,
    swipeBackRackReturning: Boolean,
    shellTransitionReason: MutableState<MobileShellTransitionReason>,
    shellTransitionStartedAtMillis: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransition: MutableState<SwipeBackSceneTransition?>,
    queuedShellInput: MutableState<MobileShellQueuedInput?>,
    sharedMomentsTab: MutableState<SharedMomentsChromeTab>,
    sharedMomentsTimeFlow: MutableState<SharedMomentsChromeTab>,
    sharedMomentsEnvelopeOpen: MutableIntState,
    sharedMomentsInitialEntry: MutableState<Boolean>,
    activeSurface: MobileAppShellSurface,
    lastOverrideSurface: MobileAppShellSurface,
    currentTab: MobileAppTab,
    tabTransitionProfile: ListenBondMotionProfile,
    overrideSurface: MutableState<MobileAppShellSurface?>,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    pendingPostTransitionCommands: MutableState<List<() -> Unit>>,
    overrideStack: MutableState<List<MobileAppShellSurface>>,
    overrideStackByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    overrideTransitionId: MutableLongState,
    overrideRevision: MutableIntState,
): Boolean {
    // Blocked navigation is checked before suppressOpen, so input that arrives during a transition
    // is queued even when the direct open would have been suppressed.
    if (shellNavigationIsBlocked(
            retentionState = retention,
            isSurfaceSheetOpen = userActionInFlight,
            isTerminalRetentionVisible = swipeBackRackReturning,
            transitionReason = shellTransitionReason,
            physicalTransactionId = shellTransitionStartedAtMillis,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            navigationTransition = navigationTransaction,
            swipeBackTransition = swipeBackTransition,
        )
    ) {
        // The queued capsule input carries initialEntry = false. The life screen queues true, so a
        // replay can tell the two entry points apart.
        return queueShellInput(
            retentionState = retention,
            isTerminalRetentionVisible = swipeBackRackReturning,
            queuedInput = queuedShellInput,
            input = MobileShellQueuedInput.SharedMoments(instant = false),
        )
    }

    // Nothing is written to the shared moments state before this point, so returning false here
    // needs no rollback.
    if (
        suppressOpen ||
        !canOpenSharedMoments(
            pendingShellNavigation = readNavigationTransaction(navigationTransaction) != null,
            pendingSceneTransition = readSwipeBackTransition(swipeBackTransition) != null,
        )
    ) {
        return false
    }

    // All four values are captured before any of them is written, so a failed open can put each
    // one back exactly as it was.
    val previousTab = readChromeTab(sharedMomentsTab)
    val previousTimeFlow = readSecondaryChromeTab(sharedMomentsTimeFlow)
    val previousEnvelopeOpen = readShotCounter(sharedMomentsEnvelopeOpen)
    val previousInitialEntry = readSharedMomentsFlag(sharedMomentsInitialEntry)
    // The capsule entry always resets both the primary and time-flow chrome tabs to SAME_SHOT and
    // clears the initial-entry flag, whatever was shown last time.
    writeChromeTab(sharedMomentsTab, SharedMomentsChromeTab.SAME_SHOT)
    writeSecondaryChromeTab(sharedMomentsTimeFlow, SharedMomentsChromeTab.SAME_SHOT)
    writeSharedMomentsFlag(sharedMomentsInitialEntry, false)
    // The envelope counter only grows on each attempt, for example 4 becomes 5. On failure it is
    // written back to the captured 4 rather than decremented, so it cannot drift if it changed
    // meanwhile.
    writeShotCounter(sharedMomentsEnvelopeOpen, readShotCounter(sharedMomentsEnvelopeOpen) + 1)
    val opened = openOverrideSurface(
        baseSurface = activeSurface,
        currentSurface = lastOverrideSurface,
        currentTab = currentTab,
        profile = tabTransitionProfile,
        surface = overrideSurface,
        onTabSelected = onTabSelected,
        retention = retention,
        navigationLocked = userActionInFlight,
        physicalSystemBackNavigationActive = swipeBackRackReturning,
        currentTransitionReason = shellTransitionReason,
        navigationTransactionId = shellTransitionStartedAtMillis,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        currentNavigationTransaction = navigationTransaction,
        sceneTransition = swipeBackTransition,
        queuedInput = queuedShellInput,
        sceneCompletionCallbacks = pendingPostTransitionCommands,
        surfaceHistory = overrideStack,
        tabHistories = overrideStackByTab,
        requestedNavigationTransactionId = overrideTransitionId,
        navigationGeneration = overrideRevision,
        overrideSurface = MobileAppShellSurface.LIFE_CAPSULE,
    )
    // The rollback writes the captured values, not the opposite of each change, so every field
    // ends exactly as it was before this call.
    if (!opened) {
        writeChromeTab(sharedMomentsTab, previousTab)
        writeSecondaryChromeTab(sharedMomentsTimeFlow, previousTimeFlow)
        writeSharedMomentsFlag(sharedMomentsInitialEntry, previousInitialEntry)
        writeShotCounter(sharedMomentsEnvelopeOpen, previousEnvelopeOpen)
    }
    return opened
}

/**
 * Opens the same LIFE_CAPSULE override surface as openLifeCapsule, but as the life screen. It also
 * selects LIFE_SCREEN on the route surface, uses the INSTANT chrome tabs and marks the entry as
 * initial. Returns whether the surface opened or the input was queued.
 */
private fun openLifeScreen(
    suppressOpen: Boolean,
    retention: RelationshipRetentionState,
    userActionInFlight: MutableState<Boolean>,
    swipeBackRackReturning: Boolean,
    shellTransitionReason: MutableState<MobileShellTransitionReason>,
    shellTransitionStartedAtMillis: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransition: MutableState<SwipeBackSceneTransition?>,
    queuedShellInput: MutableState<MobileShellQueuedInput?>,
    lifeScreenSurface: MutableState<LifeScreenRouteSurface>,
    sharedMomentsTab: MutableState<SharedMomentsChromeTab>,
    sharedMomentsTimeFlow: MutableState<SharedMomentsChromeTab>,
    sharedMomentsEnvelopeOpen: MutableIntState,
    sharedMomentsInitialEntry: MutableState<Boolean>,
    activeSurface: MobileAppShellSurface,
    lastOverrideSurface: MobileAppShellSurface,
    currentTab: MobileAppTab,
    tabTransitionProfile: ListenBondMotionProfile,
    overrideSurface: MutableState<MobileAppShellSurface?>,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    pendingPostTransitionCommands: MutableState<List<() -> Unit>>,
    overrideStack: MutableState<List<MobileAppShellSurface>>,
    overrideStackByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    overrideTransitionId: MutableLongState,
    overrideRevision: MutableIntState,
): Boolean {
    if (shellNavigationIsBlocked(
            retentionState = retention,
            isSurfaceSheetOpen = userActionInFlight,
            isTerminalRetentionVisible = swipeBackRackReturning,
            transitionReason = shellTransitionReason,
            physicalTransactionId = shellTransitionStartedAtMillis,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            navigationTransition = navigationTransaction,
            swipeBackTransition = swipeBackTransition,
        )
    ) {
        // initialEntry = true separates this queued request from the capsule's, even though both
        // open the same surface.
        return queueShellInput(
            retentionState = retention,
            isTerminalRetentionVisible = swipeBackRackReturning,
            queuedInput = queuedShellInput,
            input = MobileShellQueuedInput.SharedMoments(instant = true),
        )
    }

    if (
        suppressOpen ||
        !canOpenSharedMoments(
            pendingShellNavigation = readNavigationTransaction(navigationTransaction) != null,
            pendingSceneTransition = readSwipeBackTransition(swipeBackTransition) != null,
        )
    ) {
        return false
    }

    // The life screen route surface is one more piece of state than the capsule path touches. It
    // is captured here and also restored on failure.
    val previousLifeScreenSurface = readLifeScreenSurface(lifeScreenSurface)
    val previousTab = readChromeTab(sharedMomentsTab)
    val previousTimeFlow = readSecondaryChromeTab(sharedMomentsTimeFlow)
    val previousEnvelopeOpen = readShotCounter(sharedMomentsEnvelopeOpen)
    val previousInitialEntry = readSharedMomentsFlag(sharedMomentsInitialEntry)
    writeLifeScreenSurface(lifeScreenSurface, LifeScreenRouteSurface.LIFE_SCREEN)
    writeChromeTab(sharedMomentsTab, SharedMomentsChromeTab.INSTANT)
    writeSecondaryChromeTab(sharedMomentsTimeFlow, SharedMomentsChromeTab.INSTANT)
    writeSharedMomentsFlag(sharedMomentsInitialEntry, true)
    writeShotCounter(sharedMomentsEnvelopeOpen, readShotCounter(sharedMomentsEnvelopeOpen) + 1)
    // nextSurface is LIFE_CAPSULE on purpose. The life screen is a route inside that surface,
    // chosen by the state written above.
    val opened = openOverrideSurface(
        baseSurface = activeSurface,
        currentSurface = lastOverrideSurface,
        currentTab = currentTab,
        profile = tabTransitionProfile,
        surface = overrideSurface,
        onTabSelected = onTabSelected,
        retention = retention,
        navigationLocked = userActionInFlight,
        physicalSystemBackNavigationActive = swipeBackRackReturning,
        currentTransitionReason = shellTransitionReason,
        navigationTransactionId = shellTransitionStartedAtMillis,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        currentNavigationTransaction = navigationTransaction,
        sceneTransition = swipeBackTransition,
        queuedInput = queuedShellInput,
        sceneCompletionCallbacks = pendingPostTransitionCommands,
        surfaceHistory = overrideStack,
        tabHistories = overrideStackByTab,
        requestedNavigationTransactionId = overrideTransitionId,
        navigationGeneration = overrideRevision,
        overrideSurface = MobileAppShellSurface.LIFE_CAPSULE,
    )
    if (!opened) {
        writeLifeScreenSurface(lifeScreenSurface, previousLifeScreenSurface)
        writeChromeTab(sharedMomentsTab, previousTab)
        writeSecondaryChromeTab(sharedMomentsTimeFlow, previousTimeFlow)
        writeSharedMomentsFlag(sharedMomentsInitialEntry, previousInitialEntry)
        writeShotCounter(sharedMomentsEnvelopeOpen, previousEnvelopeOpen)
    }
    return opened
}

/**
 * Opens the diary override surface, optionally aimed at one diary and entry. Blank or
 * whitespace-only ids are treated as absent. Unlike the shared moments helpers, there is no
 * suppress flag and no canOpenSharedMoments check.
 */
private fun openPetDiary(
    currentSurface: MobileAppShellSurface,
    retention: RelationshipRetentionState,
    userActionInFlight: MutableState<Boolean>,
    swipeBackRackReturning: Boolean,
    shellTransitionReason: MutableState<MobileShellTransitionReason>,
    shellTransitionStartedAtMillis: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransition: MutableState<SwipeBackSceneTransition?>,
    queuedShellInput: MutableState<MobileShellQueuedInput?>,
    petDiaryId: MutableState<String?>,
    petDiaryEntryId: MutableState<String?>,
    petDiaryRevision: MutableIntState,
    petDiaryScrollTarget: MutableState<String?>,
    activeSurface: MobileAppShellSurface,
    lastOverrideSurface: MobileAppShellSurface,
    currentTab: MobileAppTab,
    tabTransitionProfile: ListenBondMotionProfile,
    overrideSurface: MutableState<MobileAppShellSurface?>,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    pendingPostTransitionCommands: MutableState<List<() -> Unit>>,
    overrideStack: MutableState<List<MobileAppShellSurface>>,
    overrideStackByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    overrideTransitionId: MutableLongState,
    overrideRevision: MutableIntState,
    diaryId: String? = null,
    entryId: String? = null,
): Boolean {
    if (shellNavigationIsBlocked(
            retentionState = retention,
            isSurfaceSheetOpen = userActionInFlight,
            isTerminalRetentionVisible = swipeBackRackReturning,
            transitionReason = shellTransitionReason,
            physicalTransactionId = shellTransitionStartedAtMillis,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            navigationTransition = navigationTransaction,
            swipeBackTransition = swipeBackTransition,
        )
    ) {
        // The queued input keeps the raw arguments, untrimmed and possibly blank. Normalisation
        // happens only on this direct path.
        return queueShellInput(
            retentionState = retention,
            isTerminalRetentionVisible = swipeBackRackReturning,
            queuedInput = queuedShellInput,
            input = MobileShellQueuedInput.PetDiary(diaryId = diaryId, diaryDate = entryId),
        )
    }
    // The previous ids are captured before the requested ones overwrite them, so a failed open
    // restores them.
    val previousDiaryId = readPetDiaryId(petDiaryId)
    val previousEntryId = readPetDiaryEntryId(petDiaryEntryId)
    // Trimming turns "  " into null, so whitespace from a caller clears the diary id instead of
    // storing an unusable one.
    val requestedDiaryId = diaryId?.trim()?.takeIf(String::isNotEmpty)
    val requestedEntryId = entryId?.trim()?.takeIf(String::isNotEmpty)
    // Whether to reset to the list depends on the current surface and the normalised diary id, not
    // the raw argument.
    val shouldResetToList = shouldResetPetDiaryToList(
        currentSurface = currentSurface,
        requestedDiaryId = requestedDiaryId,
    )
    // Revision and scroll target are captured even when no reset happens. The rollback then always
    // writes the same values back, which leaves them unchanged.
    val previousRevision = readPetDiaryRevision(petDiaryRevision)
    val previousScrollTarget = readPetDiaryScrollTarget(petDiaryScrollTarget)
    writePetDiaryId(petDiaryId, requestedDiaryId)
    writePetDiaryEntryId(petDiaryEntryId, requestedEntryId)
    // A reset bumps the revision, for example 7 becomes 8, and clears the scroll target, so the
    // diary starts again at its list. Without a reset, both keep their current values.
    if (shouldResetToList) {
        writePetDiaryRevision(petDiaryRevision, readPetDiaryRevision(petDiaryRevision) + 1)
        writePetDiaryScrollTarget(petDiaryScrollTarget, null)
    }
    // The diary opens with MEMORY_ALBUM beneath it. If the diary is already on top, it is replaced
    // rather than pushed again. HOME on the HOME tab is the return target when there is nothing
    // else to return to.
    val opened = openOverrideSurface(
        baseSurface = activeSurface,
        currentSurface = lastOverrideSurface,
        currentTab = currentTab,
        profile = tabTransitionProfile,
        surface = overrideSurface,
        onTabSelected = onTabSelected,
        retention = retention,
        navigationLocked = userActionInFlight,
        physicalSystemBackNavigationActive = swipeBackRackReturning,
        currentTransitionReason = shellTransitionReason,
        navigationTransactionId = shellTransitionStartedAtMillis,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        currentNavigationTransaction = navigationTransaction,
        sceneTransition = swipeBackTransition,
        queuedInput = queuedShellInput,
        sceneCompletionCallbacks = pendingPostTransitionCommands,
        surfaceHistory = overrideStack,
        tabHistories = overrideStackByTab,
        requestedNavigationTransactionId = overrideTransitionId,
        navigationGeneration = overrideRevision,
        overrideSurface = MobileAppShellSurface.PELVANIA_DIARY,
        targetNativeBackHistory = listOf(MobileAppShellSurface.MEMORY_ALBUM, MobileAppShellSurface.PELVANIA_DIARY),
        replaceNativeBackHistory = true,
        preservedParentSurface = MobileAppShellSurface.HOME,
        targetTabOverride = MobileAppTab.HOME,
    )
    if (!opened) {
        writePetDiaryId(petDiaryId, previousDiaryId)
        writePetDiaryEntryId(petDiaryEntryId, previousEntryId)
        writePetDiaryRevision(petDiaryRevision, previousRevision)
        writePetDiaryScrollTarget(petDiaryScrollTarget, previousScrollTarget)
    }
    return opened
}

/**
 * Opens the memory album entry described by memoryAlbumOpenKey. Depending on the resolved plan, it
 * goes to the pet diary, straight to an override surface, or through the relationship-guarded
 * module path. Returns nothing, so a caller cannot tell a queued, failed or successful open apart.
 */
private fun openMemoryAlbumEntry(
    isOwnerView: Boolean,
    isPartnerView: Boolean,
    partnerReady: Boolean,
    retention: RelationshipRetentionState,
    userActionInFlight: MutableState<Boolean>,
    swipeBackRackReturning: Boolean,
    shellTransitionReason: MutableState<MobileShellTransitionReason>,
    shellTransitionStartedAtMillis: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransition: MutableState<SwipeBackSceneTransition?>,
    queuedShellInput: MutableState<MobileShellQueuedInput?>,
    useDatedEntry: Boolean,
    currentSurface: MobileAppShellSurface,
    petDiaryId: MutableState<String?>,
    petDiaryEntryId: MutableState<String?>,
    petDiaryRevision: MutableIntState,
    petDiaryScrollTarget: MutableState<String?>,
    activeSurface: MobileAppShellSurface,
    lastOverrideSurface: MobileAppShellSurface,
    currentTab: MobileAppTab,
    tabTransitionProfile: ListenBondMotionProfile,
    overrideSurface: MutableState<MobileAppShellSurface?>,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    pendingPostTransitionCommands: MutableState<List<() -> Unit>>,
    overrideStack: MutableState<List<MobileAppShellSurface>>,
    overrideStackByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    overrideTransitionId: MutableLongState,
    overrideRevision: MutableIntState,
    coReadingRecordsId: MutableState<String?>,
    chatFavoritesId: MutableState<String?>,
    memoryAlbumIds: MutableState<List<String?>>,
    privateMemoryEntityId: MutableState<String?>,
    memoryAlbumCandidates: MutableState<List<String?>>,
    contractRouteRequest: MutableState<PelvaniaContractRouteRequest>,
    relationshipRingPrimaryId: MutableState<String?>,
    relationshipRingSecondaryId: MutableState<String?>,
    relationshipRingTertiaryId: MutableState<String?>,
    pairChatCommands: PairChatRouteCommandPort,
    coReadingViewModel: Lazy<CoReadingViewModel>,
    contractRoutes: MutableState<List<PelvaniaContractRoute>>,
    relationshipId: String,
    relationshipKey: MobileRelationshipScopeKey,
    chatConversationMode: MutableState<ChatConversationMode>,
    pendingProfileRoutes: MutableState<List<ProfileSettingsRoute>>,
    moduleRouteIds: MutableState<List<String?>>,
    contractRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    entry: String?,
    companionProbeViewModel: Lazy<CompanionProbeViewModel>,
    memoryAlbumOpenKey: MemoryAlbumEntranceKey,
) {
    if (shellNavigationIsBlocked(
            retentionState = retention,
            isSurfaceSheetOpen = userActionInFlight,
            isTerminalRetentionVisible = swipeBackRackReturning,
            transitionReason = shellTransitionReason,
            physicalTransactionId = shellTransitionStartedAtMillis,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            navigationTransition = navigationTransaction,
            swipeBackTransition = swipeBackTransition,
        )
    ) {
        // The result of queueing is discarded because this function returns Unit.
        queueShellInput(
            retentionState = retention,
            isTerminalRetentionVisible = swipeBackRackReturning,
            queuedInput = queuedShellInput,
            input = MobileShellQueuedInput.MemoryAlbumEntry(memoryAlbumOpenKey),
        )
        return
    }
    // The plan comes from the key alone. The owner/partner view flags only matter for choosing the
    // surface below.
    val plan = resolveMemoryAlbumOpenPlan(memoryAlbumOpenKey)
    if (plan.usePetDiaryOwner) {
        // This hands the whole open to openPetDiary, which repeats the blocked check and does its
        // own rollback. The entry id is the fixed literal only when useDatedEntry is set, and null
        // otherwise.
        openPetDiary(
            currentSurface = currentSurface,
            retention = retention,
            userActionInFlight = userActionInFlight,
            swipeBackRackReturning = swipeBackRackReturning,
            shellTransitionReason = shellTransitionReason,
            shellTransitionStartedAtMillis = shellTransitionStartedAtMillis,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            navigationTransaction = navigationTransaction,
            swipeBackTransition = swipeBackTransition,
            queuedShellInput = queuedShellInput,
            petDiaryId = petDiaryId,
            petDiaryEntryId = petDiaryEntryId,
            petDiaryRevision = petDiaryRevision,
            petDiaryScrollTarget = petDiaryScrollTarget,
            activeSurface = activeSurface,
            lastOverrideSurface = lastOverrideSurface,
            currentTab = currentTab,
            tabTransitionProfile = tabTransitionProfile,
            overrideSurface = overrideSurface,
            onTabSelected = onTabSelected,
            pendingPostTransitionCommands = pendingPostTransitionCommands,
            overrideStack = overrideStack,
            overrideStackByTab = overrideStackByTab,
            overrideTransitionId = overrideTransitionId,
            overrideRevision = overrideRevision,
            entryId = "2026-08-13".takeIf { useDatedEntry },
        )
        return
    }
    val targetSurface = resolveMemoryAlbumOpenSurface(memoryAlbumOpenKey, isOwnerView, isPartnerView)
    // Every target is captured before any write, including album ids and candidates, which are
    // only passed on to openModuleSurface. A failed open can then undo whatever either open path
    // changed.
    val previousRecordId = readCoReadingRecordsTarget(coReadingRecordsId)
    val previousFavoriteId = readChatFavoritesTarget(chatFavoritesId)
    val previousAlbumIds = readAlbumIds(memoryAlbumIds)
    val previousContactId = readPrivateMemoryTarget(privateMemoryEntityId)
    val previousAlbumCandidates = readAlbumCandidates(memoryAlbumCandidates)
    val previousContractRequest = readContractRouteRequest(contractRouteRequest)
    val previousRingPrimary = readRingPrimaryId(relationshipRingPrimaryId)
    val previousRingSecondary = readRingSecondaryId(relationshipRingSecondaryId)
    val previousRingTertiary = readRingTertiaryId(relationshipRingTertiaryId)
    // Only the chosen surface's target is touched. Three surfaces are cleared to open without a
    // preselected item. The contract surface gets a fresh request with HOME as the source.
    when (targetSurface) {
        MobileAppShellSurface.CO_READING_RECORDS -> writeCoReadingRecordsTarget(coReadingRecordsId, null)
        MobileAppShellSurface.CHAT_FAVORITES -> writeChatFavoritesTarget(chatFavoritesId, null)
        MobileAppShellSurface.PRIVATE_MEMORY -> writePrivateMemoryTarget(privateMemoryEntityId, null)
        MobileAppShellSurface.PELVANIA_CONTRACT -> writeContractRouteRequest(
            contractRouteRequest,
            PelvaniaContractRouteRequest(
                source = PelvaniaContractEntrySource.HOME,
            ),
        )
        else -> Unit
    }
    // Both open paths place the target above MEMORY_ALBUM, so going back from it returns to the
    // album.
    val requiredRelationshipStack = listOf(MobileAppShellSurface.MEMORY_ALBUM, targetSurface)
    // The preload is only built as a closure here. It runs only if the open succeeds, and not when
    // the partner is not ready.
    val afterOpen: (() -> Unit)? = when {
        plan.preloadPairStateWhenBound && partnerReady -> {
            {
                // Pair state is read when the command runs, not when it is built. The last thread
                // is restored only if no thread is selected, so an existing selection is kept.
                val pairState = pairChatCommands.state.value
                if (pairState.threadId.isBlank()) pairChatCommands.restoreLastThread()
                coReadingViewModel(coReadingViewModel).loadSnapshot()
            }
        }
        else -> null
    }
    // When the plan bypasses the relationship guard, the override surface opens directly.
    // Otherwise openModuleSurface gets partnerReady and the relationship scope, so it can decide.
    val opened = if (plan.bypassRelationshipGuard) {
        openOverrideSurface(
            baseSurface = activeSurface,
            currentSurface = lastOverrideSurface,
            currentTab = currentTab,
            profile = tabTransitionProfile,
            surface = overrideSurface,
            onTabSelected = onTabSelected,
            retention = retention,
            navigationLocked = userActionInFlight,
            physicalSystemBackNavigationActive = swipeBackRackReturning,
            currentTransitionReason = shellTransitionReason,
            navigationTransactionId = shellTransitionStartedAtMillis,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            currentNavigationTransaction = navigationTransaction,
            sceneTransition = swipeBackTransition,
            queuedInput = queuedShellInput,
            sceneCompletionCallbacks = pendingPostTransitionCommands,
            surfaceHistory = overrideStack,
            tabHistories = overrideStackByTab,
            requestedNavigationTransactionId = overrideTransitionId,
            navigationGeneration = overrideRevision,
            overrideSurface = targetSurface,
            targetNativeBackHistory = requiredRelationshipStack,
        )
    } else {
        // The ring ids are cleared only on the guarded path. The rollback below restores them on
        // both paths, which is harmless when they were never written.
        if (targetSurface == MobileAppShellSurface.RELATIONSHIP_RING) {
            writeRingPrimaryId(relationshipRingPrimaryId, null)
            writeRingSecondaryId(relationshipRingSecondaryId, null)
            writeRingTertiaryId(relationshipRingTertiaryId, null)
        }
        // The entry string is passed on only as the chat favorites thread id.
        openModuleSurface(
            currentSurface = currentSurface,
            relationshipSpaceReady = partnerReady,
            retentionState = retention,
            navigationBlocked = userActionInFlight,
            shellLocked = swipeBackRackReturning,
            transitionReason = shellTransitionReason,
            transitionSeq = shellTransitionStartedAtMillis,
            physicalNavSnapshot = physicalNavigationSnapshot,
            navigationTransaction = navigationTransaction,
            sceneTransition = swipeBackTransition,
            queuedShellInput = queuedShellInput,
            contractRouteRequest = contractRouteRequest,
            contractRoutes = contractRoutes,
            scopeTag = relationshipId,
            scopeKey = relationshipKey,
            currentTab = currentTab,
            surfaceStack = overrideStack,
            surfaceStacksByTab = overrideStackByTab,
            chatMode = chatConversationMode,
            profileRoutes = pendingProfileRoutes,
            coReadingRecordsFilter = moduleRouteIds,
            chatFavoritesFilter = memoryAlbumIds,
            privateMemoryFilter = memoryAlbumCandidates,
            stackSurface = activeSurface,
            stackParent = lastOverrideSurface,
            motionProfile = tabTransitionProfile,
            activeSurface = overrideSurface,
            tabSelector = onTabSelected,
            sceneSettledActions = pendingPostTransitionCommands,
            navigationSeq = overrideTransitionId,
            navigationDepth = overrideRevision,
            contractRouteTransition = contractRouteTransition,
            pairChatCommandPort = pairChatCommands,
            companionProbeId = entry,
            companionProbeViewModelDelegate = companionProbeViewModel,
            coReadingRecordsSelection = coReadingRecordsId,
            chatFavoritesSelection = chatFavoritesId,
            privateMemorySelection = privateMemoryEntityId,
            coReadingViewModelDelegate = coReadingViewModel,
            targetSurface = targetSurface,
            surfaces = requiredRelationshipStack,
        )
    }
    // The rollback returns before the preload, so a failed open never triggers pair-state or
    // co-reading loading.
    if (!opened) {
        writeCoReadingRecordsTarget(coReadingRecordsId, previousRecordId)
        writeChatFavoritesTarget(chatFavoritesId, previousFavoriteId)
        writeAlbumIds(memoryAlbumIds, previousAlbumIds)
        writePrivateMemoryTarget(privateMemoryEntityId, previousContactId)
        writeAlbumCandidates(memoryAlbumCandidates, previousAlbumCandidates)
        writeContractRouteRequest(contractRouteRequest, previousContractRequest)
        writeRingPrimaryId(relationshipRingPrimaryId, previousRingPrimary)
        writeRingSecondaryId(relationshipRingSecondaryId, previousRingSecondary)
        writeRingTertiaryId(relationshipRingTertiaryId, previousRingTertiary)
        return
    }
    // The preload is deferred through runAfterSceneTransition, which is given the swipe-back
    // transition and the pending post-transition command list.
    afterOpen?.let { command -> runAfterSceneTransition(swipeBackTransition, pendingPostTransitionCommands, command) }
}

// Routes a requested navigation target to the matching module surface, tab or override and reports
// whether it was opened. While shell navigation is blocked the target is queued instead.
private fun openNavigationTarget(
    hasBoundRelationship: Boolean,
    hasJournal: Boolean,
    retentionState: RelationshipRetentionState,
    navigationBlockedState: androidx.compose.runtime.MutableState<Boolean>,
    isShellReady: Boolean,
    transitionReasonState: MutableState<MobileShellTransitionReason>,
    transitionTimeState: androidx.compose.runtime.MutableLongState,
    physicalNavigationState: androidx.compose.runtime.MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransactionState: androidx.compose.runtime.MutableState<MobileShellNavigationTransaction?>,
    sceneTransitionState: MutableState<SwipeBackSceneTransition?>,
    queuedInputState: androidx.compose.runtime.MutableState<MobileShellQueuedInput?>,
    moduleSurface: MobileAppShellSurface,
    allowModuleSurface: Boolean,
    contractRouteRequestState: MutableState<PelvaniaContractRouteRequest>,
    contractRoutesState: MutableState<List<PelvaniaContractRoute>>,
    contractKey: String,
    relationshipScopeKey: MobileRelationshipScopeKey,
    currentTab: MobileAppTab,
    surfaceStackState: MutableState<List<MobileAppShellSurface>>,
    tabSurfaceStacksState: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatConversationModeState: MutableState<ChatConversationMode>,
    profileSettingsRoutesState: MutableState<List<ProfileSettingsRoute>>,
    coReadingRecordHistoryState: MutableState<List<String?>>,
    chatFavoriteHistoryState: MutableState<List<String?>>,
    privateMemoryHistoryState: MutableState<List<String?>>,
    primarySurface: MobileAppShellSurface,
    secondarySurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    activeSurfaceState: MutableState<MobileAppShellSurface?>,
    selectTabActionState: State<(MobileAppTab) -> Unit>,
    pendingActionsState: MutableState<List<() -> Unit>>,
    transitionStartTimeState: MutableLongState,
    transitionCountState: MutableIntState,
    transitionState: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    pairChatCommandPort: PairChatRouteCommandPort,
    pendingPairChatMessageId: String?,
    companionProbeViewModel: Lazy<CompanionProbeViewModel>,
    coReadingRecordIdState: MutableState<String?>,
    chatFavoriteItemIdState: MutableState<String?>,
    privateMemoryItemIdState: MutableState<String?>,
    coReadingViewModel: Lazy<CoReadingViewModel>,
    sceneSettledActionState: State<() -> Unit>,
    profileRouteTransitionState: MutableState<MobileShellProfileRouteTransition?>,
    isLifeEnabled: Boolean,
    sharedMomentsChromeTabState: MutableState<SharedMomentsChromeTab>,
    previousSharedMomentsChromeTabState: MutableState<SharedMomentsChromeTab>,
    sharedMomentsIndexState: MutableIntState,
    isSharedMomentsVisibleState: MutableState<Boolean>,
    lifeScreenRouteSurfaceState: MutableState<LifeScreenRouteSurface>,
    relationshipHandbookPageState: MutableState<RelationshipHandbookPageKey?>,
    diaryTitleState: MutableState<String?>,
    diaryTextState: MutableState<String?>,
    diaryCountState: MutableIntState,
    diaryMoodState: MutableState<String?>,
    relationshipRingTargetDateState: MutableState<String?>,
    relationshipRingLevelState: MutableState<String?>,
    relationshipRingSegmentIdState: MutableState<String?>,
    target: MobileAppNavigationTarget,
): Boolean {
    // Every redirect and target below is reached only after this check passes. A blocked shell
    // opens nothing, so none of the per-target state further down is touched while navigation is
    // blocked.
    if (shellNavigationIsBlocked(
            retentionState = retentionState,
            isSurfaceSheetOpen = navigationBlockedState,
            isTerminalRetentionVisible = isShellReady,
            transitionReason = transitionReasonState,
            physicalTransactionId = transitionTimeState,
            physicalNavigationSnapshot = physicalNavigationState,
            navigationTransition = navigationTransactionState,
            swipeBackTransition = sceneTransitionState,
        )
    ) {
        // The raw target is queued, before the journal, historical-ring and binding redirects
        // below are resolved. Those redirects are therefore decided against whatever state exists
        // when the queued input is handled, not the state at the time of queuing.
        queueShellInput(
            retentionState = retentionState,
            isTerminalRetentionVisible = isShellReady,
            queuedInput = queuedInputState,
            input = MobileShellQueuedInput.NavigationTarget(target),
        )
        // False means nothing opened now, even though the input was queued.
        return false
    }
    // This fallback is checked before the bound-relationship guard. A target that resolves to a
    // journal fallback is opened there and never reaches the binding redirect. Whatever is
    // returned is the result of opening the fallback surface, not the requested target.
    resolveUnboundJournalFallback(
        target = target,
        relationshipBound = hasBoundRelationship,
        journalAvailable = hasJournal,
    )?.let { fallbackSurface ->
        return openModuleSurface(
            currentSurface = moduleSurface,
            relationshipSpaceReady = allowModuleSurface,
            retentionState = retentionState,
            navigationBlocked = navigationBlockedState,
            shellLocked = isShellReady,
            transitionReason = transitionReasonState,
            transitionSeq = transitionTimeState,
            physicalNavSnapshot = physicalNavigationState,
            navigationTransaction = navigationTransactionState,
            sceneTransition = sceneTransitionState,
            queuedShellInput = queuedInputState,
            contractRouteRequest = contractRouteRequestState,
            contractRoutes = contractRoutesState,
            scopeTag = contractKey,
            scopeKey = relationshipScopeKey,
            currentTab = currentTab,
            surfaceStack = surfaceStackState,
            surfaceStacksByTab = tabSurfaceStacksState,
            chatMode = chatConversationModeState,
            profileRoutes = profileSettingsRoutesState,
            coReadingRecordsFilter = coReadingRecordHistoryState,
            chatFavoritesFilter = chatFavoriteHistoryState,
            privateMemoryFilter = privateMemoryHistoryState,
            stackSurface = primarySurface,
            stackParent = secondarySurface,
            motionProfile = motionProfile,
            activeSurface = activeSurfaceState,
            tabSelector = selectTabActionState,
            sceneSettledActions = pendingActionsState,
            navigationSeq = transitionStartTimeState,
            navigationDepth = transitionCountState,
            contractRouteTransition = transitionState,
            pairChatCommandPort = pairChatCommandPort,
            companionProbeId = pendingPairChatMessageId,
            companionProbeViewModelDelegate = companionProbeViewModel,
            coReadingRecordsSelection = coReadingRecordIdState,
            chatFavoritesSelection = chatFavoriteItemIdState,
            privateMemorySelection = privateMemoryItemIdState,
            coReadingViewModelDelegate = coReadingViewModel,
            targetSurface = fallbackSurface,
        )
    }
    // Any target this predicate rejects is sent to the memory album instead. The caller gets the
    // album's open result, so true here does not mean the requested target opened.
    if (!canOpenHistoricalRelationshipRing(target)) {
        return openModuleSurface(
            currentSurface = moduleSurface,
            relationshipSpaceReady = allowModuleSurface,
            retentionState = retentionState,
            navigationBlocked = navigationBlockedState,
            shellLocked = isShellReady,
            transitionReason = transitionReasonState,
            transitionSeq = transitionTimeState,
            physicalNavSnapshot = physicalNavigationState,
            navigationTransaction = navigationTransactionState,
            sceneTransition = sceneTransitionState,
            queuedShellInput = queuedInputState,
            contractRouteRequest = contractRouteRequestState,
            contractRoutes = contractRoutesState,
            scopeTag = contractKey,
            scopeKey = relationshipScopeKey,
            currentTab = currentTab,
            surfaceStack = surfaceStackState,
            surfaceStacksByTab = tabSurfaceStacksState,
            chatMode = chatConversationModeState,
            profileRoutes = profileSettingsRoutesState,
            coReadingRecordsFilter = coReadingRecordHistoryState,
            chatFavoritesFilter = chatFavoriteHistoryState,
            privateMemoryFilter = privateMemoryHistoryState,
            stackSurface = primarySurface,
            stackParent = secondarySurface,
            motionProfile = motionProfile,
            activeSurface = activeSurfaceState,
            tabSelector = selectTabActionState,
            sceneSettledActions = pendingActionsState,
            navigationSeq = transitionStartTimeState,
            navigationDepth = transitionCountState,
            contractRouteTransition = transitionState,
            pairChatCommandPort = pairChatCommandPort,
            companionProbeId = pendingPairChatMessageId,
            companionProbeViewModelDelegate = companionProbeViewModel,
            coReadingRecordsSelection = coReadingRecordIdState,
            chatFavoritesSelection = chatFavoriteItemIdState,
            privateMemorySelection = privateMemoryItemIdState,
            coReadingViewModelDelegate = coReadingViewModel,
            targetSurface = MobileAppShellSurface.MEMORY_ALBUM,
        )
    }
    // Targets that need a bound relationship are redirected to the binding surface while none is
    // bound. The binding surface's open result is what the caller sees.
    if (target.requiresBoundRelationship() && !hasBoundRelationship) {
        return openModuleSurface(
            currentSurface = moduleSurface,
            relationshipSpaceReady = allowModuleSurface,
            retentionState = retentionState,
            navigationBlocked = navigationBlockedState,
            shellLocked = isShellReady,
            transitionReason = transitionReasonState,
            transitionSeq = transitionTimeState,
            physicalNavSnapshot = physicalNavigationState,
            navigationTransaction = navigationTransactionState,
            sceneTransition = sceneTransitionState,
            queuedShellInput = queuedInputState,
            contractRouteRequest = contractRouteRequestState,
            contractRoutes = contractRoutesState,
            scopeTag = contractKey,
            scopeKey = relationshipScopeKey,
            currentTab = currentTab,
            surfaceStack = surfaceStackState,
            surfaceStacksByTab = tabSurfaceStacksState,
            chatMode = chatConversationModeState,
            profileRoutes = profileSettingsRoutesState,
            coReadingRecordsFilter = coReadingRecordHistoryState,
            chatFavoritesFilter = chatFavoriteHistoryState,
            privateMemoryFilter = privateMemoryHistoryState,
            stackSurface = primarySurface,
            stackParent = secondarySurface,
            motionProfile = motionProfile,
            activeSurface = activeSurfaceState,
            tabSelector = selectTabActionState,
            sceneSettledActions = pendingActionsState,
            navigationSeq = transitionStartTimeState,
            navigationDepth = transitionCountState,
            contractRouteTransition = transitionState,
            pairChatCommandPort = pairChatCommandPort,
            companionProbeId = pendingPairChatMessageId,
            companionProbeViewModelDelegate = companionProbeViewModel,
            coReadingRecordsSelection = coReadingRecordIdState,
            chatFavoritesSelection = chatFavoriteItemIdState,
            privateMemorySelection = privateMemoryItemIdState,
            coReadingViewModelDelegate = coReadingViewModel,
            targetSurface = MobileAppShellSurface.RELATIONSHIP_BINDING,
        )
    }

    // Each branch returns whatever its open helper reports, so true means the shell accepted the
    // navigation.
    return when (target) {
        // Home and PairWorld are plain tab switches with no per-target state to set or roll back.
        MobileAppNavigationTarget.Home -> selectTab(
            targetTab = MobileAppTab.HOME,
            currentTab = currentTab,
            baseSurface = primarySurface,
            openFreshIfStopped = hasBoundRelationship,
            currentSurface = secondarySurface,
            profile = motionProfile,
            surface = activeSurfaceState,
            onTabSelected = selectTabActionState,
            onChatTabOpened = sceneSettledActionState,
            retention = retentionState,
            navigationLocked = navigationBlockedState,
            physicalSystemBackNavigationActive = isShellReady,
            currentTransitionReason = transitionReasonState,
            navigationTransactionId = transitionTimeState,
            physicalNavigationSnapshot = physicalNavigationState,
            currentNavigationTransaction = navigationTransactionState,
            sceneTransition = sceneTransitionState,
            queuedInput = queuedInputState,
            profileRoutes = profileSettingsRoutesState,
            profileRouteTransition = profileRouteTransitionState,
            sceneCompletionCallbacks = pendingActionsState,
            tabHistories = tabSurfaceStacksState,
            surfaceHistory = surfaceStackState,
            chatMode = chatConversationModeState,
            requestedNavigationTransactionId = transitionStartTimeState,
            navigationGeneration = transitionCountState,
        )

        is MobileAppNavigationTarget.Chat -> {
            // An explicit mode on the target wins. Otherwise the mode is PAIR when a relationship
            // is bound and AI when it is not.
            val conversationMode = target.conversationMode ?: if (hasBoundRelationship) {
                ChatConversationMode.PAIR
            } else {
                ChatConversationMode.AI
            }
            if (selectTab(
                    targetTab = MobileAppTab.CHAT,
                    currentTab = currentTab,
                    baseSurface = primarySurface,
                    openFreshIfStopped = hasBoundRelationship,
                    currentSurface = secondarySurface,
                    profile = motionProfile,
                    surface = activeSurfaceState,
                    onTabSelected = selectTabActionState,
                    onChatTabOpened = sceneSettledActionState,
                    retention = retentionState,
                    navigationLocked = navigationBlockedState,
                    physicalSystemBackNavigationActive = isShellReady,
                    currentTransitionReason = transitionReasonState,
                    navigationTransactionId = transitionTimeState,
                    physicalNavigationSnapshot = physicalNavigationState,
                    currentNavigationTransaction = navigationTransactionState,
                    sceneTransition = sceneTransitionState,
                    queuedInput = queuedInputState,
                    profileRoutes = profileSettingsRoutesState,
                    profileRouteTransition = profileRouteTransitionState,
                    sceneCompletionCallbacks = pendingActionsState,
                    tabHistories = tabSurfaceStacksState,
                    surfaceHistory = surfaceStackState,
                    chatMode = chatConversationModeState,
                    requestedNavigationTransactionId = transitionStartTimeState,
                    navigationGeneration = transitionCountState,
                    requestedChatMode = conversationMode,
                )
            ) {
                // A blank or whitespace-only thread id counts as no thread. It is trimmed here,
                // before being captured by the deferred action.
                val targetThreadId = target.threadId?.trim()?.takeIf(String::isNotEmpty)
                // The port commands are handed to runWhenSceneSettled along with the
                // pending-actions list instead of running inline. They are only scheduled when
                // selectTab reported success.
                runWhenSceneSettled(sceneTransitionState, pendingActionsState) {
                    // An explicit thread is refreshed. Without one, the last thread is restored
                    // only when the port has no thread id yet, so an open thread is kept.
                    if (targetThreadId != null) {
                        pairChatCommandPort.refresh(targetThreadId)
                    } else if (pairChatCommandPort.state.value.threadId.isBlank()) {
                        pairChatCommandPort.restoreLastThread()
                    }
                    // The message jump is requested after the thread choice above, whichever
                    // branch ran. A blank message id is ignored.
                    target.messageId
                        ?.trim()
                        ?.takeIf(String::isNotEmpty)
                        ?.let(pairChatCommandPort::requestJumpToMessage)
                }
                // True reflects only that the tab switch succeeded. The port commands may still be
                // waiting to run.
                true
            } else {
                false
            }
        }

        MobileAppNavigationTarget.PairWorld -> selectTab(
            targetTab = MobileAppTab.PAIR_WORLD,
            currentTab = currentTab,
            baseSurface = primarySurface,
            openFreshIfStopped = hasBoundRelationship,
            currentSurface = secondarySurface,
            profile = motionProfile,
            surface = activeSurfaceState,
            onTabSelected = selectTabActionState,
            onChatTabOpened = sceneSettledActionState,
            retention = retentionState,
            navigationLocked = navigationBlockedState,
            physicalSystemBackNavigationActive = isShellReady,
            currentTransitionReason = transitionReasonState,
            navigationTransactionId = transitionTimeState,
            physicalNavigationSnapshot = physicalNavigationState,
            currentNavigationTransaction = navigationTransactionState,
            sceneTransition = sceneTransitionState,
            queuedInput = queuedInputState,
            profileRoutes = profileSettingsRoutesState,
            profileRouteTransition = profileRouteTransitionState,
            sceneCompletionCallbacks = pendingActionsState,
            tabHistories = tabSurfaceStacksState,
            surfaceHistory = surfaceStackState,
            chatMode = chatConversationModeState,
            requestedNavigationTransactionId = transitionStartTimeState,
            navigationGeneration = transitionCountState,
        )

        // The album opens as an override whose stack holds only the album. It resets the home tab
        // and falls back to HOME on the HOME tab.
        MobileAppNavigationTarget.MemoryAlbumRoot -> openOverrideSurface(
            overrideSurface = MobileAppShellSurface.MEMORY_ALBUM,
            baseSurface = primarySurface,
            currentSurface = secondarySurface,
            currentTab = currentTab,
            profile = motionProfile,
            surface = activeSurfaceState,
            onTabSelected = selectTabActionState,
            retention = retentionState,
            navigationLocked = navigationBlockedState,
            physicalSystemBackNavigationActive = isShellReady,
            currentTransitionReason = transitionReasonState,
            navigationTransactionId = transitionTimeState,
            physicalNavigationSnapshot = physicalNavigationState,
            currentNavigationTransaction = navigationTransactionState,
            sceneTransition = sceneTransitionState,
            queuedInput = queuedInputState,
            sceneCompletionCallbacks = pendingActionsState,
            surfaceHistory = surfaceStackState,
            tabHistories = tabSurfaceStacksState,
            requestedNavigationTransactionId = transitionStartTimeState,
            navigationGeneration = transitionCountState,
            targetNativeBackHistory = listOf(MobileAppShellSurface.MEMORY_ALBUM),
            replaceNativeBackHistory = true,
            preservedParentSurface = MobileAppShellSurface.HOME,
            targetTabOverride = MobileAppTab.HOME,
        )

        is MobileAppNavigationTarget.CoReadingRecords -> {
            // The current record id and history are captured before either is replaced, so a
            // rejected open can restore both.
            val previousSurfaceStack = coReadingRecordId(state = coReadingRecordIdState)
            val previousSurfaceHistory = coReadingRecordHistory(
                state = coReadingRecordHistoryState,
            )
            // A blank record id is stored as null, which opens the records root rather than a
            // single record.
            setCoReadingRecordId(
                state = coReadingRecordIdState,
                value = target.recordId?.trim()?.takeIf(String::isNotEmpty),
            )
            // The history is built from the id read back from state. A record id yields the root
            // followed by that record; for example, "  r1 " becomes the id "r1" with history
            // [null, "r1"]. No id yields only [null].
            setCoReadingRecordHistory(
                state = coReadingRecordHistoryState,
                value = if (coReadingRecordId(state = coReadingRecordIdState) == null) {
                    listOf(null)
                } else {
                    listOf(null, coReadingRecordId(state = coReadingRecordIdState))
                },
            )
            openModuleSurface(
                currentSurface = moduleSurface,
                relationshipSpaceReady = allowModuleSurface,
                retentionState = retentionState,
                navigationBlocked = navigationBlockedState,
                shellLocked = isShellReady,
                transitionReason = transitionReasonState,
                transitionSeq = transitionTimeState,
                physicalNavSnapshot = physicalNavigationState,
                navigationTransaction = navigationTransactionState,
                sceneTransition = sceneTransitionState,
                queuedShellInput = queuedInputState,
                contractRouteRequest = contractRouteRequestState,
                contractRoutes = contractRoutesState,
                scopeTag = contractKey,
                scopeKey = relationshipScopeKey,
                currentTab = currentTab,
                surfaceStack = surfaceStackState,
                surfaceStacksByTab = tabSurfaceStacksState,
                chatMode = chatConversationModeState,
                profileRoutes = profileSettingsRoutesState,
                coReadingRecordsFilter = coReadingRecordHistoryState,
                chatFavoritesFilter = chatFavoriteHistoryState,
                privateMemoryFilter = privateMemoryHistoryState,
                stackSurface = primarySurface,
                stackParent = secondarySurface,
                motionProfile = motionProfile,
                activeSurface = activeSurfaceState,
                tabSelector = selectTabActionState,
                sceneSettledActions = pendingActionsState,
                navigationSeq = transitionStartTimeState,
                navigationDepth = transitionCountState,
                contractRouteTransition = transitionState,
                pairChatCommandPort = pairChatCommandPort,
                companionProbeId = pendingPairChatMessageId,
                companionProbeViewModelDelegate = companionProbeViewModel,
                coReadingRecordsSelection = coReadingRecordIdState,
                chatFavoritesSelection = chatFavoriteItemIdState,
                privateMemorySelection = privateMemoryItemIdState,
                coReadingViewModelDelegate = coReadingViewModel,
                targetSurface = MobileAppShellSurface.CO_READING_RECORDS,
            ).also { opened ->
                if (!opened) {
                    // A rejected transaction must not leave the record scope changed.
                    setCoReadingRecordId(
                        state = coReadingRecordIdState,
                        value = previousSurfaceStack,
                    )
                    // The history is restored together with the id, so the two never disagree
                    // after a rejected open.
                    setCoReadingRecordHistory(
                        state = coReadingRecordHistoryState,
                        value = previousSurfaceHistory,
                    )
                }
            }
        }

        is MobileAppNavigationTarget.ChatFavorites -> {
            // The current favorite id and history are captured before they are replaced, for
            // rollback.
            val previousSurfaceStack = chatFavoriteItemId(
                state = chatFavoriteItemIdState,
            )
            val previousSurfaceHistory = chatFavoriteHistory(
                state = chatFavoriteHistoryState,
            )
            // A blank item id is stored as null, which opens the favorites root.
            setChatFavoriteItemId(
                state = chatFavoriteItemIdState,
                value = target.itemId?.trim()?.takeIf(String::isNotEmpty),
            )
            val currentItemId =
                chatFavoriteItemId(state = chatFavoriteItemIdState)
            // With an item, the history is the root followed by that item, for example [null,
            // "f7"]. Without one, it is only the root.
            setChatFavoriteHistory(
                state = chatFavoriteHistoryState,
                value = currentItemId?.let { listOf(null, it) } ?: listOf(null),
            )
            openModuleSurface(
                currentSurface = moduleSurface,
                relationshipSpaceReady = allowModuleSurface,
                retentionState = retentionState,
                navigationBlocked = navigationBlockedState,
                shellLocked = isShellReady,
                transitionReason = transitionReasonState,
                transitionSeq = transitionTimeState,
                physicalNavSnapshot = physicalNavigationState,
                navigationTransaction = navigationTransactionState,
                sceneTransition = sceneTransitionState,
                queuedShellInput = queuedInputState,
                contractRouteRequest = contractRouteRequestState,
                contractRoutes = contractRoutesState,
                scopeTag = contractKey,
                scopeKey = relationshipScopeKey,
                currentTab = currentTab,
                surfaceStack = surfaceStackState,
                surfaceStacksByTab = tabSurfaceStacksState,
                chatMode = chatConversationModeState,
                profileRoutes = profileSettingsRoutesState,
                coReadingRecordsFilter = coReadingRecordHistoryState,
                chatFavoritesFilter = chatFavoriteHistoryState,
                privateMemoryFilter = privateMemoryHistoryState,
                stackSurface = primarySurface,
                stackParent = secondarySurface,
                motionProfile = motionProfile,
                activeSurface = activeSurfaceState,
                tabSelector = selectTabActionState,
                sceneSettledActions = pendingActionsState,
                navigationSeq = transitionStartTimeState,
                navigationDepth = transitionCountState,
                contractRouteTransition = transitionState,
                pairChatCommandPort = pairChatCommandPort,
                companionProbeId = pendingPairChatMessageId,
                companionProbeViewModelDelegate = companionProbeViewModel,
                coReadingRecordsSelection = coReadingRecordIdState,
                chatFavoritesSelection = chatFavoriteItemIdState,
                privateMemorySelection = privateMemoryItemIdState,
                coReadingViewModelDelegate = coReadingViewModel,
                targetSurface = MobileAppShellSurface.CHAT_FAVORITES,
            ).also { opened ->
                if (!opened) {
                    // A rejected open puts back both the id and the history captured above.
                    setChatFavoriteItemId(
                        state = chatFavoriteItemIdState,
                        value = previousSurfaceStack,
                    )
                    setChatFavoriteHistory(
                        state = chatFavoriteHistoryState,
                        value = previousSurfaceHistory,
                    )
                }
            }
        }

        is MobileAppNavigationTarget.PrivateMemory -> {
            // The current memory id and history are captured before they are replaced, for
            // rollback.
            val previousSurfaceStack = privateMemoryItemId(
                state = privateMemoryItemIdState,
            )
            val previousSurfaceHistory = privateMemoryHistory(
                state = privateMemoryHistoryState,
            )
            // A blank item id is stored as null, which opens the private-memory root.
            setPrivateMemoryItemId(
                state = privateMemoryItemIdState,
                value = target.itemId?.trim()?.takeIf(String::isNotEmpty),
            )
            val currentItemId =
                privateMemoryItemId(state = privateMemoryItemIdState)
            // With an item, the history is the root followed by that item. Without one, it is only
            // the root.
            setPrivateMemoryHistory(
                state = privateMemoryHistoryState,
                value = currentItemId?.let { listOf(null, it) } ?: listOf(null),
            )
            openModuleSurface(
                currentSurface = moduleSurface,
                relationshipSpaceReady = allowModuleSurface,
                retentionState = retentionState,
                navigationBlocked = navigationBlockedState,
                shellLocked = isShellReady,
                transitionReason = transitionReasonState,
                transitionSeq = transitionTimeState,
                physicalNavSnapshot = physicalNavigationState,
                navigationTransaction = navigationTransactionState,
                sceneTransition = sceneTransitionState,
                queuedShellInput = queuedInputState,
                contractRouteRequest = contractRouteRequestState,
                contractRoutes = contractRoutesState,
                scopeTag = contractKey,
                scopeKey = relationshipScopeKey,
                currentTab = currentTab,
                surfaceStack = surfaceStackState,
                surfaceStacksByTab = tabSurfaceStacksState,
                chatMode = chatConversationModeState,
                profileRoutes = profileSettingsRoutesState,
                coReadingRecordsFilter = coReadingRecordHistoryState,
                chatFavoritesFilter = chatFavoriteHistoryState,
                privateMemoryFilter = privateMemoryHistoryState,
                stackSurface = primarySurface,
                stackParent = secondarySurface,
                motionProfile = motionProfile,
                activeSurface = activeSurfaceState,
                tabSelector = selectTabActionState,
                sceneSettledActions = pendingActionsState,
                navigationSeq = transitionStartTimeState,
                navigationDepth = transitionCountState,
                contractRouteTransition = transitionState,
                pairChatCommandPort = pairChatCommandPort,
                companionProbeId = pendingPairChatMessageId,
                companionProbeViewModelDelegate = companionProbeViewModel,
                coReadingRecordsSelection = coReadingRecordIdState,
                chatFavoritesSelection = chatFavoriteItemIdState,
                privateMemorySelection = privateMemoryItemIdState,
                coReadingViewModelDelegate = coReadingViewModel,
                targetSurface = MobileAppShellSurface.PRIVATE_MEMORY,
            ).also { opened ->
                if (!opened) {
                    // A rejected open puts back both the id and the history captured above.
                    setPrivateMemoryItemId(
                        state = privateMemoryItemIdState,
                        value = previousSurfaceStack,
                    )
                    setPrivateMemoryHistory(
                        state = privateMemoryHistoryState,
                        value = previousSurfaceHistory,
                    )
                }
            }
        }

        // Whether the life area is enabled is passed through, and the capsule entry itself decides
        // what happens when it is disabled.
        MobileAppNavigationTarget.LifeCapsule -> openLifeCapsule(
            suppressOpen = isLifeEnabled,
            retention = retentionState,
            userActionInFlight = navigationBlockedState,
            swipeBackRackReturning = isShellReady,
            shellTransitionReason = transitionReasonState,
            shellTransitionStartedAtMillis = transitionTimeState,
            physicalNavigationSnapshot = physicalNavigationState,
            navigationTransaction = navigationTransactionState,
            swipeBackTransition = sceneTransitionState,
            queuedShellInput = queuedInputState,
            sharedMomentsTab = sharedMomentsChromeTabState,
            sharedMomentsTimeFlow = previousSharedMomentsChromeTabState,
            sharedMomentsEnvelopeOpen = sharedMomentsIndexState,
            sharedMomentsInitialEntry = isSharedMomentsVisibleState,
            activeSurface = primarySurface,
            lastOverrideSurface = secondarySurface,
            currentTab = currentTab,
            tabTransitionProfile = motionProfile,
            overrideSurface = activeSurfaceState,
            onTabSelected = selectTabActionState,
            pendingPostTransitionCommands = pendingActionsState,
            overrideStack = surfaceStackState,
            overrideStackByTab = tabSurfaceStacksState,
            overrideTransitionId = transitionStartTimeState,
            overrideRevision = transitionCountState,
        )

        MobileAppNavigationTarget.LifeScreen -> openLifeScreen(
            suppressOpen = isLifeEnabled,
            retention = retentionState,
            userActionInFlight = navigationBlockedState,
            swipeBackRackReturning = isShellReady,
            shellTransitionReason = transitionReasonState,
            shellTransitionStartedAtMillis = transitionTimeState,
            physicalNavigationSnapshot = physicalNavigationState,
            navigationTransaction = navigationTransactionState,
            swipeBackTransition = sceneTransitionState,
            queuedShellInput = queuedInputState,
            lifeScreenSurface = lifeScreenRouteSurfaceState,
            sharedMomentsTab = sharedMomentsChromeTabState,
            sharedMomentsTimeFlow = previousSharedMomentsChromeTabState,
            sharedMomentsEnvelopeOpen = sharedMomentsIndexState,
            sharedMomentsInitialEntry = isSharedMomentsVisibleState,
            activeSurface = primarySurface,
            lastOverrideSurface = secondarySurface,
            currentTab = currentTab,
            tabTransitionProfile = motionProfile,
            overrideSurface = activeSurfaceState,
            onTabSelected = selectTabActionState,
            pendingPostTransitionCommands = pendingActionsState,
            overrideStack = surfaceStackState,
            overrideStackByTab = tabSurfaceStacksState,
            overrideTransitionId = transitionStartTimeState,
            overrideRevision = transitionCountState,
        )

        // SameShot shares the life capsule entry, so both targets open the same surface with the
        // same state.
        MobileAppNavigationTarget.SameShot -> openLifeCapsule(
            suppressOpen = isLifeEnabled,
            retention = retentionState,
            userActionInFlight = navigationBlockedState,
            swipeBackRackReturning = isShellReady,
            shellTransitionReason = transitionReasonState,
            shellTransitionStartedAtMillis = transitionTimeState,
            physicalNavigationSnapshot = physicalNavigationState,
            navigationTransaction = navigationTransactionState,
            swipeBackTransition = sceneTransitionState,
            queuedShellInput = queuedInputState,
            sharedMomentsTab = sharedMomentsChromeTabState,
            sharedMomentsTimeFlow = previousSharedMomentsChromeTabState,
            sharedMomentsEnvelopeOpen = sharedMomentsIndexState,
            sharedMomentsInitialEntry = isSharedMomentsVisibleState,
            activeSurface = primarySurface,
            lastOverrideSurface = secondarySurface,
            currentTab = currentTab,
            tabTransitionProfile = motionProfile,
            overrideSurface = activeSurfaceState,
            onTabSelected = selectTabActionState,
            pendingPostTransitionCommands = pendingActionsState,
            overrideStack = surfaceStackState,
            overrideStackByTab = tabSurfaceStacksState,
            overrideTransitionId = transitionStartTimeState,
            overrideRevision = transitionCountState,
        )

        // Instant shares the life screen entry, so both targets open the same surface with the
        // same state.
        MobileAppNavigationTarget.Instant -> openLifeScreen(
            suppressOpen = isLifeEnabled,
            retention = retentionState,
            userActionInFlight = navigationBlockedState,
            swipeBackRackReturning = isShellReady,
            shellTransitionReason = transitionReasonState,
            shellTransitionStartedAtMillis = transitionTimeState,
            physicalNavigationSnapshot = physicalNavigationState,
            navigationTransaction = navigationTransactionState,
            swipeBackTransition = sceneTransitionState,
            queuedShellInput = queuedInputState,
            lifeScreenSurface = lifeScreenRouteSurfaceState,
            sharedMomentsTab = sharedMomentsChromeTabState,
            sharedMomentsTimeFlow = previousSharedMomentsChromeTabState,
            sharedMomentsEnvelopeOpen = sharedMomentsIndexState,
            sharedMomentsInitialEntry = isSharedMomentsVisibleState,
            activeSurface = primarySurface,
            lastOverrideSurface = secondarySurface,
            currentTab = currentTab,
            tabTransitionProfile = motionProfile,
            overrideSurface = activeSurfaceState,
            onTabSelected = selectTabActionState,
            pendingPostTransitionCommands = pendingActionsState,
            overrideStack = surfaceStackState,
            overrideStackByTab = tabSurfaceStacksState,
            overrideTransitionId = transitionStartTimeState,
            overrideRevision = transitionCountState,
        )

        is MobileAppNavigationTarget.PelvaniaContract -> openPelvaniaContract(
            currentSurface = moduleSurface,
            relationshipSpaceReady = allowModuleSurface,
            retentionState = retentionState,
            navigationBlocked = navigationBlockedState,
            shellLocked = isShellReady,
            transitionReason = transitionReasonState,
            transitionSeq = transitionTimeState,
            physicalNavSnapshot = physicalNavigationState,
            navigationTransaction = navigationTransactionState,
            sceneTransition = sceneTransitionState,
            queuedShellInput = queuedInputState,
            contractRouteRequest = contractRouteRequestState,
            contractRoutes = contractRoutesState,
            scopeTag = contractKey,
            scopeKey = relationshipScopeKey,
            currentTab = currentTab,
            surfaceStack = surfaceStackState,
            surfaceStacksByTab = tabSurfaceStacksState,
            chatMode = chatConversationModeState,
            profileRoutes = profileSettingsRoutesState,
            coReadingRecordsFilter = coReadingRecordHistoryState,
            chatFavoritesFilter = chatFavoriteHistoryState,
            privateMemoryFilter = privateMemoryHistoryState,
            stackSurface = primarySurface,
            stackParent = secondarySurface,
            motionProfile = motionProfile,
            activeSurface = activeSurfaceState,
            tabSelector = selectTabActionState,
            sceneSettledActions = pendingActionsState,
            navigationSeq = transitionStartTimeState,
            navigationDepth = transitionCountState,
            contractRouteTransition = transitionState,
            pairChatCommandPort = pairChatCommandPort,
            request = PelvaniaContractRouteRequest(
                source = PelvaniaContractEntrySource.HOME,
                taskId = target.taskId,
            ),
        )

        is MobileAppNavigationTarget.RelationshipHandbook -> {
            // The current page is captured so that a rejected open can put it back.
            val previousSurfaceStack = relationshipHandbookPage(
                state = relationshipHandbookPageState,
            )
            val pageId = target.pageId
                ?.trim()
                ?.takeIf(String::isNotEmpty)
            // COMPLETED_WISHES is matched with dashes and underscores treated alike, ignoring
            // case. For example, "completed-wishes" and "Completed_Wishes" both map to
            // COMPLETED_WISHES. Locale.ROOT keeps the uppercase mapping from depending on the
            // device locale.
            val page = if (pageId?.replace('-', '_')?.uppercase(Locale.ROOT) == "COMPLETED_WISHES") {
                RelationshipHandbookPageKey.COMPLETED_WISHES
            } else {
                // Page ids match either the key name or its dashed form, ignoring case.
                pageId?.let {
                    // For example, "some-page" matches a key named SOME_PAGE. An id that matches
                    // no key, or a blank or missing id, leaves the page null, and the handbook
                    // surface is still opened.
                    RelationshipHandbookPageKey.entries.firstOrNull { page ->
                        page.name.equals(it, ignoreCase = true) ||
                            page.name.replace('_', '-').equals(it, ignoreCase = true)
                    }
                }
            }
            setRelationshipHandbookPage(
                state = relationshipHandbookPageState,
                value = page,
            )
            openModuleSurface(
                currentSurface = moduleSurface,
                relationshipSpaceReady = allowModuleSurface,
                retentionState = retentionState,
                navigationBlocked = navigationBlockedState,
                shellLocked = isShellReady,
                transitionReason = transitionReasonState,
                transitionSeq = transitionTimeState,
                physicalNavSnapshot = physicalNavigationState,
                navigationTransaction = navigationTransactionState,
                sceneTransition = sceneTransitionState,
                queuedShellInput = queuedInputState,
                contractRouteRequest = contractRouteRequestState,
                contractRoutes = contractRoutesState,
                scopeTag = contractKey,
                scopeKey = relationshipScopeKey,
                currentTab = currentTab,
                surfaceStack = surfaceStackState,
                surfaceStacksByTab = tabSurfaceStacksState,
                chatMode = chatConversationModeState,
                profileRoutes = profileSettingsRoutesState,
                coReadingRecordsFilter = coReadingRecordHistoryState,
                chatFavoritesFilter = chatFavoriteHistoryState,
                privateMemoryFilter = privateMemoryHistoryState,
                stackSurface = primarySurface,
                stackParent = secondarySurface,
                motionProfile = motionProfile,
                activeSurface = activeSurfaceState,
                tabSelector = selectTabActionState,
                sceneSettledActions = pendingActionsState,
                navigationSeq = transitionStartTimeState,
                navigationDepth = transitionCountState,
                contractRouteTransition = transitionState,
                pairChatCommandPort = pairChatCommandPort,
                companionProbeId = pendingPairChatMessageId,
                companionProbeViewModelDelegate = companionProbeViewModel,
                coReadingRecordsSelection = coReadingRecordIdState,
                chatFavoritesSelection = chatFavoriteItemIdState,
                privateMemorySelection = privateMemoryItemIdState,
                coReadingViewModelDelegate = coReadingViewModel,
                targetSurface = MobileAppShellSurface.RELATIONSHIP_HANDBOOK,
            ).also { opened ->
                if (!opened) {
                    // Restores the page captured before the new one was applied.
                    setRelationshipHandbookPage(
                        state = relationshipHandbookPageState,
                        value = previousSurfaceStack,
                    )
                }
            }
        }

        is MobileAppNavigationTarget.Diary -> openPetDiary(
            currentSurface = moduleSurface,
            retention = retentionState,
            userActionInFlight = navigationBlockedState,
            swipeBackRackReturning = isShellReady,
            shellTransitionReason = transitionReasonState,
            shellTransitionStartedAtMillis = transitionTimeState,
            physicalNavigationSnapshot = physicalNavigationState,
            navigationTransaction = navigationTransactionState,
            swipeBackTransition = sceneTransitionState,
            queuedShellInput = queuedInputState,
            petDiaryId = diaryTitleState,
            petDiaryEntryId = diaryTextState,
            petDiaryRevision = diaryCountState,
            petDiaryScrollTarget = diaryMoodState,
            activeSurface = primarySurface,
            lastOverrideSurface = secondarySurface,
            currentTab = currentTab,
            tabTransitionProfile = motionProfile,
            overrideSurface = activeSurfaceState,
            onTabSelected = selectTabActionState,
            pendingPostTransitionCommands = pendingActionsState,
            overrideStack = surfaceStackState,
            overrideStackByTab = tabSurfaceStacksState,
            overrideTransitionId = transitionStartTimeState,
            overrideRevision = transitionCountState,
            diaryId = target.diaryId,
        )

        is MobileAppNavigationTarget.RelationshipRing -> {
            // The current target date, level and segment id are captured before any of them is
            // overwritten. The rollback below writes each captured value back into the same state
            // it was read from.
            val previousRouteLevel = relationshipRingTargetDate(state = relationshipRingTargetDateState)
            val previousRouteSegmentId = relationshipRingLevel(state = relationshipRingLevelState)
            val previousRouteTargetDate = relationshipRingSegmentId(state = relationshipRingSegmentIdState)
            // These three values are stored exactly as the target carries them. Unlike the chat,
            // co-reading, favorite and memory ids, they are not trimmed, and blank values are not
            // turned into null.
            setRelationshipRingTargetDate(
                state = relationshipRingTargetDateState,
                value = target.targetDate,
            )
            setRelationshipRingLevel(
                state = relationshipRingLevelState,
                value = target.level,
            )
            setRelationshipRingSegmentId(
                state = relationshipRingSegmentIdState,
                value = target.relationshipSegmentId,
            )
            openModuleSurface(
                currentSurface = moduleSurface,
                relationshipSpaceReady = allowModuleSurface,
                retentionState = retentionState,
                navigationBlocked = navigationBlockedState,
                shellLocked = isShellReady,
                transitionReason = transitionReasonState,
                transitionSeq = transitionTimeState,
                physicalNavSnapshot = physicalNavigationState,
                navigationTransaction = navigationTransactionState,
                sceneTransition = sceneTransitionState,
                queuedShellInput = queuedInputState,
                contractRouteRequest = contractRouteRequestState,
                contractRoutes = contractRoutesState,
                scopeTag = contractKey,
                scopeKey = relationshipScopeKey,
                currentTab = currentTab,
                surfaceStack = surfaceStackState,
                surfaceStacksByTab = tabSurfaceStacksState,
                chatMode = chatConversationModeState,
                profileRoutes = profileSettingsRoutesState,
                coReadingRecordsFilter = coReadingRecordHistoryState,
                chatFavoritesFilter = chatFavoriteHistoryState,
                privateMemoryFilter = privateMemoryHistoryState,
                stackSurface = primarySurface,
                stackParent = secondarySurface,
                motionProfile = motionProfile,
                activeSurface = activeSurfaceState,
                tabSelector = selectTabActionState,
                sceneSettledActions = pendingActionsState,
                navigationSeq = transitionStartTimeState,
                navigationDepth = transitionCountState,
                contractRouteTransition = transitionState,
                pairChatCommandPort = pairChatCommandPort,
                companionProbeId = pendingPairChatMessageId,
                companionProbeViewModelDelegate = companionProbeViewModel,
                coReadingRecordsSelection = coReadingRecordIdState,
                chatFavoritesSelection = chatFavoriteItemIdState,
                privateMemorySelection = privateMemoryItemIdState,
                coReadingViewModelDelegate = coReadingViewModel,
                targetSurface = MobileAppShellSurface.RELATIONSHIP_RING,
            ).also { opened ->
                if (!opened) {
                    // A rejected open restores all three ring fields, so a failed navigation
                    // leaves no half-applied date, level or segment.
                    setRelationshipRingTargetDate(
                        state = relationshipRingTargetDateState,
                        value = previousRouteLevel,
                    )
                    setRelationshipRingLevel(
                        state = relationshipRingLevelState,
                        value = previousRouteSegmentId,
                    )
                    setRelationshipRingSegmentId(
                        state = relationshipRingSegmentIdState,
                        value = previousRouteTargetDate,
                    )
                }
            }
        }

        // This opens the binding surface directly; it does not pass through the bound-relationship
        // redirect.
        MobileAppNavigationTarget.RelationshipBinding -> openModuleSurface(
            currentSurface = moduleSurface,
            relationshipSpaceReady = allowModuleSurface,
            retentionState = retentionState,
            navigationBlocked = navigationBlockedState,
            shellLocked = isShellReady,
            transitionReason = transitionReasonState,
            transitionSeq = transitionTimeState,
            physicalNavSnapshot = physicalNavigationState,
            navigationTransaction = navigationTransactionState,
            sceneTransition = sceneTransitionState,
            queuedShellInput = queuedInputState,
            contractRouteRequest = contractRouteRequestState,
            contractRoutes = contractRoutesState,
            scopeTag = contractKey,
            scopeKey = relationshipScopeKey,
            currentTab = currentTab,
            surfaceStack = surfaceStackState,
            surfaceStacksByTab = tabSurfaceStacksState,
            chatMode = chatConversationModeState,
            profileRoutes = profileSettingsRoutesState,
            coReadingRecordsFilter = coReadingRecordHistoryState,
            chatFavoritesFilter = chatFavoriteHistoryState,
            privateMemoryFilter = privateMemoryHistoryState,
            stackSurface = primarySurface,
            stackParent = secondarySurface,
            motionProfile = motionProfile,
            activeSurface = activeSurfaceState,
            tabSelector = selectTabActionState,
            sceneSettledActions = pendingActionsState,
            navigationSeq = transitionStartTimeState,
            navigationDepth = transitionCountState,
            contractRouteTransition = transitionState,
            pairChatCommandPort = pairChatCommandPort,
            companionProbeId = pendingPairChatMessageId,
            companionProbeViewModelDelegate = companionProbeViewModel,
            coReadingRecordsSelection = coReadingRecordIdState,
            chatFavoritesSelection = chatFavoriteItemIdState,
            privateMemorySelection = privateMemoryItemIdState,
            coReadingViewModelDelegate = coReadingViewModel,
            targetSurface = MobileAppShellSurface.RELATIONSHIP_BINDING,
        )

        is MobileAppNavigationTarget.AccountSecurity -> {
            // The current settings route history is captured so that a rejected open can restore
            // it.
            val previousTargetPage = profileSettingsRoutes(
                state = profileSettingsRoutesState,
            )
            // This when is used as an expression, so it must cover every MobileAppProfileRoute. A
            // new route will not compile until it is mapped here.
            val associatedRoute = when (target.route) {
                MobileAppProfileRoute.ACCOUNT_SECURITY -> ProfileSettingsRoute.ACCOUNT_SECURITY
                MobileAppProfileRoute.DEVICE_MANAGEMENT -> ProfileSettingsRoute.DEVICE_MANAGEMENT
            }
            // The settings history is replaced outright with the initial history for the chosen
            // route, discarding any earlier settings navigation.
            setProfileSettingsRoutes(
                state = profileSettingsRoutesState,
                value = profileSettingsInitialRouteHistory(associatedRoute),
            )
            // Profile settings opens as an override with an empty stack and is recorded as a tab
            // selection. Its fallback is the settings surface on the MY tab.
            openOverrideSurface(
                overrideSurface = MobileAppShellSurface.PROFILE_SETTINGS,
                baseSurface = primarySurface,
                currentSurface = secondarySurface,
                currentTab = currentTab,
                profile = motionProfile,
                surface = activeSurfaceState,
                onTabSelected = selectTabActionState,
                retention = retentionState,
                navigationLocked = navigationBlockedState,
                physicalSystemBackNavigationActive = isShellReady,
                currentTransitionReason = transitionReasonState,
                navigationTransactionId = transitionTimeState,
                physicalNavigationSnapshot = physicalNavigationState,
                currentNavigationTransaction = navigationTransactionState,
                sceneTransition = sceneTransitionState,
                queuedInput = queuedInputState,
                sceneCompletionCallbacks = pendingActionsState,
                surfaceHistory = surfaceStackState,
                tabHistories = tabSurfaceStacksState,
                requestedNavigationTransactionId = transitionStartTimeState,
                navigationGeneration = transitionCountState,
                reason = MobileShellTransitionReason.TAB_SELECTION,
                targetNativeBackHistory = emptyList(),
                replaceNativeBackHistory = true,
                preservedParentSurface = MobileAppShellSurface.PROFILE_SETTINGS,
                targetTabOverride = MobileAppTab.MY,
            ).also { opened ->
                if (!opened) {
                    // Restores the settings history captured before it was replaced.
                    setProfileSettingsRoutes(
                        state = profileSettingsRoutesState,
                        value = previousTargetPage,
                    )
                }
            }
        }

        // Comfort vouchers is a plain module surface with no per-target state.
        MobileAppNavigationTarget.ComfortVouchers -> openModuleSurface(
            currentSurface = moduleSurface,
            relationshipSpaceReady = allowModuleSurface,
            retentionState = retentionState,
            navigationBlocked = navigationBlockedState,
            shellLocked = isShellReady,
            transitionReason = transitionReasonState,
            transitionSeq = transitionTimeState,
            physicalNavSnapshot = physicalNavigationState,
            navigationTransaction = navigationTransactionState,
            sceneTransition = sceneTransitionState,
            queuedShellInput = queuedInputState,
            contractRouteRequest = contractRouteRequestState,
            contractRoutes = contractRoutesState,
            scopeTag = contractKey,
            scopeKey = relationshipScopeKey,
            currentTab = currentTab,
            surfaceStack = surfaceStackState,
            surfaceStacksByTab = tabSurfaceStacksState,
            chatMode = chatConversationModeState,
            profileRoutes = profileSettingsRoutesState,
            coReadingRecordsFilter = coReadingRecordHistoryState,
            chatFavoritesFilter = chatFavoriteHistoryState,
            privateMemoryFilter = privateMemoryHistoryState,
            stackSurface = primarySurface,
            stackParent = secondarySurface,
            motionProfile = motionProfile,
            activeSurface = activeSurfaceState,
            tabSelector = selectTabActionState,
            sceneSettledActions = pendingActionsState,
            navigationSeq = transitionStartTimeState,
            navigationDepth = transitionCountState,
            contractRouteTransition = transitionState,
            pairChatCommandPort = pairChatCommandPort,
            companionProbeId = pendingPairChatMessageId,
            companionProbeViewModelDelegate = companionProbeViewModel,
            coReadingRecordsSelection = coReadingRecordIdState,
            chatFavoritesSelection = chatFavoriteItemIdState,
            privateMemorySelection = privateMemoryItemIdState,
            coReadingViewModelDelegate = coReadingViewModel,
            targetSurface = MobileAppShellSurface.COMFORT_VOUCHERS,
        )
    }
}

/**
 * Opens what a home proactive prompt points at. A target resolved by resolveHomeNavigationTarget
 * takes precedence. Otherwise only the two handbook actions are acted on, and any other action
 * does nothing.
 */
private fun openHomeProactivePrompt(
    homeTargetsEnabled: Boolean,
    moduleTargetsEnabled: Boolean,
    retentionState: RelationshipRetentionState,
    navigationBusy: MutableState<Boolean>,
    animated: Boolean,
    transitionReason: MutableState<MobileShellTransitionReason>,
    transactionCounter: MutableLongState,
    physicalSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    surface: MobileAppShellSurface,
    keepHistory: Boolean,
    pelvaniaRouteRequest: MutableState<PelvaniaContractRouteRequest>,
    pelvaniaRoutes: MutableState<List<PelvaniaContractRoute>>,
    messageId: String,
    scopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    surfaceHistoryByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatMode: MutableState<ChatConversationMode>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    selectedIds: MutableState<List<String?>>,
    recentIds: MutableState<List<String?>>,
    draftIds: MutableState<List<String?>>,
    fallbackSurface: MobileAppShellSurface,
    fromSurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    activeSurface: MutableState<MobileAppShellSurface?>,
    tabSelector: State<(MobileAppTab) -> Unit>,
    pendingActions: MutableState<List<() -> Unit>>,
    transactionId: MutableLongState,
    requestCounter: MutableIntState,
    pelvaniaRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    chatCommandPort: PairChatRouteCommandPort,
    threadId: String?,
    companionProbe: Lazy<CompanionProbeViewModel>,
    draftOne: MutableState<String?>,
    draftTwo: MutableState<String?>,
    draftThree: MutableState<String?>,
    coReading: Lazy<CoReadingViewModel>,
    afterSettled: State<() -> Unit>,
    profileRouteTransition: MutableState<MobileShellProfileRouteTransition?>,
    isModal: Boolean,
    sharedTab: MutableState<SharedMomentsChromeTab>,
    sharedTabRequest: MutableState<SharedMomentsChromeTab>,
    scrollRequest: MutableIntState,
    showCoReadingDiscover: MutableState<Boolean>,
    lifeSurface: MutableState<LifeScreenRouteSurface>,
    handbookPage: MutableState<RelationshipHandbookPageKey?>,
    backSwipeAnnouncement: MutableState<String?>,
    announcementRequest: MutableState<String?>,
    backRequest: MutableIntState,
    routeTextOne: MutableState<String?>,
    routeTextTwo: MutableState<String?>,
    routeTextThree: MutableState<String?>,
    routeTextFour: MutableState<String?>,
    target: HomeProactivePromptTarget,
) {
    val navigationTarget = resolveHomeNavigationTarget(target = target, relationshipBound = homeTargetsEnabled)
    if (navigationTarget != null) {
        openNavigationTarget(
            hasBoundRelationship = homeTargetsEnabled,
            hasJournal = moduleTargetsEnabled,
            retentionState = retentionState,
            navigationBlockedState = navigationBusy,
            isShellReady = animated,
            transitionReasonState = transitionReason,
            transitionTimeState = transactionCounter,
            physicalNavigationState = physicalSnapshot,
            navigationTransactionState = navigationTransaction,
            sceneTransitionState = sceneTransition,
            queuedInputState = queuedInput,
            moduleSurface = surface,
            allowModuleSurface = keepHistory,
            contractRouteRequestState = pelvaniaRouteRequest,
            contractRoutesState = pelvaniaRoutes,
            contractKey = messageId,
            relationshipScopeKey = scopeKey,
            currentTab = tab,
            surfaceStackState = surfaceStack,
            tabSurfaceStacksState = surfaceHistoryByTab,
            chatConversationModeState = chatMode,
            profileSettingsRoutesState = profileRoutes,
            coReadingRecordHistoryState = selectedIds,
            chatFavoriteHistoryState = recentIds,
            privateMemoryHistoryState = draftIds,
            primarySurface = fallbackSurface,
            secondarySurface = fromSurface,
            motionProfile = motionProfile,
            activeSurfaceState = activeSurface,
            selectTabActionState = tabSelector,
            pendingActionsState = pendingActions,
            transitionStartTimeState = transactionId,
            transitionCountState = requestCounter,
            transitionState = pelvaniaRouteTransition,
            pairChatCommandPort = chatCommandPort,
            pendingPairChatMessageId = threadId,
            companionProbeViewModel = companionProbe,
            coReadingRecordIdState = draftOne,
            chatFavoriteItemIdState = draftTwo,
            privateMemoryItemIdState = draftThree,
            coReadingViewModel = coReading,
            sceneSettledActionState = afterSettled,
            profileRouteTransitionState = profileRouteTransition,
            isLifeEnabled = isModal,
            sharedMomentsChromeTabState = sharedTab,
            previousSharedMomentsChromeTabState = sharedTabRequest,
            sharedMomentsIndexState = scrollRequest,
            isSharedMomentsVisibleState = showCoReadingDiscover,
            lifeScreenRouteSurfaceState = lifeSurface,
            relationshipHandbookPageState = handbookPage,
            diaryTitleState = backSwipeAnnouncement,
            diaryTextState = announcementRequest,
            diaryCountState = backRequest,
            diaryMoodState = routeTextOne,
            relationshipRingTargetDateState = routeTextTwo,
            relationshipRingLevelState = routeTextThree,
            relationshipRingSegmentIdState = routeTextFour,
            target = navigationTarget,
        )
        // Returning here stops the handbook check below from also running for a resolved target.
        return
    }
    // Action names are matched after trimming and ignoring case, so " Open_Relationship_Handbook"
    // matches. Both names open RELATIONSHIP_BINDING.
    if (target.action.trim().equals("open_relationship_handbook", ignoreCase = true) ||
        target.action.trim().equals("open_relationship_handbook_page", ignoreCase = true)
    ) {
        openModuleSurface(
            currentSurface = surface,
            relationshipSpaceReady = keepHistory,
            retentionState = retentionState,
            navigationBlocked = navigationBusy,
            shellLocked = animated,
            transitionReason = transitionReason,
            transitionSeq = transactionCounter,
            physicalNavSnapshot = physicalSnapshot,
            navigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition,
            queuedShellInput = queuedInput,
            contractRouteRequest = pelvaniaRouteRequest,
            contractRoutes = pelvaniaRoutes,
            scopeTag = messageId,
            scopeKey = scopeKey,
            currentTab = tab,
            surfaceStack = surfaceStack,
            surfaceStacksByTab = surfaceHistoryByTab,
            chatMode = chatMode,
            profileRoutes = profileRoutes,
            coReadingRecordsFilter = selectedIds,
            chatFavoritesFilter = recentIds,
            privateMemoryFilter = draftIds,
            stackSurface = fallbackSurface,
            stackParent = fromSurface,
            motionProfile = motionProfile,
            activeSurface = activeSurface,
            tabSelector = tabSelector,
            sceneSettledActions = pendingActions,
            navigationSeq = transactionId,
            navigationDepth = requestCounter,
            contractRouteTransition = pelvaniaRouteTransition,
            pairChatCommandPort = chatCommandPort,
            companionProbeId = threadId,
            companionProbeViewModelDelegate = companionProbe,
            coReadingRecordsSelection = draftOne,
            chatFavoritesSelection = draftTwo,
            privateMemorySelection = draftThree,
            coReadingViewModelDelegate = coReading,
            targetSurface = MobileAppShellSurface.RELATIONSHIP_BINDING,
        )
    }
}

/**
 * Switches to the CHAT tab in PAIR mode and, once the scene settles, jumps to messageId, in
 * threadId when one is given. Returns false for a blank messageId or a refused tab switch. While
 * blocked it returns the queueing result.
 */
private fun openChatAtMessage(
    retentionState: RelationshipRetentionState,
    navigationBusy: MutableState<Boolean>,
    animated: Boolean,
    transitionReason: MutableState<MobileShellTransitionReason>,
    transactionCounter: MutableLongState,
    physicalSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    tab: MobileAppTab,
    fallbackSurface: MobileAppShellSurface,
    keepHistory: Boolean,
    fromSurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    activeSurface: MutableState<MobileAppShellSurface?>,
    tabSelector: State<(MobileAppTab) -> Unit>,
    afterSettled: State<() -> Unit>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    profileRouteTransition: MutableState<MobileShellProfileRouteTransition?>,
    pendingActions: MutableState<List<() -> Unit>>,
    surfaceHistoryByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    chatMode: MutableState<ChatConversationMode>,
    transactionId: MutableLongState,
    requestCounter: MutableIntState,
    chatCommandPort: PairChatRouteCommandPort,
    messageId: String,
    threadId: String? = null,
): Boolean {
    // A blank id is rejected before anything is queued or switched.
    if (messageId.trim().isEmpty()) return false
    if (
        shellNavigationIsBlocked(
            retentionState = retentionState,
            isSurfaceSheetOpen = navigationBusy,
            isTerminalRetentionVisible = animated,
            transitionReason = transitionReason,
            physicalTransactionId = transactionCounter,
            physicalNavigationSnapshot = physicalSnapshot,
            navigationTransition = navigationTransaction,
            swipeBackTransition = sceneTransition,
        )
    ) {
        // While navigation is blocked, the whole request is queued as ChatAtMessage, with threadId
        // stored untrimmed.
        return queueShellInput(
            retentionState = retentionState,
            isTerminalRetentionVisible = animated,
            queuedInput = queuedInput,
            input = MobileShellQueuedInput.ChatAtMessage(messageId, threadId),
        )
    }
    if (
        !selectTab(
            currentTab = tab,
            currentSurface = fromSurface,
            targetTab = MobileAppTab.CHAT,
            requestedChatMode = ChatConversationMode.PAIR,
            openFreshIfStopped = keepHistory,
            surfaceHistory = surfaceStack,
            tabHistories = surfaceHistoryByTab,
            chatMode = chatMode,
            baseSurface = fallbackSurface,
            profile = motionProfile,
            surface = activeSurface,
            onTabSelected = tabSelector,
            onChatTabOpened = afterSettled,
            retention = retentionState,
            navigationLocked = navigationBusy,
            physicalSystemBackNavigationActive = animated,
            currentTransitionReason = transitionReason,
            navigationTransactionId = transactionCounter,
            physicalNavigationSnapshot = physicalSnapshot,
            currentNavigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition,
            queuedInput = queuedInput,
            profileRoutes = profileRoutes,
            profileRouteTransition = profileRouteTransition,
            sceneCompletionCallbacks = pendingActions,
            requestedNavigationTransactionId = transactionId,
            navigationGeneration = requestCounter,
        )
    ) {
        // A refused tab switch schedules no jump.
        return false
    }
    // A blank threadId counts as none. Example: " t1 " becomes "t1", and "  " becomes null.
    val requestedThreadId = threadId?.trim()?.takeIf { it.isNotEmpty() }
    // The port's state is read when this block runs after the scene settles, not at call time, so
    // any thread change in between is seen.
    runWhenSceneSettled(sceneTransition, pendingActions) {
        // The thread is chosen before the jump so that the jump lands in the intended thread. A
        // requested thread that differs from the port's current one is refreshed. With none
        // requested, a blank current thread is restored from the last one. Otherwise the current
        // thread stays. The current id is trimmed before comparing, so " t1" matches "t1".
        if (requestedThreadId != null && chatCommandPort.state.value.threadId.trim() != requestedThreadId) {
            chatCommandPort.refresh(requestedThreadId)
        } else if (chatCommandPort.state.value.threadId.isBlank()) {
            chatCommandPort.restoreLastThread()
        }
        // messageId goes to the port untrimmed; only its emptiness was checked after trimming.
        chatCommandPort.requestJumpToMessage(messageId)
    }
    // True means the jump was scheduled, not that it has happened.
    return true
}

/**
 * Switches to CHAT in AI mode, or queues that tab switch while navigation is blocked. Nothing is
 * returned, so callers cannot tell a queued switch from a performed one.
 */
private fun openAiChat(
    chatCommandPort: PairChatRouteCommandPort,
    retentionState: RelationshipRetentionState,
    navigationBusy: MutableState<Boolean>,
    animated: Boolean,
    transitionReason: MutableState<MobileShellTransitionReason>,
    transactionCounter: MutableLongState,
    physicalSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    tab: MobileAppTab,
    fallbackSurface: MobileAppShellSurface,
    keepHistory: Boolean,
    fromSurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    activeSurface: MutableState<MobileAppShellSurface?>,
    tabSelector: State<(MobileAppTab) -> Unit>,
    afterSettled: State<() -> Unit>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    profileRouteTransition: MutableState<MobileShellProfileRouteTransition?>,
    pendingActions: MutableState<List<() -> Unit>>,
    surfaceHistoryByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    chatMode: MutableState<ChatConversationMode>,
    transactionId: MutableLongState,
    requestCounter: MutableIntState,
) {
    if (
        shellNavigationIsBlocked(
            retentionState = retentionState,
            isSurfaceSheetOpen = navigationBusy,
            isTerminalRetentionVisible = animated,
            transitionReason = transitionReason,
            physicalTransactionId = transactionCounter,
            physicalNavigationSnapshot = physicalSnapshot,
            navigationTransition = navigationTransaction,
            swipeBackTransition = sceneTransition,
        )
    ) {
        queueShellInput(
            retentionState = retentionState,
            isTerminalRetentionVisible = animated,
            queuedInput = queuedInput,
            input = MobileShellQueuedInput.Tab(
                tab = MobileAppTab.CHAT,
                chatMode = ChatConversationMode.AI,
            ),
        )
        return
    }
    // Tool panels are closed only on this immediate path and before selectTab. selectTab's result
    // is ignored, so the panels stay closed even if the switch is refused.
    chatCommandPort.closeToolPanels()
    selectTab(
        currentTab = tab,
        currentSurface = fromSurface,
        targetTab = MobileAppTab.CHAT,
        requestedChatMode = ChatConversationMode.AI,
        openFreshIfStopped = keepHistory,
        surfaceHistory = surfaceStack,
        tabHistories = surfaceHistoryByTab,
        chatMode = chatMode,
        baseSurface = fallbackSurface,
        profile = motionProfile,
        surface = activeSurface,
        onTabSelected = tabSelector,
        onChatTabOpened = afterSettled,
        retention = retentionState,
        navigationLocked = navigationBusy,
        physicalSystemBackNavigationActive = animated,
        currentTransitionReason = transitionReason,
        navigationTransactionId = transactionCounter,
        physicalNavigationSnapshot = physicalSnapshot,
        currentNavigationTransaction = navigationTransaction,
        sceneTransition = sceneTransition,
        queuedInput = queuedInput,
        profileRoutes = profileRoutes,
        profileRouteTransition = profileRouteTransition,
        sceneCompletionCallbacks = pendingActions,
        requestedNavigationTransactionId = transactionId,
        navigationGeneration = requestCounter,
    )
}

/**
 * Opens the Pelvania contract flow with CHAT_CARD as the entry source; every other argument is
 * passed through unchanged.
 */
private fun openPelvaniaContractFlow(
    surface: MobileAppShellSurface,
    keepHistory: Boolean,
    retentionState: RelationshipRetentionState,
    navigationBusy: MutableState<Boolean>,
    animated: Boolean,
    transitionReason: MutableState<MobileShellTransitionReason>,
    transactionCounter: MutableLongState,
    physicalSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    pelvaniaRouteRequest: MutableState<PelvaniaContractRouteRequest>,
    pelvaniaRoutes: MutableState<List<PelvaniaContractRoute>>,
    messageId: String,
    scopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    surfaceHistoryByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatMode: MutableState<ChatConversationMode>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    selectedIds: MutableState<List<String?>>,
    recentIds: MutableState<List<String?>>,
    draftIds: MutableState<List<String?>>,
    fallbackSurface: MobileAppShellSurface,
    fromSurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    activeSurface: MutableState<MobileAppShellSurface?>,
    tabSelector: State<(MobileAppTab) -> Unit>,
    pendingActions: MutableState<List<() -> Unit>>,
    transactionId: MutableLongState,
    requestCounter: MutableIntState,
    pelvaniaRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    chatCommandPort: PairChatRouteCommandPort,
) {
    openPelvaniaContract(
        currentSurface = surface,
        relationshipSpaceReady = keepHistory,
        retentionState = retentionState,
        navigationBlocked = navigationBusy,
        shellLocked = animated,
        transitionReason = transitionReason,
        transitionSeq = transactionCounter,
        physicalNavSnapshot = physicalSnapshot,
        navigationTransaction = navigationTransaction,
        sceneTransition = sceneTransition,
        queuedShellInput = queuedInput,
        contractRouteRequest = pelvaniaRouteRequest,
        contractRoutes = pelvaniaRoutes,
        scopeTag = messageId,
        scopeKey = scopeKey,
        currentTab = tab,
        surfaceStack = surfaceStack,
        surfaceStacksByTab = surfaceHistoryByTab,
        chatMode = chatMode,
        profileRoutes = profileRoutes,
        coReadingRecordsFilter = selectedIds,
        chatFavoritesFilter = recentIds,
        privateMemoryFilter = draftIds,
        stackSurface = fallbackSurface,
        stackParent = fromSurface,
        motionProfile = motionProfile,
        activeSurface = activeSurface,
        tabSelector = tabSelector,
        sceneSettledActions = pendingActions,
        navigationSeq = transactionId,
        navigationDepth = requestCounter,
        contractRouteTransition = pelvaniaRouteTransition,
        pairChatCommandPort = chatCommandPort,
        request = PelvaniaContractRouteRequest(
            source = PelvaniaContractEntrySource.CHAT_CARD,
        ),
    )
}

/**
 * Handles one back press or swipe. A surface-stack pop or an exit from the CHAT or PAIR_WORLD root
 * returns true. An inner route step returns its helper's result. A running transition, or a
 * surface with nothing to go back to, returns false. reason defaults to BACK_BUTTON.
 */
private fun handleBack(
    surface: MobileAppShellSurface,
    fallbackSurface: MobileAppShellSurface,
    tab: MobileAppTab,
    fromSurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    tabSelector: State<(MobileAppTab) -> Unit>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    transitionReason: MutableState<MobileShellTransitionReason>,
    pendingActions: MutableState<List<() -> Unit>>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    pelvaniaRoutes: MutableState<List<PelvaniaContractRoute>>,
    selectedIds: MutableState<List<String?>>,
    recentIds: MutableState<List<String?>>,
    draftIds: MutableState<List<String?>>,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    messageId: String,
    scopeKey: MobileRelationshipScopeKey,
    physicalSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    surfaceHistoryByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatMode: MutableState<ChatConversationMode>,
    activeSurface: MutableState<MobileAppShellSurface?>,
    retentionState: RelationshipRetentionState,
    navigationBusy: MutableState<Boolean>,
    animated: Boolean,
    transactionCounter: MutableLongState,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    transactionId: MutableLongState,
    profileRouteTransition: MutableState<MobileShellProfileRouteTransition?>,
    requestCounter: MutableIntState,
    pelvaniaRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    coReadingRouteTransition: MutableState<MobileShellCoReadingRecordRouteTransition?>,
    privateSavedRouteTransition: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    keepHistory: Boolean,
    afterSettled: State<() -> Unit>,
    reason: MobileShellTransitionReason = MobileShellTransitionReason.BACK_BUTTON,
): Boolean {
    // Back is refused while a navigation transaction or scene transition is still in flight.
    // Returning here leaves transitionReason and pendingActions untouched.
    if (navigationTransaction.value != null || sceneTransition.value != null) return false
    transitionReason.value = reason
    // Anything waiting in pendingActions is discarded on every back that passes the guard above.
    // This includes a back that finds nothing to pop and returns false at the end.
    pendingActions.value = emptyList()
    // A swipe-back that will navigate records the current navigation state before anything changes.
    if (
        reason == MobileShellTransitionReason.BACK_SWIPE &&
        (
            (surface == MobileAppShellSurface.PROFILE_SETTINGS && profileRoutes.value.size > 1) ||
                (surface == MobileAppShellSurface.PELVANIA_CONTRACT && pelvaniaRoutes.value.size > 1) ||
                (surface == MobileAppShellSurface.CO_READING_RECORDS && selectedIds.value.size > 1) ||
                (surface == MobileAppShellSurface.CHAT_FAVORITES && recentIds.value.size > 1) ||
                (surface == MobileAppShellSurface.PRIVATE_MEMORY && draftIds.value.size > 1) ||
                surfaceStack.value.isNotEmpty() ||
                (
                    surfaceStack.value.isEmpty() &&
                        (
                            fallbackSurface == MobileAppShellSurface.CHAT ||
                                fallbackSurface == MobileAppShellSurface.PAIR_WORLD
                        )
                    )
            )
    ) {
        // The condition above repeats the back branches below one for one. A new back branch needs
        // a matching clause there, or a swipe through it navigates without a snapshot. A non-empty
        // surfaceStack alone is enough to capture, whatever the inner route counts.
        capturePhysicalNavigationSnapshot(
            accountId = messageId,
            relationshipScopeKey = scopeKey,
            tab = tab,
            snapshotState = physicalSnapshot,
            surfaceHistory = surfaceStack,
            tabSurfaceHistories = surfaceHistoryByTab,
            chatConversationMode = chatMode,
            profileRouteHistory = profileRoutes,
            pelvaniaContractRouteHistory = pelvaniaRoutes,
            coReadingRecordRouteHistory = selectedIds,
            chatFavoritesRouteHistory = recentIds,
            privateMemoryRouteHistory = draftIds,
        )
    }
    // Inner route stacks are tried before the shell surface stack. A surface with more than one
    // inner route pops an inner route first. With only its root route left, back falls through to
    // the surface stack below. For a swipe the inner step is told to defer until settled.
    if (surface == MobileAppShellSurface.PROFILE_SETTINGS && profileRoutes.value.size > 1) {
        return navigateProfileBack(
            profileRouteHistoryState = profileRoutes,
            profile = motionProfile,
            selectedSurfaceState = activeSurface,
            relationshipRetentionState = retentionState,
            profileRestorePendingState = navigationBusy,
            appBusy = animated,
            shellTransitionReasonState = transitionReason,
            shellTransactionIdState = transactionCounter,
            physicalNavigationSnapshotState = physicalSnapshot,
            shellNavigationTransactionState = navigationTransaction,
            swipeBackTransitionState = sceneTransition,
            pendingInputState = queuedInput,
            navigationTransactionIdState = transactionId,
            physicalNavigationSnapshotLabelState = messageId,
            physicalNavigationSnapshotScopeKey = scopeKey,
            tab = tab,
            shellHistoryState = surfaceStack,
            shellTabHistoriesState = surfaceHistoryByTab,
            chatConversationModeState = chatMode,
            pelvaniaContractRouteHistoryState = pelvaniaRoutes,
            favoritesRouteHistoryState = selectedIds,
            notesRouteHistoryState = recentIds,
            coReadingRecordRouteHistoryState = draftIds,
            profileRouteNavigationTransactionState = profileRouteTransition,
            profileRouteNavigationCountState = requestCounter,
            replaceCurrent = reason == MobileShellTransitionReason.BACK_SWIPE,
        )
    }
    if (surface == MobileAppShellSurface.PELVANIA_CONTRACT && pelvaniaRoutes.value.size > 1) {
        return navigatePelvaniaContractBack(
            pelvaniaContractRoutesState = pelvaniaRoutes,
            profile = motionProfile,
            surfaceState = activeSurface,
            retentionState = retentionState,
            navigationBlockedState = navigationBusy,
            shellBusy = animated,
            transitionReasonState = transitionReason,
            transactionIdState = transactionCounter,
            physicalSnapshotState = physicalSnapshot,
            navigationTransactionState = navigationTransaction,
            swipeBackTransitionState = sceneTransition,
            queuedInputState = queuedInput,
            transactionIdSourceState = transactionId,
            snapshotSource = messageId,
            scopeKey = scopeKey,
            tab = tab,
            surfaceStackState = surfaceStack,
            surfaceStacksByTabState = surfaceHistoryByTab,
            chatModeState = chatMode,
            profileRoutesState = profileRoutes,
            historyPathStateA = selectedIds,
            historyPathStateB = recentIds,
            historyPathStateC = draftIds,
            pelvaniaContractTransitionState = pelvaniaRouteTransition,
            navigationRevisionState = requestCounter,
            isBackSwipe = reason == MobileShellTransitionReason.BACK_SWIPE,
        )
    }
    if (surface == MobileAppShellSurface.CO_READING_RECORDS && selectedIds.value.size > 1) {
        return navigateCoReadingRecordBack(
            coReadingPathState = selectedIds,
            profile = motionProfile,
            surfaceState = activeSurface,
            retentionState = retentionState,
            navigationBlockedState = navigationBusy,
            shellBusy = animated,
            transitionReasonState = transitionReason,
            transactionIdState = transactionCounter,
            physicalSnapshotState = physicalSnapshot,
            navigationTransactionState = navigationTransaction,
            swipeBackTransitionState = sceneTransition,
            queuedInputState = queuedInput,
            transactionIdSourceState = transactionId,
            snapshotSource = messageId,
            scopeKey = scopeKey,
            tab = tab,
            surfaceStackState = surfaceStack,
            surfaceStacksByTabState = surfaceHistoryByTab,
            chatModeState = chatMode,
            profileRoutesState = profileRoutes,
            pelvaniaContractRoutesState = pelvaniaRoutes,
            historyPathStateB = recentIds,
            historyPathStateC = draftIds,
            coReadingTransitionState = coReadingRouteTransition,
            navigationRevisionState = requestCounter,
            isBackSwipe = reason == MobileShellTransitionReason.BACK_SWIPE,
        )
    }
    // CHAT_FAVORITES keys on recentIds and PRIVATE_MEMORY on draftIds. Both use the same helper,
    // told apart only by kind.
    if (surface == MobileAppShellSurface.CHAT_FAVORITES && recentIds.value.size > 1) {
        return navigatePrivateSavedContentBack(
            routeHistory = recentIds,
            alternateRouteHistory = draftIds,
            profile = motionProfile,
            surface = activeSurface,
            retention = retentionState,
            navigationLocked = navigationBusy,
            physicalSystemBackNavigationActive = animated,
            currentTransitionReason = transitionReason,
            navigationTransactionId = transactionCounter,
            physicalNavigationSnapshot = physicalSnapshot,
            currentNavigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition,
            queuedInput = queuedInput,
            requestedNavigationTransactionId = transactionId,
            currentSurfaceKey = messageId,
            key = scopeKey,
            tab = tab,
            surfaceHistory = surfaceStack,
            tabHistories = surfaceHistoryByTab,
            chatMode = chatMode,
            profileRoutes = profileRoutes,
            contractRoutes = pelvaniaRoutes,
            contractSignatureRouteHistory = selectedIds,
            privateSavedContentRouteTransition = privateSavedRouteTransition,
            navigationGeneration = requestCounter,
            contentKind = PrivateSavedContentKind.FAVORITES,
            immediate = reason == MobileShellTransitionReason.BACK_SWIPE,
        )
    }
    if (surface == MobileAppShellSurface.PRIVATE_MEMORY && draftIds.value.size > 1) {
        return navigatePrivateSavedContentBack(
            routeHistory = recentIds,
            alternateRouteHistory = draftIds,
            profile = motionProfile,
            surface = activeSurface,
            retention = retentionState,
            navigationLocked = navigationBusy,
            physicalSystemBackNavigationActive = animated,
            currentTransitionReason = transitionReason,
            navigationTransactionId = transactionCounter,
            physicalNavigationSnapshot = physicalSnapshot,
            currentNavigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition,
            queuedInput = queuedInput,
            requestedNavigationTransactionId = transactionId,
            currentSurfaceKey = messageId,
            key = scopeKey,
            tab = tab,
            surfaceHistory = surfaceStack,
            tabHistories = surfaceHistoryByTab,
            chatMode = chatMode,
            profileRoutes = profileRoutes,
            contractRoutes = pelvaniaRoutes,
            contractSignatureRouteHistory = selectedIds,
            privateSavedContentRouteTransition = privateSavedRouteTransition,
            navigationGeneration = requestCounter,
            contentKind = PrivateSavedContentKind.NOTES,
            immediate = reason == MobileShellTransitionReason.BACK_SWIPE,
        )
    }
    // Pops one entry of the shell surface stack for the current tab. The popped stack is also
    // stored in surfaceHistoryByTab under tab, so a later return to this tab shows it.
    if (surfaceStack.value.isNotEmpty()) {
        transitionReason.value = reason
        val restored = popMobileShellSurfaceHistory(surfaceStack.value)
        val layerSurface = resolveMobileShellDisplaySurface(fallbackSurface, restored)
        val nextSurfaceHistoryByTab = surfaceHistoryByTab.value + (tab to restored)
        // A swipe builds no scene transition. The physical transaction is begun first, then the
        // popped stack and history are written directly, and the swipe counts as handled.
        if (reason == MobileShellTransitionReason.BACK_SWIPE) {
            beginImmediatePhysicalNavigationTransaction(transactionCounter)
            surfaceStack.value = restored
            surfaceHistoryByTab.value = nextSurfaceHistoryByTab
            return true
        }
        val transition = mobileShellSceneTransition(
            initialSurface = fromSurface,
            targetSurface = layerSurface,
            reason = reason,
            motionProfile = motionProfile,
        )
        // With no transition for this pair of surfaces, the pop is applied at once without
        // starting a physical transaction, unlike the swipe case.
        if (transition == null) {
            surfaceStack.value = restored
            surfaceHistoryByTab.value = nextSurfaceHistoryByTab
            return true
        }
        // The popped stack and history are not written to surfaceStack or surfaceHistoryByTab
        // here. They are carried in the transaction under the transition's id, and
        // startShellNavigation's result becomes the back result.
        return startShellNavigation(
            surface = activeSurface,
            retention = retentionState,
            navigationLocked = navigationBusy,
            physicalSystemBackNavigationActive = animated,
            currentTransitionReason = transitionReason,
            navigationTransactionId = transactionCounter,
            physicalNavigationSnapshot = physicalSnapshot,
            currentNavigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition,
            requestedNavigationTransactionId = transactionId,
            navigationGeneration = requestCounter,
            candidate = MobileShellNavigationTransaction(
                transactionId = transition.transactionId,
                sourceSurface = fromSurface,
                targetSurface = layerSurface,
                targetBaseSurface = fallbackSurface,
                targetHistory = restored,
                targetTab = tab,
                targetTabHistories = nextSurfaceHistoryByTab,
                transition = transition,
            ),
        )
    }
    // Reached only with an empty stack, since a non-empty one returned above. Backing out of the
    // root of CHAT or PAIR_WORLD leads to HOME, and any other root surface falls through to false.
    if (
        surfaceStack.value.isEmpty() &&
        (
            fallbackSurface == MobileAppShellSurface.CHAT ||
                fallbackSurface == MobileAppShellSurface.PAIR_WORLD
            )
    ) {
        if (reason == MobileShellTransitionReason.BACK_SWIPE) {
            beginImmediatePhysicalNavigationTransaction(transactionCounter)
            surfaceStack.value = emptyList()
            // The tab being left and HOME both lose their stored stacks, so each starts from an
            // empty stack next time it is shown.
            surfaceHistoryByTab.value =
                surfaceHistoryByTab.value + (tab to emptyList()) + (MobileAppTab.HOME to emptyList())
            // The swipe switches tab through the selector directly, bypassing selectTab and any
            // scene transition.
            tabSelector.value(MobileAppTab.HOME)
        } else {
            selectTab(
                currentTab = tab,
                currentSurface = fromSurface,
                targetTab = MobileAppTab.HOME,
                openFreshIfStopped = keepHistory,
                surfaceHistory = surfaceStack,
                tabHistories = surfaceHistoryByTab,
                chatMode = chatMode,
                baseSurface = fallbackSurface,
                profile = motionProfile,
                surface = activeSurface,
                onTabSelected = tabSelector,
                onChatTabOpened = afterSettled,
                retention = retentionState,
                navigationLocked = navigationBusy,
                physicalSystemBackNavigationActive = animated,
                currentTransitionReason = transitionReason,
                navigationTransactionId = transactionCounter,
                physicalNavigationSnapshot = physicalSnapshot,
                currentNavigationTransaction = navigationTransaction,
                sceneTransition = sceneTransition,
                queuedInput = queuedInput,
                profileRoutes = profileRoutes,
                profileRouteTransition = profileRouteTransition,
                sceneCompletionCallbacks = pendingActions,
                requestedNavigationTransactionId = transactionId,
                navigationGeneration = requestCounter,
                reason = reason,
            )
        }
        // Reports handled even when selectTab declined the switch, because its result is ignored.
        return true
    }
    // Nothing was popped, yet transitionReason was already set and pendingActions cleared above.
    return false
}

/**
 * Returns false without recording anything when the token is not pending, there is no coordinator,
 * or no lease is granted. After a lease exists, every exit records an outcome on it.
 */
internal suspend fun sendComfortVoucherResponseMessage(
    coordinator: ComfortVoucherResponseCoordinator?,
    port: PairChatRouteCommandPort,
    state: State<ComfortVoucherResponseUiState>,
    responseToken: String,
    text: String,
): Boolean {
    val voucherResponse = state.value.pending
        .firstOrNull { it.responseToken == responseToken }
        ?: return false
    val coordinator = coordinator ?: return false
    val lease = coordinator.startMessage(
        responseToken = voucherResponse.responseToken,
        text = text,
    ) ?: return false
    val messageIdentity = lease.clientMessageId
    // Without a client message id, the sent item cannot be matched later, so the attempt is
    // recorded as a pending failure before anything is sent.
    if (messageIdentity == null) {
        coordinator.recordFailure(
            lease = lease,
            code = "message_identity_missing",
            message = "这条回复暂时无法确认身份，请稍后重试。",
            retryable = true,
        )
        return false
    }

    try {
        // The thread is refreshed first so that port.state describes the voucher's thread before
        // the scope check below.
        port.refresh(voucherResponse.threadId).join()
    } catch (exception: CancellationException) {
        coordinator.markMessageOutcomeUnknown(lease)
        throw exception
    } catch (exception: Exception) {
        coordinator.markMessageOutcomeUnknown(lease)
        return false
    }

    try {
        val prepared = port.state.value
        // The thread ids are compared after trimming, so surrounding whitespace alone does not
        // count as a different thread.
        if (prepared.threadId.trim() != voucherResponse.threadId.trim()) {
            coordinator.recordFailure(
                lease = lease,
                code = "thread_scope_unavailable",
                message = "目标聊天暂时无法打开，请稍后重试。",
                retryable = true,
            )
            return false
        }
        val job = port.sendTextWithClientMessageId(
            text = text.trim(),
            clientMessageId = messageIdentity,
        )
        job.join()
        val nextState = port.state.value
        // Success needs the item with this client id in the "sent" state, no error text (blank
        // counts as none), and no send still running. Anything else is marked unknown rather than
        // failed.
        val sentMessage = nextState.items.lastOrNull { item ->
            item.clientMessageId == messageIdentity && item.sendState == "sent"
        }
        val errorMessage = nextState.errorMessage?.trim().orEmpty()
        val succeeded = errorMessage.isEmpty() && !nextState.sending && sentMessage != null
        return if (succeeded) {
            coordinator.markMessageSucceeded(
                lease = lease,
                serverMessageId = sentMessage.messageId.trim().takeIf { candidate -> candidate.isNotEmpty() },
            )
        } else {
            coordinator.markMessageOutcomeUnknown(lease)
            false
        }
    } catch (exception: CancellationException) {
        coordinator.markMessageOutcomeUnknown(lease)
        throw exception
    } catch (exception: Exception) {
        coordinator.markMessageOutcomeUnknown(lease)
        return false
    }
}
internal fun MobileAppShellSurface.shellChromeVisibleForSurface(
    primaryDetailKey: String?,
    secondaryDetailKey: String?,
    chromeVisibleState: MutableState<Boolean>,
    overrideShellHeaderTitle: String? = null,
    hasOverrideShellHeaderTitle: Boolean = false,
): Boolean {
    // Branches are keyed by the declaration position of the surface entries.
    return when (ordinal) {
        6 -> false

        10 -> chromeVisibleState.value

        11 -> {
            // When the override flag is set, only the override title decides visibility.
            // Otherwise, chrome shows only while no detail key is open.
            if (hasOverrideShellHeaderTitle) overrideShellHeaderTitle == null else secondaryDetailKey == null
        }

        12 -> {
            if (hasOverrideShellHeaderTitle) overrideShellHeaderTitle == null else primaryDetailKey == null
        }

        7, 8, 9, 19 -> false

        else -> true
    }
}
internal fun MobileAppShellSurface.shellContentBottomPadding(
    shellChromeHidden: Boolean,
    bottomNavInset: Dp,
    bottomBarVisible: Boolean,
    windowSizeClass: ListenBondWindowSizeClass,
    showProfileSettingsDetailHeader: MutableState<Boolean>,
): Dp {
    if (shellChromeHidden) {
        return 0.dp
    }
    if (this == MobileAppShellSurface.PROFILE_SETTINGS && !showProfileSettingsDetailHeader.value) {
        // A negative inset is clamped first. For example, 56dp gives 68dp, and -4dp gives 12dp.
        return bottomNavInset.coerceAtLeast(0.dp) + 12.dp
    }
    return mobileShellSceneContentBottomPadding(
        this,
        shellChromeHidden,
        bottomBarVisible,
        windowSizeClass,
        bottomNavInset,
        0.dp,
    )
}
internal fun MobileAppShellSurface.shellTabForScene(selected: MobileAppTab): MobileAppTab {
    return when (this) {
        MobileAppShellSurface.HOME -> MobileAppTab.HOME
        MobileAppShellSurface.PAIR_WORLD -> MobileAppTab.PAIR_WORLD
        MobileAppShellSurface.CHAT -> MobileAppTab.CHAT
        MobileAppShellSurface.PROFILE_SETTINGS -> MobileAppTab.MY
        else -> selected
    }
}
internal fun diaryShellHeaderActions(
    currentSurface: MobileAppShellSurface,
    diaryShellMode: MutableState<String?>,
    surface: MobileAppShellSurface,
): (@Composable () -> Unit)? {
    if (surface == MobileAppShellSurface.PELVANIA_DIARY && surface == currentSurface) {
        // The diary state is read, but no header actions are provided.
        diaryShellMode.value
    }
    return null
}
@Composable
private fun MobileShellBottomChromeFoundation(
    bottomBarVisible: Boolean,
    imeVisible: Boolean,
    bottomBarProgress: Float,
    navigationBarInset: Dp,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // The spec is recomputed only when one of these four inputs changes.
    val spec = remember(bottomBarVisible, imeVisible, bottomBarProgress, navigationBarInset) {
        mobileShellBottomChromeFoundationSpec(
            bottomBarVisible = bottomBarVisible,
            imeVisible = imeVisible,
            bottomBarProgress = bottomBarProgress,
            navigationBarInset = navigationBarInset,
        )
    }
    if (!spec.visible) return
    Spacer(
        modifier = modifier
            .fillMaxWidth()
            .height(spec.height)
            .background(colors.surfaceContainer),
    )
}
fun lifeScreenShellTitle(
    surface: LifeScreenRouteSurface,
    relationshipBound: Boolean = true,
): String = when (surface) {
    LifeScreenRouteSurface.LIFE_SCREEN -> "瞬间"
    else -> "同拍"
}
@Composable
private fun mobileShellSurfaceHeaderTitle(
    surface: MobileAppShellSurface,
    relationshipBound: Boolean,
    showBack: Boolean,
    overrideTitle: String? = null,
): String? {
    // A title appears only when back is shown and the surface supports it. A blank override falls
    // back to the default title.
    return if (!showBack || !mobileShellShowsBackButton(surface)) {
        null
    } else overrideTitle?.trim()?.takeIf { it.isNotEmpty() }
        ?: mobileShellTitle(surface, relationshipBound)
}

@Composable
private fun MobileShellSceneRouteContent(
    surface: MobileAppShellSurface,
    imeState: MobileShellImeState,
    imeVisible: Boolean,
    surfaceModifier: Modifier,
    contentBottomPadding: Dp,
    isActiveSurface: Boolean,
    directRootTabTarget: MobileAppShellSurface?,
    lifeScreenRouteSurface: LifeScreenRouteSurface?,
    transitionActive: Boolean,
    prewarmRouteContent: Boolean,
    routeTopChromeInset: Dp = 0.dp,
    renderSurface: @Composable (
        surface: MobileAppShellSurface,
        modifier: Modifier,
        bottomPadding: Dp,
        useBuiltInScaffold: Boolean,
        lifeScreenRouteSurface: LifeScreenRouteSurface?,
        transitionActive: Boolean,
        prewarmRouteContent: Boolean,
        routeTopChromeInset: Dp,
        profileRouteOverrides: MobileShellProfileRouteOverrides,
    ) -> Unit,
    profileSettingsRouteOverride: ProfileSettingsRoute? = null,
    profileSettingsPreviousRouteOverride: ProfileSettingsRoute? = null,
    pelvaniaContractRouteOverride: PelvaniaContractRoute? = null,
    coReadingRecordIdOverride: String? = null,
    privateSavedContentItemIdOverride: String? = null,
) {
    // Hidden prewarm route hosts never reserve the keyboard inset; only the
    // active surface that owns the root tab applies the IME bottom inset.
    val keepInactivePrewarmInsetsWarm = false
    // With the keep-warm flag false, any prewarm host suppresses the inset, whatever
    // isActiveSurface says.
    val suppressPrewarmInsets = prewarmRouteContent && !keepInactivePrewarmInsetsWarm
    val inlineInsetActive = isActiveSurface && !suppressPrewarmInsets &&
        (directRootTabTarget == null || directRootTabTarget == surface)
    // During root-tab switches both the outgoing and incoming surfaces stay
    // composed; only the targeted surface counts as visually active.
    val visualSurfaceActive = isActiveSurface &&
        (directRootTabTarget == null || directRootTabTarget == surface)
    // CHAT never takes the shell IME inset here; it always keeps contentBottomPadding.
    val sceneBottomInset = if (
        inlineInsetActive &&
        imeVisible &&
        surface != MobileAppShellSurface.CHAT
    ) {
        imeState.bottomInset.value
    } else {
        0.dp
    }
    // The padding is added only for a positive inset, so with a zero inset the caller's modifier
    // passes through unchanged.
    val sceneSurfaceModifier =
        if (sceneBottomInset > 0.dp) surfaceModifier.padding(bottom = sceneBottomInset) else surfaceModifier
    // While the keyboard inset applies, it replaces contentBottomPadding instead of adding to it,
    // so the regular bottom padding is dropped until the IME hides.
    val sceneContentBottomPadding = if (
        inlineInsetActive &&
        imeVisible &&
        surface != MobileAppShellSurface.CHAT
    ) {
        sceneBottomInset
    } else {
        contentBottomPadding
    }
    MobileShellSceneActivityScope(
        isActiveSurface = isActiveSurface,
        directRootTabTarget = directRootTabTarget,
        surface = surface,
        transitionActive = transitionActive,
    ) {
        // The visual-activity flag is passed as useBuiltInScaffold, so only the targeted surface
        // gets the built-in scaffold while both surfaces are composed during a tab switch.
        renderSurface(
            surface,
            sceneSurfaceModifier,
            sceneContentBottomPadding,
            visualSurfaceActive,
            lifeScreenRouteSurface,
            transitionActive,
            prewarmRouteContent,
            routeTopChromeInset,
            MobileShellProfileRouteOverrides(
                profileSettingsRouteOverride,
                profileSettingsPreviousRouteOverride,
                pelvaniaContractRouteOverride,
                coReadingRecordIdOverride,
                privateSavedContentItemIdOverride,
            ),
        )
    }
}

// Narrows the provided surface-activity flag to the scene targeted by the current root tab.
@Composable
private fun MobileShellSceneActivityScope(
    isActiveSurface: Boolean,
    directRootTabTarget: MobileAppShellSurface?,
    surface: MobileAppShellSurface,
    transitionActive: Boolean,
    content: @Composable () -> Unit,
) {
    val sceneActivationAllowed = isActiveSurface &&
        (directRootTabTarget == null || directRootTabTarget == surface)
    // The outer localMobileSurfaceActive is ANDed in, so a nested scope can only narrow activity
    // and never re-activate a scene that an enclosing scope marked inactive.
    val sceneActive = shouldRenderMobileShellRouteContent(
        isActiveSurface = LocalMobileSurfaceActive.current && sceneActivationAllowed,
        sceneTransitionActive = transitionActive,
    )
    CompositionLocalProvider(LocalMobileSurfaceActive provides sceneActive) {
        content()
    }
}


@Composable
internal fun MobileShellSceneSurface(
  surface: MobileAppShellSurface,
  imeState: MobileShellImeState,
  statusBarInset: Dp,
  contentBottomPadding: Dp,
  navigationBarInset: Dp,
  lifeScreenRouteSurface: LifeScreenRouteSurface?,
  relationshipBound: Boolean = true,
  sharedMomentsActiveTab: SharedMomentsChromeTab = SharedMomentsChromeTab.SAME_SHOT,
  sharedMomentsCaptureHostFullBleed: Boolean? = null,
  sharedMomentsCaptureActive: Boolean = false,
  homeState: HomeUiState = HomeUiState(),
  showChrome: Boolean,
  headerActions: (@Composable () -> Unit)? = null,
  headerTitleOverride: String? = null,
  onBack: () -> Unit,
  isActiveSurface: Boolean,
  directRootTabTarget: MobileAppShellSurface?,
  renderMode: MobileShellSceneRenderMode,
  tabs: List<MobileAppTabContent> = emptyList(),
  selectedTab: MobileAppTab = MobileAppTab.HOME,
  imeVisible: Boolean = false,
  windowSizeClass: ListenBondWindowSizeClass = ListenBondWindowSizeClass.COMPACT,
  profileSettingsChromeVisible: Boolean = true,
  fullscreenOverlayPresented: Boolean = false,
  transitionActive: Boolean = false,
  prewarmRouteContent: Boolean = false,
  onSelectTab: (MobileAppTab) -> Unit = {},
  onOpenMemoryAlbum: () -> Unit = {},
  onOpenPelvaniaContract: () -> Unit = {},
  onOpenLifeCapsule: () -> Unit = {},
  onOpenLifeScreen: () -> Unit = {},
  profileSettingsRouteOverride: ProfileSettingsRoute? = null,
  profileSettingsPreviousRouteOverride: ProfileSettingsRoute? = null,
  pelvaniaContractRouteOverride: PelvaniaContractRoute? = null,
  coReadingRecordIdOverride: String? = null,
  privateSavedContentItemIdOverride: String? = null,
  renderSurface: @Composable (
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
) {
  val colors: ListenBondColors = rememberListenBondColors()
  val motionProfile = rememberListenBondMotionProfile()
  // Only PROFILE_SETTINGS can have its navigation chrome switched off by
  // profileSettingsChromeVisible. Every other surface ignores that flag.
  val showBottomBarFromWindowClass = mobileShellShouldRenderBottomBar(surface, imeVisible, windowSizeClass) &&
    (surface != MobileAppShellSurface.PROFILE_SETTINGS || profileSettingsChromeVisible)
  val showNavigationRailFromWindowClass = windowSizeClass == ListenBondWindowSizeClass.MEDIUM && mobileShellShowsBottomBar(surface) &&
    (surface != MobileAppShellSurface.PROFILE_SETTINGS || profileSettingsChromeVisible)
  val showNavigationDrawerFromWindowClass = windowSizeClass == ListenBondWindowSizeClass.EXPANDED && mobileShellShowsBottomBar(surface) &&
    (surface != MobileAppShellSurface.PROFILE_SETTINGS || profileSettingsChromeVisible)
  // imeVisible is already passed into the bottom-bar check, so this line only adds the overlay
  // condition. The rail and drawer test imeVisible themselves below.
  val showBottomBar = showBottomBarFromWindowClass && !fullscreenOverlayPresented
  val showNavigationRail = showNavigationRailFromWindowClass && !imeVisible && !fullscreenOverlayPresented
  val showNavigationDrawer = showNavigationDrawerFromWindowClass && !imeVisible && !fullscreenOverlayPresented
  // The drawer is checked first. The rail and drawer need MEDIUM and EXPANDED respectively, so at
  // most one is shown. The width becomes the content's start padding, keeping content clear of the
  // side chrome.
  val navChromeWidth = when {
    showNavigationDrawer -> ListenBondNavigationDrawerWidth
    showNavigationRail -> ListenBondNavigationRailWidth
    else -> 0.dp
  }
  val bottomBarAlpha = if (showBottomBar) 1f else 0f
  // Root chrome stays visible during a scene transition, not only on the active surface.
  val showNavigationRootChrome = isActiveSurface || transitionActive
  val showBackButton = showChrome && mobileShellShowsBackButton(surface)
  val chapterHeaderTitle = mobileShellSurfaceHeaderTitle(
    surface,
    relationshipBound,
    showChrome,
    headerTitleOverride,
  )
  // This reserves room for the secondary top bar so scrolling content starts below it. It depends
  // only on showBackButton, so the space is kept even when no title is drawn.
  val backClearanceHeight = if (showBackButton) MobileShellSecondaryContentClearance else 0.dp
  // CHAT drops its bottom padding while the IME is visible.
  val scrollContentBottomPadding = if (surface == MobileAppShellSurface.CHAT && imeVisible) 0.dp else contentBottomPadding
  val fullBleedContent = mobileShellLifeSurfaceUsesFullBleed(
    surface,
    sharedMomentsActiveTab,
    sharedMomentsCaptureActive,
    sharedMomentsCaptureHostFullBleed,
    isActiveSurface,
  )
  // Only horizontal system-bar insets are applied here. Top and bottom come from statusBarInset
  // and the navigation-bar and content paddings.
  Box(
    modifier = Modifier
      .fillMaxSize()
      .windowInsetsPadding(WindowInsets.systemBars.only(WindowInsetsSides.Horizontal)),
  ) {
    if (surface == MobileAppShellSurface.HOME) {
      MobileShellHomeBackground(
        colors,
        shouldDecodeMobileShellHomeBackgroundBitmap(
          isActiveSurface = isActiveSurface,
          sceneTransitionActive = transitionActive,
        ),
      )
    } else {
      // Full-bleed surfaces always use the page background, even CHAT. Otherwise CHAT uses
      // chatChrome.
      if (fullBleedContent) {
        Box(modifier = Modifier.fillMaxSize().background(colors.backgroundPage))
      } else {
        Box(
          modifier = Modifier.fillMaxSize().background(if (surface == MobileAppShellSurface.CHAT) colors.chatChrome else colors.backgroundPage),
        )
      }
    }
    // Full-bleed surfaces draw their route content behind the navigation chrome padding.
    if (fullBleedContent && !shouldRenderMobileShellScenePreview(renderMode)) {
      // This is drawn outside the padded box with 0.dp bottom padding, so it spans under the
      // status bar and navigation chrome. statusBarInset is passed so the route can offset its own
      // content.
      MobileShellSceneRouteContent(
        surface,
        imeState,
        imeVisible,
        Modifier.fillMaxSize(),
        0.dp,
        isActiveSurface,
        directRootTabTarget,
        lifeScreenRouteSurface,
        transitionActive,
        prewarmRouteContent,
        statusBarInset,
        renderSurface = renderSurface,
        profileSettingsRouteOverride = profileSettingsRouteOverride,
        profileSettingsPreviousRouteOverride = profileSettingsPreviousRouteOverride,
        pelvaniaContractRouteOverride = pelvaniaContractRouteOverride,
        coReadingRecordIdOverride = coReadingRecordIdOverride,
        privateSavedContentItemIdOverride = privateSavedContentItemIdOverride,
      )
    }
    // Children draw in order, so the top bar and bottom chrome sit above the route content.
    Box(
      modifier = Modifier
        .fillMaxSize()
        .padding(start = navChromeWidth)
        .padding(top = statusBarInset),
    ) {
      val contentModifier = Modifier
        .fillMaxSize()
        .padding(top = backClearanceHeight, bottom = scrollContentBottomPadding)
      if (!fullBleedContent) {
        if (shouldRenderMobileShellScenePreview(renderMode)) {
          if (shouldRenderMobileShellHomePreview(surface, renderMode)) {
            HomeInactivePreviewScreen(
              homeState,
              onOpenMemoryAlbum,
              onOpenPelvaniaContract,
              onOpenLifeCapsule,
              onOpenLifeScreen,
              contentBottomPadding,
              contentModifier,
            )
          } else {
            MobileShellScenePreviewFrame(contentModifier)
          }
        } else {
          MobileShellSceneRouteContent(
            surface,
            imeState,
            imeVisible,
            contentModifier,
            scrollContentBottomPadding,
            isActiveSurface,
            directRootTabTarget,
            lifeScreenRouteSurface,
            transitionActive,
            prewarmRouteContent,
            renderSurface = renderSurface,
            profileSettingsRouteOverride = profileSettingsRouteOverride,
            profileSettingsPreviousRouteOverride = profileSettingsPreviousRouteOverride,
            pelvaniaContractRouteOverride = pelvaniaContractRouteOverride,
            coReadingRecordIdOverride = coReadingRecordIdOverride,
            privateSavedContentItemIdOverride = privateSavedContentItemIdOverride,
          )
        }
      }
      // The top bar needs a title. With a null title only the clearance space remains.
      if (showBackButton && chapterHeaderTitle != null) {
        ListenBondSecondaryTopBar(
          title = chapterHeaderTitle,
          onBack = onBack,
          actions = headerActions,
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 0.dp),
        )
      }
      // The foundation is composed even when the bar is hidden. Visibility is passed in through
      // showBottomBar and bottomBarAlpha.
      MobileShellBottomChromeFoundation(
        showBottomBar,
        imeVisible,
        bottomBarAlpha,
        navigationBarInset,
        Modifier.align(Alignment.BottomCenter),
      )
      if (showBottomBar) {
        // The hidden offset is the bar height in pixels times chromeHiddenOffsetFraction. It is
        // scaled by (1 - bottomBarAlpha). For example, a 64dp bar at density 2 with fraction 0.5
        // gives 64px.
        val slideOffsetPx = with(LocalDensity.current) { ListenBondBottomBarHeight.toPx() } * motionProfile.chromeHiddenOffsetFraction
        ListenBondBottomBar(
          tabs,
          selectedTab,
          onSelectTab,
          relationshipBound,
          Modifier
            .align(Alignment.BottomCenter)
            .padding(
              start = ListenBondBottomBarHorizontalPadding,
              end = ListenBondBottomBarHorizontalPadding,
              bottom = ListenBondBottomBarBottomPadding,
            )
            .graphicsLayer(
              alpha = bottomBarAlpha,
              translationY = slideOffsetPx * (1f - bottomBarAlpha),
            ),
          showNavigationRootChrome,
          navigationBarInset,
        )
      }
    }
    // The rail and drawer are drawn last and outside the status-bar padding, so they overlay the
    // full height at the start edge.
    if (showNavigationRail) {
      ListenBondNavigationRail(
        tabs,
        selectedTab,
        onSelectTab,
        relationshipBound,
        Modifier.align(Alignment.CenterStart),
        showNavigationRootChrome,
      )
    }
    if (showNavigationDrawer) {
      ListenBondNavigationDrawer(
        tabs,
        selectedTab,
        onSelectTab,
        relationshipBound,
        Modifier.align(Alignment.CenterStart),
        showNavigationRootChrome,
      )
    }
  }
}

/**
 * The signed-in shell: the four tabs (home, chat, pair world, my), the surface stack opened on
 * top of the selected tab's root, system back popping that stack, and the relationship retention
 * gate over everything. Each surface renders inside MobileShellSceneSurface with the shell chrome;
 * activeSurface, when given, overrides the displayed surface.
 */
@Composable
internal fun MobileAppShell(
    state: MobileAppShellState,
    currentSession: NativeAuthSessionSnapshot?,
    selfCallActive: Boolean,
    onSliderToMain: (Float) -> Unit,
    chatUnreadCount: Int,
    onWorkshopTransitionFinished: () -> Unit,
    onOpenConversation: (String) -> Unit,
    onLoadEndedRelationshipIdentity: suspend (String) -> RelationshipClosureIdentity?,
    relationshipRetentionState: RelationshipRetentionState,
    onCloseRelationshipRetention: () -> Unit,
    onEnableRelationshipRetention: (Set<RelationshipRetentionFeature>) -> Unit,
    callRefreshNonce: Long,
    onOpenProfileEditNameDecision: (String, String) -> Unit,
    onSaveProfileEditName: (String, () -> Unit) -> Unit,
    onRtcEvent: (String, String?, String?) -> Unit,
    onHistoryPlayRemoteMarker: (String, String, String) -> Unit,
    callPermissionManager: PermissionManager,
    onHistoryStopRemoteAudio: () -> Unit,
    activeSurface: MobileAppShellSurface?,
    onRetryChatGeneration: (String) -> Unit,
    onSendChatMessage: (String) -> Unit,
    onChatUiEvent: (String) -> Unit,
    snapshotRequests: Flow<MobileVisibleChatRefreshRequest>,
    refreshCoordinator: MobileChatRefreshCoordinator,
    decisionWheelAnimationRequests: Flow<DecisionWheelAnimationPointer>,
    comfortVoucherEvents: Flow<PelvaniaComfortVoucherEvent>,
    comfortVoucherResponseSurface: ComfortVoucherResponseCoordinator?,
    moodNativeCommands: Flow<String>?,
    coReadingRecorder: AndroidCoReadingAudioRecorder,
    coReadingDraftStore: FileCoReadingDraftStore,
    modifier: Modifier = Modifier,
    onSelectTab: (MobileAppTab) -> Unit = {},
    onNavigationRequestCommitted: (MobileAppNavigationRequest) -> Unit = {},
    onNavigationRequestRejected: (MobileAppNavigationRequest) -> Unit = {},
    onStartVoiceCall: (String?, () -> Unit, () -> Unit) -> Unit = { _, _, _ -> },
    onStartVideoCall: (String?, () -> Unit, () -> Unit) -> Unit = { _, _, _ -> },
    onLogoutRequested: () -> Unit = {},
    onClearPastRelationshipRecords: () -> Unit = {},
    onRelationshipMirrorChanged: (RelationshipBindingMirrorState) -> Unit = MobileAppShellMirrorStateHandler2,
    onStartTogetherCoReading: (String, NativeCoReadingSession) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val onRelationshipMirrorChangedState = rememberUpdatedState(onRelationshipMirrorChanged)
    val onLogoutRequestedState = rememberUpdatedState(onLogoutRequested)
    val logoutRelay = remember { LogoutRelay(onLogoutRequestedState) }
    val onClearPastRelationshipRecordsState = rememberUpdatedState(onClearPastRelationshipRecords)
    val clearPastRelationshipRecords = remember { ClearPastRelationshipRecordsAction(onClearPastRelationshipRecordsState) }
    val onStartTogetherCoReadingState = rememberUpdatedState(onStartTogetherCoReading)
    val startTogetherCoReading = remember { StartTogetherCoReadingRelay(onStartTogetherCoReadingState) }
    val storeOwner = checkNotNull(LocalViewModelStoreOwner.current) { "MobileAppShell needs a ViewModelStoreOwner." }
    val store = remember(storeOwner) { MobileShellViewModelStore(storeOwner) }
    val accountKey = state.sessionAccountId.orEmpty()
    val homeViewModel by rememberMobileShellViewModelLazy(store, "home:$accountKey", HomeViewModel::class.java) {
        HomeViewModel.factory(context.applicationContext)
    }
    val countdownViewModelOwner = rememberMobileShellViewModelLazy(store, "countdown:$accountKey", CountdownViewModel::class.java) {
        CountdownViewModel.factory(RoomCountdownRepository.fromContext(context.applicationContext, state.sessionAccountId))
    }
    val chatViewModelOwner = rememberMobileShellViewModelLazy(store, "chat:$accountKey", ChatViewModel::class.java) {
        ChatViewModel.factory(context.applicationContext, currentSession)
    }
    val coReadingViewModelOwner = rememberMobileShellViewModelLazy(store, "co-reading:$accountKey", CoReadingViewModel::class.java) {
        CoReadingViewModel.factory(
            CoReadingRepository.fromContext(context.applicationContext, currentSession),
            coReadingRecorder,
            coReadingDraftStore,
        )
    }
    val aiChatViewModelOwner = rememberMobileShellViewModelLazy(store, "ai-chat:$accountKey", AiChatViewModel::class.java) {
        AiChatViewModel.factory(context.applicationContext)
    }
    // Each chat view model's session work is cancelled once the session it was keyed on is gone.
    val currentSessionState = rememberUpdatedState(currentSession)
    val unboundSessionGenerationState = rememberUpdatedState(unboundNativeSessionGenerationKey(currentSession))
    val pairChatSessionKey = sessionScopedViewModelKey("pair-chat", currentSession, unboundSessionGenerationState.value)
    DisposableEffect(pairChatSessionKey) {
        PairChatSessionDisposable(currentSessionState, unboundSessionGenerationState, pairChatSessionKey, chatViewModelOwner)
    }
    val aiChatSessionKey = sessionScopedViewModelKey("ai-chat", currentSession, unboundSessionGenerationState.value)
    DisposableEffect(aiChatSessionKey) {
        AiChatSessionDisposable(currentSessionState, unboundSessionGenerationState, aiChatSessionKey, aiChatViewModelOwner)
    }
    val coReadingSessionKey = sessionScopedViewModelKey("co-reading", currentSession, unboundSessionGenerationState.value)
    DisposableEffect(coReadingSessionKey) {
        CoReadingSessionDisposable(currentSessionState, unboundSessionGenerationState, coReadingSessionKey, coReadingViewModelOwner)
    }
    val companionProbeViewModelOwner =
        rememberMobileShellViewModelLazy(store, "companion-probe:$accountKey", CompanionProbeViewModel::class.java) {
            CompanionProbeViewModel.factory(context.applicationContext)
        }
    val profileSettingsViewModel by rememberMobileShellViewModelLazy(
        store, "profile-settings:$accountKey", ProfileSettingsViewModel::class.java,
    ) { ProfileSettingsViewModel.factory(context.applicationContext) }
    val deviceBindingViewModel by rememberMobileShellViewModelLazy(
        store, "device-binding:$accountKey", DeviceBindingViewModel::class.java,
    ) { DeviceBindingViewModel.factory(context.applicationContext) }
    val relationshipBindingViewModelOwner = rememberMobileShellViewModelLazy(
        store, "relationship-binding:$accountKey", RelationshipBindingViewModel::class.java,
    ) {
        RelationshipBindingViewModel.factory(
            context.applicationContext,
            onMirrorStateChanged = RelationshipMirrorChangedHandler(onRelationshipMirrorChangedState),
            onEndedRelationshipBoundaryResolved = onLoadEndedRelationshipIdentity,
        )
    }
    val pairChatCommandPort = remember(chatViewModelOwner) {
        ChatViewModelPairChatRouteCommandPort(chatViewModel(chatViewModelOwner))
    }
    val imeState = rememberMobileShellImeState()
    val motionProfile = rememberListenBondMotionProfile()
    val density = LocalDensity.current
    val statusBarInset = WindowInsets.statusBars.asPaddingValues(density).calculateTopPadding()
    val navigationBarInset = WindowInsets.navigationBars.asPaddingValues(density).calculateBottomPadding()

    // The shell's navigation state, handed to its navigation helpers; a new account starts over.
    val selectedTabState = remember(accountKey) { mutableStateOf(state.selectedTab) }
    LaunchedEffect(state.selectedTab) { selectedTabState.value = state.selectedTab }
    val surfaceHistoryState = remember(accountKey) { mutableStateOf(emptyList<MobileAppShellSurface>()) }
    val tabSurfaceHistoriesState = remember(accountKey) { mutableStateOf(emptyMap<MobileAppTab, List<MobileAppShellSurface>>()) }
    val chatConversationModeState = remember(accountKey) { mutableStateOf(ChatConversationMode.PAIR) }
    val profileRouteHistoryState = remember(accountKey) { ProfileSettingsRouteHistoryInitializer() }
    val pelvaniaContractRouteHistoryState = remember(accountKey) { PelvaniaContractRouteHistoryInitializer() }
    val contractRouteRequestState = remember(accountKey) { mutableStateOf(PelvaniaContractRouteRequest()) }
    val coReadingRecordRouteHistoryState = remember(accountKey) { mutableStateOf(listOf<String?>(null)) }
    val chatFavoritesRouteHistoryState = remember(accountKey) { mutableStateOf(listOf<String?>(null)) }
    val privateMemoryRouteHistoryState = remember(accountKey) { PrivateMemoryRouteHistoryInitializer() }
    val coReadingRecordIdState = remember(accountKey) { mutableStateOf<String?>(null) }
    val chatFavoriteItemIdState = remember(accountKey) { mutableStateOf<String?>(null) }
    val privateMemoryItemIdState = remember(accountKey) { mutableStateOf<String?>(null) }
    val countdownDetailIdState = remember(accountKey) { mutableStateOf<Long?>(null) }
    val lifeScreenRouteSurfaceState = remember(accountKey) { mutableStateOf(LifeScreenRouteSurface.LIFE_SCREEN) }
    val sharedMomentsChromeTabState = remember(accountKey) { mutableStateOf(SharedMomentsChromeTab.SAME_SHOT) }
    val sharedMomentsTimeFlowState = remember(accountKey) { mutableStateOf(SharedMomentsChromeTab.SAME_SHOT) }
    val sharedMomentsEntryCountState = remember(accountKey) { mutableIntStateOf(0) }
    val sharedMomentsCaptureActiveState = remember(accountKey) { mutableStateOf(false) }
    val sharedMomentsCaptureGenerationState = remember(accountKey) { mutableStateOf<Long?>(null) }
    val sharedMomentsCaptureFullBleedState = remember(accountKey) { mutableStateOf(false) }
    val sharedMomentsInitialEntryState = remember(accountKey) { mutableStateOf(false) }
    val directRootTabTargetState = remember(accountKey) { mutableStateOf<MobileAppShellSurface?>(null) }
    val navigationTransactionState = remember(accountKey) { mutableStateOf<MobileShellNavigationTransaction?>(null) }
    val swipeBackTransitionState = remember(accountKey) { mutableStateOf<SwipeBackSceneTransition?>(null) }
    val transitionReasonState = remember(accountKey) { mutableStateOf(MobileShellTransitionReason.FORWARD) }
    val physicalSnapshotState = remember(accountKey) { mutableStateOf<MobileShellPhysicalNavigationSnapshot?>(null) }
    val queuedInputState = remember(accountKey) { mutableStateOf<MobileShellQueuedInput?>(null) }
    val physicalTransactionIdState = remember(accountKey) { mutableLongStateOf(0L) }
    val requestedTransactionIdState = remember(accountKey) { mutableLongStateOf(0L) }
    val navigationGenerationState = remember(accountKey) { mutableIntStateOf(0) }
    val sceneCompletionCallbacksState = remember(accountKey) { mutableStateOf<List<() -> Unit>>(emptyList()) }
    val navigationLockedState = remember(accountKey) { mutableStateOf(false) }
    val profileRouteTransitionState = remember(accountKey) { mutableStateOf<MobileShellProfileRouteTransition?>(null) }
    val contractRouteTransitionState = remember(accountKey) { mutableStateOf<MobileShellPelvaniaContractRouteTransition?>(null) }
    val coReadingRouteTransitionState = remember(accountKey) { mutableStateOf<MobileShellCoReadingRecordRouteTransition?>(null) }
    val privateSavedRouteTransitionState =
        remember(accountKey) { mutableStateOf<MobileShellPrivateSavedContentRouteTransition?>(null) }
    val pendingDiaryIdState = remember(accountKey) { mutableStateOf<String?>(null) }
    val pendingDiaryAnchorState = remember(accountKey) { mutableStateOf<String?>(null) }
    val pendingDiaryFocusState = remember(accountKey) { mutableStateOf<String?>(null) }
    val diaryBackCountState = remember(accountKey) { mutableIntStateOf(0) }
    val handbookPageState = remember(accountKey) { mutableStateOf<RelationshipHandbookPageKey?>(null) }
    val petDiaryMoodState = remember(accountKey) { mutableStateOf<String?>(null) }
    val relationshipRingTargetDateState = remember(accountKey) { mutableStateOf<String?>(null) }
    val relationshipRingLevelState = remember(accountKey) { mutableStateOf<String?>(null) }
    val relationshipRingSegmentIdState = remember(accountKey) { mutableStateOf<String?>(null) }
    val backDispatcher = remember(accountKey) { MobileShellBackDispatcher() }
    val scopeKey = MobileRelationshipScopeKey(state.sessionAccountId, relationshipRetentionState.relationshipSpaceId.orEmpty())
    val terminalRetentionVisible = relationshipRetentionState.requiresSelection

    val selectedTab = selectedTabState.value
    val baseSurface = rootSurfaceForTab(selectedTab)
    val displaySurface = activeSurface ?: resolveMobileShellDisplaySurface(baseSurface, surfaceHistoryState.value)
    val onTabSelected = rememberUpdatedState<(MobileAppTab) -> Unit> { tab ->
        selectedTabState.value = tab
        onSelectTab(tab)
    }
    val onChatTabOpened = rememberUpdatedState {
        pairChatCommandPort.closeToolPanels()
        if (state.relationshipBound && pairChatCommandPort.state.value.threadId.isBlank()) pairChatCommandPort.restoreLastThread()
    }
    val homeUiState by homeViewModel.state.collectAsState()
    val tabs = mobileAppShellContent(state.relationshipBound).map { content ->
        if (content.tab == MobileAppTab.CHAT) content.copy(badgeCount = chatUnreadCount) else content
    }

    fun selectShellTab(tab: MobileAppTab): Boolean = selectTab(
        currentTab = selectedTab,
        baseSurface = baseSurface,
        openFreshIfStopped = state.relationshipBound,
        currentSurface = displaySurface,
        profile = motionProfile,
        surface = directRootTabTargetState,
        onTabSelected = onTabSelected,
        onChatTabOpened = onChatTabOpened,
        retention = relationshipRetentionState,
        navigationLocked = navigationLockedState,
        physicalSystemBackNavigationActive = terminalRetentionVisible,
        currentTransitionReason = transitionReasonState,
        navigationTransactionId = physicalTransactionIdState,
        physicalNavigationSnapshot = physicalSnapshotState,
        currentNavigationTransaction = navigationTransactionState,
        sceneTransition = swipeBackTransitionState,
        queuedInput = queuedInputState,
        profileRoutes = profileRouteHistoryState,
        profileRouteTransition = profileRouteTransitionState,
        sceneCompletionCallbacks = sceneCompletionCallbacksState,
        tabHistories = tabSurfaceHistoriesState,
        surfaceHistory = surfaceHistoryState,
        chatMode = chatConversationModeState,
        requestedNavigationTransactionId = requestedTransactionIdState,
        navigationGeneration = navigationGenerationState,
        targetTab = tab,
    )

    fun openSurface(target: MobileAppShellSurface, probeSpaceId: String? = null): Boolean = openModuleSurface(
        currentSurface = displaySurface,
        relationshipSpaceReady = state.relationshipBound,
        retentionState = relationshipRetentionState,
        navigationBlocked = navigationLockedState,
        shellLocked = terminalRetentionVisible,
        transitionReason = transitionReasonState,
        transitionSeq = physicalTransactionIdState,
        physicalNavSnapshot = physicalSnapshotState,
        navigationTransaction = navigationTransactionState,
        sceneTransition = swipeBackTransitionState,
        queuedShellInput = queuedInputState,
        contractRouteRequest = contractRouteRequestState,
        contractRoutes = pelvaniaContractRouteHistoryState,
        scopeTag = accountKey,
        scopeKey = scopeKey,
        currentTab = selectedTab,
        surfaceStack = surfaceHistoryState,
        surfaceStacksByTab = tabSurfaceHistoriesState,
        chatMode = chatConversationModeState,
        profileRoutes = profileRouteHistoryState,
        coReadingRecordsFilter = coReadingRecordRouteHistoryState,
        chatFavoritesFilter = chatFavoritesRouteHistoryState,
        privateMemoryFilter = privateMemoryRouteHistoryState,
        stackSurface = baseSurface,
        stackParent = displaySurface,
        motionProfile = motionProfile,
        activeSurface = directRootTabTargetState,
        tabSelector = onTabSelected,
        sceneSettledActions = sceneCompletionCallbacksState,
        navigationSeq = requestedTransactionIdState,
        navigationDepth = navigationGenerationState,
        contractRouteTransition = contractRouteTransitionState,
        pairChatCommandPort = pairChatCommandPort,
        companionProbeId = probeSpaceId,
        companionProbeViewModelDelegate = companionProbeViewModelOwner,
        coReadingRecordsSelection = coReadingRecordIdState,
        chatFavoritesSelection = chatFavoriteItemIdState,
        privateMemorySelection = privateMemoryItemIdState,
        coReadingViewModelDelegate = coReadingViewModelOwner,
        targetSurface = target,
    )

    fun openSharedMoments(lifeScreen: Boolean): Boolean = if (lifeScreen) {
        openLifeScreen(
            false, relationshipRetentionState, navigationLockedState, terminalRetentionVisible,
            transitionReasonState, physicalTransactionIdState, physicalSnapshotState, navigationTransactionState,
            swipeBackTransitionState, queuedInputState, lifeScreenRouteSurfaceState, sharedMomentsChromeTabState,
            sharedMomentsTimeFlowState, sharedMomentsEntryCountState, sharedMomentsInitialEntryState, baseSurface,
            displaySurface, selectedTab, motionProfile, directRootTabTargetState, onTabSelected,
            sceneCompletionCallbacksState, surfaceHistoryState, tabSurfaceHistoriesState, requestedTransactionIdState,
            navigationGenerationState,
        )
    } else {
        openLifeCapsule(
            false, relationshipRetentionState, navigationLockedState, terminalRetentionVisible,
            transitionReasonState, physicalTransactionIdState, physicalSnapshotState, navigationTransactionState,
            swipeBackTransitionState, queuedInputState, sharedMomentsChromeTabState, sharedMomentsTimeFlowState,
            sharedMomentsEntryCountState, sharedMomentsInitialEntryState, baseSurface, displaySurface, selectedTab,
            motionProfile, directRootTabTargetState, onTabSelected, sceneCompletionCallbacksState, surfaceHistoryState,
            tabSurfaceHistoriesState, requestedTransactionIdState, navigationGenerationState,
        )
    }

    fun openCountdown(eventId: Long, fromList: Boolean = false): Boolean = openCountdownDetail(
        relationshipRetentionState, navigationLockedState, terminalRetentionVisible, transitionReasonState,
        physicalTransactionIdState, physicalSnapshotState, navigationTransactionState, swipeBackTransitionState,
        queuedInputState, countdownDetailIdState, baseSurface, displaySurface, selectedTab, motionProfile,
        directRootTabTargetState, onTabSelected, sceneCompletionCallbacksState, surfaceHistoryState,
        tabSurfaceHistoriesState, requestedTransactionIdState, navigationGenerationState, eventId,
        listOfNotNull(MobileAppShellSurface.MEMORY_ALBUM, MobileAppShellSurface.COUNTDOWN_LIST.takeIf { fromList }, MobileAppShellSurface.COUNTDOWN_DETAIL),
    )

    fun openTarget(target: MobileAppNavigationTarget): Boolean = openNavigationTarget(
        state.relationshipBound, state.relationshipBound, relationshipRetentionState, navigationLockedState,
        terminalRetentionVisible, transitionReasonState, physicalTransactionIdState, physicalSnapshotState,
        navigationTransactionState, swipeBackTransitionState, queuedInputState, displaySurface,
        state.relationshipBound, contractRouteRequestState, pelvaniaContractRouteHistoryState, accountKey, scopeKey,
        selectedTab, surfaceHistoryState, tabSurfaceHistoriesState, chatConversationModeState,
        profileRouteHistoryState, coReadingRecordRouteHistoryState, chatFavoritesRouteHistoryState,
        privateMemoryRouteHistoryState, baseSurface, displaySurface, motionProfile, directRootTabTargetState,
        onTabSelected, sceneCompletionCallbacksState, requestedTransactionIdState, navigationGenerationState,
        contractRouteTransitionState, pairChatCommandPort, null, companionProbeViewModelOwner,
        coReadingRecordIdState, chatFavoriteItemIdState, privateMemoryItemIdState, coReadingViewModelOwner,
        onChatTabOpened, profileRouteTransitionState, false, sharedMomentsChromeTabState,
        sharedMomentsTimeFlowState, sharedMomentsEntryCountState, sharedMomentsInitialEntryState,
        lifeScreenRouteSurfaceState, handbookPageState, pendingDiaryIdState, pendingDiaryAnchorState,
        diaryBackCountState, petDiaryMoodState, relationshipRingTargetDateState, relationshipRingLevelState,
        relationshipRingSegmentIdState, target,
    )

    fun navigateProfile(route: ProfileSettingsRoute?, replaceCurrent: Boolean): Boolean {
        return if (route == null) {
            navigateProfileBack(
                profileRouteHistoryState, motionProfile, directRootTabTargetState, relationshipRetentionState,
                navigationLockedState, terminalRetentionVisible, transitionReasonState, physicalTransactionIdState,
                physicalSnapshotState, navigationTransactionState, swipeBackTransitionState, queuedInputState,
                requestedTransactionIdState, accountKey, scopeKey, selectedTab, surfaceHistoryState,
                tabSurfaceHistoriesState, chatConversationModeState, pelvaniaContractRouteHistoryState,
                chatFavoritesRouteHistoryState, privateMemoryRouteHistoryState, coReadingRecordRouteHistoryState,
                profileRouteTransitionState, navigationGenerationState, replaceCurrent,
            )
        } else {
            navigateProfileRoute(
                profileRouteHistoryState, motionProfile, directRootTabTargetState, relationshipRetentionState,
                navigationLockedState, terminalRetentionVisible, transitionReasonState, physicalTransactionIdState,
                physicalSnapshotState, navigationTransactionState, swipeBackTransitionState, queuedInputState,
                requestedTransactionIdState, accountKey, scopeKey, selectedTab, surfaceHistoryState,
                tabSurfaceHistoriesState, chatConversationModeState, pelvaniaContractRouteHistoryState,
                chatFavoritesRouteHistoryState, privateMemoryRouteHistoryState, coReadingRecordRouteHistoryState,
                profileRouteTransitionState, navigationGenerationState, route, replaceCurrent,
            )
        }
    }

    fun requestShellBack(reason: MobileShellTransitionReason): Boolean = requestBack(
        dispatcher = backDispatcher,
        pendingBackTransactionId = physicalTransactionIdState,
        activeBackTransactionId = requestedTransactionIdState,
        overlayVisible = false,
        modalOpen = false,
        currentSurface = displaySurface,
        pendingDiaryId = pendingDiaryIdState,
        backCounter = diaryBackCountState,
        pendingDiaryAnchor = pendingDiaryAnchorState,
        pendingDiaryFocus = pendingDiaryFocusState,
        previousSurface = baseSurface,
        currentTab = selectedTab,
        fallbackSurface = displaySurface,
        motionProfile = motionProfile,
        onTabSelected = onTabSelected,
        navigationTransaction = navigationTransactionState,
        sceneTransition = swipeBackTransitionState,
        transitionReason = transitionReasonState,
        pendingSceneFollowUps = sceneCompletionCallbacksState,
        profileSettingsRoutes = profileRouteHistoryState,
        pelvaniaContractRoutes = pelvaniaContractRouteHistoryState,
        pendingReaderIds = coReadingRecordRouteHistoryState,
        savedContentIds = chatFavoritesRouteHistoryState,
        recordIds = privateMemoryRouteHistoryState,
        surfaceStack = surfaceHistoryState,
        pendingKey = accountKey,
        relationshipScopeKey = scopeKey,
        physicalNavigationSnapshot = physicalSnapshotState,
        surfaceHistoryByTab = tabSurfaceHistoriesState,
        conversationMode = chatConversationModeState,
        pendingSurface = directRootTabTargetState,
        retentionState = relationshipRetentionState,
        isRouteInTransition = navigationLockedState,
        queuedInput = queuedInputState,
        profileRouteTransition = profileRouteTransitionState,
        tabRevision = navigationGenerationState,
        pelvaniaContractRouteTransition = contractRouteTransitionState,
        coReadingRecordRouteTransition = coReadingRouteTransitionState,
        privateSavedContentRouteTransition = privateSavedRouteTransitionState,
        routeLocked = state.relationshipBound,
        onSceneFinished = onChatTabOpened,
        reason = reason,
    )
    // The shell's handlers as latest-value states: its callback pieces read them on each call.
    val latestRequestBack = rememberUpdatedState<(MobileShellTransitionReason) -> Boolean> { requestShellBack(it) }
    val latestSelectTab = rememberUpdatedState<(MobileAppTab, ChatConversationMode?) -> Boolean> { tab, mode ->
        mode?.let { chatConversationModeState.value = it }
        selectShellTab(tab) || selectedTabState.value == tab
    }
    val latestOpenMemoryAlbum = rememberUpdatedState { openSurface(MobileAppShellSurface.MEMORY_ALBUM) }
    val latestOpenHomePelvaniaContract = rememberUpdatedState { openSurface(MobileAppShellSurface.PELVANIA_CONTRACT) }
    val latestOpenLifeCapsule = rememberUpdatedState { openSharedMoments(lifeScreen = false) }
    val latestOpenLifeScreen = rememberUpdatedState { openSharedMoments(lifeScreen = true) }
    val latestOpenCountdownList = rememberUpdatedState { openSurface(MobileAppShellSurface.COUNTDOWN_LIST) }
    val latestOpenCreateCountdown = rememberUpdatedState { openSurface(MobileAppShellSurface.CREATE_COUNTDOWN) }
    val latestOpenCountdownDetailFromAlbum = rememberUpdatedState { eventId: Long -> openCountdown(eventId) }
    val latestOpenCountdownDetailFromList = rememberUpdatedState { eventId: Long -> openCountdown(eventId, fromList = true) }
    val latestOpenMemoryAlbumEntry = rememberUpdatedState<(MemoryAlbumEntranceKey) -> Unit> { key ->
        openMemoryAlbumEntry(
            state.relationshipBound, state.relationshipBound, state.relationshipBound, relationshipRetentionState,
            navigationLockedState, terminalRetentionVisible, transitionReasonState, physicalTransactionIdState,
            physicalSnapshotState, navigationTransactionState, swipeBackTransitionState, queuedInputState, false,
            displaySurface, pendingDiaryIdState, pendingDiaryAnchorState, diaryBackCountState, petDiaryMoodState,
            baseSurface, displaySurface, selectedTab, motionProfile, directRootTabTargetState, onTabSelected,
            sceneCompletionCallbacksState, surfaceHistoryState, tabSurfaceHistoriesState, requestedTransactionIdState,
            navigationGenerationState, coReadingRecordIdState, chatFavoriteItemIdState, chatFavoritesRouteHistoryState,
            privateMemoryItemIdState, privateMemoryRouteHistoryState, contractRouteRequestState,
            relationshipRingSegmentIdState, relationshipRingTargetDateState, relationshipRingLevelState, pairChatCommandPort,
            coReadingViewModelOwner, pelvaniaContractRouteHistoryState, accountKey, scopeKey, chatConversationModeState,
            profileRouteHistoryState, coReadingRecordRouteHistoryState, contractRouteTransitionState, null,
            companionProbeViewModelOwner, key,
        )
    }
    val latestOpenCompanionProbe = rememberUpdatedState<(String?, Boolean, Boolean) -> Boolean> { threadId, reply, reflection ->
        val spaceId = relationshipBindingViewModel(relationshipBindingViewModelOwner).state.value.activeSpaceId
        openSurface(MobileAppShellSurface.COMPANION_PROBE, spaceId).also { if (it) companionProbeViewModel(companionProbeViewModelOwner).stageRouteRequest(CompanionProbeRouteRequest(spaceId, threadId, reply, reflection)) }
    }
    val latestOpenCoReadingRecord = rememberUpdatedState<(String) -> Unit> { recordId ->
        openTarget(MobileAppNavigationTarget.CoReadingRecords(recordId))
    }
    val latestNavigateProfileRoute = rememberUpdatedState { route: ProfileSettingsRoute, replaceCurrent: Boolean ->
        navigateProfile(route, replaceCurrent)
    }
    val latestNavigatePelvaniaContractRoute = rememberUpdatedState { route: PelvaniaContractRoute ->
        navigatePelvaniaContractRoute(
            pelvaniaContractRouteHistoryState, motionProfile, directRootTabTargetState, relationshipRetentionState,
            navigationLockedState, terminalRetentionVisible, transitionReasonState, physicalTransactionIdState,
            physicalSnapshotState, navigationTransactionState, swipeBackTransitionState, queuedInputState,
            requestedTransactionIdState, accountKey, scopeKey, selectedTab, surfaceHistoryState,
            tabSurfaceHistoriesState, chatConversationModeState, profileRouteHistoryState,
            coReadingRecordRouteHistoryState, chatFavoritesRouteHistoryState, privateMemoryRouteHistoryState,
            contractRouteTransitionState, navigationGenerationState, route,
        )
    }
    val latestNavigateCoReadingRecord = rememberUpdatedState { recordId: String ->
        navigateCoReadingRecord(
            coReadingRecordRouteHistoryState, motionProfile, directRootTabTargetState,
            relationshipRetentionState, navigationLockedState, terminalRetentionVisible,
            transitionReasonState, physicalTransactionIdState, physicalSnapshotState,
            navigationTransactionState, swipeBackTransitionState, queuedInputState,
            requestedTransactionIdState, accountKey, scopeKey, selectedTab, surfaceHistoryState,
            tabSurfaceHistoriesState, chatConversationModeState, profileRouteHistoryState,
            pelvaniaContractRouteHistoryState, chatFavoritesRouteHistoryState,
            privateMemoryRouteHistoryState, coReadingRouteTransitionState,
            navigationGenerationState, recordId,
        )
    }
    val latestNavigatePrivateSavedContent = rememberUpdatedState { savedKind: PrivateSavedContentKind, itemId: String ->
        navigatePrivateSavedContent(
            chatFavoritesRouteHistoryState, privateMemoryRouteHistoryState, motionProfile,
            directRootTabTargetState, relationshipRetentionState, navigationLockedState,
            terminalRetentionVisible, transitionReasonState, physicalTransactionIdState,
            physicalSnapshotState, navigationTransactionState, swipeBackTransitionState,
            queuedInputState, requestedTransactionIdState, accountKey, scopeKey, selectedTab,
            surfaceHistoryState, tabSurfaceHistoriesState, chatConversationModeState,
            profileRouteHistoryState, pelvaniaContractRouteHistoryState,
            coReadingRecordRouteHistoryState, privateSavedRouteTransitionState,
            navigationGenerationState, savedKind, itemId,
        )
    }
    val onStartVoiceCallState = rememberUpdatedState(onStartVoiceCall)
    val onStartVideoCallState = rememberUpdatedState(onStartVideoCall)
    BackHandler(
        enabled = mobileShellShouldHandleSystemBack(
            baseSurface = baseSurface,
            surfaceHistory = surfaceHistoryState.value,
            pendingSceneTransition = swipeBackTransitionState.value != null,
        ),
        onBack = BackButtonRequestHandler(latestRequestBack),
    )

    // Requested navigation (push notifications, links) is opened one request at a time; the
    // request is then reported as committed or rejected, and the caller drops it from the queue.
    LaunchedEffect(state.pendingNavigationRequests) {
        val request = state.pendingNavigationRequests.firstOrNull() ?: return@LaunchedEffect
        if (openTarget(request.target)) onNavigationRequestCommitted(request) else onNavigationRequestRejected(request)
    }
    // Refresh requests for the visible chat and decision wheel animations reach the pair chat.
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    LaunchedEffect(snapshotRequests, refreshCoordinator, pairChatCommandPort) {
        snapshotRequests.collect(VisibleChatRefreshCollector(refreshCoordinator, lifecycleOwner, pairChatCommandPort))
    }
    LaunchedEffect(decisionWheelAnimationRequests, chatViewModelOwner) {
        decisionWheelAnimationRequests.collect(DecisionWheelAnimationCollector(chatViewModelOwner))
    }
    // The relationship binding is polled while bound or while an invitation may still change.
    val relationshipBinding by relationshipBindingViewModel(relationshipBindingViewModelOwner).state.collectAsState()
    MobileRelationshipRefreshEffect(
        lifecycleOwner = lifecycleOwner,
        sessionAccountId = state.sessionAccountId,
        relationshipBound = state.relationshipBound,
        enabled = shouldEnableMobileRelationshipRefresh(
            relationshipBinding.relationshipBound, relationshipBinding.generatedCode?.invitationId,
            relationshipBinding.generatedPreview?.invitationStatus, relationshipBinding.preview?.invitationStatus,
        ),
    ) { relationshipBindingViewModel(relationshipBindingViewModelOwner).refreshTrackedPendingInvitationSilently() }
    // Retries asked for through the shell's view model resend the pair chat's message of that id.
    val shellViewModel: MobileAppShellViewModel = viewModel()
    LaunchedEffect(shellViewModel, chatViewModelOwner) {
        shellViewModel.chatGenerationRetries.collect { messageId ->
            pairChatCommandPort.state.value.items.firstOrNull { it.messageId == messageId }
                ?.let { chatViewModel(chatViewModelOwner).retryFailedMessage(it) }
        }
    }

    // A started scene transition is committed once its duration has passed, through the same
    // commit step that hands it to the navigation that owns it.
    val pendingTransition = swipeBackTransitionState.value
    LaunchedEffect(pendingTransition) {
        val transition = pendingTransition ?: return@LaunchedEffect
        delay(transition.durationMs)
        commitSceneTransition(
            transactionIdState = physicalTransactionIdState,
            shellNavigationTransactionState = navigationTransactionState,
            tab = selectedTabState.value,
            onTabChange = onTabSelected,
            shellHistoryState = surfaceHistoryState,
            shellTabHistoriesState = tabSurfaceHistoriesState,
            chatConversationModeState = chatConversationModeState,
            profileRouteHistoryState = profileRouteHistoryState,
            pelvaniaContractRouteHistoryState = pelvaniaContractRouteHistoryState,
            swipeBackTransitionState = swipeBackTransitionState,
            pendingInputActionsState = sceneCompletionCallbacksState,
            profileRouteNavigationTransactionState = profileRouteTransitionState,
            pelvaniaContractRouteNavigationTransactionState = contractRouteTransitionState,
            coReadingRecordRouteNavigationTransactionState = coReadingRouteTransitionState,
            coReadingRecordRouteHistoryState = coReadingRecordRouteHistoryState,
            privateSavedContentRouteNavigationTransactionState = privateSavedRouteTransitionState,
            favoritesRouteHistoryState = chatFavoritesRouteHistoryState,
            notesRouteHistoryState = privateMemoryRouteHistoryState,
            transition = transition,
        )
    }
    // A tap queued while a scene transition ran is replayed once no transition is running.
    val queuedInput = queuedInputState.value
    LaunchedEffect(queuedInput, pendingTransition) {
        if (queuedInput == null || pendingTransition != null) return@LaunchedEffect
        queuedInputState.value = null
        when (queuedInput) {
            is MobileShellQueuedInput.Tab -> latestSelectTab.value(queuedInput.tab, queuedInput.chatMode)
            is MobileShellQueuedInput.NavigationTarget -> openTarget(queuedInput.target)
            is MobileShellQueuedInput.ModuleSurface -> openSurface(queuedInput.surface)
            is MobileShellQueuedInput.MemoryAlbumRoot -> openSurface(MobileAppShellSurface.MEMORY_ALBUM)
            is MobileShellQueuedInput.MemoryAlbumEntry -> latestOpenMemoryAlbumEntry.value(queuedInput.key)
            is MobileShellQueuedInput.SharedMoments -> openSharedMoments(lifeScreen = queuedInput.instant)
            is MobileShellQueuedInput.CountdownDetail ->
                openCountdown(queuedInput.eventId, MobileAppShellSurface.COUNTDOWN_LIST in queuedInput.historyPath)
            is MobileShellQueuedInput.ProfileRouteNavigation -> queuedInput.targetHistory.lastOrNull()?.let { navigateProfile(it, false) }
            is MobileShellQueuedInput.PelvaniaContractRouteNavigation ->
                queuedInput.targetHistory.lastOrNull()?.let(latestNavigatePelvaniaContractRoute.value)
            is MobileShellQueuedInput.CoReadingRecordRouteNavigation ->
                queuedInput.targetHistory.lastOrNull()?.let(latestNavigateCoReadingRecord.value)
            is MobileShellQueuedInput.PrivateSavedContentRouteNavigation ->
                queuedInput.targetHistory.lastOrNull()?.let { latestNavigatePrivateSavedContent.value(queuedInput.kind, it) }
            is MobileShellQueuedInput.OverrideSurface -> openSurface(queuedInput.surface)
            // The remaining inputs come from openers that carry their own request state.
            else -> Unit
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        // The scene sits in the swipe-back container over the surface it goes back to; an edge swipe
        // reveals that surface's frame and, released past the threshold, goes back as a back swipe.
        val previousSurface = surfaceHistoryState.value.takeIf { activeSurface == null && it.isNotEmpty() }
            ?.let { resolveMobileShellDisplaySurface(baseSurface, it.dropLast(1)) }
        SwipeBackComposeHost(
            sceneKey = displaySurface,
            previousSceneKey = previousSurface,
            previousContent = { MobileShellScenePreviewFrame(Modifier.fillMaxSize()) },
            onBack = MobileAppShellBackSwipe(latestRequestBack),
            modifier = Modifier.fillMaxSize(),
            progressBridge = backDispatcher.shellProgressBridge,
            onPhysicalBackTransactionStarted = { nextMobileNavigationTransactionId().also { physicalTransactionIdState.longValue = it } },
            onPhysicalSceneRecovery = { id -> if (physicalTransactionIdState.longValue == id) physicalTransactionIdState.longValue = 0L },
        ) {
        MobileShellSceneSurface(
            surface = displaySurface,
            imeState = imeState,
            statusBarInset = statusBarInset,
            contentBottomPadding = ListenBondBottomBarHeight + navigationBarInset,
            navigationBarInset = navigationBarInset,
            lifeScreenRouteSurface = lifeScreenRouteSurfaceForShellDisplaySurface(displaySurface)
                ?: lifeScreenRouteSurfaceState.value,
            relationshipBound = state.relationshipBound,
            sharedMomentsActiveTab = sharedMomentsChromeTabState.value,
            sharedMomentsCaptureHostFullBleed = sharedMomentsCaptureFullBleedState.value,
            sharedMomentsCaptureActive = sharedMomentsCaptureActiveState.value,
            homeState = homeUiState,
            showChrome = true,
            onBack = MobileAppShellRenderSurface72(latestRequestBack),
            isActiveSurface = true,
            directRootTabTarget = directRootTabTargetState.value,
            renderMode = MobileShellSceneRenderMode.FULL,
            tabs = tabs,
            selectedTab = displaySurface.shellTabForScene(selectedTab),
            imeVisible = imeState.visible.value,
            transitionActive = pendingTransition != null,
            onSelectTab = ShellSelectTabAction(latestSelectTab),
            onOpenMemoryAlbum = ShellOpenMemoryAlbumAction(latestOpenMemoryAlbum),
            onOpenPelvaniaContract = ShellOpenHomePelvaniaContractAction(latestOpenHomePelvaniaContract),
            onOpenLifeCapsule = MobileAppShellRenderSurface8(latestOpenLifeCapsule),
            onOpenLifeScreen = MobileAppShellRenderSurface71(latestOpenLifeScreen),
            renderSurface = { surface, surfaceModifier, bottomPadding, _, _, _, _, _, _ ->
                when (surface) {
                    MobileAppShellSurface.HOME -> HomeScreen(
                        viewModel = homeViewModel,
                        routeSurfaceActive = surface == displaySurface,
                        onOpenMemoryAlbum = MemoryAlbumOpener(latestOpenMemoryAlbum),
                        onOpenPelvaniaContract = HomePelvaniaContractOpener(latestOpenHomePelvaniaContract),
                        onOpenLifeCapsule = LifeCapsuleOpener(latestOpenLifeCapsule),
                        onOpenLifeScreen = LifeScreenOpener(latestOpenLifeScreen),
                        contentBottomPadding = bottomPadding,
                        modifier = surfaceModifier,
                    )
                    // The life screen is a route inside the life capsule surface (openLifeScreen
                    // selects it); the pair world tab shows the world feed of the signed-in session.
                    // Shared moments opens on the shell's chrome tab, afresh on each entry, and
                    // writes the tab it shows back to the chrome.
                    MobileAppShellSurface.LIFE_CAPSULE, MobileAppShellSurface.LIFE_SCREEN -> {
                        val lifeScreenViewModelOwner = rememberMobileShellViewModelLazy(
                            store, "life-screen:$accountKey", LifeScreenViewModel::class.java,
                        ) { LifeScreenViewModel.factory(context.applicationContext) }
                        val lifeScreenProjection = remember(accountKey) { MobileLifeScreenRouteProjection() }
                        DisposableEffect(lifeScreenProjection) { MobileLifeScreenRouteDisposable(lifeScreenProjection) }
                        val binding by relationshipBindingViewModel(relationshipBindingViewModelOwner).state.collectAsState()
                        SharedMomentsRoute(
                            initialTab = sharedMomentsChromeTabState.value,
                            initialTabRequestVersion = sharedMomentsEntryCountState.intValue,
                            lifeScreenViewModel = lifeScreenViewModel(lifeScreenViewModelOwner),
                            currentAccountId = state.sessionAccountId,
                            lifeScreenScopeKey = null,
                            lifeScreenProjection = lifeScreenProjection,
                            relationshipBound = state.relationshipBound,
                            relationshipRetentionState = relationshipRetentionState,
                            relationshipSpaceId = binding.activeSpaceId,
                            relationshipLifecycleEpoch = binding.relationshipLifecycleEpoch,
                            relationshipCapabilitySnapshotId = binding.relationshipCapabilitySnapshotId,
                            currentAvatarUrl = currentSession?.avatarUrl,
                            counterpartyAvatarUrl = binding.counterpartyAvatarUrl,
                            isActiveSurface = surface == displaySurface,
                            onBack = BackButtonRequestHandler(latestRequestBack),
                            backDispatcher = backDispatcher,
                            onOpenLifeSettings = { openSurface(MobileAppShellSurface.PROFILE_SETTINGS) },
                            onActiveTabChanged = SharedMomentsTabSelectionHandler(surface == displaySurface, sharedMomentsChromeTabState),
                            onNavigationBlockedChanged = SharedMomentsNavigationBlockedHandler(surface == displaySurface, surface, displaySurface, navigationLockedState),
                            onCaptureActiveChanged = SharedMomentsCaptureHandler(
                                displaySurface, surface, surface == displaySurface, sharedMomentsCaptureActiveState,
                                sharedMomentsCaptureGenerationState, sharedMomentsCaptureFullBleedState, sharedMomentsChromeTabState,
                            ),
                            shellActiveTab = sharedMomentsChromeTabState.value,
                            topChromeInset = statusBarInset,
                            modifier = surfaceModifier,
                        )
                    }
                    MobileAppShellSurface.PAIR_WORLD -> if (currentSession != null) {
                        val partner = relationshipBindingViewModel(relationshipBindingViewModelOwner).state.collectAsState().value
                        WorldFeedScreen(
                            accountId = state.sessionAccountId ?: currentSession.accountId,
                            session = currentSession,
                            currentProfileName = currentSession.displayName,
                            partnerActualName = partner.counterpartyDisplayName,
                            partnerDisplayName = partner.counterpartyRemark ?: partner.counterpartyDisplayName,
                            partnerAvatarUrl = partner.counterpartyAvatarUrl,
                            activeRelationshipSpaceId = partner.activeSpaceId,
                            onBack = BackButtonRequestHandler(latestRequestBack),
                            onOpenCoReadingRecord = OpenCoReadingRecordRelay(latestOpenCoReadingRecord),
                            backDispatcher = backDispatcher,
                            personalMode = !state.relationshipBound,
                            modifier = surfaceModifier,
                        )
                    } else {
                        MobileShellScenePreviewFrame(surfaceModifier)
                    }
                    MobileAppShellSurface.MEMORY_ALBUM -> MemoryAlbumScreen(
                        countdownViewModel = countdownViewModel(countdownViewModelOwner),
                        relationshipBound = state.relationshipBound,
                        onBack = BackButtonRequestHandler(latestRequestBack),
                        onOpenCountdownList = OpenCountdownListAction(latestOpenCountdownList),
                        onOpenCountdownDetail = OpenCountdownDetailFromAlbumAction(latestOpenCountdownDetailFromAlbum),
                        onCreateCountdown = OpenCreateCountdownAction38(latestOpenCreateCountdown),
                        onOpenEntry = OpenMemoryAlbumEntryAction(latestOpenMemoryAlbumEntry),
                        modifier = surfaceModifier,
                    )
                    MobileAppShellSurface.PROFILE_SETTINGS -> ProfileSettingsScreen(
                        viewModel = profileSettingsViewModel,
                        route = profileRouteHistoryState.value.lastOrNull() ?: ProfileSettingsRoute.HOME,
                        onNavigate = NavigateProfileRouteAction(latestNavigateProfileRoute),
                        onBackRequested = {
                            navigateProfile(null, false) || requestShellBack(MobileShellTransitionReason.BACK_BUTTON)
                        },
                        relationshipViewModel = relationshipBindingViewModel(relationshipBindingViewModelOwner),
                        deviceViewModel = deviceBindingViewModel,
                        onLogoutRequested = logoutRelay,
                        relationshipRetentionState = relationshipRetentionState,
                        onClearPastRelationshipRecords = clearPastRelationshipRecords,
                        onOpenProfileEditNameDecision = onOpenProfileEditNameDecision,
                        onSaveProfileEditName = onSaveProfileEditName,
                        modifier = surfaceModifier,
                    )
                    MobileAppShellSurface.RELATIONSHIP_BINDING -> RelationshipBindingScreen(
                        viewModel = relationshipBindingViewModel(relationshipBindingViewModelOwner),
                        modifier = surfaceModifier,
                    )
                    MobileAppShellSurface.COMPANION_PROBE -> {
                        val probeViewModel = companionProbeViewModel(companionProbeViewModelOwner)
                        val probeState by probeViewModel.state.collectAsState()
                        CompanionProbeScreen(
                            viewModel = probeViewModel,
                            request = probeState.pendingRouteRequest,
                            isActiveSurface = surface == displaySurface,
                            onBack = BackGestureCallback(latestRequestBack),
                            modifier = surfaceModifier,
                        )
                    }
                    MobileAppShellSurface.CHAT -> if (chatConversationModeState.value == ChatConversationMode.AI) {
                        val probeSpaceId = relationshipBindingViewModel(relationshipBindingViewModelOwner).state.collectAsState().value.activeSpaceId
                        LaunchedEffect(probeSpaceId) { probeSpaceId?.let { companionProbeViewModel(companionProbeViewModelOwner).open(CompanionProbeRouteRequest(it)) } }
                        AiChatScreenRoute(
                            coReadingViewModel = coReadingViewModel(coReadingViewModelOwner),
                            providedAiChatViewModel = aiChatViewModel(aiChatViewModelOwner),
                            conversationMode = ChatConversationMode.AI,
                            imeVisible = imeState.visible.value,
                            imeBottomInset = imeState.bottomInset.value,
                            currentAccountId = state.sessionAccountId,
                            onSelectPairChat = CloseToolPanelsAndSetPair(surface == displaySurface, pairChatCommandPort, chatConversationModeState),
                            onOpenPrivateMediation = MediateAndShowPairHandler(
                                surface == displaySurface, pairChatCommandPort, chatViewModelOwner, chatConversationModeState,
                            ),
                            companionProbeThreadDetail = companionProbeViewModel(companionProbeViewModelOwner).state.collectAsState().value.threadDetail,
                            showCompanionProbeEntry = state.relationshipBound,
                            onOpenCompanionProbe = CompanionProbeRelay(latestOpenCompanionProbe),
                            onDeclineCompanionProbe = DeclineCompanionTurn(companionProbeViewModelOwner),
                            onBack = BackButtonRequestHandler(latestRequestBack),
                            isActiveSurface = surface == displaySurface,
                            backDispatcher = backDispatcher,
                            modifier = surfaceModifier,
                        )
                    } else {
                        val partner = relationshipBindingViewModel(relationshipBindingViewModelOwner).state.collectAsState().value
                        ChatScreen(
                            viewModel = chatViewModel(chatViewModelOwner),
                            onOpenAiChat = CloseToolPanelsAndSetAi(surface == displaySurface, pairChatCommandPort, chatConversationModeState),
                            coReadingViewModel = coReadingViewModel(coReadingViewModelOwner),
                            currentProfileName = currentSession?.displayName.orEmpty(),
                            currentAvatarUrl = currentSession?.avatarUrl,
                            counterpartyProfileName = partner.counterpartyRemark ?: partner.counterpartyDisplayName.orEmpty(),
                            counterpartyAvatarUrl = partner.counterpartyAvatarUrl,
                            modifier = surfaceModifier,
                            isActiveSurface = surface == displaySurface,
                            onStartTogetherCoReading = startTogetherCoReading,
                            sessionScopeKey = nativeSessionScopeKey(currentSession).orEmpty(),
                            onOpenCoReadingRecord = OpenCoReadingRecordRelay(latestOpenCoReadingRecord),
                            onOpenPelvaniaContract = { operationId, eventType ->
                                if (openSurface(MobileAppShellSurface.PELVANIA_CONTRACT)) contractRouteRequestState.value = PelvaniaContractRouteRequest(
                                    source = pelvaniaContractEntrySourceForChatCardStatus(eventType),
                                    taskId = operationId,
                                    contractAction = pelvaniaContractActionForChatCardStatus(eventType),
                                )
                            },
                            onStartVoiceCall = StartVoiceCallRelay(onStartVoiceCallState),
                            onStartVideoCall = StartVideoCallRelay(onStartVideoCallState),
                        )
                        // The open thread is published for push: its new messages refresh it instead of notifying.
                        val renderedChat = chatViewModel(chatViewModelOwner).state.collectAsState().value
                        val visibleChat = RenderedPairChatState(renderedChat.threadId, renderedChat.items.map { it.messageId }.toSet())
                        DisposableEffect(visibleChat, surface == displaySurface) {
                            VisibleChatPublisher(refreshCoordinator)(visibleChat.takeIf { it.threadId.isNotBlank() && surface == displaySurface })
                            onDispose { VisibleChatPublisher(refreshCoordinator)(null) }
                        }
                        // A card's 自己读 / 读给TA opens the solo reader over the chat until it closes or publishes.
                        val coReading = coReadingViewModel(coReadingViewModelOwner)
                        val reading = coReading.state.collectAsState().value
                        if (reading.activeSession != null || reading.launchingSoloReader) SoloCoReadingRecorderRoute(
                            state = reading,
                            isActiveSurface = surface == displaySurface,
                            onClose = remember(coReading) { CoReadingReaderCloser(coReading) },
                            onSwitchContent = CoReadingSwitchContent(coReadingViewModelOwner),
                            onStartRecordingCountdown = RecordingCountdownStarter(coReadingViewModelOwner),
                            onCancelRecordingCountdown = CoReadingCancelCountdown(coReadingViewModelOwner),
                            onToggleRecording = CoReadingToggleRecording(coReadingViewModelOwner),
                            onRewind = CoReadingRewindToLine(coReadingViewModelOwner),
                            onPreparePreview = CoReadingPrepareSoloPreview(coReadingViewModelOwner),
                            onDiscardPreview = CoReadingDiscardSoloPreview(coReadingViewModelOwner),
                            onConfirmPreview = CoReadingCompleteSolo(
                                { job -> job.invokeOnCompletion(RefreshPairThreadAfterCoReadingMutationHandler(pairChatCommandPort)) },
                                coReadingViewModelOwner,
                            ),
                            modifier = surfaceModifier,
                        )
                    }
                    MobileAppShellSurface.COUNTDOWN_LIST -> CountdownListScreen(
                        viewModel = countdownViewModel(countdownViewModelOwner),
                        onBack = BackButtonRequestHandler(latestRequestBack),
                        onOpenCountdownDetail = OpenCountdownDetailFromListAction(latestOpenCountdownDetailFromList),
                        onCreateCountdown = OpenCreateCountdownAction41(latestOpenCreateCountdown),
                        modifier = surfaceModifier,
                    )
                    MobileAppShellSurface.CREATE_COUNTDOWN -> CreateCountdownScreen(
                        viewModel = countdownViewModel(countdownViewModelOwner),
                        onBack = BackButtonRequestHandler(latestRequestBack),
                        onSaved = { requestShellBack(MobileShellTransitionReason.BACK_BUTTON) },
                        modifier = surfaceModifier,
                    )
                    MobileAppShellSurface.COUNTDOWN_DETAIL -> CountdownDetailScreen(
                        viewModel = countdownViewModel(countdownViewModelOwner),
                        eventId = countdownDetailIdState.value,
                        onBack = BackButtonRequestHandler(latestRequestBack),
                        modifier = surfaceModifier,
                    )
                    MobileAppShellSurface.RELATIONSHIP_RING -> {
                        val binding by relationshipBindingViewModel(relationshipBindingViewModelOwner).state.collectAsState()
                        com.pelvania.mobile.relationshipring.RelationshipRingRoute(
                            currentAccountId = state.sessionAccountId,
                            currentDisplayName = currentSession?.displayName,
                            currentAvatarUrl = currentSession?.avatarUrl,
                            counterpartyDisplayName = binding.counterpartyDisplayName,
                            counterpartyAvatarUrl = binding.counterpartyAvatarUrl,
                            relationshipBound = state.relationshipBound,
                            activeRelationshipSpaceId = binding.activeSpaceId,
                            relationshipSegmentId = relationshipRingSegmentIdState.value,
                            relationshipLifecycleEpoch = binding.relationshipLifecycleEpoch,
                            relationshipCapabilitySnapshotId = binding.relationshipCapabilitySnapshotId,
                            targetDate = relationshipRingTargetDateState.value,
                            targetLevel = relationshipRingLevelState.value,
                            modifier = surfaceModifier,
                        )
                    }
                    MobileAppShellSurface.PELVANIA_CONTRACT -> com.pelvania.mobile.plan.PelvaniaContractScreen(
                        route = pelvaniaContractRouteHistoryState.value.lastOrNull() ?: PelvaniaContractRoute.HOME,
                        request = contractRouteRequestState.value,
                        relationshipBound = state.relationshipBound,
                        currentAccountId = state.sessionAccountId,
                        onNavigateRoute = PelvaniaContractRouteNavigator(latestNavigatePelvaniaContractRoute),
                        onBackRequested = BackGestureRouteCallback(latestRequestBack),
                        modifier = surfaceModifier,
                    )
                    MobileAppShellSurface.PELVANIA_DIARY -> PetDiaryScreen(
                        accountId = state.sessionAccountId,
                        backDispatcher = backDispatcher,
                        initialDiaryId = pendingDiaryIdState.value,
                        modifier = surfaceModifier,
                    )
                    MobileAppShellSurface.COMFORT_VOUCHERS -> ComfortVoucherScreen(
                        relationshipBound = state.relationshipBound,
                        currentAccountId = state.sessionAccountId,
                        comfortVoucherEvents = comfortVoucherEvents,
                        onOpenChat = SelectChatTabAction(latestSelectTab),
                        modifier = surfaceModifier,
                    )
                    MobileAppShellSurface.CO_READING_RECORDS -> CoReadingRecordsRoute(
                        accountId = state.sessionAccountId,
                        initialRecordId = coReadingRecordIdState.value,
                        detailRouteId = coReadingRecordRouteHistoryState.value.lastOrNull(),
                        onDetailRouteRequested = BackOrCoReadingRecordAction(latestRequestBack, latestNavigateCoReadingRecord),
                        onInitialRecordConsumed = CoReadingRecordConsumedAction(coReadingRecordIdState),
                        modifier = surfaceModifier,
                    )
                    MobileAppShellSurface.CHAT_FAVORITES, MobileAppShellSurface.PRIVATE_MEMORY -> {
                        // Favorites and notes share the saved-content screen; the shell's route history
                        // of each kind holds the open item.
                        val savedKind = if (surface == MobileAppShellSurface.PRIVATE_MEMORY) {
                            PrivateSavedContentKind.NOTES
                        } else {
                            PrivateSavedContentKind.FAVORITES
                        }
                        val savedHistory = if (savedKind == PrivateSavedContentKind.NOTES) {
                            privateMemoryRouteHistoryState
                        } else {
                            chatFavoritesRouteHistoryState
                        }
                        PrivateSavedContentRoute(
                            kind = savedKind,
                            accountId = state.sessionAccountId,
                            modifier = surfaceModifier,
                            initialItemId = if (savedKind == PrivateSavedContentKind.NOTES) {
                                privateMemoryItemIdState.value
                            } else {
                                chatFavoriteItemIdState.value
                            },
                            detailItemId = savedHistory.value.lastOrNull(),
                            onDetailRouteRequested = if (savedKind == PrivateSavedContentKind.NOTES) {
                                NotesOrBackCallback(latestRequestBack, latestNavigatePrivateSavedContent)
                            } else {
                                NavigatePrivateSavedContentAction(latestRequestBack, latestNavigatePrivateSavedContent)
                            },
                        )
                    }
                    MobileAppShellSurface.RELATIONSHIP_HANDBOOK -> RelationshipHandbookScreen(
                        relationshipBound = state.relationshipBound,
                        currentAccountId = state.sessionAccountId,
                        requestedPage = handbookPageState.value,
                        onRequestedPageConsumed = ClearRelationshipHandbookRequestAction(handbookPageState),
                        modifier = surfaceModifier,
                        onBack = BackButtonRequestHandler(latestRequestBack),
                        backDispatcher = backDispatcher,
                    )
                    // The other surfaces are the screens of their own areas (records, plan, ring,
                    // pair world), which wait in src/pending or are not written; until then the
                    // shell shows its inactive-scene frame.
                    else -> MobileShellScenePreviewFrame(surfaceModifier)
                }
            },
        )
        }
        // The first pending comfort voucher response not put off shows the response sheet.
        val comfortVoucherResponseState = remember(comfortVoucherResponseSurface) {
            comfortVoucherResponseSurface?.state ?: MutableStateFlow(ComfortVoucherResponseUiState())
        }.collectAsState()
        val dismissedComfortVoucherTokens = remember(accountKey) { mutableStateOf(emptySet<String>()) }
        val visibleComfortVoucherResponses = comfortVoucherResponseState.value.pending
            .filter { it.responseToken !in dismissedComfortVoucherTokens.value }
        if (comfortVoucherResponseSurface != null) visibleComfortVoucherResponses.firstOrNull()?.let { prompt ->
            ComfortVoucherResponseSheet(
                prompt = prompt,
                onLater = ComfortVoucherDismissFunction(
                    comfortVoucherResponseSurface, visibleComfortVoucherResponses, comfortVoucherResponseState,
                    dismissedComfortVoucherTokens,
                ),
                onStartCall = ComfortVoucherResponseCallStarter(
                    comfortVoucherResponseSurface, onStartVoiceCallState, onStartVideoCallState,
                ),
                onSendMessage = ComfortVoucherResponseSender(
                    comfortVoucherResponseSurface, pairChatCommandPort, comfortVoucherResponseState,
                ),
                onOpenChat = ComfortVoucherPairChatOpener(comfortVoucherResponseSurface, latestSelectTab, pairChatCommandPort),
            )
        }
        RelationshipRetentionGate(
            state = relationshipRetentionState,
            onConfirmed = onEnableRelationshipRetention,
            onRetry = onCloseRelationshipRetention,
        )
    }
}
