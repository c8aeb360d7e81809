package com.pelvania.mobile.coupon

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.app.rememberListenBondMotionProfile
import com.pelvania.mobile.push.PelvaniaComfortVoucherEvent
import kotlinx.coroutines.flow.Flow

/**
 * Each account gets its own view model, so switching accounts does not reuse another account's
 * state. For example, " a1 " gives "comfort-voucher:a1", while null or blank gives
 * "comfort-voucher:guest".
 */
internal fun comfortVoucherViewModelKey(accountId: String?): String =
    "comfort-voucher:${accountId?.trim()?.takeIf(String::isNotEmpty) ?: "guest"}"

@Composable
fun ComfortVoucherScreen(
    relationshipBound: Boolean,
    providedViewModel: ComfortVoucherViewModel? = null,
    currentAccountId: String? = null,
    currentDisplayName: String? = null,
    currentAvatarUrl: String? = null,
    counterpartyAccountId: String? = null,
    counterpartyDisplayName: String? = null,
    counterpartyAvatarUrl: String? = null,
    comfortVoucherEvents: Flow<PelvaniaComfortVoucherEvent>? = null,
    comfortVoucherSpaceId: String? = null,
    onOpenChat: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // A passed-in view model takes precedence, and the key and factory are then not used.
    val viewModel = providedViewModel ?: viewModel(
        key = comfortVoucherViewModelKey(currentAccountId),
        factory = ComfortVoucherViewModel.factory(context),
    )
    val surfaceActive = LocalMobileSurfaceActive.current
    val state by viewModel.state.collectAsStateWithLifecycle()
    val colors = rememberListenBondColors()
    val motionProfile = rememberListenBondMotionProfile()

    // The dispose block sees the surfaceActive value from when this effect started. So when the
    // surface turns inactive, or the view model changes, it runs the cleanup only if the surface
    // had been active.
    DisposableEffect(viewModel, surfaceActive) {
        onDispose {
            if (surfaceActive) {
                viewModel.cancelAsyncWork()
                viewModel.clearTransientResult()
                viewModel.refreshForResume()
            }
        }
    }

    // Any key change cancels the running block, including the event collection, and starts it
    // again with the new values.
    LaunchedEffect(viewModel, relationshipBound, surfaceActive, comfortVoucherEvents, currentAccountId, comfortVoucherSpaceId) {
        if (!relationshipBound) {
            viewModel.resetForUnbound()
            return@LaunchedEffect
        }
        if (!surfaceActive) return@LaunchedEffect
        // Events are collected only after the first load finishes, so a silent reload cannot race
        // the initial one.
        viewModel.load().join()
        comfortVoucherEvents?.collect { event ->
            val eventSpaceId = event.spaceId.trim()
            // Events with a blank space id are dropped. When a space id is given, events for other
            // spaces are dropped too. The remaining branches only start a silent reload.
            when {
                eventSpaceId.isEmpty() -> Unit
                comfortVoucherSpaceId != null && comfortVoucherSpaceId != eventSpaceId -> Unit
                event.senderAccountId == currentAccountId ->
                    viewModel.loadSilently()
                currentAccountId != null && event.targetAccountId == currentAccountId ->
                    viewModel.loadSilently()
                currentAccountId != null && event.targetAccountId != currentAccountId && event.senderAccountId != currentAccountId ->
                    viewModel.loadSilently()
            }
        }
    }

    // The effects above are already registered, so the unbound reset still runs even though this
    // path skips the list.
    if (!relationshipBound) {
        ComfortVoucherUnavailableScreen(
            onOpenChat = onOpenChat,
            modifier = modifier,
        )
        return
    }

    val loading = state.loading
    val expandedCouponId = state.expandedCouponId

    Box(
        modifier = modifier
            .fillMaxSize()
            // Tapping anywhere outside collapses the expanded coupon.
            .pointerInput(expandedCouponId) {
                detectTapGestures {
                    viewModel.dismissExpandedSummary()
                }
            },
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = ListenBondSpacing.pageHorizontal,
                top = ListenBondSpacing.xl,
                end = ListenBondSpacing.pageHorizontal,
                bottom = ListenBondSpacing.pageBottom + 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.block),
        ) {
            item {
                ComfortVoucherHeader(
                    actionBusy = state.actionBusy,
                    relationshipBound = relationshipBound,
                    motionProfile = motionProfile,
                    onCreateCoupon = viewModel::openSendDialog,
                    onShowHistory = viewModel::openHistoryDialog,
                )
            }
            item {
                ComfortVoucherSummaryCard(
                    snapshot = state.snapshot,
                )
            }
            // Loading takes precedence over the empty card, so the empty state does not show
            // before the first result arrives.
            if (loading) {
                item { ComfortVoucherLoadingCard() }
            } else if (state.snapshot.availableCoupons.isEmpty()) {
                item { ComfortVoucherEmptyCard(colors = colors) }
            } else {
                // Stable per-coupon keys let rows keep their state when the list reorders or
                // changes.
                items(
                    items = state.snapshot.availableCoupons,
                    key = { coupon -> comfortVoucherItemKey(coupon) },
                    contentType = { coupon -> comfortVoucherItemContentType(coupon) },
                ) { coupon ->
                    ComfortVoucherCouponRow(
                        coupon = coupon,
                        currentAccountId = currentAccountId,
                        currentDisplayName = currentDisplayName,
                        counterpartyAccountId = counterpartyAccountId,
                        counterpartyDisplayName = counterpartyDisplayName,
                        motionProfile = motionProfile,
                        expandedCouponId = state.expandedCouponId,
                        actionBusy = state.actionBusy,
                        claimingCouponIds = state.claimingCouponIds,
                        openingCouponId = state.openingCouponId,
                        onExpand = viewModel::expandCoupon,
                        onConfirmClaim = viewModel::confirmClaim,
                        onStartUse = viewModel::startUse,
                        onCancelClaim = viewModel::cancelClaim,
                        onFinishUse = viewModel::finishUse,
                    )
                }
            }
            if (relationshipBound) {
                state.errorMessage?.let { message ->
                    item { ComfortVoucherErrorCard(colors, message, onRetry = viewModel::retry) }
                }
            }
        }
    }

    // The dialog is hidden while the surface is inactive, but its show flag is not cleared here.
    if (surfaceActive && state.showSendDialog) {
        SendComfortVoucherDialog(
            title = state.sendTitleDraft,
            reason = state.sendReasonDraft,
            actionBusy = state.actionBusy,
            onTitleChange = viewModel::updateSendTitleDraft,
            onReasonChange = viewModel::updateSendReasonDraft,
            onDismiss = viewModel::dismissSendDialog,
            onCreate = viewModel::createCoupon,
            canSendCoupon = state.canSendCoupon,
        )
    }

    // The history dialog follows the same rule: it is hidden while the surface is inactive, and
    // the flag is left as it is.
    if (surfaceActive && state.showHistoryDialog) {
        ComfortVoucherHistoryDialog(
            history = state.snapshot.history,
            currentAccountId = currentAccountId,
            currentDisplayName = currentDisplayName,
            currentAvatarUrl = currentAvatarUrl,
            counterpartyAccountId = counterpartyAccountId,
            counterpartyDisplayName = counterpartyDisplayName,
            counterpartyAvatarUrl = counterpartyAvatarUrl,
            onDismiss = viewModel::dismissHistoryDialog,
        )
    }
}
