/*
 * Reflection access levels, each mapped to a lowercase wire string.
 */
package com.pelvania.mobile.companionprobe

enum class CompanionProbeReflectionAccess(val wireValue: String) {
    NONE("none"),
    AVAILABLE("available"),
    OPEN("open"),
    READ_ONLY("read_only"),
}
