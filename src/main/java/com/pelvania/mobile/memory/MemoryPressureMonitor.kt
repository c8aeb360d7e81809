/*
 * Samples system memory from ActivityManager and the app's Java heap from Runtime, returning both
 * in one MemoryPressureSnapshot. The system service lookup is optional, so a reading is always
 * returned.
 */
package com.pelvania.mobile.memory

import android.app.ActivityManager
import android.content.Context

import androidx.core.content.ContextCompat

object MemoryPressureMonitor {
    fun read(context: Context): MemoryPressureSnapshot {
        val appContext = context.applicationContext
        val activityManager = ContextCompat.getSystemService(
            appContext,
            ActivityManager::class.java
        )
        val memoryInfo = ActivityManager.MemoryInfo()
        // If the ActivityManager service is missing, memoryInfo keeps the values it was
        // constructed with.
        activityManager?.getMemoryInfo(memoryInfo)

        val runtime = Runtime.getRuntime()
        // Used heap is allocated minus free; maxMemory is the limit the heap may grow to.
        val heapUsedBytes = runtime.totalMemory() - runtime.freeMemory()
        return MemoryPressureSnapshot(
            availableBytes = memoryInfo.availMem,
            thresholdBytes = memoryInfo.threshold,
            totalBytes = memoryInfo.totalMem,
            lowMemory = memoryInfo.lowMemory,
            heapMaxBytes = runtime.maxMemory(),
            heapUsedBytes = heapUsedBytes
        )
    }
}
