/*
 * Reports, each time it is called, whether the editor surface is still current.
 */
package com.pelvania.mobile.handbook.journal

class ExportCanvasSurfaceActiveCheck1 internal constructor(private val latestSurfaceActive: LatestSurfaceActive) :
    () -> Boolean {
    override fun invoke(): Boolean =
        latestSurfaceActive.value
}
