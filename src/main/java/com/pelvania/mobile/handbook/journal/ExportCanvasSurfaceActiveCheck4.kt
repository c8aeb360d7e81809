/*
 * Returns LatestSurfaceActive's live value, so each invocation reflects the current lifecycle.
 */
package com.pelvania.mobile.handbook.journal

class ExportCanvasSurfaceActiveCheck4 internal constructor(private val latestSurfaceActive: LatestSurfaceActive) :
    () -> Boolean {
    override fun invoke(): Boolean =
        latestSurfaceActive.value
}
