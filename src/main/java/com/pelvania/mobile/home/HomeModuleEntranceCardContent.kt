/*
 * Renders a home module entrance card as a square glyph icon centered above a single-line title.
 * The class holds the card's data and styling, and its composable invoke takes the enclosing
 * BoxWithConstraints scope. The icon size comes from that scope's maximum width and height after
 * room is reserved for the title line. The glyph image loads asynchronously and is scaled and
 * shifted through a remembered graphics layer.
 */
package com.pelvania.mobile.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import coil.compose.AsyncImage
import com.pelvania.mobile.app.rememberMobileResourceImageRequest

/**
 * The values are fixed for each instance, and titleLineHeight serves twice: as the title's line
 * height and, scaled by font scale, as the space reserved when sizing the icon.
 */
internal class HomeModuleEntranceCardContent(
    private val titleLineHeight: TextUnit,
    private val metrics: HomeScreenMetrics,
    private val entry: HomeModuleEntrance,
    private val titleSize: TextUnit,
    private val palette: HomeVisualPalette,
    private val glyph: HomeModuleGlyph,
    private val glyphVisual: HomeModuleGlyphVisual,
    private val density: Density,
) {
    /**
     * The scope supplies the limits for icon sizing; for example, a title line height of 20 at
     * font scale 1.5 reserves 30 dp, which is taken from the room available to the icon.
     */
    @Composable
    operator fun invoke(boxWithConstraints: BoxWithConstraintsScope) {
        // The title line height grows with the font scale, which shrinks the room left for the icon.
        val iconSize = homeModuleIconSizeFor(
            boxWithConstraints.maxWidth,
            boxWithConstraints.maxHeight,
            Dp(titleLineHeight.value * LocalDensity.current.fontScale),
            metrics,
        )
        // The icon, gap and title form one vertically centered stack, so any height left over is
        // split above and below them.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The box fixes the icon's square footprint, and the image fills it, so the glyph's
            // scale and offset change only how it is drawn, not how it is laid out.
            Box(
                modifier = Modifier.size(iconSize),
                contentAlignment = Alignment.TopStart,
            ) {
                // The request is sized from the card height rather than the icon size, and the
                // title also serves as the image's accessibility description.
                AsyncImage(
                    model = rememberMobileResourceImageRequest(
                        homeGlyphRes(glyph),
                        metrics.moduleCardHeight,
                    ),
                    contentDescription = entry.title,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer(
                            remember(glyphVisual, density) {
                                // Remembered per glyphVisual and density, so a new layer block is
                                // built only when either changes and not on every recomposition.
                                HomeModuleGlyphGraphicsLayer(glyphVisual, density)
                            }
                        ),
                    contentScale = ContentScale.Fit,
                )
            }
            // The gap between icon and title comes from the screen metrics.
            Spacer(modifier = Modifier.height(homeModuleIconTitleGap(metrics)))
            // A single line with an ellipsis keeps the title to one line, and disabling font
            // padding stops extra padding from being added around it.
            Text(
                text = entry.title,
                modifier = Modifier.fillMaxWidth(),
                color = palette.textPrimary,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = titleSize,
                    fontWeight = FontWeight.Medium,
                    lineHeight = titleLineHeight,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
        }
    }
}
