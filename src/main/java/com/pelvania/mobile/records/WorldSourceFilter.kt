/*
 * Lists the filter choices with their display labels.
 */
package com.pelvania.mobile.records

enum class WorldSourceFilter(val label: String) {
    /**
     * ALL is the one filter that no WorldSource maps to.
     */
    ALL("全部"),
    MANUAL("发布"),
    CAPSULE("同拍"),
    LIFE_SCREEN("瞬间"),
    CO_READING("共读"),
    COMFORT_VOUCHER("哄哄券"),
    SHARED_WISH("共同愿望"),
}
