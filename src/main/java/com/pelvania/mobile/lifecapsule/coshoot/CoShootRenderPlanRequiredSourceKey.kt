/*
 * Turns a cell into a slot key, combining the cell's date and owner with the captured segment's
 * hour.
 */
package com.pelvania.mobile.lifecapsule.coshoot

internal class CoShootRenderPlanRequiredSourceKey(
    private val segment: CoShootExportSegment,
) : (CoShootExportCell) -> CoShootSlotKey {
    override fun invoke(cell: CoShootExportCell): CoShootSlotKey =
        CoShootSlotKey(date = cell.date, hour = segment.hour, owner = cell.owner)
}
