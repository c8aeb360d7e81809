package com.pelvania.mobile.chat

/** 单条 busy-agent 私域提醒。 */
data class BusyPrivateNotice(
    val noticeId: String,
    val threadId: String,
    val kind: String,
    val visibility: String,
    val createdAt: String
)
