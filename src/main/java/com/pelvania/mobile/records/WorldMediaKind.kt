/*
 * Three media kinds; image and video are prefetched, audio never.
 */
package com.pelvania.mobile.records

enum class WorldMediaKind {
    IMAGE,
    VIDEO,
    AUDIO,
}
