/*
 * Enumerates where a world entry comes from, and gives each source a display label, the filter
 * that selects it and an auto-projection flag.
 */
package com.pelvania.mobile.records

/**
 * Each label equals its filter's label, and each source maps to a different filter.
 */
enum class WorldSource(
    val label: String,
    val filter: WorldSourceFilter,
    val autoProjected: Boolean,
) {
    /**
     * Only this source has autoProjected false; every other source sets it to true.
     */
    MANUAL_POST(
        label = "发布",
        filter = WorldSourceFilter.MANUAL,
        autoProjected = false,
    ),
    LIFE_CAPSULE(
        label = "同拍",
        filter = WorldSourceFilter.CAPSULE,
        autoProjected = true,
    ),
    LIFE_SCREEN(
        label = "瞬间",
        filter = WorldSourceFilter.LIFE_SCREEN,
        autoProjected = true,
    ),
    CO_READING(
        label = "共读",
        filter = WorldSourceFilter.CO_READING,
        autoProjected = true,
    ),
    COMFORT_VOUCHER(
        label = "哄哄券",
        filter = WorldSourceFilter.COMFORT_VOUCHER,
        autoProjected = true,
    ),
    SHARED_WISH(
        label = "共同愿望",
        filter = WorldSourceFilter.SHARED_WISH,
        autoProjected = true,
    ),
}
