/*
 * Predicate that passes only cells whose isSource flag is set.
 */
package com.pelvania.mobile.lifecapsule.coshoot

internal object CoShootExportSourceKeysIsSource : (CoShootExportCell) -> Boolean {
    override fun invoke(cell: CoShootExportCell): Boolean = cell.isSource
}
