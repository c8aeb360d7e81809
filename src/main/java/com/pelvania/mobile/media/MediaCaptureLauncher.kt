/*
 * Starts camera captures from a ComponentActivity and reports each one to a callback as a JSON
 * result or a failure. There are three flows: a system photo capture, a system video capture and
 * an in-app chat camera. Each public entry point checks that nothing is in flight, asks
 * PermissionManager for permissions, stores a pending callback (and, for photo and video, a temp
 * file), then launches a launcher that was registered at construction. The matching result lambda
 * takes and clears that pending state, checks the file and builds the payload with
 * buildPayloadFromFile. Only one capture of any kind can be pending at a time, and dispose ends
 * all of them.
 */
package com.pelvania.mobile.media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.pelvania.mobile.swipeback.SwipeBackActivitySnapshots
import com.pelvania.mobile.swipeback.SwipeBackActivityTransitions
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONObject

/**
 * Must be created while the activity is alive. The launchers are registered through
 * activityResultRegistry with explicit keys rather than registerForActivityResult, so they are not
 * tied to the lifecycle and dispose has to unregister them.
 */
class MediaCaptureLauncher(
    private val activity: ComponentActivity,
    private val appContext: Context,
    private val permissionManager: PermissionManager,
) {
    private val packageManager: PackageManager = appContext.packageManager
    /**
     * Temp file handed to the external camera. It is set only just before launch and cleared by
     * the result handler, by dispose or by a failed launch.
     */
    private var pendingPhotoFile: File? = null
    private var pendingVideoFile: File? = null
    /**
     * A non-null pending callback marks that flow as in flight; hasPendingCapture reads these
     * three fields.
     */
    private var pendingPhotoCallback: ((Result<JSONObject>) -> Unit)? = null
    private var pendingVideoCallback: ((Result<JSONObject>) -> Unit)? = null
    private var pendingChatCameraCallback: ((Result<JSONObject>) -> Unit)? = null

    /**
     * Unlike the photo and video flows, this one creates no file: the chat camera activity reports
     * its own file, kind and MIME type through ChatCameraContract.
     */
    private val chatCameraLauncher: ActivityResultLauncher<Intent> =
        activity.activityResultRegistry.register(
            chatCameraRegistrationKey(),
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val callback = pendingChatCameraCallback
            // The callback is cleared before it is invoked. A repeated result is then dropped, and
            // the callback itself may start a new capture without being rejected as busy.
            pendingChatCameraCallback = null

            // A null callback means dispose ran or nothing was launched, so the result is ignored.
            if (callback == null) {
                return@register
            }
            if (result.resultCode != Activity.RESULT_OK) {
                callback(Result.failure(chatCameraFailure("camera cancelled")))
                return@register
            }

            callback(
                runCatching {
                    val chatMedia = ChatCameraContract.parseSuccessResult(result.data)
                        ?: throw chatCameraFailure("这次拍摄没有拿到可发送的内容，请重试一次。")
                    buildPayloadFromFile(
                        captureFile = chatMedia.file,
                        kind = chatMedia.kind,
                        mimeType = chatMedia.mimeType,
                        emptyContentMessage = if (chatMedia.kind == "video") {
                            "这次拍摄没有拿到短视频，请重试一次。"
                        } else {
                            "这次拍摄没有拿到照片，请重试一次。"
                        }
                    )
                }
            )
        }

    /**
     * TakePicture reports only a Boolean, so the output file is the one stored in pendingPhotoFile
     * before launch.
     */
    private val photoCaptureLauncher: ActivityResultLauncher<Uri> =
        activity.activityResultRegistry.register(
            photoRegistrationKey(),
            ActivityResultContracts.TakePicture()
        ) { success ->
            val callback = pendingPhotoCallback
            pendingPhotoCallback = null

            if (callback == null) {
                return@register
            }

            val captureFile = pendingPhotoFile
            pendingPhotoFile = null

            // createTempFile already made an empty file, so exists() alone does not prove a photo
            // was written; the length check in buildPayloadFromFile catches an empty file.
            if (!success || captureFile == null || !captureFile.exists()) {
                captureFile?.delete()
                callback(Result.failure(photoCaptureFailure("这次拍摄没有拿到照片，请重试一次。")))
                return@register
            }

            callback(
                runCatching {
                    buildPayloadFromFile(
                        captureFile = captureFile,
                        kind = "image",
                        mimeType = "image/jpeg",
                        emptyContentMessage = "这次拍摄没有拿到照片，请重试一次。",
                    )
                }
            )
        }

    private val videoCaptureLauncher: ActivityResultLauncher<Intent> =
        activity.activityResultRegistry.register(
            videoRegistrationKey(),
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val callback = pendingVideoCallback
            pendingVideoCallback = null

            if (callback == null) {
                return@register
            }

            val captureFile = pendingVideoFile
            pendingVideoFile = null

            // On cancel or error the pre-created output file is deleted before the failure is
            // reported.
            if (result.resultCode != Activity.RESULT_OK) {
                captureFile?.delete()
                callback(Result.failure(videoCaptureFailure("这次拍摄没有拿到短视频，请重试一次。")))
                return@register
            }

            callback(
                runCatching {
                    // If the camera app wrote bytes to the EXTRA_OUTPUT file, that file is used.
                    // Otherwise the content URI returned in the result intent is copied into a new
                    // temp file by persistCapturedVideo, and a missing URI ends as a failure.
                    val persistedFile = when {
                        captureFile != null && captureFile.exists() && captureFile.length() > 0L -> captureFile
                        else -> persistCapturedVideo(
                            uri = result.data?.data
                                ?: throw videoCaptureFailure("这次拍摄没有拿到短视频，请重试一次。"),
                            emptyContentMessage = "这次拍摄没有拿到短视频，请重试一次。"
                        )
                    }
                    buildPayloadFromFile(
                        captureFile = persistedFile,
                        kind = "video",
                        mimeType = "video/mp4",
                        emptyContentMessage = "这次拍摄没有拿到短视频，请重试一次。",
                    )
                }
            )
        }

    /**
     * Rejects the call at once if any capture flow is pending. Otherwise it asks for camera
     * permission and launches only after it is granted.
     */
    fun capturePhoto(onResult: (Result<JSONObject>) -> Unit) {
        if (hasPendingCapture()) {
            onResult(Result.failure(photoCaptureFailure("当前已有拍摄任务，请稍后再试。")))
            return
        }

        permissionManager.ensureCameraPermission { granted ->
            if (!granted) {
                onResult(Result.failure(photoCaptureFailure("需要相机权限后才能继续拍摄。")))
                return@ensureCameraPermission
            }

            // Any exception from file creation, FileProvider, the support check or launch is
            // turned into a failure result, so the caller is always answered.
            runCatching {
                val captureFile = createCaptureFile(extension = ".jpg")
                val captureUri = createCaptureUri(captureFile)
                // The support check runs before the pending fields are set, so a device with no
                // camera app never leaves this launcher marked busy.
                ensurePhotoCaptureSupported(captureUri)
                pendingPhotoFile = captureFile
                pendingPhotoCallback = onResult
                photoCaptureLauncher.launch(captureUri)
            }.onFailure { error ->
                pendingPhotoFile?.delete()
                pendingPhotoFile = null
                pendingPhotoCallback = null
                onResult(Result.failure(error.asPhotoCaptureFailure()))
            }
        }
    }

    /**
     * Needs both camera and microphone permission, because the recording includes audio.
     */
    fun captureVideo(onResult: (Result<JSONObject>) -> Unit) {
        if (hasPendingCapture()) {
            onResult(Result.failure(videoCaptureFailure("当前已有拍摄任务，请稍后再试。")))
            return
        }

        permissionManager.ensureCapturePermissions(
            needsCamera = true,
            needsMicrophone = true,
        ) { granted ->
            if (!granted) {
                onResult(Result.failure(videoCaptureFailure("需要相机和麦克风权限后才能继续拍摄。")))
                return@ensureCapturePermissions
            }

            runCatching {
                val captureFile = createCaptureFile(extension = ".mp4")
                val captureUri = createCaptureUri(captureFile)
                // The extras ask the capture app for a short, high-quality clip saved to the
                // FileProvider URI. The grant flags let that app write to the URI.
                val captureIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                    .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 2)
                    .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                    .addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                ensureVideoCaptureSupported(captureIntent)
                pendingVideoFile = captureFile
                pendingVideoCallback = onResult
                videoCaptureLauncher.launch(captureIntent)
            }.onFailure { error ->
                pendingVideoFile?.delete()
                pendingVideoFile = null
                pendingVideoCallback = null
                onResult(Result.failure(error.asVideoCaptureFailure()))
            }
        }
    }

    /**
     * The busy, denied and cancelled messages here are short English strings, while the other
     * flows use user-facing messages.
     */
    internal fun captureChatCamera(
        initialMode: ChatCameraLaunchMode = ChatCameraLaunchMode.PHOTO,
        onResult: (Result<JSONObject>) -> Unit
    ) {
        if (hasPendingCapture()) {
            onResult(Result.failure(chatCameraFailure("camera busy")))
            return
        }

        permissionManager.ensureCapturePermissions(
            needsCamera = true,
            needsMicrophone = false,
        ) { granted ->
            if (!granted) {
                onResult(Result.failure(chatCameraFailure("camera permission denied")))
                return@ensureCapturePermissions
            }

            pendingChatCameraCallback = onResult
            // The snapshot is taken before launch so the swipe-back transition has an image of
            // this activity; the enter options animate the launch.
            SwipeBackActivitySnapshots.capture(activity)
            chatCameraLauncher.launch(
                ChatCameraContract.createLaunchIntent(activity, initialMode),
                SwipeBackActivityTransitions.buildEnterOptions(activity)
            )
        }
    }

    /**
     * Callbacks are cleared first, so a result that arrives later hits the null-callback return.
     * Pending temp files are deleted because no handler will clean them up any more.
     */
    fun dispose() {
        pendingChatCameraCallback = null
        pendingPhotoCallback = null
        pendingVideoCallback = null
        pendingPhotoFile?.delete()
        pendingVideoFile?.delete()
        pendingPhotoFile = null
        pendingVideoFile = null
        chatCameraLauncher.unregister()
        photoCaptureLauncher.unregister()
        videoCaptureLauncher.unregister()
    }

    /**
     * Checks the file and builds the result JSON. If any check fails, the file is deleted and the
     * exception is rethrown to the caller's runCatching. The caller gets the JSON from
     * buildMediaResultJson, marked as an ephemeral local file.
     */
    private fun buildPayloadFromFile(
        captureFile: File,
        kind: String,
        mimeType: String,
        emptyContentMessage: String,
    ): JSONObject {
        return try {
            // check throws IllegalStateException with the flow's own message for a missing or
            // zero-byte file.
            check(captureFile.exists() && captureFile.length() > 0L) {
                emptyContentMessage
            }
            // require throws IllegalArgumentException. For example, a 70,000,000-byte file is over
            // the 67,108,864-byte limit and is rejected and deleted, while a file of exactly
            // 67,108,864 bytes passes.
            require(captureFile.length() <= MAX_CAPTURE_BYTES) {
                "拍摄的媒体不能超过 64 MB。"
            }

            buildMediaResultJson(
                kind = kind,
                mimeType = mimeType,
                fileName = captureFile.name,
                localFilePath = captureFile.absolutePath,
                ephemeralFile = true,
            )
        } catch (error: Exception) {
            captureFile.delete()
            throw error
        }
    }

    /**
     * Builds the same intent TakePicture would launch and checks that some activity resolves it.
     * resolveActivity returns null when none does.
     */
    private fun ensurePhotoCaptureSupported(captureUri: Uri) {
        val resolvedActivity = ActivityResultContracts.TakePicture()
            .createIntent(appContext, captureUri)
            .resolveActivity(packageManager)
        if (resolvedActivity == null) {
            throw photoCaptureFailure("当前设备暂时无法打开拍照，请稍后再试。")
        }
    }

    private fun ensureVideoCaptureSupported(captureIntent: Intent) {
        val resolvedActivity = captureIntent.resolveActivity(packageManager)
        if (resolvedActivity == null) {
            throw videoCaptureFailure("当前设备暂时无法打开录像，请稍后再试。")
        }
    }

    /**
     * The authority is the package name plus ".fileprovider". getUriForFile throws
     * IllegalArgumentException if no provider with that authority covers the file's path.
     */
    private fun createCaptureUri(captureFile: File): Uri {
        return FileProvider.getUriForFile(
            appContext,
            "${appContext.packageName}.fileprovider",
            captureFile,
        )
    }

    private fun createCaptureFile(extension: String): File {
        // mkdirs returns false when the folder already exists, so its result is ignored;
        // createTempFile fails with IOException if the folder could not be made.
        val captureDir = File(appContext.cacheDir, "captures")
        captureDir.mkdirs()
        return File.createTempFile("pelvania-capture-", extension, captureDir)
    }

    /**
     * Copies the returned video into a fresh temp file through copyMediaBytesWithLimit. The copy
     * is deleted on any failure, including a null stream or a zero-byte result.
     */
    private fun persistCapturedVideo(
        uri: Uri,
        emptyContentMessage: String,
    ): File {
        val capturedFile = createCaptureFile(extension = ".mp4")
        return try {
            val input = appContext.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException(emptyContentMessage)
            input.use { stream ->
                FileOutputStream(capturedFile).use { output ->
                    copyMediaBytesWithLimit(stream, output)
                }
            }
            check(capturedFile.exists() && capturedFile.length() > 0L) {
                emptyContentMessage
            }
            capturedFile
        } catch (error: Exception) {
            capturedFile.delete()
            throw error
        }
    }

    /**
     * All three failure factories build a plain IllegalStateException; the separate names only
     * mark which flow raised it.
     */
    private fun photoCaptureFailure(message: String): IllegalStateException {
        return IllegalStateException(message)
    }

    private fun videoCaptureFailure(message: String): IllegalStateException {
        return IllegalStateException(message)
    }

    private fun chatCameraFailure(message: String): IllegalStateException {
        return IllegalStateException(message)
    }

    /**
     * Keeps an IllegalStateException that has a non-blank message, so our own messages reach the
     * caller. Anything else, such as an IllegalArgumentException from FileProvider or an
     * IOException, is replaced with the generic photo message.
     */
    private fun Throwable.asPhotoCaptureFailure(): IllegalStateException {
        return when (this) {
            is IllegalStateException -> message?.takeIf { it.isNotBlank() }
                ?.let { this }
                ?: photoCaptureFailure("当前设备暂时无法打开拍照，请稍后再试。")
            else -> photoCaptureFailure("当前设备暂时无法打开拍照，请稍后再试。")
        }
    }

    /**
     * Same mapping as the photo variant, but with the generic video message.
     */
    private fun Throwable.asVideoCaptureFailure(): IllegalStateException {
        return when (this) {
            is IllegalStateException -> message?.takeIf { it.isNotBlank() }
                ?.let { this }
                ?: videoCaptureFailure("当前设备暂时无法打开录像，请稍后再试。")
            else -> videoCaptureFailure("当前设备暂时无法打开录像，请稍后再试。")
        }
    }

    /**
     * Only callbacks are checked, so pending files alone do not block a new capture.
     */
    private fun hasPendingCapture(): Boolean {
        return pendingPhotoCallback != null || pendingVideoCallback != null || pendingChatCameraCallback != null
    }

    /**
     * The random UUID gives each instance unique keys, so two launchers never share a registry
     * entry.
     */
    private fun chatCameraRegistrationKey(): String {
        return "media-capture-chat-camera-${UUID.randomUUID()}"
    }

    private fun photoRegistrationKey(): String {
        return "media-capture-photo-${UUID.randomUUID()}"
    }

    private fun videoRegistrationKey(): String {
        return "media-capture-video-${UUID.randomUUID()}"
    }

    companion object {
        // 64 MB upper bound for a captured file
        private const val MAX_CAPTURE_BYTES = 67_108_864L
    }
}
