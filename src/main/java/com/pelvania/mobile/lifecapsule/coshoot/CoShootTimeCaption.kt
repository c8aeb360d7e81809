/*
 * Renders an hour caption such as 07:00 centered in a Box overlaid inside a BoxScope parent,
 * taking its text from coShootTimeCaption and its letter spacing from the shared caption style.
 * Because the text comes from coShootTimeCaption, an hour outside 0..23 throws during composition.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.pelvania.mobile.app.ListenBondTypeScale
import com.pelvania.mobile.app.listenBondOnMediaTextColor

@Composable
fun BoxScope.CoShootTimeCaptionOverlay(
    hour: Int,
    modifier: Modifier = Modifier,
) {
    // Recomputed on each recomposition; hour 9 gives "09:00".
    val label = coShootTimeCaption(hour)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            modifier = Modifier.semantics {
                // Replaces the spoken text, so screen readers announce the label together with a
                // fixed non-editable notice.
                contentDescription = "时间 ${label}，不可编辑"
            },
            color = listenBondOnMediaTextColor(),
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = ListenBondTypeScale.font24,
                fontWeight = FontWeight.Medium,
                letterSpacing = CO_SHOOT_TIME_CAPTION_STYLE.letterSpacingSp.toDouble().sp,
            ),
        )
    }
}
