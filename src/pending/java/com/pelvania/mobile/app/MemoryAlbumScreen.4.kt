package com.pelvania.mobile.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.R
import com.pelvania.mobile.countdown.CountdownEventPresentation

/**
 * Hero card for a countdown event: background image, relationship badge,
 * title and day count, plus a link to the countdown list.
 */
@Composable
internal fun CountdownHeroCard(
    presentation: CountdownEventPresentation,
    redesigned: Boolean = false,
    onOpenCountdownList: () -> Unit,
    onOpenCountdownDetail: () -> Unit,
) {
    // These colors depend on isCountdown, as does the background image below. Keep them in sync so
    // the text stays readable on each image.
    val statusLabel = CountdownStatusColors.statusLabel(presentation.isCountdown)
    val statusHeader = CountdownStatusColors.statusHeader(presentation.isCountdown)
    Card(
        shape = ListenBondShapes.corner24,
        colors = CardDefaults.cardColors(containerColor = CountdownStatusColors.cardSurface),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (redesigned) 4.dp else ListenBondElevation.level1,
        ),
        modifier = Modifier
            .fillMaxSize()
            .listenBondPressable(
                contentDescription = "打开${presentation.event.title}详情",
                feedback = ListenBondInteractionFeedback.Subtle,
                onClick = onOpenCountdownDetail,
            ),
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Decorative only, so it has no content description. Crop fills the card without
            // distortion but may trim edges. The clip uses the card's corner shape so the corners
            // match.
            Image(
                painter = painterResource(
                    if (presentation.isCountdown) {
                        R.drawable.countdown_carousel_future_background
                    } else {
                        R.drawable.countdown_carousel_elapsed_background
                    },
                ),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(ListenBondShapes.corner24),
            )
            // Modifier order matters here. The outer padding keeps the badge away from the card
            // edge. The background then paints a pill only inside that margin, and the second
            // padding spaces the label within the pill. Swapping the order would tint the margin
            // too.
            Text(
                text = presentation.relationshipLabel,
                color = statusLabel,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(if (redesigned) 16.dp else ListenBondSpacing.xl)
                    .background(
                        if (presentation.event.isShared) {
                            statusHeader.copy(alpha = 0.16f)
                        } else {
                            statusHeader.copy(alpha = 0.10f)
                        },
                        ListenBondShapes.full,
                    )
                    .padding(
                        horizontal = if (redesigned) 12.dp else ListenBondSpacing.xl,
                        vertical = if (redesigned) 6.dp else ListenBondSpacing.sm,
                    ),
            )
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        horizontal = if (redesigned) 16.dp else ListenBondSpacing.xl,
                    ),
            ) {
                Text(
                    text = presentation.event.title,
                    color = statusLabel,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(if (redesigned) 4.dp else ListenBondSpacing.sm))
                // Bottom alignment keeps the small labels level with the foot of the large number,
                // as in "还有 12 天".
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = presentation.directionLabel,
                        color = statusLabel,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        text = presentation.dayCount.toString(),
                        color = statusLabel,
                        style = if (redesigned) {
                            // copy keeps the rest of displaySmall and overrides only size and line
                            // height.
                            MaterialTheme.typography.displaySmall.copy(
                                fontSize = ListenBondTypeScale.font48,
                                lineHeight = ListenBondTypeScale.font52,
                            )
                        } else {
                            MaterialTheme.typography.displaySmall
                        },
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = "天",
                        color = statusLabel,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
            // Outer padding, then pressable, then inner padding. The tappable area includes the
            // inner padding but not the outer margin. The whole Row is one target that opens the
            // list, separate from the card's own press that opens the detail.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(if (redesigned) 8.dp else ListenBondSpacing.md)
                    .listenBondPressable(
                        contentDescription = "打开倒数日列表",
                        feedback = ListenBondInteractionFeedback.Subtle,
                        onClick = onOpenCountdownList,
                    )
                    .padding(
                        horizontal = if (redesigned) 8.dp else ListenBondSpacing.md,
                        vertical = if (redesigned) 4.dp else ListenBondSpacing.xs,
                    ),
            ) {
                Text(
                    text = "倒数日列表",
                    color = statusLabel,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // The leading space separates the arrow from the label.
                Text(
                    text = " ›",
                    color = statusLabel,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
