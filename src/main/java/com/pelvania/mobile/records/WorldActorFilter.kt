/*
 * Filter choices for world content: ALL, plus entries matching WorldActor's names and labels.
 */
package com.pelvania.mobile.records

enum class WorldActorFilter(val label: String) {
    ALL("全部"),
    PARTNER("对方"),
    ME("我"),
    AI("聆伴"),
}
