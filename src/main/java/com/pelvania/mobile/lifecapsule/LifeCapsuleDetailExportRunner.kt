/*
 * Runs a day's detail video export, logs its start and finish, and forwards progress starting at
 * 0. It returns the export's result string, or a fixed Chinese failure message if any
 * non-cancellation exception occurs.
 */
package com.pelvania.mobile.lifecapsule

import android.content.Context
import java.util.concurrent.CancellationException

internal suspend fun runLifeCapsuleDetailExport(
    context: Context,
    payload: DetailExportPayload,
    palette: LifeCapsuleExportPalette,
    onProgress: (Float) -> Unit,
): String {
    return try {
        lifeCapsuleDebugLog {
            "Detail export started title=${payload.logTitle} weekly=${payload.weeklySlots.isNotEmpty()} clips=${payload.fallbackClips.size}"
        }
        // Progress is published as 0 before any export work begins.
        publishProgress(onProgress, 0f)
        // Each progress update from the export goes through the same publishProgress call as the
        // initial 0.
        exportLifeCapsuleDetailPayloadToPhone(context, payload, palette, onProgress = { progress -> publishProgress(onProgress, progress) })
            .also { result ->
                lifeCapsuleDebugLog {
                    "Detail export finished title=${payload.logTitle} result=$result"
                }
            }
    } catch (cancelled: CancellationException) {
        // Cancellation is caught first and rethrown, so it never reaches the general handler and
        // is never turned into a failure message.
        throw cancelled
    } catch (error: Exception) {
        // Other exceptions are logged and replaced by the message string, so the caller receives a
        // String on both paths.
        lifeCapsuleErrorLog("Life Capsule detail export failed.", error)
        "这一天的拼接视频导出失败了，请稍后再试。"
    }
}
