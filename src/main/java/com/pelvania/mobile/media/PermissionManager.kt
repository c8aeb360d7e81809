/*
 * Runs Android runtime permission requests for camera, microphone and notifications on one
 * ComponentActivity, and merges concurrent requests for the same permission. Each ensure method
 * answers at once when the permission is already held. Otherwise it queues its callback and
 * launches the system request only for the first queued caller, and that launcher's result then
 * flushes every queued callback with the same answer. ensureCapturePermissions chains camera then
 * microphone, and dispose drops queued callbacks and unregisters the three launchers.
 */
package com.pelvania.mobile.media

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.util.UUID

class PermissionManager(private val activity: ComponentActivity) {
    /**
     * Callbacks waiting on an in-flight camera request; a non-empty list means a request has
     * already been launched and not yet answered.
     */
    private val pendingCameraCallbacks = mutableListOf<(Boolean) -> Unit>()
    private val pendingMicrophoneCallbacks = mutableListOf<(Boolean) -> Unit>()
    private val pendingNotificationCallbacks = mutableListOf<(Boolean) -> Unit>()

    /**
     * Registered straight on the registry with a key rather than through
     * registerForActivityResult, so it is not tied to the activity lifecycle and must be
     * unregistered in dispose. The list is copied and cleared before dispatch, so a callback that
     * calls ensureCameraPermission again starts a fresh request instead of changing the list being
     * iterated.
     */
    private val cameraPermissionLauncher: ActivityResultLauncher<String> =
        activity.activityResultRegistry.register(
            registrationKey("camera"),
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            pendingCameraCallbacks.toList().also { pendingCameraCallbacks.clear() }.forEach { callback ->
                callback(granted)
            }
        }

    private val microphonePermissionLauncher: ActivityResultLauncher<String> =
        activity.activityResultRegistry.register(
            registrationKey("microphone"),
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            pendingMicrophoneCallbacks.toList().also { pendingMicrophoneCallbacks.clear() }.forEach { callback ->
                callback(granted)
            }
        }

    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        activity.activityResultRegistry.register(
            registrationKey("notifications"),
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            pendingNotificationCallbacks.toList().also { pendingNotificationCallbacks.clear() }.forEach { callback ->
                callback(granted)
            }
        }

    fun ensureCameraPermission(onResult: (Boolean) -> Unit) {
        if (hasPermission(Manifest.permission.CAMERA)) {
            onResult(true)
            return
        }
        pendingCameraCallbacks += onResult
        // Only the first waiter launches; for example, two calls before the dialog returns leave
        // size 2, and both callbacks receive the single result.
        if (pendingCameraCallbacks.size == 1) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    fun ensureMicrophonePermission(onResult: (Boolean) -> Unit) {
        if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
            onResult(true)
            return
        }
        pendingMicrophoneCallbacks += onResult
        if (pendingMicrophoneCallbacks.size == 1) {
            microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    fun ensureNotificationPermission(onResult: (Boolean) -> Unit) {
        // Below API 33 (TIRAMISU) POST_NOTIFICATIONS is not a runtime permission, so it is
        // reported as granted without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            onResult(true)
            return
        }
        if (hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            onResult(true)
            return
        }
        pendingNotificationCallbacks += onResult
        if (pendingNotificationCallbacks.size == 1) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun ensureCapturePermissions(
        needsCamera: Boolean,
        needsMicrophone: Boolean,
        onResult: (Boolean) -> Unit
    ) {
        // Camera is asked first, and on a grant the method recurses with needsCamera false so the
        // microphone branch runs next. A camera denial ends the chain with false, and the
        // microphone is never requested. With both flags false the result is true.
        when {
            needsCamera -> ensureCameraPermission { granted ->
                if (!granted) {
                    onResult(false)
                    return@ensureCameraPermission
                }
                ensureCapturePermissions(false, needsMicrophone, onResult)
            }

            needsMicrophone -> ensureMicrophonePermission(onResult)
            else -> onResult(true)
        }
    }

    fun dispose() {
        // Queued callbacks are dropped without being invoked, so callers still waiting on a
        // pending request receive no answer.
        pendingCameraCallbacks.clear()
        pendingMicrophoneCallbacks.clear()
        pendingNotificationCallbacks.clear()
        cameraPermissionLauncher.unregister()
        microphonePermissionLauncher.unregister()
        notificationPermissionLauncher.unregister()
    }

    fun hasMicrophonePermission(): Boolean {
        return hasPermission(Manifest.permission.RECORD_AUDIO)
    }

    fun hasNotificationPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            hasPermission(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun registrationKey(kind: String): String {
        // The random suffix gives each instance its own keys, so two managers on the same activity
        // registry do not share a result slot.
        return "permission-$kind-${UUID.randomUUID()}"
    }
}
