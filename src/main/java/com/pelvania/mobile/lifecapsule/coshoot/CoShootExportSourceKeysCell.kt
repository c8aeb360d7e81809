/*
 * Maps an export cell to a slot key, using the cell's date and owner and the captured segment's
 * hour.
 */
package com.pelvania.mobile.lifecapsule.coshoot

internal class CoShootExportSourceKeysCell(
    private val segment: CoShootExportSegment,
) : (CoShootExportCell) -> CoShootSlotKey {
    override fun invoke(cell: CoShootExportCell): CoShootSlotKey =
        CoShootSlotKey(date = cell.date, hour = segment.hour, owner = cell.owner)
}
