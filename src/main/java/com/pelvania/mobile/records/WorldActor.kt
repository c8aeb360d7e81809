/*
 * Lists the three content roles, each carrying its Chinese display label.
 */
package com.pelvania.mobile.records

enum class WorldActor(val label: String) {
    PARTNER("对方"),
    ME("我"),
    AI("聆伴"),
}
