/*
 * Deferred save step: when invoked, it passes the exporter's context, the encoded file and a fixed
 * label to saveCoShootExportToPhone and returns its result.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.lifecapsule.saveCoShootExportToPhone
import java.io.File

internal class CoShootExportSavedSave(
    private val exporter: CoShootExporter,
    private val encodedFile: File,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean =
        saveCoShootExportToPhone(exporter.context, encodedFile, "同拍")
}
