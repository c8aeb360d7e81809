/*
 * Pure functions decide the mobile shell's navigation: tab titles, which surface is shown, history
 * stacks, warm and preloaded scenes, transition animations, back swipe and system back handling,
 * and bottom chrome sizing. The only shared state is the transaction counter. Most helpers first
 * pass surfaces through canonicalMobileAppShellSurface, which folds LIFE_SCREEN into LIFE_CAPSULE,
 * so those two always count as the same scene. History lists are normalized the same way, with
 * adjacent repeats collapsed, before any push, pop or preview. The displayed surface is the top of
 * that history, or the base surface when the history is empty, and
 * resolveMobileShellOverrideSurfaceTarget builds a new history before it resolves that surface.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.auth.isNativeRelationshipActiveSpaceType
import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.plan.PelvaniaContractEntrySource
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.records.LifeScreenRouteSurface
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition
import com.pelvania.mobile.swipeback.SwipeBackSceneTransitionMode
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide counter that every caller shares; AtomicLong gives each concurrent increment its
 * own value.
 */
private val mobileNavigationTransactionSequence = AtomicLong()

/**
 * The first call returns 1, then 2, 3 and so on; if the counter wraps past Long.MAX_VALUE to a
 * negative, check throws IllegalStateException, so every returned id is strictly positive.
 */
internal fun nextMobileNavigationTransactionId(): Long =
    mobileNavigationTransactionSequence.incrementAndGet()
        .also { transactionId ->
            check(transactionId > 0L) { "Navigation transaction id overflowed." }
        }

/**
 * Builds one entry per tab in MobileAppTab.releaseTabs(), keeping that order; relationshipBound
 * changes only the PAIR_WORLD title, which picks one of two strings. The when is the lambda's
 * result, so it must cover every MobileAppTab value, and a new tab needs a branch here.
 */
internal fun mobileAppShellContent(
    relationshipBound: Boolean = true,
): List<MobileAppTabContent> {
    return MobileAppTab.releaseTabs().map { tab ->
        when (tab) {
            MobileAppTab.HOME -> MobileAppTabContent(tab, "首页")
            MobileAppTab.CHAT -> MobileAppTabContent(tab, "聊天")
            MobileAppTab.PAIR_WORLD -> MobileAppTabContent(
                tab = tab,
                title = if (relationshipBound) "二人世界" else "个人树洞",
            )
            MobileAppTab.MY -> MobileAppTabContent(tab, "我的")
        }
    }
}

/**
 * Picks the tab in three steps: the selected tab if it is in the release list, else HOME, else the
 * first entry. If releaseTabs() is empty, first() throws NoSuchElementException.
 */
internal fun selectedMobileAppShellContent(state: MobileAppShellState): MobileAppTabContent {
    val content = mobileAppShellContent(state.relationshipBound)
    return content.firstOrNull { item -> item.tab == state.selectedTab }
        ?: content.firstOrNull { item -> item.tab == MobileAppTab.HOME }
        ?: content.first()
}

/**
 * relationshipBound reaches only the copied state used for the lookup; it changes titles, not
 * which tab is found. For example, a selected tab missing from the release list falls back to HOME
 * and yields the HOME surface.
 */
internal fun selectedMobileAppShellSurface(
    state: MobileAppShellState,
    relationshipBound: Boolean = state.relationshipBound,
): MobileAppShellSurface {
    return when (selectedMobileAppShellContent(state.copy(relationshipBound = relationshipBound)).tab) {
        MobileAppTab.HOME -> MobileAppShellSurface.HOME
        MobileAppTab.CHAT -> MobileAppShellSurface.CHAT
        MobileAppTab.PAIR_WORLD -> MobileAppShellSurface.PAIR_WORLD
        MobileAppTab.MY -> MobileAppShellSurface.PROFILE_SETTINGS
    }
}

/**
 * Every comparison, depth lookup and history entry in this file goes through here, so LIFE_SCREEN
 * and LIFE_CAPSULE are treated as one scene everywhere.
 */
internal fun canonicalMobileAppShellSurface(
    surface: MobileAppShellSurface,
): MobileAppShellSurface {
    return if (surface == MobileAppShellSurface.LIFE_SCREEN) {
        MobileAppShellSurface.LIFE_CAPSULE
    } else {
        surface
    }
}

/**
 * Same tab-to-surface mapping as selectedMobileAppShellSurface, but with no release-list check and
 * no fallback.
 */
internal fun rootSurfaceForTab(tab: MobileAppTab): MobileAppShellSurface {
    return when (tab) {
        MobileAppTab.HOME -> MobileAppShellSurface.HOME
        MobileAppTab.CHAT -> MobileAppShellSurface.CHAT
        MobileAppTab.PAIR_WORLD -> MobileAppShellSurface.PAIR_WORLD
        MobileAppTab.MY -> MobileAppShellSurface.PROFILE_SETTINGS
    }
}

/**
 * From HOME, the other three tab roots are warmed; from CHAT, PAIR_WORLD or PROFILE_SETTINGS, only
 * HOME is. Any other surface gets an empty list.
 */
internal fun mobileShellWarmRootTargets(
    displaySurface: MobileAppShellSurface,
): List<MobileAppShellSurface> {
    return when (displaySurface) {
        MobileAppShellSurface.HOME -> listOf(
            MobileAppShellSurface.PROFILE_SETTINGS,
            MobileAppShellSurface.CHAT,
            MobileAppShellSurface.PAIR_WORLD,
        )
        MobileAppShellSurface.CHAT,
        MobileAppShellSurface.PAIR_WORLD,
        MobileAppShellSurface.PROFILE_SETTINGS -> listOf(MobileAppShellSurface.HOME)
        else -> emptyList()
    }
}

/**
 * Chooses the root scene to keep warm behind the current view. A preferred surface that fails its
 * check gives null; the default rules below are not used as a fallback.
 */
internal fun resolveMobileShellWarmSceneSurface(
    sourceSurface: MobileAppShellSurface?,
    displaySurface: MobileAppShellSurface,
    preferredWarmSceneSurface: MobileAppShellSurface? = null,
): MobileAppShellSurface? {
    if (preferredWarmSceneSurface != null) {
        val warmRootTarget = isPrimaryTabRootSurface(preferredWarmSceneSurface)
        // Example: source HOME, display HOME, preferred PAIR_WORLD gives PAIR_WORLD, because it is
        // a tab root. Source CHAT, preferred HOME, display PAIR_WORLD gives null, because the
        // display is neither the source nor HOME.
        val canUsePreferredWarmScene = when (sourceSurface) {
            MobileAppShellSurface.HOME -> {
                warmRootTarget && (
                    displaySurface == MobileAppShellSurface.HOME ||
                        preferredWarmSceneSurface == displaySurface
                )
            }
            MobileAppShellSurface.CHAT,
            MobileAppShellSurface.PAIR_WORLD,
            MobileAppShellSurface.PROFILE_SETTINGS -> {
                preferredWarmSceneSurface == MobileAppShellSurface.HOME &&
                    (
                        displaySurface == sourceSurface ||
                            displaySurface == MobileAppShellSurface.HOME
                        )
            }
            else -> false
        }
        return preferredWarmSceneSurface.takeIf { canUsePreferredWarmScene }
    }

    // Default rules: from HOME, CHAT is warmed only while HOME or CHAT is displayed. From the
    // other three roots, HOME is warmed while the source or HOME is displayed. A null or non-root
    // source gives null.
    return when (sourceSurface) {
        MobileAppShellSurface.HOME -> {
            if (displaySurface == MobileAppShellSurface.HOME ||
                displaySurface == MobileAppShellSurface.CHAT
            ) {
                MobileAppShellSurface.CHAT
            } else {
                null
            }
        }
        MobileAppShellSurface.CHAT,
        MobileAppShellSurface.PAIR_WORLD,
        MobileAppShellSurface.PROFILE_SETTINGS -> {
            if (
                displaySurface == sourceSurface ||
                displaySurface == MobileAppShellSurface.HOME
            ) {
                MobileAppShellSurface.HOME
            } else {
                null
            }
        }
        else -> null
    }
}

/**
 * All nine conditions must hold: HOME is shown, no transition or overlay is pending, the account
 * and space are ready, the mode is PAIR, and the current thread is empty (blank id, no items, not
 * busy). Any single false value means no preload.
 */
internal fun shouldPreloadPairChatBeforeWarmScene(
    displaySurface: MobileAppShellSurface,
    pendingSceneTransition: Boolean,
    fullscreenOverlayPresented: Boolean,
    sessionAccountReady: Boolean,
    relationshipSpaceReady: Boolean,
    chatConversationMode: ChatConversationMode,
    currentThreadId: String,
    currentThreadHasItems: Boolean,
    currentThreadBusy: Boolean,
): Boolean {
    return displaySurface == MobileAppShellSurface.HOME &&
        !pendingSceneTransition &&
        !fullscreenOverlayPresented &&
        sessionAccountReady &&
        relationshipSpaceReady &&
        chatConversationMode == ChatConversationMode.PAIR &&
        currentThreadId.isBlank() &&
        !currentThreadHasItems &&
        !currentThreadBusy
}

/**
 * Realtime runs only while CHAT is displayed in PAIR mode, and a pending transition pauses it.
 */
internal fun shouldRunMobileShellPairChatRealtime(
    displaySurface: MobileAppShellSurface,
    pendingSceneTransition: Boolean,
    chatConversationMode: ChatConversationMode,
): Boolean {
    return displaySurface == MobileAppShellSurface.CHAT &&
        !pendingSceneTransition &&
        chatConversationMode == ChatConversationMode.PAIR
}

internal fun resolveMobileShellTabTargetHistory(): List<MobileAppShellSurface> {
    return emptyList()
}

/**
 * Computes the next shell state for a navigation and never mutates its inputs. The history comes
 * from one of three modes: replaceHistory uses historyPath alone (empty if null), a historyPath is
 * merged onto the current history, and otherwise surface is pushed once.
 */
internal fun resolveMobileShellOverrideSurfaceTarget(
    surface: MobileAppShellSurface,
    currentBaseSurface: MobileAppShellSurface,
    currentDisplaySurface: MobileAppShellSurface,
    currentSurfaceHistory: List<MobileAppShellSurface>,
    currentSelectedTab: MobileAppTab,
    currentTabSurfaceHistories: Map<MobileAppTab, List<MobileAppShellSurface>>,
    historyPath: List<MobileAppShellSurface>? = null,
    replaceHistory: Boolean = false,
    targetBaseSurfaceOverride: MobileAppShellSurface? = null,
    targetTabOverride: MobileAppTab? = null,
): MobileShellOverrideSurfaceTarget {
    // The base override is canonicalized too, so LIFE_SCREEN never becomes a target base.
    val canonicalCurrentBaseSurface = canonicalMobileAppShellSurface(
        surface = targetBaseSurfaceOverride ?: currentBaseSurface,
    )
    val targetTab = targetTabOverride ?: currentSelectedTab
    val canonicalHistoryPath = historyPath?.map(::canonicalMobileAppShellSurface)
    // The surface argument is ignored when replaceHistory is set or a historyPath is given; only
    // the path decides the history.
    val targetSurfaceHistory = if (replaceHistory) {
        canonicalMobileShellSurfaceHistory(canonicalHistoryPath.orEmpty())
    } else if (canonicalHistoryPath != null) {
        pushMobileShellSurfaceHistoryPath(
            surfaceHistory = currentSurfaceHistory,
            displaySurface = currentDisplaySurface,
            path = canonicalHistoryPath,
        )
    } else {
        pushMobileShellSurfaceHistory(
            surfaceHistory = currentSurfaceHistory,
            displaySurface = currentDisplaySurface,
            nextSurface = canonicalMobileAppShellSurface(surface),
        )
    }
    // The display surface is the new history's top entry, or the base when the history is empty.
    val targetDisplaySurface = resolveMobileShellDisplaySurface(
        baseSurface = canonicalCurrentBaseSurface,
        surfaceHistory = targetSurfaceHistory,
    )
    // Works on a copy of the per-tab map. When the tab changes, the old tab keeps
    // currentSurfaceHistory and the target tab gets the new one. For example, HOME to CHAT stores
    // the old list under HOME and the new one under CHAT; when the tabs match, both writes set the
    // same entry.
    val nextTabSurfaceHistories = currentTabSurfaceHistories.toMutableMap()
    nextTabSurfaceHistories[currentSelectedTab] = if (targetTab == currentSelectedTab) {
        targetSurfaceHistory
    } else {
        currentSurfaceHistory
    }
    nextTabSurfaceHistories[targetTab] = targetSurfaceHistory
    return MobileShellOverrideSurfaceTarget(
        targetSurface = targetDisplaySurface,
        targetBaseSurface = canonicalCurrentBaseSurface,
        targetHistory = targetSurfaceHistory,
        targetTab = targetTab,
        targetTabHistories = nextTabSurfaceHistories,
    )
}

/**
 * Only HOME and PROFILE_SETTINGS carry the bottom bar; the CHAT and PAIR_WORLD roots do not.
 */
internal fun mobileShellShowsBottomBar(surface: MobileAppShellSurface): Boolean {
    return surface == MobileAppShellSurface.HOME ||
        surface == MobileAppShellSurface.PROFILE_SETTINGS
}

/**
 * The four tab roots plus LIFE_CAPSULE, LIFE_SCREEN, PELVANIA_CONTRACT and COMPANION_PROBE hide
 * the shell back button; every other surface shows it.
 */
internal fun mobileShellShowsBackButton(surface: MobileAppShellSurface): Boolean {
    return when (surface) {
        MobileAppShellSurface.HOME,
        MobileAppShellSurface.CHAT,
        MobileAppShellSurface.LIFE_CAPSULE,
        MobileAppShellSurface.LIFE_SCREEN,
        MobileAppShellSurface.PELVANIA_CONTRACT,
        MobileAppShellSurface.COMPANION_PROBE,
        MobileAppShellSurface.PROFILE_SETTINGS,
        MobileAppShellSurface.PAIR_WORLD -> false
        else -> true
    }
}

/**
 * The bar is drawn only in the COMPACT size class, on a bar surface, with the keyboard hidden;
 * wider windows never get it here.
 */
internal fun mobileShellShouldRenderBottomBar(
    surface: MobileAppShellSurface,
    imeVisible: Boolean,
    windowSizeClass: ListenBondWindowSizeClass = ListenBondWindowSizeClass.COMPACT,
): Boolean {
    return windowSizeClass == ListenBondWindowSizeClass.COMPACT &&
        mobileShellShowsBottomBar(surface) &&
        !imeVisible
}

/**
 * The co-reading reader takes over the scene only while CHAT is displayed; on any other surface
 * this returns false even if the reader is open.
 */
internal fun mobileShellSoloCoReadingOwnsCurrentSurface(
    displaySurface: MobileAppShellSurface,
    readerPresented: Boolean,
): Boolean {
    return readerPresented && displaySurface == MobileAppShellSurface.CHAT
}

internal fun listenBondBottomTabStateDescription(selected: Boolean): String {
    return if (selected) "已选中" else "未选中"
}

/**
 * Checks run in priority order: keyboard, handbook, no bar or overlay, then bar, and negative
 * insets are clamped to 0. Example with a 24dp nav inset: overlay shown gives 12 + 24 = 36dp; bar
 * shown gives the reserved bar space + 24dp; keyboard visible with a 300dp IME inset gives 300dp
 * and ignores the nav inset.
 */
internal fun mobileShellSceneContentBottomPadding(
    surface: MobileAppShellSurface,
    imeVisible: Boolean,
    fullscreenOverlayPresented: Boolean = false,
    windowSizeClass: ListenBondWindowSizeClass = ListenBondWindowSizeClass.COMPACT,
    navigationBarInset: Dp = 0.dp,
    imeBottomInset: Dp = 0.dp,
): Dp {
    if (imeVisible) {
        return imeBottomInset.coerceAtLeast(0.dp)
    }
    if (surface == MobileAppShellSurface.RELATIONSHIP_HANDBOOK) {
        return navigationBarInset.coerceAtLeast(0.dp)
    }
    if (
        !mobileShellShouldRenderBottomBar(
            surface = surface,
            imeVisible = imeVisible,
            windowSizeClass = windowSizeClass,
        ) || fullscreenOverlayPresented
    ) {
        return 12.dp + navigationBarInset.coerceAtLeast(0.dp)
    }
    return listenBondBottomBarReservedSpace() + navigationBarInset.coerceAtLeast(0.dp)
}

/**
 * Progress is clamped to 0..1 and scaled to at most 0.9: 1.5 becomes 0.9 and 0.5 becomes 0.45.
 * visible depends only on alpha, so a progress of 0 hides the foundation even though height is
 * already full.
 */
internal fun mobileShellBottomChromeFoundationSpec(
    bottomBarVisible: Boolean,
    imeVisible: Boolean,
    bottomBarProgress: Float,
    navigationBarInset: Dp = 0.dp,
): MobileShellBottomChromeFoundationSpec {
    val effectiveBottomBarVisible = bottomBarVisible && !imeVisible
    val effectiveProgress = if (effectiveBottomBarVisible) {
        bottomBarProgress.coerceIn(0f, 1f) * 0.90f
    } else {
        0f
    }
    return MobileShellBottomChromeFoundationSpec(
        visible = effectiveProgress > 0f,
        height = if (effectiveBottomBarVisible) {
            listenBondBottomBarReservedSpace() + navigationBarInset.coerceAtLeast(0.dp)
        } else {
            0.dp
        },
        alpha = effectiveProgress,
    )
}

/**
 * Exhaustive over every surface, so a new surface needs a title here and a depth in
 * mobileShellSurfaceDepth. The PAIR_WORLD title follows the same relationshipBound switch as
 * mobileAppShellContent.
 */
internal fun mobileShellTitle(
    surface: MobileAppShellSurface,
    relationshipBound: Boolean = true,
): String {
    return when (surface) {
        MobileAppShellSurface.HOME -> "首页"
        MobileAppShellSurface.CHAT -> "聊天"
        MobileAppShellSurface.PAIR_WORLD -> if (relationshipBound) "二人世界" else "个人树洞"
        MobileAppShellSurface.PROFILE_SETTINGS -> "我的"
        MobileAppShellSurface.LIFE_CAPSULE -> "同拍"
        MobileAppShellSurface.LIFE_SCREEN -> "瞬间"
        MobileAppShellSurface.RELATIONSHIP_BINDING -> "绑定关系"
        MobileAppShellSurface.MEMORY_ALBUM -> "回忆册"
        MobileAppShellSurface.COUNTDOWN_LIST -> "倒数日"
        MobileAppShellSurface.COUNTDOWN_DETAIL -> "倒数日详情"
        MobileAppShellSurface.CREATE_COUNTDOWN -> "创建倒数日"
        MobileAppShellSurface.CO_READING_RECORDS -> "共读记录"
        MobileAppShellSurface.CHAT_FAVORITES -> "收藏"
        MobileAppShellSurface.PRIVATE_MEMORY -> "记忆"
        MobileAppShellSurface.PELVANIA_CONTRACT -> "聆伴契约"
        MobileAppShellSurface.COMPANION_PROBE -> "探探"
        MobileAppShellSurface.COMFORT_VOUCHERS -> "哄哄券"
        MobileAppShellSurface.RELATIONSHIP_HANDBOOK -> "关系手账"
        MobileAppShellSurface.RELATIONSHIP_RING -> "关系年轮"
        MobileAppShellSurface.PELVANIA_DIARY -> "聆伴日记"
    }
}

/**
 * Only a trimmed, case-insensitive "reminder" maps to REMINDER_CARD. A null status makes the trim
 * null, the null-receiver equals returns false, and the result is CHAT_CARD.
 */
internal fun pelvaniaContractEntrySourceForChatCardStatus(status: String?): PelvaniaContractEntrySource {
    return when {
        status?.trim().equals("reminder", ignoreCase = true) -> PelvaniaContractEntrySource.REMINDER_CARD
        else -> PelvaniaContractEntrySource.CHAT_CARD
    }
}

/**
 * Normalizes by trimming, lowercasing with Locale.ROOT and turning hyphens and spaces into
 * underscores, then returns the value only if it is on the allow-list. Example: " Contract-Open
 * Invitation " becomes "contract_open_invitation" and is returned. Null input returns null through
 * the elvis.
 */
internal fun pelvaniaContractActionForChatCardStatus(status: String?): String? {
    val normalizedStatus = status
        ?.trim()
        ?.lowercase(Locale.ROOT)
        ?.replace('-', '_')
        ?.replace(' ', '_')
        ?: return null
    return when (normalizedStatus) {
        "contract_open_invitation",
        "contract_accept_invitation",
        "contract_reject_invitation",
        "contract_open_termination",
        "contract_cancel_termination",
        "contract_confirm_termination",
        "contract_view_card_pack",
        "contract_view_duo_task" -> normalizedStatus
        else -> null
    }
}

/**
 * A null previous value, the first observation, never triggers a refresh; only a real change
 * between true and false does.
 */
internal fun shouldRefreshMirrorBackedSurfaces(
    previousRelationshipBound: Boolean?,
    nextRelationshipBound: Boolean,
): Boolean {
    return previousRelationshipBound != null &&
        previousRelationshipBound != nextRelationshipBound
}

/**
 * Only a true-to-false change clears chat; a null previous value counts as no change.
 */
internal fun shouldClearChatForRelationshipBoundary(
    previousRelationshipBound: Boolean?,
    nextRelationshipBound: Boolean,
): Boolean {
    return previousRelationshipBound == true && !nextRelationshipBound
}

/**
 * Mirror of the clear rule: only a false-to-true change restores, and null previous is ignored.
 */
internal fun shouldRestoreChatForRelationshipBoundary(
    previousRelationshipBound: Boolean?,
    nextRelationshipBound: Boolean,
): Boolean {
    return previousRelationshipBound == false && nextRelationshipBound
}

/**
 * Restoring is deferred only while HOME is idle on screen, with no transition and no overlay.
 */
internal fun shouldDeferPairChatRestoreToWarmScene(
    displaySurface: MobileAppShellSurface,
    pendingSceneTransition: Boolean,
    fullscreenOverlayPresented: Boolean,
): Boolean {
    return displaySurface == MobileAppShellSurface.HOME &&
        !pendingSceneTransition &&
        !fullscreenOverlayPresented
}

/**
 * Returns the first candidate that is non-null and non-blank after trimming, already trimmed. For
 * example, (null, "  ", " a1 ") gives "a1". The sequence is lazy, so it stops at the first match;
 * no candidates gives null.
 */
internal fun resolveActiveRelationshipSpaceId(vararg candidates: String?): String? {
    return candidates
        .asSequence()
        .mapNotNull { value -> value?.trim()?.takeIf { it.isNotEmpty() } }
        .firstOrNull()
}

/**
 * The binding id is preferred over the home id, and each id is dropped unless its own type passes
 * isRelationshipActiveSpaceType. For example, a binding type that fails and a home type that
 * passes yield the home id.
 */
internal fun resolveTypedActiveRelationshipSpaceId(
    bindingSpaceId: String?,
    bindingSpaceType: String?,
    homeSpaceId: String?,
    homeSpaceType: String?,
): String? {
    return resolveActiveRelationshipSpaceId(
        bindingSpaceId.takeIf { isRelationshipActiveSpaceType(bindingSpaceType) },
        homeSpaceId.takeIf { isRelationshipActiveSpaceType(homeSpaceType) },
    )
}

/**
 * All three must hold: bound, a non-blank id, and a type accepted by the native check.
 */
internal fun hasActiveRelationshipSpace(
    relationshipBound: Boolean,
    activeSpaceId: String?,
    activeSpaceType: String?,
): Boolean {
    return relationshipBound &&
        !activeSpaceId.isNullOrBlank() &&
        isRelationshipActiveSpaceType(activeSpaceType)
}

internal fun isRelationshipActiveSpaceType(activeSpaceType: String?): Boolean {
    return isNativeRelationshipActiveSpaceType(activeSpaceType)
}

/**
 * Any single busy flag blocks navigation; capture defaults to not blocking.
 */
internal fun shouldBlockMobileShellNavigation(
    pendingShellNavigation: Boolean,
    pendingSceneTransition: Boolean,
    backGestureActive: Boolean,
    sharedMomentsCaptureActive: Boolean = false,
): Boolean {
    return pendingShellNavigation ||
        pendingSceneTransition ||
        backGestureActive ||
        sharedMomentsCaptureActive
}

/**
 * An inactive owner is never released. An active owner is released whenever the display is not
 * LIFE_CAPSULE, or, on LIFE_CAPSULE, when a non-null current generation equals releaseGeneration.
 * A null current generation never matches.
 */
internal fun shouldReleaseSharedMomentsCaptureOwner(
    displaySurface: MobileAppShellSurface,
    captureOwnerActive: Boolean,
    currentCaptureGeneration: Long? = null,
    releaseGeneration: Long? = null,
): Boolean {
    if (!captureOwnerActive) return false
    return displaySurface != MobileAppShellSurface.LIFE_CAPSULE ||
        (
            currentCaptureGeneration != null &&
                currentCaptureGeneration == releaseGeneration
            )
}

internal fun sharedMomentsCaptureOwnsCurrentSurface(
    displaySurface: MobileAppShellSurface,
    captureOwnerActive: Boolean,
): Boolean {
    return captureOwnerActive && displaySurface == MobileAppShellSurface.LIFE_CAPSULE
}

/**
 * On LIFE_CAPSULE with capture active, a host-supplied value wins. Otherwise only LIFE_CAPSULE on
 * the INSTANT tab without capture is full bleed; every other surface returns false.
 */
internal fun mobileShellLifeSurfaceUsesFullBleed(
    surface: MobileAppShellSurface,
    sharedMomentsActiveTab: SharedMomentsChromeTab,
    sharedMomentsCaptureActive: Boolean,
    sharedMomentsCaptureHostFullBleed: Boolean? = null,
    isActiveSurface: Boolean,
): Boolean {
    return if (
        surface == MobileAppShellSurface.LIFE_CAPSULE &&
        sharedMomentsCaptureActive &&
        sharedMomentsCaptureHostFullBleed != null
    ) {
        sharedMomentsCaptureHostFullBleed
    } else {
        surface == MobileAppShellSurface.LIFE_CAPSULE &&
            sharedMomentsActiveTab == SharedMomentsChromeTab.INSTANT &&
            !sharedMomentsCaptureActive
    }
}

/**
 * Branches run in order and the first match wins. Equal canonical surfaces are STATIC before
 * reason is checked, so LIFE_SCREEN to LIFE_CAPSULE is STATIC even on back. Two tab roots are
 * LATERAL for any non-back reason. Reasons not handled above fall to depth: COUNTDOWN_DETAIL (4)
 * to COUNTDOWN_LIST (3) is BACKWARD, and MEMORY_ALBUM to PELVANIA_DIARY (both 2) is LATERAL.
 */
internal fun mobileShellTransitionMode(
    initialSurface: MobileAppShellSurface,
    targetSurface: MobileAppShellSurface,
    reason: MobileShellTransitionReason = MobileShellTransitionReason.FORWARD,
): MobileShellTransitionMode {
    val initialCanonicalSurface = canonicalMobileAppShellSurface(initialSurface)
    val targetCanonicalSurface = canonicalMobileAppShellSurface(targetSurface)
    return when {
        initialCanonicalSurface == targetCanonicalSurface -> MobileShellTransitionMode.STATIC
        reason == MobileShellTransitionReason.BACK_BUTTON ||
            reason == MobileShellTransitionReason.BACK_SWIPE -> {
            MobileShellTransitionMode.BACKWARD
        }
        reason == MobileShellTransitionReason.TAB_SELECTION -> MobileShellTransitionMode.LATERAL
        isPrimaryTabRootSurface(initialCanonicalSurface) &&
            isPrimaryTabRootSurface(targetCanonicalSurface) -> {
            MobileShellTransitionMode.LATERAL
        }
        initialCanonicalSurface == MobileAppShellSurface.HOME &&
            targetCanonicalSurface == MobileAppShellSurface.MEMORY_ALBUM &&
            reason == MobileShellTransitionReason.FORWARD -> MobileShellTransitionMode.FORWARD
        reason == MobileShellTransitionReason.FORWARD -> MobileShellTransitionMode.FORWARD
        isSharedMomentsSurface(initialCanonicalSurface) &&
            isSharedMomentsSurface(targetCanonicalSurface) -> {
            MobileShellTransitionMode.STATIC
        }
        else -> {
            val initialDepth = mobileShellSurfaceDepth(initialCanonicalSurface)
            val targetDepth = mobileShellSurfaceDepth(targetCanonicalSurface)
            when {
                targetDepth > initialDepth -> MobileShellTransitionMode.FORWARD
                targetDepth < initialDepth -> MobileShellTransitionMode.BACKWARD
                else -> MobileShellTransitionMode.LATERAL
            }
        }
    }
}

internal fun mobileShellTabSelectionReason(
    currentBaseSurface: MobileAppShellSurface,
    targetBaseSurface: MobileAppShellSurface,
): MobileShellTransitionReason {
    return MobileShellTransitionReason.TAB_SELECTION
}

/**
 * The four tab roots; warm scenes, retained slots and lateral transitions all depend on this set.
 */
private fun isPrimaryTabRootSurface(surface: MobileAppShellSurface): Boolean {
    return surface == MobileAppShellSurface.CHAT ||
        surface == MobileAppShellSurface.HOME ||
        surface == MobileAppShellSurface.PAIR_WORLD ||
        surface == MobileAppShellSurface.PROFILE_SETTINGS
}

/**
 * Non-MobileShellSceneKey values and non-root scenes give null. Root scenes are keyed by surface
 * alone, so each root has exactly one retained slot.
 */
internal fun mobileShellRetainedRootSlotKey(sceneKey: Any?): Any? {
    val typedSceneKey = sceneKey as? MobileShellSceneKey ?: return null
    return typedSceneKey.surface.takeIf(::isPrimaryTabRootSurface)
}

/**
 * Keeps a hidden scene only if it is a root scene whose account and relationship scope both match
 * the current ones.
 */
internal fun shouldRetainMobileShellHiddenScene(
    sceneKey: Any?,
    currentAccountId: String? = null,
    currentRelationshipScopeKey: MobileRelationshipScopeKey? = null,
): Boolean {
    val typedSceneKey = sceneKey as? MobileShellSceneKey ?: return false
    if (!isPrimaryTabRootSurface(typedSceneKey.surface)) return false

    // The current account id is trimmed and blank becomes null, so a key with a null accountId
    // matches a null or blank current id, and " u1 " matches "u1".
    val expectedAccountKey = currentAccountId
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    return typedSceneKey.accountId == expectedAccountKey &&
        typedSceneKey.relationshipScopeKey == currentRelationshipScopeKey
}

/**
 * CHAT and PAIR_WORLD always support a swipe. Any surface does when history is non-empty.
 * PROFILE_SETTINGS, PELVANIA_CONTRACT, CHAT_FAVORITES and PRIVATE_MEMORY otherwise need their own
 * availability flag.
 */
internal fun mobileShellSupportsBackSwipe(
    surface: MobileAppShellSurface,
    surfaceHistory: List<MobileAppShellSurface>,
    profileSettingsBackAvailable: Boolean = false,
    pelvaniaContractBackAvailable: Boolean = false,
    privateSavedContentBackAvailable: Boolean = false,
): Boolean {
    return surfaceHistory.isNotEmpty() ||
        surface == MobileAppShellSurface.CHAT ||
        surface == MobileAppShellSurface.PAIR_WORLD ||
        (surface == MobileAppShellSurface.PROFILE_SETTINGS && profileSettingsBackAvailable) ||
        (surface == MobileAppShellSurface.PELVANIA_CONTRACT && pelvaniaContractBackAvailable) ||
        (
            (
                surface == MobileAppShellSurface.CHAT_FAVORITES ||
                    surface == MobileAppShellSurface.PRIVATE_MEMORY
                ) && privateSavedContentBackAvailable
        )
}

/**
 * An overlay disables the swipe outright. The surface is canonicalized first, so LIFE_SCREEN uses
 * the LIFE_CAPSULE flag. Then the general support check must pass, and after that the per-surface
 * gesture flag decides.
 */
internal fun mobileShellBackSwipeEnabledForSurface(
    surface: MobileAppShellSurface,
    surfaceHistory: List<MobileAppShellSurface>,
    chatBackGestureEnabled: Boolean = true,
    pairWorldBackGestureEnabled: Boolean = true,
    pelvaniaContractBackGestureEnabled: Boolean = true,
    profileSettingsBackGestureEnabled: Boolean = true,
    lifeCapsuleBackGestureEnabled: Boolean = true,
    relationshipHandbookBackGestureEnabled: Boolean = true,
    fullscreenOverlayPresented: Boolean = false,
    profileSettingsBackAvailable: Boolean = false,
    pelvaniaContractBackAvailable: Boolean = false,
    privateSavedContentBackAvailable: Boolean = false,
): Boolean {
    if (fullscreenOverlayPresented) {
        return false
    }

    val canonicalSurface = canonicalMobileAppShellSurface(surface)

    if (
        !mobileShellSupportsBackSwipe(
            surface = canonicalSurface,
            surfaceHistory = surfaceHistory,
            profileSettingsBackAvailable = profileSettingsBackAvailable,
            pelvaniaContractBackAvailable = pelvaniaContractBackAvailable,
            privateSavedContentBackAvailable = privateSavedContentBackAvailable,
        )
    ) {
        return false
    }

    // In each branch the availability flags of other surfaces are passed as false, so the re-check
    // counts only the flag for this surface. Example: PROFILE_SETTINGS with empty history,
    // available true but gesture flag false gives false.
    return when (canonicalSurface) {
        MobileAppShellSurface.CHAT -> chatBackGestureEnabled
        MobileAppShellSurface.PAIR_WORLD -> pairWorldBackGestureEnabled
        MobileAppShellSurface.LIFE_CAPSULE -> {
            lifeCapsuleBackGestureEnabled &&
                mobileShellSupportsBackSwipe(
                    surface = canonicalSurface,
                    surfaceHistory = surfaceHistory,
                    profileSettingsBackAvailable = false,
                    pelvaniaContractBackAvailable = false,
                    privateSavedContentBackAvailable = false,
                )
        }
        MobileAppShellSurface.PELVANIA_CONTRACT -> {
            pelvaniaContractBackGestureEnabled &&
                mobileShellSupportsBackSwipe(
                    surface = canonicalSurface,
                    surfaceHistory = surfaceHistory,
                    profileSettingsBackAvailable = false,
                    pelvaniaContractBackAvailable = pelvaniaContractBackAvailable,
                    privateSavedContentBackAvailable = false,
                )
        }
        MobileAppShellSurface.PROFILE_SETTINGS -> {
            profileSettingsBackGestureEnabled &&
                mobileShellSupportsBackSwipe(
                    surface = canonicalSurface,
                    surfaceHistory = surfaceHistory,
                    profileSettingsBackAvailable = profileSettingsBackAvailable,
                    pelvaniaContractBackAvailable = false,
                    privateSavedContentBackAvailable = false,
                )
        }
        MobileAppShellSurface.RELATIONSHIP_HANDBOOK -> {
            relationshipHandbookBackGestureEnabled &&
                mobileShellSupportsBackSwipe(
                    surface = canonicalSurface,
                    surfaceHistory = surfaceHistory,
                    profileSettingsBackAvailable = false,
                    pelvaniaContractBackAvailable = false,
                    privateSavedContentBackAvailable = false,
                )
        }
        MobileAppShellSurface.CHAT_FAVORITES,
        MobileAppShellSurface.PRIVATE_MEMORY -> {
            mobileShellSupportsBackSwipe(
                surface = canonicalSurface,
                surfaceHistory = surfaceHistory,
                profileSettingsBackAvailable = false,
                pelvaniaContractBackAvailable = false,
                privateSavedContentBackAvailable = privateSavedContentBackAvailable,
            )
        }
        else -> mobileShellSupportsBackSwipe(
            surface = canonicalSurface,
            surfaceHistory = surfaceHistory,
            profileSettingsBackAvailable = false,
            pelvaniaContractBackAvailable = false,
            privateSavedContentBackAvailable = false,
        )
    }
}

/**
 * True when the shell should take the system back event, and any one condition is enough. Capture,
 * blocked navigation, pending transitions and overlays also claim it, so a press while busy stays
 * with the shell. privateSavedContentSurface lets a nested favorites or memory view count even
 * when the base surface is something else.
 */
internal fun mobileShellShouldHandleSystemBack(
    baseSurface: MobileAppShellSurface,
    surfaceHistory: List<MobileAppShellSurface>,
    fullscreenOverlayPresented: Boolean = false,
    internalBackHandlerRegistered: Boolean = false,
    pendingSceneTransition: Boolean = false,
    navigationBlocked: Boolean = false,
    sharedMomentsCaptureActive: Boolean = false,
    profileSettingsBackAvailable: Boolean = false,
    pelvaniaContractBackAvailable: Boolean = false,
    privateSavedContentBackAvailable: Boolean = false,
    privateSavedContentSurface: MobileAppShellSurface? = null,
): Boolean {
    return sharedMomentsCaptureActive ||
        navigationBlocked ||
        pendingSceneTransition ||
        fullscreenOverlayPresented ||
        surfaceHistory.isNotEmpty() ||
        baseSurface == MobileAppShellSurface.CHAT ||
        baseSurface == MobileAppShellSurface.PAIR_WORLD ||
        internalBackHandlerRegistered ||
        (baseSurface == MobileAppShellSurface.PROFILE_SETTINGS && profileSettingsBackAvailable) ||
        (baseSurface == MobileAppShellSurface.PELVANIA_CONTRACT && pelvaniaContractBackAvailable) ||
        (
            (
                baseSurface == MobileAppShellSurface.CHAT_FAVORITES ||
                    baseSurface == MobileAppShellSurface.PRIVATE_MEMORY ||
                    privateSavedContentSurface == MobileAppShellSurface.CHAT_FAVORITES ||
                    privateSavedContentSurface == MobileAppShellSurface.PRIVATE_MEMORY
                ) && privateSavedContentBackAvailable
        )
}

/**
 * Depth ranks used only to compare surfaces in transitions: HOME and PROFILE_SETTINGS are 0, up to
 * 4 for countdown detail and create. The when is exhaustive, so a new surface needs a depth.
 */
private fun mobileShellSurfaceDepth(surface: MobileAppShellSurface): Int {
    return when (surface) {
        MobileAppShellSurface.HOME,
        MobileAppShellSurface.PROFILE_SETTINGS -> 0
        MobileAppShellSurface.CHAT,
        MobileAppShellSurface.PAIR_WORLD,
        MobileAppShellSurface.RELATIONSHIP_BINDING -> 1
        MobileAppShellSurface.LIFE_CAPSULE,
        MobileAppShellSurface.LIFE_SCREEN,
        MobileAppShellSurface.MEMORY_ALBUM,
        MobileAppShellSurface.CO_READING_RECORDS,
        MobileAppShellSurface.CHAT_FAVORITES,
        MobileAppShellSurface.PRIVATE_MEMORY,
        MobileAppShellSurface.PELVANIA_CONTRACT,
        MobileAppShellSurface.COMPANION_PROBE,
        MobileAppShellSurface.COMFORT_VOUCHERS,
        MobileAppShellSurface.RELATIONSHIP_HANDBOOK,
        MobileAppShellSurface.RELATIONSHIP_RING,
        MobileAppShellSurface.PELVANIA_DIARY -> 2
        MobileAppShellSurface.COUNTDOWN_LIST -> 3
        MobileAppShellSurface.COUNTDOWN_DETAIL,
        MobileAppShellSurface.CREATE_COUNTDOWN -> 4
    }
}

/**
 * Shows the top history entry, or the base when the history is empty, always canonicalized.
 */
internal fun resolveMobileShellDisplaySurface(
    baseSurface: MobileAppShellSurface,
    surfaceHistory: List<MobileAppShellSurface>,
): MobileAppShellSurface {
    return canonicalMobileAppShellSurface(surface = surfaceHistory.lastOrNull() ?: baseSurface)
}

/**
 * Gives the surface revealed under a back swipe. Empty history gives the base's own parent (HOME
 * for CHAT or PAIR_WORLD, else null); one entry gives the base; more gives the second-to-last
 * entry. Example: [MEMORY_ALBUM, LIFE_SCREEN, LIFE_CAPSULE] normalizes to [MEMORY_ALBUM,
 * LIFE_CAPSULE], so the preview is MEMORY_ALBUM.
 */
internal fun resolveMobileShellBackSwipePreviewSurface(
    baseSurface: MobileAppShellSurface,
    surfaceHistory: List<MobileAppShellSurface>,
): MobileAppShellSurface? {
    val normalizedHistory = canonicalMobileShellSurfaceHistory(surfaceHistory)
    return when {
        normalizedHistory.isEmpty() -> mobileShellBaseBackPreviewSurface(baseSurface = baseSurface)
        normalizedHistory.size == 1 -> baseSurface
        else -> normalizedHistory[normalizedHistory.lastIndex - 1]
    }?.let(::canonicalMobileAppShellSurface)
}

/**
 * A pending source from an in-flight transition takes precedence over the history-derived preview.
 */
internal fun resolveMobileShellPreviousSceneSurface(
    baseSurface: MobileAppShellSurface,
    surfaceHistory: List<MobileAppShellSurface>,
    pendingSourceSurface: MobileAppShellSurface? = null,
): MobileAppShellSurface? {
    return pendingSourceSurface?.let(::canonicalMobileAppShellSurface)
        ?: resolveMobileShellBackSwipePreviewSurface(baseSurface, surfaceHistory)
}

/**
 * Only the CHAT and PAIR_WORLD roots have a parent, HOME, when the history is empty.
 */
private fun mobileShellBaseBackPreviewSurface(
    baseSurface: MobileAppShellSurface,
): MobileAppShellSurface? {
    return when (canonicalMobileAppShellSurface(baseSurface)) {
        MobileAppShellSurface.CHAT,
        MobileAppShellSurface.PAIR_WORLD -> MobileAppShellSurface.HOME
        else -> null
    }
}

/**
 * On CHAT, an unbound relationship forces AI even if PAIR was requested; otherwise the requested
 * mode, or PAIR by default, is used. PAIR_WORLD is always PAIR, and other tabs give null.
 */
internal fun resolveMobileShellChatConversationMode(
    tab: MobileAppTab,
    requestedMode: ChatConversationMode?,
    relationshipBound: Boolean,
): ChatConversationMode? {
    return when (tab) {
        MobileAppTab.CHAT -> when {
            !relationshipBound -> ChatConversationMode.AI
            requestedMode != null -> requestedMode
            else -> ChatConversationMode.PAIR
        }
        MobileAppTab.PAIR_WORLD -> ChatConversationMode.PAIR
        else -> null
    }
}

/**
 * Returns a mode only for a CHAT-to-CHAT transition whose mode actually changes; every other case
 * is null.
 */
internal fun resolveStaticMobileShellChatModeUpdate(
    initialSurface: MobileAppShellSurface,
    targetSurface: MobileAppShellSurface,
    currentMode: ChatConversationMode,
    targetMode: ChatConversationMode,
): ChatConversationMode? {
    if (initialSurface != MobileAppShellSurface.CHAT) return null
    if (targetSurface != MobileAppShellSurface.CHAT) return null
    if (currentMode == targetMode) return null
    return targetMode
}

/**
 * Back swipes get null, as do STATIC transitions through the return inside the when. LATERAL uses
 * the FORWARD animation. Reduced motion sets both durations to 0, and the overall duration is the
 * larger one: enter 300 and exit 250 give 300.
 */
internal fun mobileShellSceneTransition(
    initialSurface: MobileAppShellSurface,
    targetSurface: MobileAppShellSurface,
    reason: MobileShellTransitionReason,
    motionProfile: ListenBondMotionProfile,
): SwipeBackSceneTransition? {
    if (reason == MobileShellTransitionReason.BACK_SWIPE) return null

    val mode = mobileShellTransitionMode(
        initialSurface = initialSurface,
        targetSurface = targetSurface,
        reason = reason,
    )

    val transitionMode = when (mode) {
        MobileShellTransitionMode.FORWARD -> SwipeBackSceneTransitionMode.FORWARD
        MobileShellTransitionMode.BACKWARD -> SwipeBackSceneTransitionMode.BACKWARD
        MobileShellTransitionMode.LATERAL -> SwipeBackSceneTransitionMode.FORWARD
        MobileShellTransitionMode.STATIC -> return null
    }

    val enterDuration = if (motionProfile.reducedMotion) {
        0L
    } else {
        motionProfile.pageEnterDurationMs.toLong()
    }
    val exitDuration = if (motionProfile.reducedMotion) {
        0L
    } else {
        motionProfile.pageExitDurationMs.toLong()
    }

    return SwipeBackSceneTransition(
        mode = transitionMode,
        durationMs = maxOf(
            enterDuration,
            exitDuration,
        ),
        enterDurationMs = enterDuration,
        exitDurationMs = exitDuration,
    )
}

/**
 * Equal routes give null. A shallower target is BACKWARD, and anything else is FORWARD, including
 * equal depth: PACK to DRAW (both 1) is FORWARD, and ASSET_DETAIL to HOME is BACKWARD.
 */
internal fun pelvaniaContractStackTransitionMode(
    initialRoute: PelvaniaContractRoute,
    targetRoute: PelvaniaContractRoute,
): SwipeBackSceneTransitionMode? {
    if (initialRoute == targetRoute) return null
    val initialDepth = pelvaniaContractRouteDepth(initialRoute)
    val targetDepth = pelvaniaContractRouteDepth(targetRoute)
    return if (targetDepth < initialDepth) {
        SwipeBackSceneTransitionMode.BACKWARD
    } else {
        SwipeBackSceneTransitionMode.FORWARD
    }
}

private fun pelvaniaContractRouteDepth(route: PelvaniaContractRoute): Int {
    return when (route) {
        PelvaniaContractRoute.HOME -> 0
        PelvaniaContractRoute.PACK,
        PelvaniaContractRoute.DISCOVER,
        PelvaniaContractRoute.DRAW -> 1
        PelvaniaContractRoute.ASSET_DETAIL -> 2
    }
}

/**
 * True for LIFE_CAPSULE and LIFE_SCREEN, since both canonicalize to LIFE_CAPSULE.
 */
internal fun isSharedMomentsSurface(surface: MobileAppShellSurface): Boolean {
    return canonicalMobileAppShellSurface(surface) == MobileAppShellSurface.LIFE_CAPSULE
}

/**
 * Canonicalizes each entry and drops an entry only when it equals the one just added, so repeats
 * that are not next to each other stay. Example: [LIFE_SCREEN, LIFE_CAPSULE, HOME, LIFE_CAPSULE]
 * becomes [LIFE_CAPSULE, HOME, LIFE_CAPSULE].
 */
private fun canonicalMobileShellSurfaceHistory(
    surfaceHistory: List<MobileAppShellSurface>,
): List<MobileAppShellSurface> {
    return buildList(surfaceHistory.size) {
        surfaceHistory.forEach { surface ->
            val canonicalSurface = canonicalMobileAppShellSurface(surface)
            if (lastOrNull() != canonicalSurface) {
                add(canonicalSurface)
            }
        }
    }
}

/**
 * The current display is the top of the normalized history; displaySurface is used only when the
 * history is empty. Pushing the surface already shown returns the normalized history unchanged, so
 * with empty history and the base as target the result stays empty. Example: [MEMORY_ALBUM] pushed
 * with COUNTDOWN_LIST gives [MEMORY_ALBUM, COUNTDOWN_LIST].
 */
internal fun pushMobileShellSurfaceHistory(
    surfaceHistory: List<MobileAppShellSurface>,
    displaySurface: MobileAppShellSurface,
    nextSurface: MobileAppShellSurface,
): List<MobileAppShellSurface> {
    val normalizedHistory = canonicalMobileShellSurfaceHistory(surfaceHistory)
    val currentDisplaySurface = normalizedHistory.lastOrNull()
        ?: canonicalMobileAppShellSurface(displaySurface)
    val targetDisplaySurface = canonicalMobileAppShellSurface(nextSurface)
    if (currentDisplaySurface == targetDisplaySurface) {
        return normalizedHistory
    }

    if (
        isSharedMomentsSurface(currentDisplaySurface) &&
        isSharedMomentsSurface(targetDisplaySurface)
    ) {
        return if (normalizedHistory.isEmpty()) {
            listOf(targetDisplaySurface)
        } else {
            normalizedHistory.dropLast(1) + targetDisplaySurface
        }
    }

    return normalizedHistory + targetDisplaySurface
}

/**
 * Finds the longest suffix of the history that equals a prefix of the path, trying lengths from
 * longest down, and pushes only the rest. Example: history [MEMORY_ALBUM, COUNTDOWN_LIST] and path
 * [COUNTDOWN_LIST, COUNTDOWN_DETAIL] share 1, so only COUNTDOWN_DETAIL is appended.
 */
internal fun pushMobileShellSurfaceHistoryPath(
    surfaceHistory: List<MobileAppShellSurface>,
    displaySurface: MobileAppShellSurface,
    path: List<MobileAppShellSurface>,
): List<MobileAppShellSurface> {
    val normalizedHistory = canonicalMobileShellSurfaceHistory(surfaceHistory)
    val normalizedPath = canonicalMobileShellSurfaceHistory(path)
    val sharedLength = (minOf(normalizedHistory.size, normalizedPath.size) downTo 1)
        .firstOrNull { length ->
            normalizedHistory.takeLast(length) == normalizedPath.take(length)
        } ?: 0
    var nextHistory = normalizedHistory
    var currentDisplaySurface = normalizedHistory.lastOrNull()
        ?: canonicalMobileAppShellSurface(displaySurface)
    // Each remaining step goes through pushMobileShellSurfaceHistory, so the same duplicate rules
    // apply, and the tracked display surface moves forward so a repeat is skipped.
    normalizedPath.drop(sharedLength).forEach { targetSurface ->
        if (currentDisplaySurface != targetSurface) {
            nextHistory = pushMobileShellSurfaceHistory(
                surfaceHistory = nextHistory,
                displaySurface = currentDisplaySurface,
                nextSurface = targetSurface,
            )
            currentDisplaySurface = targetSurface
        }
    }
    return nextHistory
}

/**
 * Removes the top entry after normalization; empty history stays empty. The result is the
 * normalized list, so a pop can also collapse adjacent repeats lower down.
 */
internal fun popMobileShellSurfaceHistory(
    surfaceHistory: List<MobileAppShellSurface>,
): List<MobileAppShellSurface> {
    val normalizedHistory = canonicalMobileShellSurfaceHistory(surfaceHistory)
    return if (normalizedHistory.isNotEmpty()) {
        normalizedHistory.dropLast(1)
    } else {
        normalizedHistory
    }
}

/**
 * Shared moments open only when no shell navigation and no scene transition is pending.
 */
internal fun canOpenSharedMoments(
    pendingShellNavigation: Boolean,
    pendingSceneTransition: Boolean,
): Boolean {
    return !pendingShellNavigation && !pendingSceneTransition
}

internal fun lifeScreenRouteSurfaceForShellDisplaySurface(
    surface: MobileAppShellSurface,
): LifeScreenRouteSurface? {
    return null
}

internal fun mobileShellBackGestureOwnsScene(
    hasProgress: Boolean,
): Boolean {
    return hasProgress
}

internal fun mobileShellShouldConsumeConfirmationOverlayBack(
    relationshipBindingConfirmationPresented: Boolean,
): Boolean {
    return relationshipBindingConfirmationPresented
}

internal fun shouldConsumePredictiveBackForRetentionGate(
    requiresSelection: Boolean,
): Boolean {
    return requiresSelection
}

/**
 * For the same input this is always the inverse of shouldUsePhysicalPredictiveBackCommit, so
 * exactly one of the two paths applies.
 */
internal fun shouldReleaseMobileShellBackGestureAfterPredictiveFinally(
    physicalHandoffAccepted: Boolean,
): Boolean {
    return !physicalHandoffAccepted
}

/**
 * A null previous base, the first observation, never resets. Any change of base resets the
 * history.
 */
internal fun shouldResetMobileShellSurfaceHistory(
    previousBaseSurface: MobileAppShellSurface?,
    nextBaseSurface: MobileAppShellSurface,
): Boolean {
    return previousBaseSurface != null &&
        previousBaseSurface != nextBaseSurface
}

internal fun shouldUsePhysicalPredictiveBackCommit(
    physicalHandoffAccepted: Boolean,
): Boolean {
    return physicalHandoffAccepted
}
