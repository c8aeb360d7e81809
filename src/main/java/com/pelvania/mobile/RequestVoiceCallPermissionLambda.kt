/*
 * Requests voice call permissions and, once they are granted, starts a native voice call for the
 * given attempt id.
 */
package com.pelvania.mobile

internal class RequestVoiceCallPermissionLambda(private val activity: MainActivity) : (String?, () -> Unit, () -> Unit) -> Unit {
    override fun invoke(nativeCallAttemptId: String?, onGranted: () -> Unit, onDenied: () -> Unit) {
        activity.requestCallPermissions("voice", onGranted = {
            val callSurface = activity.startNativeCall("voice", nativeCallAttemptId)
            if (callSurface) {
                // The caller's onGranted runs only if startNativeCall returns true, while a denial
                // goes straight to onDenied.
                onGranted()
            }
        }, onDenied = onDenied)
    }
}
