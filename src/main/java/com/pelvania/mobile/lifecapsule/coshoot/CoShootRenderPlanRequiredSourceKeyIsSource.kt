/*
 * Predicate accepting only cells whose isSource flag is set.
 */
package com.pelvania.mobile.lifecapsule.coshoot

internal object CoShootRenderPlanRequiredSourceKeyIsSource : (CoShootExportCell) -> Boolean {
    override fun invoke(cell: CoShootExportCell): Boolean = cell.isSource
}
