/*
 * Lists the dimensions compared on the ring, each with an analytics key, display name and unit
 * label; their count sets the default number of angle segments.
 */
package com.pelvania.mobile.app

enum class RelationshipRingDimension(
    val analyticsKey: String,
    val displayName: String,
    val unitLabel: String
) {
    SETLOG("setlog", "同拍", "段"),
    LIFE_SCREEN("life_screen", "瞬间", "项"),
    DUAL_CHAT_WORDS("dual_chat_words", "双聊字数", "字"),
    PET_INTERACTION("pet_interaction", "宠物互动", "次"),
    HARDWARE_PARTNER_INTERACTION("hardware_partner_interaction", "硬件伴侣互动", "次"),
    PRIVATE_PET_CHAT("private_pet_chat", "私聊活动", ""),
    SAY_LOVE("say_love", "说爱", "次"),
    SAY_GOODNIGHT("say_goodnight", "道晚安", "次")
}
