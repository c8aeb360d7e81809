/*
 * Turns push payloads into Android system notifications, gated by locally stored preferences, the
 * notification switch and permission, and quiet hours. show() reads preferences and resolves a
 * spec whose notification ID comes from the ID registry. It then recreates the channels, issues a
 * launch token, builds the notification with a PendingIntent to MainActivity and posts it; the
 * token is revoked if building or posting throws. Group summaries use registry keys of the form
 * "summary:<account>:<group>", so cancelGroupSummary finds the ID that updateGroupSummary stored.
 * Each ensureChannels call deletes the legacy channels and recreates the eight v2 channels;
 * initialize also publishes the instance through the companion's active field.
 */
package com.pelvania.mobile.push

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
import androidx.core.content.ContextCompat
import com.pelvania.mobile.MainActivity
import com.pelvania.mobile.R
import com.pelvania.mobile.revokePushIdentity
import java.util.Calendar

/**
 * 创建系统通知渠道并把推送消息展示为普通系统通知。
 */
class PelvaniaPushNotifier(
    private val context: Context,
    private val notificationManager: NotificationManagerCompat =
        NotificationManagerCompat.from(context),
    private val preferenceStore: PelvaniaPushPreferenceStore =
        PelvaniaPushPreferenceStore.fromContext(context),
    private val notificationIdRegistry: PelvaniaNotificationIdRegistry =
        SharedPreferencesPelvaniaNotificationIdRegistry.fromContext(context),
    private val launchTokenStore: PelvaniaPushLaunchTokenStore =
        SharedPreferencesPelvaniaPushLaunchTokenStore.fromContext(context)
) {
    /**
     * 确保通知渠道存在。
     */
    fun initialize() {
        ensureChannels()
        // Set only after the channels exist; the setter is private, so this line is the only place
        // that changes it.
        active = this
    }

    /**
     * Uses this notifier's launch token store, so tokens issued by buildNotification for that
     * identity are the ones targeted.
     */
    fun revokeLaunchTokenIdentity(launchTokenIdentity: String) {
        revokePushIdentity(launchTokenStore, launchTokenIdentity)
    }

    internal val applicationContext: Context
        get() = context.applicationContext

    /**
     * 判断应用当前是否可以投递通知。
     */
    fun canPostNotifications(): Boolean {
        // The app-wide switch is checked first; below API 33 (TIRAMISU) there is no runtime
        // POST_NOTIFICATIONS permission, so an enabled switch alone allows posting.
        if (!notificationManager.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 将本机通知偏好与当前通知权限允许的推送 payload 展示为本地通知；静默时段内以静默方式展示。
     */
    fun show(payload: PelvaniaPushPayload): PelvaniaPushNotificationDeliveryResult {
        // Preferences are re-read on every call, so a changed setting applies to the very next
        // push.
        val preferences = preferenceStore.read()
        // A preference rejection and a missing permission both give SUPPRESSED_BY_POLICY rather
        // than FAILED, so callers can tell an intended drop from an error.
        if (!preferences.allows(payload)) {
            return PelvaniaPushNotificationDeliveryResult.SUPPRESSED_BY_POLICY
        }
        if (!canPostNotifications()) {
            return PelvaniaPushNotificationDeliveryResult.SUPPRESSED_BY_POLICY
        }
        // During quiet hours the push is still shown, but as a silent copy. For example, at 23:30
        // the minute is 1410, and if the quiet range covers it, silent becomes true.
        val quietAdjusted = if (preferences.isInQuietHours(currentMinuteOfDay())) {
            payload.copy(silent = true)
        } else {
            payload
        }
        // An exception from resolveStrict maps to FAILED, while a null spec means the resolver
        // declined the payload and maps to SUPPRESSED_BY_POLICY.
        val spec = try {
            PelvaniaPushNotificationSpecResolver.resolveStrict(
                quietAdjusted,
                notificationIdRegistry
            )
        } catch (error: Exception) {
            return PelvaniaPushNotificationDeliveryResult.FAILED
        } ?: return PelvaniaPushNotificationDeliveryResult.SUPPRESSED_BY_POLICY
        // Any Throwable from channel setup, building or notify ends as FAILED instead of reaching
        // the caller.
        return runCatching {
            // Channels are recreated before each post, so the channel ID the builder uses exists
            // even if initialize never ran on this instance.
            ensureChannels()
            val built = buildNotification(spec)
            // If notify throws, the token issued inside buildNotification would stay valid with no
            // notification carrying it, so it is revoked before rethrowing.
            try {
                notificationManager.notify(spec.notificationId, built.notification)
            } catch (error: Throwable) {
                launchTokenStore.revoke(built.launchToken)
                throw error
            }
            PelvaniaPushNotificationDeliveryResult.POSTED
        }.getOrDefault(PelvaniaPushNotificationDeliveryResult.FAILED)
    }

    /**
     * 取消同一稳定通知身份对应的单条通知。
     */
    fun cancel(payload: PelvaniaPushPayload) {
        // The account scope and the identity both come from the payload, matching the registry key
        // used when the payload was posted.
        cancelIdentity(
            accountId = payload.accountId,
            identity = payload.notificationIdentity()
        )
    }

    /**
     * 依据账号作用域与载荷身份取消已登记的通知。
     */
    fun cancelIdentity(accountId: String?, identity: String) {
        // find, not idFor, so cancelling never allocates an ID; an identity that was never
        // registered just returns.
        val id = notificationIdRegistry.find(
            notificationRegistryIdentity(accountId, identity)
        ) ?: return
        notificationManager.cancel(id)
    }

    /**
     * 取消指定通知 ID 对应的通知。
     */
    fun cancelNotification(notificationId: Int) {
        // Cancels by raw ID with no registry lookup, so the caller must already hold the posted
        // ID.
        notificationManager.cancel(notificationId)
    }

    /**
     * 仅为同一账号和分组下已有两条或更多通知的组维护系统摘要。
     */
    fun updateGroupSummary(accountId: String, groupKey: String, childCount: Int) {
        // A blank account or group, or fewer than two children, removes any existing summary. For
        // example, childCount 1 cancels the summary instead of posting it.
        if (accountId.trim().isEmpty() || groupKey.trim().isEmpty() || childCount < 2) {
            cancelGroupSummary(accountId, groupKey)
            return
        }
        val preferences = preferenceStore.read()
        // Checks only the global notificationsEnabled flag, not the per-payload allows() rule that
        // show applies.
        if (!preferences.notificationsEnabled || !canPostNotifications()) {
            cancelGroupSummary(accountId, groupKey)
            return
        }
        // Quiet hours only lower the summary's priority; the summary is always silent.
        val sameMinuteQuiet = preferences.isInQuietHours(currentMinuteOfDay())
        ensureChannels()
        val normalizedGroup = groupKey.trim()
        // idFor returns or allocates the summary ID; if the registry throws, the method returns
        // without posting.
        val summaryId = runCatching {
            notificationIdRegistry.idFor("summary:${accountId.trim()}:$normalizedGroup")
        }.getOrNull() ?: return
        // The channel comes only from the group key, so a summary never uses the chat-messages
        // channel that channelIdFor can pick for MESSAGES children.
        val notification = NotificationCompat.Builder(
            context,
            channelIdForGroup(normalizedGroup)
        )
            .setSmallIcon(R.drawable.ic_pelvania_notification)
            .setColor(ContextCompat.getColor(context, R.color.pelvania_notification_accent))
            .setContentTitle(summaryTitle(normalizedGroup))
            .setContentText("${childCount} 条提醒")
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setGroup("pelvania:${accountId.trim()}:$normalizedGroup")
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setOnlyAlertOnce(true)
            .setPriority(
                if (sameMinuteQuiet) NotificationCompat.PRIORITY_LOW
                else NotificationCompat.PRIORITY_DEFAULT
            )
            .setSilent(true)
            .build()
        // Unlike show, errors from notify here are not caught and reach the caller.
        notificationManager.notify(summaryId, notification)
    }

    /**
     * 取消同一账号作用域和分组的系统摘要。
     */
    fun cancelGroupSummary(accountId: String, groupKey: String) {
        // Uses find, so if no summary ID was ever registered for this account and group there is
        // nothing to cancel.
        summaryNotificationId(accountId, groupKey)?.let(notificationManager::cancel)
    }

    /**
     * 构建应用统一样式的本地通知。
     */
    private fun buildNotification(spec: PelvaniaPushNotificationSpec): BuiltNotification {
        val payload = spec.payload
        // The token is issued before building because it goes into the PendingIntent extras; the
        // catch below revokes it if building fails.
        val launchToken = launchTokenStore.issue(
            notificationIdentity = payload.launchTokenIdentity(),
            accountId = payload.accountId,
            sessionId = payload.sessionId
        )
        val channelId = channelIdFor(spec)
        // Maps the spec's category and priority enums onto NotificationCompat constants; the when
        // blocks have no else branch, so a new enum value must be added here.
        val category = when (spec.category) {
            PelvaniaPushNotificationCategory.MESSAGE -> NotificationCompat.CATEGORY_MESSAGE
            PelvaniaPushNotificationCategory.STATUS -> NotificationCompat.CATEGORY_STATUS
        }
        val priority = when (spec.priority) {
            PelvaniaPushNotificationPriority.HIGH -> NotificationCompat.PRIORITY_HIGH
            PelvaniaPushNotificationPriority.DEFAULT -> NotificationCompat.PRIORITY_DEFAULT
        }
        return try {
            // The group string has the same "pelvania:<account>:<group>" form as
            // updateGroupSummary's setGroup; a null account becomes an empty segment.
            val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_pelvania_notification)
                .setColor(ContextCompat.getColor(context, R.color.pelvania_notification_accent))
                .setContentTitle(spec.renderedTitle)
                .setContentText(spec.renderedBody)
                .setStyle(NotificationCompat.BigTextStyle().bigText(spec.renderedBody))
                .setPriority(priority)
                .setCategory(category)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(false)
                .setOnlyAlertOnce(spec.alertOnce)
                .setSilent(payload.silent)
                .setGroup("pelvania:${payload.accountId ?: ""}:${spec.groupKey}")
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setContentIntent(
                    createMainActivityPendingIntent(payload, spec.notificationId, launchToken)
                )
                .build()
            // The token is returned with the notification so show can revoke it if notify throws.
            BuiltNotification(notification = notification, launchToken = launchToken)
        } catch (error: Throwable) {
            launchTokenStore.revoke(launchToken)
            throw error
        }
    }

    private fun channelIdFor(spec: PelvaniaPushNotificationSpec): String {
        // The MESSAGES channel wins over the group key; all other specs go through the group
        // mapping.
        if (spec.channel == PelvaniaPushNotificationChannel.MESSAGES) {
            return "pelvania_chat_messages_v2"
        }
        return channelIdForGroup(spec.groupKey)
    }

    /**
     * Any key not listed, such as "relationship" or "chat", falls to the relationship channel.
     */
    private fun channelIdForGroup(groupKey: String): String =
        when (groupKey) {
            "account_security" -> "pelvania_security_v2"
            "task_failure" -> "pelvania_task_failure_v2"
            "commerce" -> "pelvania_commerce_v2"
            "co_reading", "life_screen", "life_capsule", "companion", "ai_chat" ->
                "pelvania_shared_content_v2"
            else -> "pelvania_relationship_v2"
        }

    /**
     * Unknown group keys get the generic title in the else branch.
     */
    private fun summaryTitle(groupKey: String): String =
        when (groupKey) {
            "relationship" -> "关系请求与结果"
            "chat" -> "聊天消息"
            "co_reading", "life_screen", "life_capsule" -> "共同内容与提醒"
            "companion" -> "探探"
            "ai_chat" -> "聆伴对话"
            "commerce" -> "账号与交易结果"
            "task_failure" -> "任务失败"
            "account_security" -> "账号与设备安全"
            else -> "聆伴提醒"
        }

    /**
     * Trims both parts exactly as updateGroupSummary does, so the registry key matches the one
     * used when posting.
     */
    private fun summaryNotificationId(accountId: String, groupKey: String): Int? =
        notificationIdRegistry.find("summary:${accountId.trim()}:${groupKey.trim()}")

    /**
     * Minutes since local midnight in the device's default time zone. For example, 13:45 gives 13
     * * 60 + 45 = 825.
     */
    private fun currentMinuteOfDay(): Int {
        val calendar = Calendar.getInstance()
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
    }

    /**
     * 创建从通知返回应用主界面的 PendingIntent。
     */
    private fun createMainActivityPendingIntent(
        payload: PelvaniaPushPayload,
        notificationId: Int,
        launchToken: String
    ): PendingIntent {
        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing top MainActivity rather
        // than stacking a new one; NEW_TASK allows starting from a non-Activity context.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            // The launch token and type are always added; each nullable field is added only when
            // present, so receivers must treat a missing extra as null.
            putExtra("pelvania.push_launch_token", launchToken)
            putExtra("pelvania.push_type", payload.type)
            payload.route?.let { putExtra("pelvania.push_route", it) }
            payload.threadId?.let { putExtra("pelvania.push_thread_id", it) }
            payload.messageId?.let { putExtra("pelvania.push_message_id", it) }
            payload.conversationMode?.let {
                putExtra("pelvania.push_conversation_mode", it)
            }
            payload.spaceId?.let { putExtra("pelvania.push_space_id", it) }
            payload.eventId?.let { putExtra("pelvania.push_event_id", it) }
            payload.clearIdentity?.let { putExtra("pelvania.push_clear_identity", it) }
            payload.accountId?.let { putExtra("pelvania.push_account_id", it) }
            payload.sessionId?.let { putExtra("pelvania.push_session_id", it) }
            putExtra(
                "pelvania.push_notification_identity",
                payload.notificationIdentity()
            )
        }
        // The notification ID is the request code, so each notification gets its own
        // PendingIntent, because extras do not make PendingIntents distinct. FLAG_UPDATE_CURRENT
        // refreshes the extras when an ID is reused.
        return PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * 移除历史渠道，并创建通话通知、前台服务和分类业务渠道。
     */
    private fun ensureChannels() {
        // If the system service is unavailable, channel setup is skipped silently.
        val systemManager = context.getSystemService(NotificationManager::class.java) ?: return
        // Legacy notifications and channels are removed before the v2 channels are created.
        migrateLegacyChannels(systemManager)
        val callCategory = NotificationChannel(
            "pelvania_calls_v2",
            "来电与共读",
            NotificationManager.IMPORTANCE_HIGH
        )
        val chatCategory = NotificationChannel(
            "pelvania_chat_messages_v2",
            "聊天消息",
            NotificationManager.IMPORTANCE_HIGH
        )
        val securityCategory = NotificationChannel(
            "pelvania_security_v2",
            "账号与设备安全",
            NotificationManager.IMPORTANCE_HIGH
        )
        val relationshipCategory = NotificationChannel(
            "pelvania_relationship_v2",
            "关系请求与结果",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val sharedCategory = NotificationChannel(
            "pelvania_shared_content_v2",
            "共同内容与提醒",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val commerceCategory = NotificationChannel(
            "pelvania_commerce_v2",
            "账号与交易结果",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val taskFailureCategory = NotificationChannel(
            "pelvania_task_failure_v2",
            "任务失败",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // The call-service channel is low importance with its sound cleared.
        val callServiceCategory = NotificationChannel(
            "pelvania_call_service_v2",
            "通话服务",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            setSound(null, null)
        }

        // Descriptions, lock-screen visibility and badges are set before creation. For a channel
        // that already exists, the system applies only some settings, such as the name and
        // description. The relationship channel has no case of its own and gets the else
        // description.
        listOf(
            callCategory,
            chatCategory,
            securityCategory,
            relationshipCategory,
            sharedCategory,
            commerceCategory,
            taskFailureCategory,
            callServiceCategory
        ).forEach { channel ->
            channel.description = when (channel.id) {
                "pelvania_call_service_v2" -> "聆伴通话中的前台服务"
                "pelvania_chat_messages_v2" -> "聆伴聊天消息"
                "pelvania_security_v2" -> "聆伴账号与设备安全"
                "pelvania_shared_content_v2" -> "聆伴共同内容与提醒"
                "pelvania_commerce_v2" -> "聆伴账号与交易结果"
                "pelvania_task_failure_v2" -> "聆伴任务失败提醒"
                "pelvania_calls_v2" -> "聆伴来电和共读邀请"
                else -> "聆伴系统通知"
            }
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            channel.setShowBadge(false)
        }

        listOf(
            callCategory,
            chatCategory,
            securityCategory,
            relationshipCategory,
            sharedCategory,
            commerceCategory,
            taskFailureCategory,
            callServiceCategory
        ).forEach { channel ->
            systemManager.createNotificationChannel(channel)
        }
    }

    /**
     * 取消仍显示在历史渠道上的通知，再删除失去产品语义的历史渠道。
     */
    private fun migrateLegacyChannels(systemManager: NotificationManager) {
        // Failing to read or cancel active notifications is ignored, so the legacy channels are
        // still deleted below.
        runCatching {
            systemManager.activeNotifications
                .filter { notification ->
                    PelvaniaPushNotificationMigration.isLegacyProductChannel(
                        notification.notification.channelId
                    )
                }
                .forEach { notification ->
                    systemManager.cancel(notification.tag, notification.id)
                }
        }
        // Deletion runs on every ensureChannels call, not just once per install.
        PelvaniaPushNotificationMigration.legacyProductChannelIds.forEach { channelId ->
            systemManager.deleteNotificationChannel(channelId)
        }
    }

    /**
     * 已构建的通知及其对应的启动令牌。
     */
    private data class BuiltNotification(
        val notification: android.app.Notification,
        val launchToken: String
    )

    companion object {
        /** The notifier the application initialized; the realtime controller's defaults post through it. */
        @Volatile
        var active: PelvaniaPushNotifier? = null
            private set
    }
}
