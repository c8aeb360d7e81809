/*
 * Lists each card series with its file prefix, code prefix, card count and display name. The eight
 * counts sum to 110.
 */
package com.pelvania.mobile.plan

enum class PelvaniaContractAssetCardFaceKind(
    val filePrefix: String,
    val codePrefix: String,
    val count: Int,
    val seriesName: String,
) {
    GAME("game", "G", 9, "游戏系列"),
    TRAVEL("travel", "T", 17, "周游世界系列"),
    NORMAL("normal", "N", 10, "日常系列"),
    MOVIE("movie", "M", 9, "电影系列"),
    AMUSEMENT("amusement", "A", 14, "游乐园系列"),
    HOLIDAY("holiday", "H", 11, "节日系列"),
    WORK("work", "W", 29, "职业系列"),
    LIMIT("limit", "LIMIT", 11, "限定系列"),
}
