package com.pelvania.mobile.coupon

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.pelvania.mobile.app.ListenBondMotionProfile
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondModuleSurface
import com.pelvania.mobile.app.ListenBondGlassSurface
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.app.listenBondFadeAnimationSpec

/**
 * Header card for the voucher module. It shows availableCount both in the badge and in the first
 * chip, and every action is disabled until relationshipBound is true.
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
    val colors = rememberListenBondColors()

    ListenBondModuleSurface(shape = ListenBondShapes.corner28) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ListenBondSpacing.xl5, vertical = ListenBondSpacing.xl5),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl2),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
                ) {
                    ListenBondGlassSurface(
                        shape = ListenBondShapes.corner16,
                        color = colors.glassBackground.copy(alpha = 0.78f),
                    ) {
                        ComfortVoucherAvailableContent(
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
                    ComfortVoucherHeaderIconButton(
                        vector = Icons.Rounded.Refresh,
                        label = if (refreshing) "正在刷新" else "刷新哄哄券",
                        enabled = relationshipBound && !actionBusy && !refreshing,
                        onClick = onRefresh,
                    )
                    ComfortVoucherHeaderIconButton(
                        vector = Icons.Rounded.History,
                        label = "查看记录",
                        enabled = relationshipBound && !actionBusy,
                        onClick = onOpenHistory,
                    )
                    ComfortVoucherHeaderIconButton(
                        vector = Icons.AutoMirrored.Rounded.Send,
                        label = "记录暖心事",
                        enabled = relationshipBound && !actionBusy,
                        onClick = onOpenSend,
                    )
                }
            }

            // The busy content is shown only while actionBusy is true. Enter and exit use the same
            // fade spec from the motion profile, so both directions run at the same speed.
            AnimatedVisibility(
                visible = actionBusy,
                enter = fadeIn(listenBondFadeAnimationSpec(profile)),
                exit = fadeOut(listenBondFadeAnimationSpec(profile)),
            ) {
                ComfortVoucherBusyContent(colors = colors)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip takes weight 1f, so the three split the row into equal thirds whatever
                // their values' lengths.
                ComfortVoucherMetricChip(
                    vector = Icons.Rounded.Redeem,
                    label = "待使用",
                    value = availableCount.toString(),
                    modifier = Modifier.weight(1f),
                )
                ComfortVoucherMetricChip(
                    vector = Icons.Rounded.History,
                    label = "总记录",
                    value = historyCount.toString(),
                    modifier = Modifier.weight(1f),
                )
                ComfortVoucherMetricChip(
                    vector = Icons.Rounded.Schedule,
                    label = "最近收到",
                    value = latestReceivedAt?.let(::comfortVoucherMetricTimestamp) ?: "暂无",
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
