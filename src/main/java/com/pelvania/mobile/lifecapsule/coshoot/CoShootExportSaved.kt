/*
 * Wraps the export's final save as a suspend callable: it runs the exporter's scope requirement,
 * then hands a deferred save of the encoded file to commitCoShootExportIfScopeCurrent.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class CoShootExportSaved(
    private val exporter: CoShootExporter,
    private val requestedScope: CoShootScope?,
    private val encodedFile: File,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(coroutineScope: CoroutineScope): Boolean {
        // The exporter's own check runs first; the commit below still reads the current scope
        // again before saving.
        exporter.requireCurrentScope(requestedScope)
        return commitCoShootExportIfScopeCurrent(
            requestedScope = requestedScope,
            currentScopeReader = exporter.currentScopeReader,
            save = CoShootExportSavedSave(exporter, encodedFile),
        )
    }
}
