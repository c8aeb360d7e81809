/*
 * Picks between the default stage look and a compact strip.
 */
package com.pelvania.mobile.ui

enum class NativeCallVideoStageVariant {
    DEFAULT,
    COMPACT_STRIP,
}
