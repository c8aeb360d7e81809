/*
 * Lazily turns a segment's source cells into slot keys in cell order, so the audio search can stop
 * at its first match.
 */
package com.pelvania.mobile.lifecapsule.coshoot

internal object CoShootPrimaryAudioKeySegment : (CoShootExportSegment) -> Sequence<CoShootSlotKey> {
    override fun invoke(segment: CoShootExportSegment): Sequence<CoShootSlotKey> = segment.cells
        .asSequence()
        .filter(CoShootPrimaryAudioKeyIsSource)
        .map(CoShootPrimaryAudioKeyCell(segment))
}
