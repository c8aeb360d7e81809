/*
 * Lets the AI note sheet take vertical drag and fling deltas around the nested AI note list. Each
 * callback first passes shouldAiNoteSheetConsumeDelta the delta, the sheet's current value and
 * whether the list can still scroll backward. When that check refuses, the callback reports
 * nothing consumed. Otherwise drags are sent straight to the sheet and flings settle it. Only the
 * y axis is ever reported as consumed.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

class AiNoteSheetNestedScrollConnection(
    private val sheetState: AiNoteSheetState,
    private val aiNoteListState: LazyListState
) : NestedScrollConnection {

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (!shouldAiNoteSheetConsumeDelta(
                deltaY = available.y,
                sheetValue = sheetState.currentValue,
                aiListCanScrollBackward = aiNoteListState.canScrollBackward
            )
        ) {
            return Offset.Zero
        }

        // Only the amount the sheet actually took is reported, so the list still gets whatever
        // delta remains.
        val consumedY = sheetState.dispatchRawDelta(available.y)
        return Offset(0f, consumedY)
    }

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        if (!shouldAiNoteSheetConsumeDelta(
                deltaY = available.y,
                sheetValue = sheetState.currentValue,
                aiListCanScrollBackward = aiNoteListState.canScrollBackward
            )
        ) {
            return Offset.Zero
        }

        // This handles the delta the list left over after scrolling, for example once it can no
        // longer scroll.
        val consumedY = sheetState.dispatchRawDelta(available.y)
        return Offset(0f, consumedY)
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        if (!shouldAiNoteSheetConsumeDelta(
                deltaY = available.y,
                sheetValue = sheetState.currentValue,
                aiListCanScrollBackward = aiNoteListState.canScrollBackward
            )
        ) {
            return Velocity.Zero
        }

        // settle returns the part of the velocity it did not use
        val settledY = sheetState.settle(available.y)
        // Worked example: available y is 1200 and settle leaves 200, so 1000 is reported as
        // consumed by the sheet.
        return Velocity(0f, available.y - settledY)
    }

    override suspend fun onPostFling(
        consumed: Velocity,
        available: Velocity
    ): Velocity {
        if (!shouldAiNoteSheetConsumeDelta(
                deltaY = available.y,
                sheetValue = sheetState.currentValue,
                aiListCanScrollBackward = aiNoteListState.canScrollBackward
            )
        ) {
            return Velocity.Zero
        }

        // This uses the same arithmetic as onPreFling, applied to the velocity the list did not
        // use.
        val settledY = sheetState.settle(available.y)
        return Velocity(0f, available.y - settledY)
    }
}
