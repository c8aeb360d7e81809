/*
 * Lazily yields one slot key for each source cell of a segment, in cell order, each carrying that
 * segment's hour.
 */
package com.pelvania.mobile.lifecapsule.coshoot

internal object CoShootExportSourceKeysSegment : (CoShootExportSegment) -> Sequence<CoShootSlotKey> {
    override fun invoke(segment: CoShootExportSegment): Sequence<CoShootSlotKey> = segment.cells
        .asSequence()
        .filter(CoShootExportSourceKeysIsSource)
        .map(CoShootExportSourceKeysCell(segment))
}
