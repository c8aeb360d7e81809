/*
 * Filter that lets only source cells into the primary audio key search.
 */
package com.pelvania.mobile.lifecapsule.coshoot

internal object CoShootPrimaryAudioKeyIsSource : (CoShootExportCell) -> Boolean {
    override fun invoke(cell: CoShootExportCell): Boolean = cell.isSource
}
