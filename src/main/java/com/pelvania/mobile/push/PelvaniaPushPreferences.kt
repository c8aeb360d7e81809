/*
 * Holds local push preferences and answers three checks: whether a payload may be shown, whether
 * calls may ring, and whether a minute of the day falls inside quiet hours.
 */
package com.pelvania.mobile.push

/**
 * 本地推送偏好。
 * 安静时段以「当天分钟数」表达，start==end 视为全天处于安静时段。
 */
data class PelvaniaPushPreferences(
    val notificationsEnabled: Boolean = true,
    val chatMessagesEnabled: Boolean = true,
    val callsEnabled: Boolean = true,
    val quietHoursEnabled: Boolean = false,
    val quietHoursStartMinute: Int = 22 * 60,
    val quietHoursEndMinute: Int = 8 * 60,
) {
    /** 本地展示判定：总开关及人类聊天消息开关。 */
    fun allows(payload: PelvaniaPushPayload): Boolean {
        if (!notificationsEnabled) return false
        if (payload.isHumanChatMessage && !chatMessagesEnabled) return false
        return true
    }

    fun allowsCalls(): Boolean = notificationsEnabled && callsEnabled

    fun isInQuietHours(nowMinute: Int): Boolean {
        if (!quietHoursEnabled) return false
        val minute = nowMinute.coerceIn(0, 1439)
        val start = quietHoursStartMinute.coerceIn(0, 1439)
        val end = quietHoursEndMinute.coerceIn(0, 1439)
        if (start == end) return true
        return if (start < end) {
            minute in start until end
        } else {
            // The window wraps past midnight here, e.g. start 1320, end 480: minutes 1380 and 100
            // are quiet, minute 600 is not.
            minute >= start || minute < end
        }
    }
}
