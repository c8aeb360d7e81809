package com.pelvania.mobile.coreadingrecords

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.pelvania.mobile.app.listenBondFadeAnimationSpec
import com.pelvania.mobile.app.listenBondPageEnterAnimationSpec
import com.pelvania.mobile.app.rememberListenBondMotionProfile
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtMost

// Staggered list item: fades its card in after a delay that grows with the index,
// or shows it at once when reduced motion is on.
@Composable
fun CoReadingModernStaggeredItem(
    record: CoReadingRecord,
    index: Int,
    deleting: Boolean,
    onOpen: () -> Unit,
    onDeleteAction: (CoReadingRecordDeleteAction) -> Unit,
) {
    val profile = rememberListenBondMotionProfile()
    var visible by remember(record.id, profile.reducedMotion) {
        mutableStateOf(profile.reducedMotion)
    }
    LaunchedEffect(record.id, profile.reducedMotion) {
        if (!profile.reducedMotion) {
            delay((30L * index.coerceAtMost(8)).coerceAtMost(240L))
            visible = true
        }
    }
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(listenBondFadeAnimationSpec(profile)) +
                slideInVertically(
                    animationSpec = listenBondPageEnterAnimationSpec(profile),
                    initialOffsetY = { it / 8 },
                ),
        exit = fadeOut(listenBondFadeAnimationSpec(profile)),
    ) {
        CoReadingModernRecordCard(
            record,
            deleting,
            onOpen,
            onDeleteAction,
        )
    }
}
