/*
 * Renders the comfort voucher page for a bound pair. It takes a view model passed in or creates
 * one keyed per account, and loads it only while the surface is active. It then passes the
 * optional event flow to that view model and draws a header, an inventory line, the coupon list
 * and an error card from the view model's state. Taps go back to the view model through method
 * references and small callback objects, so the composables here keep only press and animation
 * values. When the relationship is unbound, the view model is reset and a fallback card replaces
 * the page. The helpers at the end resolve names and avatar URLs by matching an actor id against
 * the current user and the counterparty, and format history actions and timestamps.
 */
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
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Redeem
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondMotionProfile
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondModuleSurface
import com.pelvania.mobile.app.ListenBondGlassSurface
import com.pelvania.mobile.app.listenBondFadeAnimationSpec
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.listenBondValueAnimationSpec
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.style.TextAlign
import com.pelvania.mobile.app.listenBondControlAnimationSpec
import com.pelvania.mobile.app.listenBondExpandableContainer
import com.pelvania.mobile.chat.friendlyTimestamp
import com.pelvania.mobile.app.ListenBondElevation
import androidx.compose.foundation.border
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.ListenBondPrimaryButton
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LocalContentColor
import com.pelvania.mobile.avatar.normalizeAvatarUrl

/**
 * Builds the key that scopes the default view model, so each account id gets its own instance. A
 * null, empty or all-whitespace id collapses to the shared guest key. For example, " abc " gives
 * "comfort-voucher:abc" and null gives "comfort-voucher:guest".
 */
internal fun comfortVoucherViewModelKey(accountId: String?): String =
    "comfort-voucher:${accountId?.trim()?.takeIf(String::isNotEmpty) ?: "guest"}"

/**
 * Entry composable for the page. A non-null providedViewModel always takes precedence over the
 * keyed instance. The effects are registered before the bound check, so they run even when the
 * unavailable card is shown. After that, the page is drawn entirely from the collected state.
 */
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
    // The context is read only to build the factory, and the factory is used only when no view
    // model is passed in.
    val context = LocalContext.current
    // With no provided instance, viewModel() returns the one stored under the account-scoped key.
    // Recomposing for the same account reuses it, while switching accounts yields a separate
    // instance with its own state.
    val viewModel = providedViewModel ?: viewModel(
        key = comfortVoucherViewModelKey(currentAccountId),
        factory = ComfortVoucherViewModel.factory(context),
    )
    // surfaceActive gates the disposable effect, the load, event collection and both dialogs. It
    // comes from a composition local, not a parameter.
    val surfaceActive = LocalMobileSurfaceActive.current
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED.
    // Recompositions therefore follow the view model's state only during that window.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val colors = rememberListenBondColors()
    val motionProfile = rememberListenBondMotionProfile()

    // Keyed on the instance and the active flag, so the effect is disposed and started again
    // whenever either changes. ComfortVoucherDisposableEffect decides what happens on start and
    // dispose.
    DisposableEffect(viewModel, surfaceActive) { ComfortVoucherDisposableEffect(surfaceActive, viewModel) }

    // Any key change cancels the running coroutine, including an ongoing collect, and restarts
    // from the top. A new account, space id, event flow, bound flag or active flag therefore means
    // a fresh load before events are collected again.
    LaunchedEffect(viewModel, relationshipBound, surfaceActive, comfortVoucherEvents, currentAccountId, comfortVoucherSpaceId) {
        // The unbound branch comes first, so the reset runs even while the surface is inactive.
        // The coroutine then ends until a key changes.
        if (!relationshipBound) {
            viewModel.resetForUnbound()
            return@LaunchedEffect
        }
        // An inactive surface neither loads nor collects. Because surfaceActive is a key, turning
        // it back on restarts this block and triggers the load.
        if (!surfaceActive) return@LaunchedEffect
        // join() suspends until the job returned by load() completes, so event collection never
        // starts before the initial load has finished.
        viewModel.load().join()
        // collect suspends for as long as the flow keeps emitting. With a null flow, the effect
        // ends right after loading. The collector receives the account id and space id along with
        // the view model.
        comfortVoucherEvents?.collect(ComfortVoucherEventCollector(currentAccountId, comfortVoucherSpaceId, viewModel))
    }

    // Returning here skips every composable below, including the dialogs. The effects registered
    // above stay active.
    if (!relationshipBound) {
        ComfortVoucherUnavailableScreen(
            onOpenChat = onOpenChat,
            modifier = modifier,
        )
        return
    }

    // Both values are read into locals. expandedCouponId also keys the pointerInput block below.
    val loading = state.loading
    val expandedCouponId = state.expandedCouponId

    // The Box fills the page, so the tap detector on it covers the whole area behind the list.
    Box(
        modifier = modifier
            .fillMaxSize()
            // Tapping anywhere outside collapses the expanded coupon.
            .pointerInput(expandedCouponId) {
                // Because pointerInput is keyed on the expanded id, the gesture coroutine and its
                // onTap handler are rebuilt each time the expanded coupon changes.
                detectTapGestures(onTap = ComfortVoucherDismissOnTap(viewModel))
            },
    ) {
        // Items always come in this order: the header, the inventory line, then exactly one of the
        // loading card, the empty card or the coupon rows, and finally an optional error card. The
        // extra 24.dp is added on top of the page's bottom spacing.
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
            // The header gets plain counts from the snapshot. maxOfOrNull compares grantedAt
            // values as strings, lexicographically, and yields null when no coupons are available,
            // in which case the chip shows its placeholder.
            item {
                ComfortVoucherHeader(
                    availableCount = state.snapshot.availableCoupons.size,
                    historyCount = state.snapshot.history.size,
                    latestReceivedAt = state.snapshot.availableCoupons.maxOfOrNull { it.grantedAt },
                    actionBusy = state.actionBusy,
                    refreshing = loading,
                    relationshipBound = relationshipBound,
                    profile = motionProfile,
                    onOpenSend = ComfortVoucherOpenSendDialog(viewModel),
                    onOpenHistory = ComfortVoucherOpenHistoryDialog(viewModel),
                    onRefresh = ComfortVoucherRefreshRequest(viewModel),
                )
            }
            // The inventory line always follows the header, whatever the loading or empty state.
            item {
                ComfortVoucherSummaryCard(
                    snapshot = state.snapshot,
                )
            }
            // Loading wins over the list. While a load runs, the coupons already in the snapshot
            // are replaced by the single loading card, and they reappear once loading clears.
            if (loading) {
                item { ComfortVoucherLoadingCard() }
            } else if (state.snapshot.availableCoupons.isEmpty()) {
                // The empty state is chosen only when loading is false and no coupons are
                // available.
                item { ComfortVoucherEmptyCard(colors = colors) }
            } else {
                // couponId keys let LazyColumn keep each row's remembered state, such as the
                // card's interaction source, as coupons come and go. LazyColumn rejects duplicate
                // keys, so couponIds must be unique. Only one card can be expanded, because each
                // compares against the single expandedCouponId. Every card is disabled while
                // actionBusy is set.
                items(
                    items = state.snapshot.availableCoupons,
                    key = { coupon -> coupon.couponId },
                    contentType = { "comfort-voucher-coupon" },
                ) { coupon ->
                    ComfortVoucherCard(
                        coupon = coupon,
                        expanded = coupon.couponId == state.expandedCouponId,
                        senderLabel = resolveComfortVoucherActorLabel(
                            coupon.grantorAccountId, coupon.grantorDisplayName, currentAccountId, currentDisplayName,
                            counterpartyAccountId, counterpartyDisplayName,
                        ),
                        motionProfile = motionProfile,
                        enabled = !state.actionBusy,
                        onToggleExpand = { viewModel.toggleCouponExpansion(coupon.couponId) },
                        onUseRequested = { viewModel.useCoupon(coupon.couponId) },
                    )
                }
            }
            // The error card is appended after whichever list state was chosen. Its retry sends
            // the same refresh request object as the header's refresh button.
            if (relationshipBound) {
                state.errorMessage?.let { message ->
                    item { ComfortVoucherErrorCard(colors, message, onRetry = ComfortVoucherRefreshRequest(viewModel)) }
                }
            }
        }
    }

    // The dialogs sit outside the Box and are gated on surfaceActive. When the surface goes
    // inactive, an open dialog disappears but the showSendDialog flag in state is left unchanged.
    if (surfaceActive && state.showSendDialog) {
        // The dialog is fully controlled. Both drafts live in state, and each keystroke goes
        // through the view model's update methods. Confirm is gated by canSendCoupon, and the
        // sending indicator mirrors actionBusy.
        SendComfortVoucherDialog(
            titleValue = state.sendTitleDraft,
            reasonValue = state.sendReasonDraft,
            sending = state.actionBusy,
            onTitleChange = viewModel::updateSendTitleDraft,
            onReasonChange = viewModel::updateSendReasonDraft,
            onDismiss = viewModel::dismissSendDialog,
            onConfirm = { viewModel.createCoupon() },
            confirmEnabled = state.canSendCoupon,
        )
    }

    // Both parties' ids, names and avatar URLs are passed down, so each history entry's actor can
    // be resolved with the helpers at the end of this file.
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

/**
 * A stateless header: counts and flags come in, and taps go out through the three callbacks.
 * Enabled rules by example: unbound disables all three buttons; actionBusy disables all three;
 * refreshing alone disables only refresh, so with refreshing = true and actionBusy = false,
 * history and send stay usable.
 */
@Composable
fun ComfortVoucherHeader(
    availableCount: Int,
    historyCount: Int,
    latestReceivedAt: String?,
    actionBusy: Boolean,
    refreshing: Boolean,
    relationshipBound: Boolean,
    profile: ListenBondMotionProfile,
    onOpenSend: () -> Unit,
    onOpenHistory: () -> Unit,
    onRefresh: () -> Unit,
) {
    // The theme colors are resolved once and shared by the glass badge and the title.
    val colors = rememberListenBondColors()

    ListenBondModuleSurface(shape = ListenBondShapes.corner28) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ListenBondSpacing.xl5, vertical = ListenBondSpacing.xl5),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl2),
        ) {
            // The left column takes weight 1f, so the fixed 42.dp buttons keep their size and the
            // title side absorbs any squeeze.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
                ) {
                    // The badge above the title renders the same header content as the empty card,
                    // here with the live available count.
                    ListenBondGlassSurface(
                        shape = ListenBondShapes.corner16,
                        backgroundColor = colors.glassBackground.copy(alpha = 0.78f),
                    ) {
                        ComfortVoucherHeaderContent(
                            availableCount = availableCount,
                            colors = colors,
                        )
                    }
                    Text(
                        text = "哄哄券",
                        color = colors.textPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The content description switches while refreshing, so accessibility services
                    // announce the in-progress state instead of the action.
                    ComfortVoucherHeaderIconButton(
                        icon = Icons.Rounded.Refresh,
                        contentDescription = if (refreshing) "正在刷新" else "刷新哄哄券",
                        enabled = relationshipBound && !actionBusy && !refreshing,
                        onClick = onRefresh,
                    )
                    ComfortVoucherHeaderIconButton(
                        icon = Icons.Rounded.History,
                        contentDescription = "查看记录",
                        enabled = relationshipBound && !actionBusy,
                        onClick = onOpenHistory,
                    )
                    ComfortVoucherHeaderIconButton(
                        icon = Icons.AutoMirrored.Rounded.Send,
                        contentDescription = "记录暖心事",
                        enabled = relationshipBound && !actionBusy,
                        onClick = onOpenSend,
                    )
                }
            }

            // The busy row fades in and out with the motion profile's fade spec. Once the exit
            // finishes, AnimatedVisibility removes it from layout, so the metrics row moves back
            // up.
            AnimatedVisibility(
                visible = actionBusy,
                enter = fadeIn(listenBondFadeAnimationSpec(profile)),
                exit = fadeOut(listenBondFadeAnimationSpec(profile)),
            ) {
                ComfortVoucherBusyContent(colors = colors)
            }

            // Three equal weights split the row width into thirds whatever the value lengths.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
                verticalAlignment = Alignment.Top,
            ) {
                ComfortVoucherMetricChip(
                    icon = Icons.Rounded.Redeem,
                    label = "待使用",
                    value = availableCount.toString(),
                    modifier = Modifier.weight(1f),
                )
                ComfortVoucherMetricChip(
                    icon = Icons.Rounded.History,
                    label = "总记录",
                    value = historyCount.toString(),
                    modifier = Modifier.weight(1f),
                )
                // The newest grant time is trimmed and formatted. With no available coupons, the
                // placeholder text is shown instead.
                ComfortVoucherMetricChip(
                    icon = Icons.Rounded.Schedule,
                    label = "最近收到",
                    value = latestReceivedAt?.let(::comfortVoucherMetricTimestamp) ?: "暂无",
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * A small labeled metric. The label is held to one line, while the value may wrap to two before
 * ellipsizing.
 */
@Composable
private fun ComfortVoucherMetricChip(
    icon: ImageVector,
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    // The background alpha depends on the theme: 0.84 in dark mode and 0.92 in light mode.
    val cs = rememberListenBondColors()
    ListenBondGlassSurface(
        modifier = modifier,
        shape = ListenBondShapes.corner18,
        backgroundColor = cs.glassBackground.copy(alpha = if (cs.isDark) 0.84f else 0.92f),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ListenBondSpacing.xl, vertical = ListenBondSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative, with a null description; the label text carries the
                // meaning.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = cs.accent,
                )
                Text(
                    text = label,
                    color = cs.textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                text = value,
                color = cs.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Title with an optional summary line.
 */
@Composable
private fun ComfortVoucherListSectionHeader(
    title: String,
    summary: String,
) {
    val cs = rememberListenBondColors()
    Column(verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)) {
        Text(text = title, color = cs.textPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // A blank summary, including whitespace only, omits the second line entirely instead of
        // leaving an empty gap.
        if (summary.isNotBlank()) {
            Text(text = summary, color = cs.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * A circular 42.dp icon button with an animated press overlay. The clip comes before
 * listenBondPressable, so whatever later modifiers draw stays inside the circle.
 */
@Composable
private fun ComfortVoucherHeaderIconButton(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = rememberListenBondColors()
    // The same interaction source feeds both the pressable and collectIsPressedAsState, so the
    // overlay tracks the exact press that triggers the click.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val motionProfile = rememberListenBondMotionProfile()
    // The overlay targets 0.10 only when the button is both enabled and pressed. A disabled button
    // animates back to 0 even if a press is reported.
    val pressedLayerAlpha by animateFloatAsState(
        targetValue = if (enabled && pressed) 0.10f else 0f,
        animationSpec = listenBondValueAnimationSpec(motionProfile),
        label = "comfortVoucherHeaderButtonPressedLayer",
    )

    // Disabled buttons fade: the background alpha drops from 0.88 to 0.58 in dark mode or 0.72 in
    // light mode, and the border alpha drops from 0.72 to 0.42.
    ListenBondGlassSurface(
        modifier = Modifier
            .size(42.dp)
            .clip(CircleShape)
            .listenBondPressable(
                enabled = enabled,
                contentDescription = contentDescription,
                interactionSource = interactionSource,
                onClick = onClick,
            ),
        shape = CircleShape,
        backgroundColor = colors.glassBackground.copy(alpha = if (enabled) 0.88f else if (colors.isDark) 0.58f else 0.72f),
        borderColor = colors.glassBorder.copy(alpha = if (enabled) 0.72f else 0.42f),
    ) {
        // The overlay box fills the surface under the icon, and its background uses CircleShape,
        // so the tint matches the button outline.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = pressedLayerAlpha), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon repeats the content description, and its tint switches to the tertiary text
            // color when the button is disabled.
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                tint = if (enabled) colors.accent else colors.textTertiary,
            )
        }
    }
}

// Inventory line under the header: how many vouchers wait, of how many the vault holds.
@Composable
private fun ComfortVoucherSummaryCard(snapshot: ComfortVoucherSnapshot) {
    // The summary is the available count over the inventory limit; for example, 3 available with a
    // limit of 10 shows "3 / 10". The values are shown as they are, with no bound check.
    ComfortVoucherListSectionHeader(title = "待使用", summary = "${snapshot.availableCoupons.size} / ${snapshot.inventoryLimit}")
}

/**
 * The empty state reuses the header content with the count forced to 0.
 */
@Composable
private fun ComfortVoucherEmptyCard(colors: ListenBondColors) {
    ListenBondGlassSurface(shape = ListenBondShapes.corner24, backgroundColor = colors.glassBackground.copy(alpha = 0.88f)) {
        ComfortVoucherHeaderContent(availableCount = 0, colors = colors)
    }
}

/**
 * The message takes the remaining width and can wrap, while the retry button keeps its natural
 * size at the end.
 */
@Composable
private fun ComfortVoucherErrorCard(colors: ListenBondColors, message: String, onRetry: () -> Unit) {
    ListenBondGlassSurface(shape = ListenBondShapes.corner24, backgroundColor = colors.glassBackground.copy(alpha = 0.88f)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = ListenBondSpacing.xl4, vertical = ListenBondSpacing.xl),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = message, modifier = Modifier.weight(1f), color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = onRetry) { Text(text = "重试") }
        }
    }
}

/**
 * A compact 14.dp spinner and label, shown only inside the header's busy AnimatedVisibility.
 */
@Composable
private fun ComfortVoucherBusyContent(colors: ListenBondColors) {
    Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = colors.accentSecondary, strokeWidth = 2.dp)
        Text(text = "处理中…", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A full-width loading row used in place of the coupon list while state.loading is true.
 */
@Composable
fun ComfortVoucherLoadingCard() {
    val colors = rememberListenBondColors()
    ListenBondGlassSurface(
        shape = ListenBondShapes.corner24,
        backgroundColor = colors.glassBackground.copy(alpha = 0.88f),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ListenBondSpacing.xl4, vertical = ListenBondSpacing.xl4),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = colors.accentSecondary,
                strokeWidth = 2.dp,
            )
            Text(
                text = "加载中…",
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * A tap anywhere on an enabled card toggles expansion. When expanded, it reveals collapse and use
 * actions. enabled gates the card tap and the use button, but the collapse TextButton has no
 * enabled flag, so collapsing still works while an action is busy.
 */
@Composable
internal fun ComfortVoucherCard(
    coupon: ComfortVoucherItem,
    expanded: Boolean,
    senderLabel: String,
    motionProfile: ListenBondMotionProfile,
    enabled: Boolean,
    onToggleExpand: () -> Unit,
    onUseRequested: () -> Unit,
) {
    val colors = rememberListenBondColors()
    val shape = ListenBondShapes.corner24
    // A fresh interaction source per coupon so press state never carries over between cards.
    val interactionSource = remember(coupon.couponId) { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The press overlay follows the same rule as the header buttons: 0.1 only while enabled and
    // pressed.
    val pressedStateLayerAlpha by animateFloatAsState(
        targetValue = if (enabled && pressed) 0.1f else 0f,
        animationSpec = listenBondValueAnimationSpec(motionProfile),
        label = "comfortVoucherCardPressedLayer",
    )
    // The chevron turns 180 degrees when expanded and animates with the control spec rather than
    // the value spec.
    val chevronRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = listenBondControlAnimationSpec(motionProfile),
        label = "comfortVoucherChevron",
    )
    // Haptics are off for the card tap. The click label announces collapse or expand depending on
    // the current state.
    val modifier = Modifier
        .fillMaxWidth()
        .listenBondExpandableContainer()
        .listenBondPressable(
            enabled = enabled,
            onClickLabel = if (expanded) "收起哄哄券" else "展开哄哄券",
            interactionSource = interactionSource,
            hapticFeedback = false,
            onClick = onToggleExpand,
        )
    // The expanded card gets the stronger glass surface and an accent border, and the collapsed
    // card gets no border (null). Both alphas vary with dark mode.
    val containerColor = if (expanded) {
        colors.surfaceGlassStrong.copy(alpha = if (colors.isDark) 0.96f else 0.98f)
    } else {
        colors.glassBackground.copy(alpha = 0.9f)
    }
    val borderColor = if (expanded) {
        colors.accentHighlight.copy(alpha = if (colors.isDark) 0.56f else 0.48f)
    } else {
        null
    }

    // The arguments are positional, so they depend on ListenBondGlassSurface's parameter order:
    // modifier, shape, border color, then background color.
    ListenBondGlassSurface(modifier, shape, borderColor, containerColor) {
        // The press overlay is drawn with the card shape before padding is applied, so it covers
        // the whole rounded card, not just the padded content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = pressedStateLayerAlpha), shape)
                .padding(ListenBondSpacing.xl3, ListenBondSpacing.xl3),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl2),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Every card in the list carries the accented chip.
                        ComfortVoucherStateChip("待使用", true)
                        Text(
                            text = senderLabel,
                            color = colors.textTertiary,
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Text(
                        text = coupon.title,
                        color = colors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Schedule,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = colors.textTertiary,
                        )
                        // The grant time goes through friendlyTimestamp as it is, without
                        // trimming, unlike the header metric.
                        Text(
                            text = friendlyTimestamp(coupon.grantedAt),
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The spacer keeps a minimum gap between the weighted text column and the chevron
                // column.
                Spacer(Modifier.width(ListenBondSpacing.xl))
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier
                            .size(22.dp)
                            .rotate(chevronRotation),
                        tint = colors.textTertiary,
                    )
                    // Status text priority: the disabled text wins first, then expanded, then the
                    // tap hint. For example, a card that is both expanded and disabled shows the
                    // syncing label.
                    Text(
                        text = if (!enabled) "同步中" else if (expanded) "已展开" else "轻点展开",
                        color = colors.textTertiary,
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Height and opacity animate together on both enter and exit, so the card grows and
            // fades in one step.
            AnimatedVisibility(
                visible = expanded,
                enter = expandVertically(listenBondValueAnimationSpec(motionProfile)) +
                    fadeIn(listenBondFadeAnimationSpec(motionProfile)),
                exit = shrinkVertically(listenBondValueAnimationSpec(motionProfile)) +
                    fadeOut(listenBondFadeAnimationSpec(motionProfile)),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md, Alignment.End),
                ) {
                    // Collapsing calls the same toggle as tapping the card. With this coupon
                    // expanded, that toggle closes it.
                    TextButton(onClick = onToggleExpand) {
                        Text(text = "收起", color = colors.textSecondary)
                    }
                    // Only the use button is blocked while actionBusy is set.
                    Button(onClick = onUseRequested, enabled = enabled) {
                        Text(text = "使用")
                    }
                }
            }
        }
    }
}

// Glass-surface label chip, tinted by whether the voucher state is accented.
@Composable
private fun ComfortVoucherStateChip(
    text: String,
    accent: Boolean,
) {
    // shadowElevation is set to none, so the chip stays flat inside a card or row. The accent flag
    // chooses the border, the background (whose alpha varies in dark mode) and the text color
    // together.
    val colors = rememberListenBondColors()
    ListenBondGlassSurface(
        shape = ListenBondShapes.corner12,
        borderColor = if (accent) colors.accentHighlight.copy(alpha = 0.42f) else colors.glassBorder.copy(alpha = 0.68f),
        backgroundColor = if (accent) {
            colors.accentSoft.copy(alpha = if (colors.isDark) 0.36f else 0.72f)
        } else {
            colors.glassBackground.copy(alpha = 0.84f)
        },
        shadowElevation = ListenBondElevation.none,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium,
            color = if (accent) colors.textPrimary else colors.textSecondary,
            modifier = Modifier.padding(
                horizontal = ListenBondSpacing.lg,
                vertical = ListenBondSpacing.sm,
            ),
        )
    }
}

// Draws a single voucher history row: avatar, title with action chip,
// timestamp and reason.
@Composable
internal fun ComfortVoucherHistoryRow(
    entry: ComfortVoucherHistoryEntry,
    actorLabel: String,
    actorAvatarUrl: String
) {
    val colors = rememberListenBondColors()
    // The chip text comes from the entry's direction, with unknown or null directions mapped to a
    // generic label.
    val actionText = comfortVoucherHistoryActionText(entry.direction)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = ListenBondSpacing.xl),
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
        verticalAlignment = Alignment.Top
    ) {
        // The avatar shows either the loaded image or an initial of actorLabel; it never shows
        // both.
        ComfortVoucherAvatar(actorLabel, actorAvatarUrl)

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)
                ) {
                    Text(
                        text = entry.title,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.textPrimary
                    )
                    // The action chip sits under the title inside the weighted column, so long
                    // titles wrap rather than pushing the timestamp off the row.
                    ComfortVoucherStateChip(actionText, true)
                }
                Spacer(Modifier.width(ListenBondSpacing.xl))
                // A null usedAt shows fixed placeholder text instead of a formatted time.
                Text(
                    text = entry.usedAt?.let(::friendlyTimestamp) ?: "刚刚",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textTertiary,
                    textAlign = TextAlign.End
                )
            }
            // The reason is capped at four lines and then ellipsized.
            Text(
                text = entry.reason,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.textSecondary,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * A 40.dp circular avatar. The URL is normalized before being handed to the image loader. Until an
 * image is available, or when none loads, the first character of the trimmed name is shown, or a
 * fixed glyph when the name is blank. For example, "  abc" shows "a".
 */
@Composable
private fun ComfortVoucherAvatar(
    name: String,
    avatarUrl: String,
) {
    val colors = rememberListenBondColors()
    // rememberNetworkAvatarImage is given the normalized URL, and its delegated value is read as a
    // nullable bitmap below.
    val avatarImage by com.pelvania.mobile.avatar.rememberNetworkAvatarImage(com.pelvania.mobile.avatar.normalizeAvatarUrl(avatarUrl))

    Box(
        modifier =
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(colors.accentSoft)
                .border(
                    width = ListenBondStroke.hairline,
                    color = colors.glassBorder.copy(alpha = 0.72f),
                    shape = CircleShape,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The branch depends only on whether a bitmap has arrived, so the initial is shown while
        // loading as well as on failure.
        if (avatarImage != null) {
            androidx.compose.foundation.Image(
                bitmap = avatarImage ?: androidx.compose.ui.graphics.ImageBitmap(1, 1),
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop,
            )
        } else {
            // The name is trimmed before take(1), so leading spaces never become the initial. An
            // empty or blank name falls back to the fixed glyph.
            val initial = name.trim().take(1).ifBlank { "券" }
            Text(
                text = initial,
                style = MaterialTheme.typography.labelLarge,
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Shown instead of the whole page when the relationship is unbound. Its only action forwards to
 * onOpenChat.
 */
@Composable
private fun ComfortVoucherUnavailableScreen(
    onOpenChat: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = rememberListenBondColors()

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        ListenBondGlassSurface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = ListenBondSpacing.pageHorizontal, vertical = ListenBondSpacing.xl),
            shape = ListenBondShapes.corner24,
            backgroundColor = colors.glassBackground.copy(alpha = 0.88f),
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = ListenBondSpacing.xl4, vertical = ListenBondSpacing.xl4),
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
            ) {
                Text(
                    text = "哄哄券是双人互动入口",
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "单人模式会保留聊天、同拍和瞬间。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.textSecondary,
                )
                // The button text and onOpenChat are the card's only action.
                ListenBondPrimaryButton(
                    onClick = onOpenChat,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(text = "晚点再看")
                }
            }
        }
    }
}

// Small text, timestamp, label and avatar helpers used by the voucher screen.

private fun comfortVoucherHistoryActionText(direction: String?): String {
    // Matching trims and lowercases first, so " Actor_To_Counterpart " still hits the first
    // branch. A null direction or any other value yields the generic used label.
    return when (direction?.trim()?.lowercase()) {
        "actor_to_counterpart" -> "我向 TA 使用"
        "counterpart_to_actor" -> "TA 向我使用"
        else -> "已使用"
    }
}

/**
 * Trims before formatting, so padded timestamps from the snapshot are handled the same as clean
 * ones.
 */
private fun comfortVoucherMetricTimestamp(value: String): String {
    return friendlyTimestamp(value.trim())
}

/**
 * A button label that swaps its text and adds a spinner while busy. The 64.dp minimum width keeps
 * the row at least that wide in both states.
 */
@Composable
private fun BusyButtonLabel(
    busy: Boolean,
    idleText: String,
    busyText: String
) {
    Row(
        modifier = Modifier.widthIn(min = 64.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (busy) {
            // The spinner takes LocalContentColor, so it matches the content color of whatever
            // button encloses this label.
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                strokeWidth = 2.dp,
                color = LocalContentColor.current
            )
            Spacer(modifier = Modifier.width(ListenBondSpacing.md))
        }
        Text(if (busy) busyText else idleText)
    }
}

/**
 * Picks the name to show for the actor. The current user comes first: the user's display name, or
 * a fixed self label, and the actor's own name is never consulted there. The counterparty comes
 * next: the counterparty's name, then the actor's name, then a fixed label for the other side. Any
 * other actor gets its own name or that same fixed label. Example: actor " u1 ", current "u1",
 * current name "  " gives the self label, because the blank name is dropped.
 */
internal fun resolveComfortVoucherActorLabel(
    actorAccountId: String,
    actorDisplayName: String?,
    currentAccountId: String? = null,
    currentDisplayName: String? = null,
    counterpartyAccountId: String? = null,
    counterpartyDisplayName: String? = null
): String {
    // All ids are trimmed before comparison, and missing partner ids become empty strings.
    val normalizedActorId = actorAccountId.trim()
    val normalizedCurrentId = currentAccountId?.trim().orEmpty()
    val normalizedCounterpartyId = counterpartyAccountId?.trim().orEmpty()
    return when {
        // The isNotEmpty guard keeps a blank actor id from matching when the current id is
        // missing, since both would be "". When the actor matches both ids, this branch wins
        // because it comes first.
        normalizedActorId.isNotEmpty() && normalizedActorId == normalizedCurrentId ->
            currentDisplayName?.trim()?.takeIf(String::isNotEmpty) ?: "我"
        normalizedActorId.isNotEmpty() && normalizedActorId == normalizedCounterpartyId ->
            counterpartyDisplayName?.trim()?.takeIf(String::isNotEmpty)
                ?: actorDisplayName?.trim()?.takeIf(String::isNotEmpty)
                ?: "对方"
        else -> actorDisplayName?.trim()?.takeIf(String::isNotEmpty) ?: "对方"
    }
}

/**
 * Uses the same matching as the label resolver, but for avatar URLs. The current user's or
 * counterparty's known URL is preferred, with a fallback to the actor's own URL. Each candidate
 * goes through normalizeAvatarUrl, and the result stays nullable when every candidate normalizes
 * to null.
 */
internal fun resolveComfortVoucherActorAvatarUrl(
    actorAccountId: String,
    actorAvatarUrl: String?,
    currentAccountId: String? = null,
    currentAvatarUrl: String? = null,
    counterpartyAccountId: String? = null,
    counterpartyAvatarUrl: String? = null
): String? {
    val normalizedActorId = actorAccountId.trim()
    val normalizedCurrentId = currentAccountId?.trim().orEmpty()
    val normalizedCounterpartyId = counterpartyAccountId?.trim().orEmpty()
    return when {
        // As with the label, a blank actor id never counts as the current user. An actor equal to
        // both ids resolves here first.
        normalizedActorId.isNotEmpty() && normalizedActorId == normalizedCurrentId ->
            normalizeAvatarUrl(currentAvatarUrl) ?: normalizeAvatarUrl(actorAvatarUrl)
        normalizedActorId.isNotEmpty() && normalizedActorId == normalizedCounterpartyId ->
            normalizeAvatarUrl(counterpartyAvatarUrl) ?: normalizeAvatarUrl(actorAvatarUrl)
        else -> normalizeAvatarUrl(actorAvatarUrl)
    }
}
