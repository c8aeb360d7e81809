package com.pelvania.mobile.handbook

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondMemoryAlbumPalette
import com.pelvania.mobile.app.rememberListenBondMotionProfile

/**
 * With no provider above, reads fall back to the default palette.
 */
private val LocalRelationshipHandbookPalette = staticCompositionLocalOf { relationshipHandbookPaletteDefault() }

/**
 * The fixed height holds both strips in the same band while they cross-fade.
 */
private val notebookTabStripHeight = 48.dp

// Lays out the journal page tabs inside a box that measures its constraints.
@Composable
private fun BookTabStrip(
    visiblePages: List<RelationshipHandbookPageKey>,
    selectedPage: RelationshipHandbookPageKey,
    onSelectPage: (RelationshipHandbookPageKey) -> Unit,
) {
    val palette = LocalRelationshipHandbookPalette.current
    val density = LocalDensity.current
    // Remembered here rather than inside the animated content, so one measurer serves every strip
    // across transitions.
    val tabTextMeasurer = rememberTextMeasurer()
    val motionProfile = rememberListenBondMotionProfile()
    val tabSurface = ListenBondMemoryAlbumPalette.artWhite
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(notebookTabStripHeight)
            .background(tabSurface),
    ) {
        // Keyed on the page list, so only a change in which pages are visible cross-fades the
        // strip; a new selectedPage recomposes it in place. The incoming strip uses the standard
        // duration, the outgoing one the fast duration.
        AnimatedContent(
            targetState = visiblePages,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                fadeIn(animationSpec = tween(motionProfile.standardDuration)) togetherWith
                    fadeOut(animationSpec = tween(motionProfile.fastDuration))
            },
            label = "journal-tabs",
        ) { pages ->
            JournalTabStrip(
                pages = pages,
                selectedPage = selectedPage,
                selectedColor = tabSurface,
                unselectedColor = tabSurface,
                onSelectPage = onSelectPage,
                palette = palette,
                density = density,
                textMeasurer = tabTextMeasurer,
            )
        }
    }
}
