/*
 * Turns app lifecycle events and system memory callbacks into cleanup requests, and runs them one
 * at a time off the main thread. Each request can trim the in-memory image caches, trim the disk
 * cache registry and check for low disk, in that order. cleanupCoordinator decides whether a new
 * request starts a worker or waits. A running worker keeps taking waiting requests until none is
 * left. Under running-critical or low-memory pressure, while the app is in the foreground, it may
 * open MemoryCleanupActivity, no more than once per debounce window.
 */
package com.pelvania.mobile.memory

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

import com.pelvania.mobile.avatar.trimAvatarImageMemoryCache
import com.pelvania.mobile.chat.trimChatMediaPreviewMemoryCache
import com.pelvania.mobile.records.trimLifeScreenRemoteImageMemoryCache

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The registry, disk monitor and pressure reader default to real implementations and can be
 * replaced through the constructor.
 */
class PelvaniaMemoryGovernance(
    context: Context,
    private val registry: PelvaniaCacheRegistry = PelvaniaCacheRegistry.fromContext(context),
    private val diskSpaceMonitor: DiskSpaceMonitor = DiskSpaceMonitor(context),
    private val memoryPressureReader: () -> MemoryPressureSnapshot = { MemoryPressureMonitor.read(context) }
) {
    private val appContext = context.applicationContext
    // SupervisorJob keeps one failed child from cancelling the scope. With no dispatcher given,
    // start() runs its delay on the default dispatcher.
    private val scope = CoroutineScope(SupervisorJob())
    // Written by the lifecycle calls and read when deciding whether to prompt, possibly on other
    // threads.
    @Volatile
    private var appForeground = false
    // An elapsedRealtime value; it changes only when a prompt is actually launched.
    @Volatile
    private var lastCleanupPromptElapsedMs = 0L
    internal val cleanupCoordinator = MemoryCleanupCoordinator()

    // Waits 3,000 ms, then queues a gentle disk trim with a low-disk check and no in-memory trim.
    fun start() {
        scope.launch {
            delay(COLD_START_IDLE_DELAY_MS)
            scheduleCleanup(
                MemoryCleanupRequest(
                    trigger = "cold_start_idle",
                    diskMode = CacheTrimMode.GENTLE,
                    checkLowDisk = true
                )
            )
        }
    }

    fun onAppBackground() {
        appForeground = false
        scheduleCleanup(
            MemoryCleanupRequest(
                trigger = "app_background",
                runtimeMode = ImageMemoryTrimMode.HALF,
                diskMode = CacheTrimMode.AGGRESSIVE,
                checkLowDisk = true
            )
        )
    }

    fun onAppForeground() {
        appForeground = true
    }

    // Branches run from the highest level down and compare with >=, so level 20 (UI_HIDDEN)
    // matches the second branch. Levels below RUNNING_LOW do nothing, and only the critical branch
    // may prompt the user.
    fun onTrimMemory(level: Int) {
        when {
            level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> {
                scheduleCleanup(
                    MemoryCleanupRequest(
                        trigger = "trim_background",
                        runtimeMode = ImageMemoryTrimMode.ALL,
                        diskMode = CacheTrimMode.AGGRESSIVE
                    )
                )
            }
            level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> {
                scheduleCleanup(
                    MemoryCleanupRequest(
                        trigger = "trim_ui_hidden",
                        runtimeMode = ImageMemoryTrimMode.HALF,
                        diskMode = CacheTrimMode.GENTLE
                    )
                )
            }
            level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> {
                scheduleCleanup(
                    MemoryCleanupRequest(
                        trigger = "trim_running_critical",
                        runtimeMode = ImageMemoryTrimMode.ALL,
                        diskMode = CacheTrimMode.EMERGENCY,
                        checkLowDisk = true
                    )
                )
                promptUserCleanupIfForeground(trigger = "trim_running_critical")
            }
            level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> {
                scheduleCleanup(
                    MemoryCleanupRequest(
                        trigger = "trim_running_low",
                        runtimeMode = ImageMemoryTrimMode.HALF
                    )
                )
            }
        }
    }

    fun onLowMemory() {
        scheduleCleanup(
            MemoryCleanupRequest(
                trigger = "low_memory",
                runtimeMode = ImageMemoryTrimMode.ALL,
                diskMode = CacheTrimMode.EMERGENCY,
                checkLowDisk = true
            )
        )
        promptUserCleanupIfForeground(trigger = "low_memory")
    }

    // A worker is launched only when tryStart returns a request; otherwise the coordinator handles
    // the request and this call returns.
    private fun scheduleCleanup(request: MemoryCleanupRequest) {
        val firstRequest = cleanupCoordinator.tryStart(request) ?: return
        scope.launch(Dispatchers.IO) {
            // Drain requests queued by the coordinator while a cleanup was running.
            var nextRequest: MemoryCleanupRequest? = firstRequest
            while (nextRequest != null) {
                try {
                    runCleanup(nextRequest)
                } catch (error: Throwable) {
                    // Cancellation is rethrown so a cancelled scope ends the loop. Other errors
                    // are logged, and the loop still moves to the next request.
                    if (error is CancellationException) throw error
                    Log.w(TAG, "cleanup failed trigger=${nextRequest.trigger}", error)
                }
                // Called after every attempt, including failed ones, so the coordinator always
                // learns that the run has finished.
                nextRequest = cleanupCoordinator.finishAndTakeNext()
            }
        }
    }

    // A null mode skips that step. The low-disk check runs last, so it measures space after the
    // disk trim.
    private fun runCleanup(request: MemoryCleanupRequest) {
        request.runtimeMode?.let { trimRuntimeMemory(it, request.trigger) }
        request.diskMode?.let { trimDisk(request.trigger, it) }
        if (request.checkLowDisk) {
            trimLowDiskIfNeeded(request.trigger)
        }
    }

    // Adds up the bytes freed by the three image caches, for logging only.
    private fun trimRuntimeMemory(mode: ImageMemoryTrimMode, trigger: String) {
        val bytesFreed = trimAvatarImageMemoryCache(mode) +
            trimChatMediaPreviewMemoryCache(mode) +
            trimLifeScreenRemoteImageMemoryCache(mode)
        Log.d(
            TAG,
            "trimRuntimeMemory trigger=$trigger mode=$mode bytesFreed=$bytesFreed"
        )
    }

    private fun trimDisk(trigger: String, mode: CacheTrimMode) {
        val summary = registry.trim(
            trigger = trigger,
            policy = CacheTrimPolicy(mode = mode)
        )
        Log.d(
            TAG,
            "trimDisk trigger=${summary.trigger} mode=${summary.mode} " +
                "bytesFreed=${summary.bytesFreed} filesDeleted=${summary.filesDeleted}"
        )
    }

    private fun trimLowDiskIfNeeded(trigger: String) {
        val snapshot = diskSpaceMonitor.snapshot()
        // Trims only when the disk is low and there is a positive shortfall to reach the target
        // free space.
        if (!snapshot.lowDisk || snapshot.bytesNeededForTargetFreeSpace <= 0L) return
        // The trigger gets a "_low_disk" suffix, and the shortfall becomes the number of bytes the
        // registry tries to free.
        val summary = registry.trimForTarget(
            trigger = "${trigger}_low_disk",
            policy = CacheTrimPolicy(
                mode = CacheTrimMode.LOW_DISK,
                targetBytesToFree = snapshot.bytesNeededForTargetFreeSpace
            )
        )
        Log.w(
            TAG,
            "trimLowDisk trigger=$trigger available=${snapshot.allocatableBytes} " +
                "target=${snapshot.targetFreeBytes} bytesFreed=${summary.bytesFreed} filesDeleted=${summary.filesDeleted}"
        )
    }

    // The foreground flag, the current pressure and the time since the last prompt decide whether
    // the cleanup screen opens.
    private fun promptUserCleanupIfForeground(trigger: String) {
        val now = SystemClock.elapsedRealtime()
        if (!shouldPromptMemoryCleanup(
                appForeground = appForeground,
                memoryPressure = memoryPressureReader(),
                nowElapsedMs = now,
                lastPromptElapsedMs = lastCleanupPromptElapsedMs,
                debounceMs = CLEANUP_PROMPT_DEBOUNCE_MS
            )
        ) return
        // Recorded before the launch, so a failed start still counts toward the debounce window.
        lastCleanupPromptElapsedMs = now
        // NEW_TASK is required because the activity is started from the application context and
        // not from an activity.
        val intent = Intent(appContext, MemoryCleanupActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(MemoryCleanupActivity.EXTRA_TRIGGER, trigger)
        runCatching {
            appContext.startActivity(intent)
        }.onFailure { error ->
            Log.w(TAG, "promptUserCleanupIfForeground failed trigger=$trigger", error)
        }
    }

    companion object {
        private const val TAG = "PelvaniaMemory"
        private const val COLD_START_IDLE_DELAY_MS = 3_000L
        /**
         * 2 × 60 × 1000 = 120,000 ms between prompts.
         */
        private const val CLEANUP_PROMPT_DEBOUNCE_MS = 2 * 60 * 1000L
    }
}
