/*
 * Requests video call permissions and, once they are granted, starts a native video call for the
 * given attempt id.
 */
package com.pelvania.mobile

internal class RequestVideoCallPermissionLambda(private val activity: MainActivity) : (String?, () -> Unit, () -> Unit) -> Unit {
    override fun invoke(nativeCallAttemptId: String?, onGranted: () -> Unit, onDenied: () -> Unit) {
        activity.requestCallPermissions("video", onGranted = {
            val callSurface = activity.startNativeCall("video", nativeCallAttemptId)
            if (callSurface) {
                // The caller's onGranted runs only if startNativeCall returns true, while a denial
                // goes straight to onDenied.
                onGranted()
            }
        }, onDenied = onDenied)
    }
}
