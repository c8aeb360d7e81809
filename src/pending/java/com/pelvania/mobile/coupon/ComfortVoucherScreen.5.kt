package com.pelvania.mobile.coupon

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.app.ListenBondGlassSurface
import com.pelvania.mobile.app.ListenBondMotionProfile
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondControlAnimationSpec
import com.pelvania.mobile.app.listenBondExpandableContainer
import com.pelvania.mobile.app.listenBondFadeAnimationSpec
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.listenBondValueAnimationSpec
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.chat.friendlyTimestamp

/**
 * Voucher card that expands on tap to show collapse and use actions. When enabled is false the
 * card ignores taps and shows the syncing label, and the use button is disabled. The collapse
 * button stays clickable.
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
    // Pressed overlay shows only while enabled, so a disabled card gives no press feedback. It
    // animates between 0 and 10% onSurface.
    val pressedStateLayerAlpha by animateFloatAsState(
        targetValue = if (enabled && pressed) 0.1f else 0f,
        animationSpec = listenBondValueAnimationSpec(motionProfile),
        label = "comfortVoucherCardPressedLayer",
    )
    // Chevron points down when collapsed and turns 180 degrees to point up when expanded.
    val chevronRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = listenBondControlAnimationSpec(motionProfile),
        label = "comfortVoucherChevron",
    )
    // The whole card toggles expansion. The same interactionSource drives the press overlay, so
    // its press state follows this clickable. The click label tells accessibility services whether
    // the tap expands or collapses.
    val modifier = Modifier
        .fillMaxWidth()
        .listenBondExpandableContainer()
        .listenBondPressable(
            enabled = enabled,
            onClickLabel = if (expanded) "收起哄哄券" else "展开哄哄券",
            interactionSource = interactionSource,
            haptics = false,
            onClick = onToggleExpand,
        )
    val containerColor = if (expanded) {
        // Dark and light themes use different alphas for the expanded container.
        colors.surfaceGlassStrong.copy(alpha = if (colors.isDark) 0.96f else 0.98f)
    } else {
        colors.glassBackground.copy(alpha = 0.9f)
    }
    // Only the expanded card gets an accent border. Collapsed cards pass null.
    val borderColor = if (expanded) {
        colors.accentHighlight.copy(alpha = if (colors.isDark) 0.56f else 0.48f)
    } else {
        null
    }

    ListenBondGlassSurface(modifier, shape, borderColor, containerColor) {
        // The overlay is drawn with the card's shape so it follows the rounded corners. It sits
        // under the padding, so it covers the full card.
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
                // weight(1f) gives this column the leftover width, so the chevron column keeps its
                // natural size and long sender labels get ellipsized.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The chip always shows the pending state, whatever the coupon's contents.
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
                        // Decorative icon. The timestamp next to it carries the meaning.
                        Icon(
                            imageVector = Icons.Rounded.Schedule,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = colors.textTertiary,
                        )
                        Text(
                            text = friendlyTimestamp(coupon.grantedAt),
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Spacer(Modifier.width(ListenBondSpacing.xl))
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
                ) {
                    // No content description, because the card's click label already describes the
                    // toggle.
                    Icon(
                        imageVector = Icons.Rounded.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier
                            .size(22.dp)
                            .rotate(chevronRotation),
                        tint = colors.textTertiary,
                    )
                    // The syncing label takes precedence over the expanded state.
                    Text(
                        text = if (!enabled) "同步中" else if (expanded) "已展开" else "轻点展开",
                        color = colors.textTertiary,
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Size animates with the value spec and alpha with the fade spec, on both enter and
            // exit.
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
                    // Left enabled at all times so a card can still be collapsed while syncing.
                    TextButton(onClick = onToggleExpand) {
                        Text(text = "收起", color = colors.textSecondary)
                    }
                    Button(onClick = onUseRequested, enabled = enabled) {
                        Text(text = "使用")
                    }
                }
            }
        }
    }
}
