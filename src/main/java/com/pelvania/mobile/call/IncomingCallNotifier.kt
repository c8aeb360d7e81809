/*
 * Posts and cancels the incoming-call notification, builds the ongoing-call notification, and
 * issues or revokes the per-action launch tokens carried by their accept and decline intents.
 * showIncoming checks push preferences, notification permission and a complete action contract,
 * then caps the deadline, creates channels and posts. A missing contract or any failure while
 * posting revokes the tokens for that state. Every intent opens MainActivity with the call
 * identity as extras, and accept and decline intents also carry a token issued for the same
 * identity fields that revokeActionTokens rebuilds. stateReader supplies the state that
 * cancelIncoming revokes when it is called without an argument.
 */
package com.pelvania.mobile.call

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import com.pelvania.mobile.MainActivity
import com.pelvania.mobile.push.PelvaniaPushPreferenceStore
import java.util.Locale

class IncomingCallNotifier(
    private val context: Context,
    private val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context),
    private val preferenceStore: PelvaniaPushPreferenceStore = PelvaniaPushPreferenceStore.fromContext(context),
    private val callActionLaunchTokenStore: CallActionLaunchTokenStore =
        SharedPreferencesCallActionLaunchTokenStore.fromContext(context),
    private val stateReader: () -> NativeCallState? = { null }
) {
    // Notifications disabled for the app always block posting. Before Android 13 there is no
    // runtime permission, so the enabled check alone decides; from 13 on, the POST_NOTIFICATIONS
    // grant must also be present.
    fun canPostIncomingNotifications(): Boolean {
        if (!notificationManager.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    // Returns true only when the notification reached notify. The preference and permission checks
    // return false without touching tokens, while an incomplete or expired contract first revokes
    // any tokens already issued for this identity.
    fun showIncoming(state: NativeCallState): Boolean {
        if (!preferenceStore.read().allowsCalls()) return false
        if (!canPostIncomingNotifications()) return false
        if (!hasActionContract(state)) {
            revokeActionTokens(state)
            return false
        }
        // The capped copy only drives what is shown and the timeout. Intents and tokens use the
        // original state, so issued identities match those revokeActionTokens rebuilds from that
        // same state.
        val fullScreenState = withPresentationDeadline(state)
        // An exception from channel creation, token issuing or notify is caught; the tokens for
        // this state are revoked and false is returned.
        return runCatching {
            ensureChannels()
            notificationManager.notify(INCOMING_CALL_NOTIFICATION_ID, buildIncomingNotification(fullScreenState, state))
        }.map { true }.getOrElse {
            revokeActionTokens(state)
            false
        }
    }

    // Only builds and returns the notification. Its content intent has no action, so no launch
    // token is issued.
    fun buildOngoingNotification(state: NativeCallState): Notification {
        ensureChannels()
        // On a secure lock screen this public version replaces the private one and does not say
        // what kind of call it is.
        val publicNotification = NotificationCompat.Builder(context, CALL_SERVICE_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                    .setContentTitle("通话正在进行")
                    .setContentText("聆伴通话正在进行")
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .build()

        return NotificationCompat.Builder(context, CALL_SERVICE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle("${callLabel(state)}进行中")
            .setContentText("通话正在进行")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotification)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(createMainActivityPendingIntent(state, action = null))
            .build()
    }

    // The default is evaluated on each call. With the default stateReader it is null, so only the
    // notification is cancelled and no tokens are revoked.
    fun cancelIncoming(state: NativeCallState? = stateReader()) {
        state?.let(::revokeActionTokens)
        notificationManager.cancel(INCOMING_CALL_NOTIFICATION_ID)
    }

    fun cancelOngoing() {
        notificationManager.cancel(ONGOING_CALL_NOTIFICATION_ID)
    }

    fun cancelAll() {
        // Relies on stateReader's current state to decide which tokens to revoke.
        cancelIncoming()
        cancelOngoing()
    }

    private fun buildIncomingNotification(
        presentationState: NativeCallState,
        actionState: NativeCallState
    ): Notification {
        // Policy and privacy values are trimmed and lowercased, so " Silent " counts as silent.
        // Null or unknown values give loud, non-generic presentation.
        val policy = presentationState.notificationPolicy?.trim()?.lowercase(Locale.ROOT)
        // When silent, priority is low, there is no sound, and no full-screen intent is attached.
        val silent = policy == "silent" || policy == "summary-only"
        val generic = presentationState.privacyMode?.trim()?.lowercase(Locale.ROOT) == "generic"
        // Each call issues fresh accept and decline tokens. The action hash is part of the request
        // code, so these three pending intents do not overwrite each other.
        val contentIntent = createMainActivityPendingIntent(actionState, action = null)
        val declineIntent = createMainActivityPendingIntent(actionState, action = "decline")
        val acceptIntent = createMainActivityPendingIntent(actionState, action = "accept")
        val publicNotification = NotificationCompat.Builder(context, INCOMING_CALL_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.sym_call_incoming)
                    .setContentTitle("收到来电邀请")
                    .setContentText("打开聆伴查看")
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .build()
        val builder = NotificationCompat.Builder(context, INCOMING_CALL_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(if (generic) "收到来电邀请" else "收到${callLabel(presentationState)}邀请")
            .setContentText("打开聆伴继续处理这通来电。")
            .setPriority(if (silent) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
            .setSilent(silent)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotification)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(contentIntent)
            .apply { if (!silent) setFullScreenIntent(contentIntent, true) }
            .setTimeoutAfter(incomingTimeoutMs(presentationState))

        // From Android 12, CallStyle supplies the accept and decline buttons; older versions add
        // plain actions with the same two intents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val caller = Person.Builder()
                .setName("聆伴")
                .setImportant(true)
                .build()
            builder.setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    caller,
                    declineIntent,
                    acceptIntent
                )
            )
        } else {
            builder
                .addAction(
                    android.R.drawable.sym_action_call,
                    "接听",
                    acceptIntent
                )
                .addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "拒绝",
                    declineIntent
                )
        }

        return builder.build()
    }

    // Worked example with now = N: a deadline of N+20_000 gives 20_000; N+500 is raised to the
    // 1_000 floor; 0 or no deadline gives 60_000; N+300_000 is capped at 60_000.
    private fun incomingTimeoutMs(state: NativeCallState): Long {
        val now = System.currentTimeMillis()
        val ceiling = now + INCOMING_UI_TIMEOUT_MS
        val requestedDeadline = state.actionDeadlineEpochMs.takeIf { it > 0L } ?: ceiling
        val deadline = minOf(requestedDeadline, ceiling)
        return (deadline - now).coerceIn(1_000L, INCOMING_UI_TIMEOUT_MS)
    }

    // The presented deadline never lies more than the incoming UI timeout in the future.
    private fun withPresentationDeadline(state: NativeCallState): NativeCallState {
        val ceiling = System.currentTimeMillis() + INCOMING_UI_TIMEOUT_MS
        // A non-positive deadline is replaced by the ceiling, so the presented copy always has a
        // positive deadline.
        return if (state.actionDeadlineEpochMs > 0L) {
            state.copy(actionDeadlineEpochMs = minOf(state.actionDeadlineEpochMs, ceiling))
        } else {
            state.copy(actionDeadlineEpochMs = ceiling)
        }
    }

    // Requires all five identifiers to be non-blank and the deadline to be strictly in the future.
    // canonicalVersion is not checked.
    private fun hasActionContract(state: NativeCallState): Boolean =
        !state.callSessionId.isNullOrBlank() &&
            !state.accountId.isNullOrBlank() &&
            !state.spaceId.isNullOrBlank() &&
            !state.authSessionId.isNullOrBlank() &&
            !state.actionNonce.isNullOrBlank() &&
            state.actionDeadlineEpochMs > System.currentTimeMillis()

    // Revokes both the accept and the decline identity, whether or not each was issued. The fields
    // must match those passed to issue in createMainActivityPendingIntent, or the revocation
    // targets a different identity.
    fun revokeActionTokens(state: NativeCallState) {
        listOf("accept", "decline").forEach { action ->
            callActionLaunchTokenStore.revokeIdentityDurably(
                buildCallActionLaunchTokenIdentity(
                    action = action,
                    callSessionId = state.callSessionId,
                    accountId = state.accountId,
                    spaceId = state.spaceId,
                    actionNonce = state.actionNonce,
                    canonicalVersion = state.canonicalVersion,
                    actionDeadlineEpochMs = state.actionDeadlineEpochMs,
                    authSessionId = state.authSessionId
                )
            )
        }
    }

    private fun createMainActivityPendingIntent(
        state: NativeCallState,
        action: String?
    ): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK allows the start from a non-activity context. CLEAR_TOP with SINGLE_TOP
            // reuses an existing top MainActivity, which receives the intent through onNewIntent.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Only a non-blank action gets a token; content intents carry the identity extras
            // alone.
            if (!action.isNullOrBlank()) {
                putExtra("pelvania.call_action", action)
                putExtra(
                    "pelvania.call_action_launch_token",
                    callActionLaunchTokenStore.issue(
                        buildCallActionLaunchTokenIdentity(
                            action = action,
                            callSessionId = state.callSessionId,
                            accountId = state.accountId,
                            spaceId = state.spaceId,
                            actionNonce = state.actionNonce,
                            canonicalVersion = state.canonicalVersion,
                            actionDeadlineEpochMs = state.actionDeadlineEpochMs,
                            authSessionId = state.authSessionId
                        )
                    )
                )
            }
            state.callSessionId?.let { putExtra("pelvania.call_session_id", it) }
            state.accountId?.let { putExtra("pelvania.call_account_id", it) }
            state.spaceId?.let { putExtra("pelvania.call_space_id", it) }
            state.actionNonce?.let { putExtra("pelvania.call_action_nonce", it) }
            state.authSessionId?.let { putExtra("pelvania.call_auth_session_id", it) }
            // Zero or negative version and deadline values are left out instead of being sent as
            // extras.
            if (state.canonicalVersion > 0L) {
                putExtra("pelvania.call_canonical_version", state.canonicalVersion)
            }
            if (state.actionDeadlineEpochMs > 0L) {
                putExtra("pelvania.call_action_deadline_epoch_ms", state.actionDeadlineEpochMs)
            }
        }
        // Distinct request codes per call and action keep the pending intents from replacing each other.
        val requestCode = 1_000 +
            ((state.callSessionId ?: "call").hashCode() * 31) +
            (action?.hashCode() ?: 0)
        // The same call and action give the same request code, so FLAG_UPDATE_CURRENT replaces the
        // extras of the existing pending intent, including its token. FLAG_IMMUTABLE stops the
        // sender from filling in extras.
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // Runs before each build. Recreating an existing channel only updates its name and
    // description, so changes to importance, sound or visibility do not reach channels already
    // installed.
    private fun ensureChannels() {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val incoming = NotificationChannel(
            INCOMING_CALL_CHANNEL_ID,
            "来电与共读",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "聆伴来电和共读邀请"
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            setShowBadge(false)
        }
        val service = NotificationChannel(
            CALL_SERVICE_CHANNEL_ID,
            "通话服务",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "聆伴通话中的前台服务"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // The service channel has no sound, no vibration and no badge, so the ongoing
            // notification stays quiet.
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
        }
        manager.createNotificationChannel(incoming)
        manager.createNotificationChannel(service)
    }

    // Co-reading wins over video. mediaMode such as "Video" matches case-insensitively, and a null
    // mode gives the voice label.
    private fun callLabel(state: NativeCallState): String {
        return when {
            !state.coReadingSessionId.isNullOrBlank() -> "共读通话"
            state.mediaMode?.contains("video", ignoreCase = true) == true -> "视频通话"
            else -> "语音通话"
        }
    }

    companion object {
        /**
         * A 60-second cap on both the presented deadline and the notification timeout.
         */
        private const val INCOMING_UI_TIMEOUT_MS = 60_000L
        /**
         * Separate IDs let the incoming and ongoing notifications coexist and be cancelled
         * independently.
         */
        const val INCOMING_CALL_NOTIFICATION_ID = 4101
        const val ONGOING_CALL_NOTIFICATION_ID = 4102
        const val INCOMING_CALL_CHANNEL_ID = "pelvania_calls_v2"
        const val CALL_SERVICE_CHANNEL_ID = "pelvania_call_service_v2"
    }
}
