/*
 * Re-reads the shared surface check on every call, caching no earlier result.
 */
package com.pelvania.mobile.handbook.journal

class ExportCanvasSurfaceActiveCheck3 internal constructor(private val latestSurfaceActive: LatestSurfaceActive) :
    () -> Boolean {
    override fun invoke(): Boolean =
        latestSurfaceActive.value
}
