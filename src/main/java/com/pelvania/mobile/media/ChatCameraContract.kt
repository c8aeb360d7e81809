/*
 * Builds and reads the intents passed between a caller and ChatCameraActivity: a launch intent
 * carrying the start mode, and a result intent carrying the captured file's path, kind, MIME type
 * and name. The extra keys are private, so results must be written with createSuccessResult and
 * read back with parseSuccessResult.
 */
package com.pelvania.mobile.media

import android.content.Context
import android.content.Intent
import java.io.File

object ChatCameraContract {
    private const val EXTRA_FILE_PATH = "com.pelvania.mobile.media.chat_camera.file_path"

    private const val EXTRA_INITIAL_MODE = "com.pelvania.mobile.media.chat_camera.initial_mode"
    private const val EXTRA_KIND = "com.pelvania.mobile.media.chat_camera.kind"
    private const val EXTRA_MIME_TYPE = "com.pelvania.mobile.media.chat_camera.mime_type"
    private const val EXTRA_FILE_NAME = "com.pelvania.mobile.media.chat_camera.file_name"

    fun createLaunchIntent(
        context: Context,
        initialMode: ChatCameraLaunchMode = ChatCameraLaunchMode.PHOTO,
    ): Intent {
        return Intent(context, ChatCameraActivity::class.java)
            .putExtra(EXTRA_INITIAL_MODE, initialMode.wireValue)
    }

    /**
     * A null intent or a missing extra falls back to PHOTO through fromWireValue.
     */
    fun readInitialMode(intent: Intent?): ChatCameraLaunchMode {
        return ChatCameraLaunchMode.fromWireValue(intent?.getStringExtra(EXTRA_INITIAL_MODE))
    }

    /**
     * The file name is read from the file itself, so it matches the last segment of the stored
     * path.
     */
    fun createSuccessResult(
        file: File,
        kind: String,
        mimeType: String,
    ): Intent {
        return Intent()
            .putExtra(EXTRA_FILE_PATH, file.absolutePath)
            .putExtra(EXTRA_KIND, kind)
            .putExtra(EXTRA_MIME_TYPE, mimeType)
            .putExtra(EXTRA_FILE_NAME, file.name)
    }

    fun parseSuccessResult(intent: Intent?): ChatCameraCaptureResult? {
        // Values are trimmed and missing ones become empty, so a whitespace-only extra counts as
        // absent.
        val path = intent?.getStringExtra(EXTRA_FILE_PATH)?.trim().orEmpty()
        val kind = intent?.getStringExtra(EXTRA_KIND)?.trim().orEmpty()
        val mimeType = intent?.getStringExtra(EXTRA_MIME_TYPE)?.trim().orEmpty()
        val fileName = intent?.getStringExtra(EXTRA_FILE_NAME)?.trim().orEmpty()

        if (path.isEmpty() || kind.isEmpty() || mimeType.isEmpty() || fileName.isEmpty()) {
            return null
        }
        val file = File(path)
        // Returns null if the path names a directory or a file that no longer exists.
        if (!file.exists() || !file.isFile) {
            return null
        }

        return ChatCameraCaptureResult(
            file = file,
            kind = kind,
            mimeType = mimeType,
            fileName = fileName,
        )
    }
}
