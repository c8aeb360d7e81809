package com.pelvania.mobile.lifecapsule.coshoot

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import com.pelvania.mobile.lifecapsule.readLifeCapsuleVideoBytes
import com.pelvania.mobile.lifecapsule.resolveLifeCapsuleAppPrivateFileReference
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Matches the "32 MB" text of the size checks in readCoShootCaptureBytes, so an oversize video
 * gets its own message and any other failure gets the generic retry message.
 */
private fun coShootCaptureReadError(error: Throwable): String =
    if (error.message?.contains("32 MB", ignoreCase = true) == true) {
        "拍摄视频不能超过 32 MB。"
    } else {
        "无法读取刚刚拍摄的视频，请重试。"
    }

internal suspend fun <T> runCoShootCaptureConfirmation(
    block: suspend () -> T,
): Result<T> = try {
    Result.success(block())
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    Result.failure(error)
}

internal fun coShootTemporaryPreviewUriForDispose(
    captureStatus: CoShootCaptureStatus,
    originalPreviewUri: String?,
): String? {
    val normalized = originalPreviewUri?.trim().orEmpty()
    // Null unless the status is IDLE and the trimmed URI is non-blank, so an empty string is never
    // returned.
    return normalized.takeIf { captureStatus == CoShootCaptureStatus.IDLE && it.isNotEmpty() }
}

private fun Context.hasCapturePermissions(): Boolean =
    hasPermission(Manifest.permission.CAMERA) &&
        hasPermission(Manifest.permission.RECORD_AUDIO)

private fun Context.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

fun coShootCaptureRequestedOrientation(): Int =
    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

fun coShootCaptureRestoredOrientation(previousOrientation: Int): Int =
    previousOrientation

internal suspend fun readCoShootCaptureBytes(
    context: Context,
    uriString: String,
): ByteArray = withContext(Dispatchers.IO) {
    val uri = Uri.parse(uriString)
    val scheme = uri.scheme?.trim()?.lowercase(Locale.ROOT).orEmpty()
    // Plain paths and file URIs are resolved to app-private files.
    if (scheme == "file" || scheme.isEmpty()) {
        val file = resolveLifeCapsuleAppPrivateFileReference(context, uriString)
            ?: throw IllegalStateException("无法读取刚刚拍摄的视频。")
        // 33_554_432 = 32 × 1024 × 1024 bytes.
        require(file.length() <= 33_554_432L) { "拍摄视频不能超过 32 MB。" }
        file.inputStream().use(::readLifeCapsuleVideoBytes)
    } else {
        val size = context.contentResolver.openAssetFileDescriptor(uri, "r")
            ?.use { descriptor -> descriptor.length }
        // A null size skips this check, and the read goes ahead.
        check(size == null || size <= 33_554_432L) { "拍摄视频不能超过 32 MB。" }
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("无法读取刚刚拍摄的视频。")
        stream.use(::readLifeCapsuleVideoBytes)
    }
}
