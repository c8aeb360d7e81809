/*
 * Draws the selection underline for a tab-strip item in the palette accent color, and only for the
 * selected tab.
 */
package com.pelvania.mobile.handbook

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal class BookTabStripUnderline(
    private val selected: Boolean,
    private val palette: RelationshipHandbookPalette,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        // Unselected tabs draw nothing. The line is 2dp thick, sits 1dp above the bottom edge and
        // is inset 8dp on each side, so a 100dp-wide tab gets a line from x 8dp to 92dp.
        if (selected) {
            with(scope) {
                scope.drawLine(
                    color = palette.accent,
                    start = Offset(
                        x = 8.dp.toPx(),
                        y = scope.size.height - 1.dp.toPx(),
                    ),
                    end = Offset(
                        x = scope.size.width - 8.dp.toPx(),
                        y = scope.size.height - 1.dp.toPx(),
                    ),
                    strokeWidth = 2.dp.toPx(),
                )
            }
        }
    }
}
