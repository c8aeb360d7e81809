/*
 * Draws a row of handbook tabs, one weighted box per page. The selected tab is drawn above its
 * neighbours, taller and not shifted down, and tapping any tab passes its page to the stored
 * callback. Selection, colours, density and text measurer are fixed per instance, while invoke
 * takes the page list on each composition. Each tab nests a surface box, an underlined inner box
 * and a label sized to the available width. The click and underline objects are remembered by
 * their inputs, so recompositions reuse them.
 */
package com.pelvania.mobile.handbook

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.pelvania.mobile.app.ListenBondSpacing

/**
 * Binds the selection callback to one page as a no-argument function, so the click handler can be
 * remembered per callback and page pair.
 */
private class TabSelectAction(
    private val onSelectPage: (RelationshipHandbookPageKey) -> Unit,
    private val page: RelationshipHandbookPageKey,
) : () -> Unit {
    override fun invoke() = onSelectPage(page)
}

internal class BookTabStripPageContent(
    private val selectedPage: RelationshipHandbookPageKey,
    private val tabSurface: Color,
    private val onSelectPage: (RelationshipHandbookPageKey) -> Unit,
    private val palette: RelationshipHandbookPalette,
    private val density: Density,
    private val tabTextMeasurer: TextMeasurer,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        tabPages: List<RelationshipHandbookPageKey>,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ListenBondSpacing.xxs),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xxs),
            verticalAlignment = Alignment.Bottom,
        ) {
            tabPages.forEachIndexed { index, page ->
                val selected = page == selectedPage
                val tabLabel = relationshipHandbookTabDisplayLabel(page)
                // Unselected tabs drop by a third of this lift, so their positions vary by index:
                // the first sits about 2.67 dp low, the second about 3.33 dp, the third 3 dp and
                // any later tab about 3.67 dp.
                val tabLift = when (index) {
                    0 -> 8.dp
                    1 -> 10.dp
                    2 -> 9.dp
                    else -> 11.dp
                }
                // Weight comes from the page count, and a zIndex of 3 against 1 draws the selected
                // tab over its neighbours wherever they overlap.
                Box(
                    modifier = Modifier
                        .weight(relationshipHandbookTabWeight(tabPages.size))
                        .height(notebookTabStripHeight)
                        .zIndex(if (selected) 3f else 1f)
                        .background(tabSurface)
                        .selectable(
                            selected = selected,
                            enabled = true,
                            role = Role.Tab,
                            onClick = remember(onSelectPage, page) {
                                // Keyed on both callback and page, so a new callback or a
                                // reordered list builds a fresh action rather than reusing one
                                // bound to the wrong page.
                                TabSelectAction(onSelectPage, page)
                            },
                        )
                        .padding(horizontal = ListenBondSpacing.xxs),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    // The selected inner box is 32 dp tall and unshifted, while an unselected one
                    // is 24 dp and pushed down, so the selected tab stands out.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(if (selected) 32.dp else 24.dp)
                            .offset(y = if (selected) 0.dp else tabLift / 3)
                            .drawBehind(
                                remember(selected, palette) {
                                    // The underline drawer is rebuilt only when selection or
                                    // palette changes.
                                    BookTabStripUnderline(selected, palette)
                                },
                            )
                            .padding(horizontal = ListenBondSpacing.xxs),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Supplies width constraints and hands this scope to the label's invoke.
                        BoxWithConstraints(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center,
                        ) {
                            BookTabStripLabel(
                                selected = selected,
                                density = density,
                                palette = palette,
                                displayLabel = tabLabel,
                                tabTextMeasurer = tabTextMeasurer,
                            ).invoke(this)
                        }
                    }
                }
            }
        }
    }
}
