/*
 * Lists the two delete actions for a record, each pairing a menu label with its confirmation
 * message.
 */
package com.pelvania.mobile.coreadingrecords

enum class CoReadingRecordDeleteAction(
    val menuLabel: String,
    val confirmationMessage: String,
) {
    DELETE_SELF_WORK(
        menuLabel = "删除作品",
        confirmationMessage = "删除后会同时从我的动态删除这条自己读作品，点赞、评论和回复也会删除。",
    ),
    REMOVE_FROM_CO_READING_RECORDS(
        menuLabel = "从回忆册移除",
        confirmationMessage = "移除后，聊天和双人朋友圈里的卡片都不能再打开或播放该作品。",
    ),
}
