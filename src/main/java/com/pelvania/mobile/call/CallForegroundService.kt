/*
 * Keeps an active call running as a foreground service with an ongoing notification built from the
 * stored call state. Callers use the companion's start, refresh and stop, which all send intents
 * to onStartCommand. onCreate promotes the service at once with the stored call or a default
 * connecting state; each start or refresh then re-reads the store and either re-promotes with the
 * current state or stops when no call is joined or connecting. The foreground type is microphone,
 * plus camera for video calls.
 */
package com.pelvania.mobile.call

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

class CallForegroundService : Service() {
    private val stateStore by lazy {
        CallStateStore.fromContext(applicationContext)
    }

    private val notifier by lazy {
        IncomingCallNotifier(applicationContext)
    }

    override fun onCreate() {
        super.onCreate()
        // Promotes at creation so a start through startForegroundService is answered right away,
        // before onStartCommand reads the store again.
        promoteBootstrapNotification()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // A null intent, as after a sticky restart, is handled like start; any other unlisted
        // action does nothing but still returns START_STICKY.
        when (intent?.action) {
            ACTION_STOP -> {
                stopCurrentService(startId)
            }

            ACTION_START,
            ACTION_REFRESH,
            null,
            -> {
                promoteCurrentCall(startId)
            }
        }

        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun promoteBootstrapNotification() {
        // Only a joined or connecting call is shown; otherwise a default connecting state with
        // microphone and speaker on stands in.
        val currentState = stateStore.read()?.takeIf {
            it.status == "joined" || it.status == "connecting"
        }

        val bootstrapState = currentState ?: NativeCallState(
            status = "connecting",
            microphoneEnabled = true,
            cameraEnabled = false,
            speakerEnabled = true,
        )

        ServiceCompat.startForeground(
            this,
            CallNotificationContracts.ONGOING_NOTIFICATION_ID,
            notifier.buildOngoingNotification(bootstrapState),
            foregroundServiceType(bootstrapState),
        )
    }

    private fun promoteCurrentCall(startId: Int) {
        val state = stateStore.read()

        // With no active call the service stops, which also removes the notification posted in
        // onCreate.
        if (state == null ||
            (state.status != "joined" && state.status != "connecting")
        ) {
            stopCurrentService(startId)
            return
        }

        // Once a call is active, the incoming-call notification is withdrawn in favour of the
        // ongoing one.
        notifier.cancelIncoming()

        ServiceCompat.startForeground(
            this,
            CallNotificationContracts.ONGOING_NOTIFICATION_ID,
            notifier.buildOngoingNotification(state),
            foregroundServiceType(state),
        )
    }

    private fun stopCurrentService(startId: Int) {
        // Leaving the foreground with removal and cancelling the ongoing notification come first;
        // stopSelfResult then stops the service only if startId is the latest start request.
        stopForeground(STOP_FOREGROUND_REMOVE)
        notifier.cancelOngoing()
        stopSelfResult(startId)
    }

    private fun foregroundServiceType(state: NativeCallState): Int {
        // Camera is needed when the camera is on or mediaMode contains "video" in any case, e.g.
        // "Video" with camera off still gives microphone plus camera.
        val hasCamera = state.cameraEnabled ||
            state.mediaMode?.contains(
                other = "video",
                ignoreCase = true,
            ) == true

        return if (hasCamera) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
    }

    companion object {
        private const val ACTION_START =
            "com.pelvania.mobile.call.START_FOREGROUND_CALL"

        private const val ACTION_REFRESH =
            "com.pelvania.mobile.call.REFRESH_FOREGROUND_CALL"

        private const val ACTION_STOP =
            "com.pelvania.mobile.call.STOP_FOREGROUND_CALL"

        fun start(context: Context) {
            startWithAction(
                context = context,
                action = ACTION_START,
            )
        }

        fun refresh(context: Context) {
            startWithAction(
                context = context,
                action = ACTION_REFRESH,
            )
        }

        /**
         * Uses a plain startService; if the service is not running this creates it, so onCreate
         * posts the notification before the stop action removes it.
         */
        fun stop(context: Context) {
            val intent = Intent(
                context,
                CallForegroundService::class.java,
            ).setAction(ACTION_STOP)

            context.startService(intent)
        }

        private fun startWithAction(
            context: Context,
            action: String,
        ) {
            val intent = Intent(
                context,
                CallForegroundService::class.java,
            ).setAction(action)

            // The service must then call startForeground quickly, which onCreate does.
            ContextCompat.startForegroundService(
                context,
                intent,
            )
        }
    }
}
