package com.pelvania.mobile.records

/** 世界内容的作者：角色与显示名。 */
data class WorldAuthor(
    val actor: WorldActor,
    val name: String,
)
