/*
 * Trims the user-selected caches on the IO dispatcher, then reloads the snapshots and memory
 * pressure and reports the result in a snackbar. The cleaning flag stays set for the whole trim
 * and reload. A finally block clears it before the snackbar appears.
 */
package com.pelvania.mobile.memory

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class MemoryCleanupTrimAction(
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val cleaning: MutableState<Boolean>,
    private val registry: PelvaniaCacheRegistry,
    private val selectedIds: MutableState<Set<String>>,
    private val snapshots: MutableState<List<CacheSnapshot>>,
    private val memoryPressure: MutableState<MemoryPressureSnapshot>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        cleaning.value = true
        // This default message stays when the trim throws, because runCatching turns the failure
        // into a null summary.
        var message = "清理失败，请稍后重试"
        try {
            val summary = withContext(Dispatchers.IO) {
                runCatching {
                    registry.trimSelected(
                        selectedIds.value,
                        "manage_space_activity",
                        CacheTrimPolicy(CacheTrimMode.USER_SELECTED),
                    )
                }
            }.getOrNull()
            if (summary != null) {
                val reloaded = withContext(Dispatchers.IO) { runCatching { registry.snapshots() } }.getOrNull()
                // If the trim succeeds but the reload fails, the old snapshots and the selection
                // are kept.
                if (reloaded != null) {
                    snapshots.value = reloaded
                    selectedIds.value = emptySet()
                    memoryPressure.value = MemoryPressureMonitor.read(context)
                    message = "已清理 ${releaseBytesLabel(summary.bytesFreed)}"
                } else {
                    message = "清理完成，刷新统计失败"
                }
            }
        } finally {
            // Runs even when an exception escapes, so cleaning is never left true.
            cleaning.value = false
        }
        // showSnackbar suspends until the snackbar is dismissed.
        snackbarHostState.showSnackbar(message)
    }
}
