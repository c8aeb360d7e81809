/*
 * Keeps one shared instance of each small composable body the relationship ring screen uses: the
 * chevron icons for stepping to the previous and next period, the period header label and a retry
 * button label. Since each is a val on an object and captures no outer state, callers reuse the
 * same lambda instead of building a new one on every recomposition.
 */
package com.pelvania.mobile.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

/** Composable lambda singletons for the relationship ring screen. */
internal object `ComposableSingletons$RelationshipRingScreenKt` {
    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(Icons.Rounded.ChevronLeft, contentDescription = "上一个周期")
    }

    /**
     * Receives the label that the enclosing AnimatedContent is showing. It is kept to one clipped,
     * centered, non-wrapping line so the header height stays fixed while the old and new labels
     * animate.
     */
    internal val `lambda-2`: @Composable AnimatedContentScope.(String) -> Unit = { animatedPeriodHeaderLabel ->
        Text(
            text = animatedPeriodHeaderLabel,
            modifier = Modifier.fillMaxWidth(),
            maxLines = 1,
            overflow = TextOverflow.Clip,
            softWrap = false,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
        )
    }

    internal val `lambda-3`: @Composable () -> Unit = {
        Icon(Icons.Rounded.ChevronRight, contentDescription = "下一个周期")
    }

    internal val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text("重试")
    }
}
