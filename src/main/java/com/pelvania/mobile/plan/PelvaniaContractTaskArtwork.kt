/*
 * Maps a contract task to a bundled drawable and its alignment by checking whether the task's
 * source id or title contains one of an entry's marker strings. The lookup function walks the
 * entries in declaration order and returns the first match, so entry order decides which picture
 * wins when several markers fit.
 */
package com.pelvania.mobile.plan

import androidx.annotation.DrawableRes
import androidx.compose.ui.Alignment
import com.pelvania.mobile.R

/**
 * 客户端内置的任务插画目录，按来源任务 id 或标题关键字匹配对应的 drawable。
 */
internal enum class PelvaniaContractTaskArtwork(
    @param:DrawableRes val drawableRes: Int,
    val alignment: Alignment = Alignment.Center,
    private val sourceMarkers: List<String> = emptyList(),
    private val titleMarkers: List<String> = emptyList(),
) {
    /**
     * Placed before OPEN_MEMBERSHIP and MEMBERSHIP_DAYS, because a title such as 送会员 also contains
     * the broad 会员 marker of MEMBERSHIP_DAYS.
     */
    SEND_MEMBERSHIP(
        drawableRes = R.drawable.pelvania_contract_task_send_membership,
        sourceMarkers = listOf("membership-partner-grant", "membership-grant"),
        titleMarkers = listOf("送会员", "赠送会员", "会员赠送"),
    ),
    OPEN_MEMBERSHIP(
        drawableRes = R.drawable.pelvania_contract_task_membership_open,
        alignment = Alignment.CenterEnd,
        sourceMarkers = listOf("membership-purchase", "membership-open"),
        titleMarkers = listOf("开会员", "开通会员", "购买会员", "会员开通", "会员购买"),
    ),
    /**
     * Its 会员 title marker matches any title with 会员 in it, so this entry acts as the membership
     * fallback and must stay after the two entries above.
     */
    MEMBERSHIP_DAYS(
        drawableRes = R.drawable.pelvania_contract_task_membership_days,
        alignment = Alignment.CenterEnd,
        sourceMarkers = listOf("membership-continuous"),
        titleMarkers = listOf("会员天数", "连续会员", "会员"),
    ),
    TODAY_TOPIC(
        drawableRes = R.drawable.pelvania_contract_task_today_topic,
        sourceMarkers = listOf("today-topic"),
        titleMarkers = listOf("今日话题"),
    ),
    TACIT_QUIZ(
        drawableRes = R.drawable.pelvania_contract_task_tacit_quiz,
        sourceMarkers = listOf("tacit-quiz"),
        titleMarkers = listOf("默契问答"),
    ),
    /**
     * Source markers are listed in both hyphen and underscore spellings because matching is a
     * plain substring check with no separator normalization.
     */
    SAY_LOVE(
        drawableRes = R.drawable.pelvania_contract_task_say_love,
        sourceMarkers = listOf("dual-chat-love", "dual_chat_love"),
        titleMarkers = listOf("说爱你"),
    ),
    SAY_GOODNIGHT(
        drawableRes = R.drawable.pelvania_contract_task_say_goodnight,
        sourceMarkers = listOf("dual-chat-goodnight", "dual_chat_goodnight"),
        titleMarkers = listOf("说晚安"),
    ),
    DUAL_CHAT(
        drawableRes = R.drawable.pelvania_contract_task_dual_chat,
        sourceMarkers = listOf("dual-chat-visible-100", "dual_chat_visible_100", "daily-100-words", "daily_100_words"),
        titleMarkers = listOf("双人聊天", "聊天每天累计"),
    ),
    MOMENT(
        drawableRes = R.drawable.pelvania_contract_task_moment,
        sourceMarkers = listOf("life-screen"),
        titleMarkers = listOf("瞬间", "生活同屏"),
    ),
    SHARED_READ(
        drawableRes = R.drawable.pelvania_contract_task_shared_read,
        sourceMarkers = listOf("co-reading", "co_reading"),
        titleMarkers = listOf("共读"),
    ),
    TONGPAI(
        drawableRes = R.drawable.pelvania_contract_task_tongpai,
        sourceMarkers = listOf("setlog-active", "setlog_active"),
        titleMarkers = listOf("同拍"),
    ),
    EARLY_WAKE(
        drawableRes = R.drawable.pelvania_contract_task_early_wake,
        sourceMarkers = listOf("early-wake", "early_wake"),
        titleMarkers = listOf("早起", "晨间打卡"),
    ),
    PRIVATE_CHAT(
        drawableRes = R.drawable.pelvania_contract_task_private_chat,
        sourceMarkers = listOf("companion-chat", "companion_chat"),
        titleMarkers = listOf("聆伴私聊", "聆伴聊天"),
    );

    /**
     * Source markers are compared against an id the lookup has already lowercased, so they must be
     * written in lowercase, while titles are matched as given. For example, the source id
     * "daily_100_words_v2" contains "daily_100_words" and matches DUAL_CHAT, and an empty id can
     * match only through the title.
     */
    fun matches(sourceTaskId: String, title: String): Boolean {
        return sourceMarkers.any { sourceTaskId.contains(it) } ||
            titleMarkers.any { title.contains(it) }
    }
}
