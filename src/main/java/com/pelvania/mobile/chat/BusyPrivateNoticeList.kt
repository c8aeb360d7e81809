package com.pelvania.mobile.chat

/** busy-agent 私域提醒列表。 */
data class BusyPrivateNoticeList(
    val items: List<BusyPrivateNotice>,
    val loadedAt: String
)
