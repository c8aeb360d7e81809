/*
 * Sizes the decision wheel overlay from the available width and passes every dimension, along with
 * the participants, selection and animation values, to DecisionWheelAnimatedStage, centred in a
 * full-width Box. Each inner size is a fixed fraction of one outer size, so the wheel's parts keep
 * their proportions on any screen.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.listenBondOnMediaTextColor

private class DecisionWheelOverlayContent(
    private val participants: List<DecisionWheelParticipantUi>,
    private val selectedIndex: Int?,
    private val targetAngleDegrees: Float,
    private val progress: Float
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // This is 90% of the width, clamped to 300–430 dp. A 360 dp width gives 324 dp, a 300 dp
        // width rises to the 300 dp floor, and a 600 dp width is capped at 430 dp.
        val wheelOuterSize = (maxWidth * 0.90f).coerceIn(300.dp, 430.dp)
        // With a 324 dp outer size, the wheel is about 304.6 dp, the orbit radius about 47 dp and
        // the marble about 34 dp.
        val wheelSize = wheelOuterSize * 0.94f
        val orbitRadius = wheelOuterSize * 0.145f
        val marbleSize = wheelOuterSize * 0.105f
        val avatarSize = wheelOuterSize * 0.074f
        val pillMaxWidth = wheelOuterSize * 0.150f
        val sectorLabelMaxWidth = wheelOuterSize * 0.140f
        val centerLabelColor = listenBondOnMediaTextColor(alpha = 0.92f)
        val sectorLabelStyle = MaterialTheme.typography.titleMedium
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            DecisionWheelAnimatedStage(
                participants = participants,
                selectedIndex = selectedIndex,
                targetAngleDegrees = targetAngleDegrees,
                progress = progress,
                wheelOuterSize = wheelOuterSize,
                wheelSize = wheelSize,
                orbitRadius = orbitRadius,
                marbleSize = marbleSize,
                avatarSize = avatarSize,
                pillMaxWidth = pillMaxWidth,
                sectorLabelMaxWidth = sectorLabelMaxWidth,
                centerLabelColor = centerLabelColor,
                sectorLabelStyle = sectorLabelStyle
            )
        }
    }
}
