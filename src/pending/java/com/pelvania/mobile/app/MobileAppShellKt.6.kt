package com.pelvania.mobile.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.chat.PairChatRouteCommandPort
import com.pelvania.mobile.coupon.ComfortVoucherResponseCoordinator
import com.pelvania.mobile.coupon.ComfortVoucherResponseUiState
import com.pelvania.mobile.records.LifeScreenRouteSurface
import java.util.concurrent.CancellationException

/**
 * Returns false without recording anything when the token is not pending, there is no coordinator,
 * or no lease is granted. After a lease exists, every exit records an outcome on it.
 */
private suspend fun sendComfortVoucherResponseMessage(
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
            reason = "message_identity_missing",
            message = "这条回复暂时无法确认身份，请稍后重试。",
            pending = true,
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
                reason = "thread_scope_unavailable",
                message = "目标聊天暂时无法打开，请稍后重试。",
                pending = true,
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
                messageId = sentMessage.messageId.trim().takeIf { candidate -> candidate.isNotEmpty() },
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
private fun MobileAppShellSurface.shellChromeVisibleForSurface(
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
private fun MobileAppShellSurface.shellContentBottomPadding(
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
private fun MobileAppShellSurface.shellTabForScene(selected: MobileAppTab): MobileAppTab {
    return when (this) {
        MobileAppShellSurface.HOME -> MobileAppTab.HOME
        MobileAppShellSurface.PAIR_WORLD -> MobileAppTab.PAIR_WORLD
        MobileAppShellSurface.CHAT -> MobileAppTab.CHAT
        MobileAppShellSurface.PROFILE_SETTINGS -> MobileAppTab.MY
        else -> selected
    }
}
private fun diaryShellHeaderActions(
    currentSurface: MobileAppShellSurface,
    diaryShellMode: MutableState<String>,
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
    bottomBarProgress: Dp,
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
